/*
 * Declares one callback through which an implementing scene receives a Bundle.
 */
package com.elsavik.wallpaper;

import android.os.Bundle;

public interface BundleScene {
	public void setBundle(Bundle bundle);
}
