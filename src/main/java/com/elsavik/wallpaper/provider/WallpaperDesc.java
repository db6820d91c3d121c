/*
 * Holds what the wallpaper description XML yields: title, description, settings flag, minimum
 * version and scene list. Setters store values unchecked. The list is kept and returned by
 * reference, so callers changing it change this description.
 */
package com.elsavik.wallpaper.provider;

import java.util.List;

public class WallpaperDesc {

	private String mTitle;
	private String mDescription;
	private boolean mHasSettings;
	private int mMinVersion;
	private List<RemoteScene> mRemoteScenes;

	public boolean hasSettings() {
		return mHasSettings;
	}

	public void setHasSettings(boolean settings) {
		mHasSettings = settings;
	}

	public int getMinVersion() {
		return mMinVersion;
	}

	public void setMinVersion(int minVersion) {
		mMinVersion = minVersion;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public List<RemoteScene> getRemoteScenes() {
		return mRemoteScenes;
	}

	public void setRemoteScenes(List<RemoteScene> remoteScenes) {
		this.mRemoteScenes = remoteScenes;
	}
	
}
