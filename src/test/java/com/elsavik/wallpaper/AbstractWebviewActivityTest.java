/*
 * Runs the web page screen under Robolectric. PageActivity supplies the URL, the title and whether
 * an action bar is wanted. Each test starts it and drives the WebView's client callbacks by hand
 * through the shadow. The progress bar's fade is timed by advancing the main looper's clock
 * instead of waiting in real time.
 */
package com.elsavik.wallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractWebviewActivityTest {

	private static final String PAGE = "https://example.com/wallpaper";

	/** A wallpaper app's web page screen; the action bar is asked for when sActionBar is set. */
	public static class PageActivity extends AbstractWebviewActivity {
		/**
		 * Static because Robolectric constructs the activity itself; start() sets this before
		 * building so shouldShowActionBar reads the intended value.
		 */
		static boolean sActionBar;

		@Override
		protected boolean shouldShowActionBar() {
			return sActionBar;
		}

		@Override
		protected int getTitleResource() {
			return R.string.share_title;
		}

		@Override
		protected String getUrl() {
			return PAGE;
		}

		@Override
		protected int getLayout() {
			return 0;
		}
	}

	private static PageActivity start(boolean actionBar) {
		PageActivity.sActionBar = actionBar;
		return Robolectric.buildActivity(PageActivity.class).setup().get();
	}

	@Test
	public void pageLoadsAndTheProgressBarFadesOnceLoaded() {
		PageActivity activity = start(false);
		WebView web = activity.findViewById(R.id.webView);
		View progress = activity.findViewById(R.id.progressBar);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertNull(activity.getActionBar());

		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		// After 500 ms of looper time the bar is still visible, and after a further 2000 ms it is
		// gone, so the fade ends between 0.5 and 2.5 s after the page finishes.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void linksOpenInTheBrowserAndErrorsFallBackToTheBundledPage() {
		PageActivity activity = start(true);
		WebView web = activity.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A true return means the client handled the link itself: the WebView stays on PAGE and a
		// browsable VIEW intent is launched instead.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/other"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https://example.com/other", browser.getDataString());
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		// A host lookup failure makes the client load the bundled asset page in place of the
		// remote one.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());

		ActionBar bar = activity.getActionBar();
		assertEquals(activity.getString(R.string.share_title), bar.getTitle());
		// Masks out the home-as-up bit, because getDisplayOptions packs several flags into one
		// int.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}
}
