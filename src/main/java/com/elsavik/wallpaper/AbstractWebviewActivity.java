/*
 * Full-screen activity that shows a subclass-supplied URL in a WebView, hiding it behind a
 * progress bar until the first page finishes. Subclasses pick the layout, whether an action bar
 * with Up and a title appears, and the URL. The WebViewClient reloads a bundled asset page when a
 * load fails. It sends every navigation to an external browsing activity. It fades out the
 * progress bar once, guarded by a flag shared with onCreate.
 */
package com.elsavik.wallpaper;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public abstract class AbstractWebviewActivity extends Activity {

 	private static final String LOG_TAG = AbstractWebviewActivity.class.getSimpleName();
    
    private ProgressBar mProgress;
    private WebView mWebView;
    /**
     * Set by the first onPageFinished so the fade runs once, even when the fallback page or later
     * pages finish.
     */
    private boolean mWebViewStarted = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView below, or it throws.
        if( !shouldShowActionBar() ) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Lock to portrait unless the screen is extra large.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) 
                == 0) {
            // The xlarge size value is the only size value with this bit set, so small, normal and
            // large screens are all locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        int layout = getLayout();
        // A layout id of zero or below selects the default layout. Any layout used must contain
        // the progressBar and webView ids looked up below.
        if( layout > 0 ) {
            setContentView(layout);
        }
        else {
            setContentView(R.layout.activity_ownit);
        }
        
        // Show the Up button in the action bar.
        if( shouldShowActionBar() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ) {
        	showActionBar();
        }

        // If either view is missing from the chosen layout, the WebView setup that follows throws
        // a NullPointerException.
        mProgress = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);
        
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              Log.d(LOG_TAG, "Page failed falling back to default");
              // Replaces the failed page with the bundled index.html from the app's assets.
              mWebView.loadUrl("file:///android_asset/index.html");
              super.onReceivedError(view, errorCode, description, failingUrl);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // The fade waits 1000 ms and then runs for 1000 ms, so the bar goes about 2 s
                // after the first page completes.
                if( !mWebViewStarted ) {
                    mWebViewStarted = true;
                    
                    Animation fadeOut = new AlphaAnimation( 1, 0 );
                    fadeOut.setInterpolator( new AccelerateInterpolator() );
                    fadeOut.setStartOffset( 1000 ) ;
                    fadeOut.setDuration( 1000 ) ;
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationRepeat(Animation animation) { } 

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The WebView stays hidden until the fade ends, which avoids showing a
                            // partly drawn page.
                            mProgress.setVisibility(View.GONE);
                            mWebView.setVisibility(View.VISIBLE);
                        }
                    });
                    mProgress.startAnimation( fadeOut );
                }
            
                super.onPageFinished(view, url);

                // Transparent
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every link the user follows opens in an outside browsing activity. Returning
                // true stops the WebView from loading it itself.
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                
                return true;
            }
        });

        // Passing true also deletes the disk cache, so the page is fetched fresh on each create.
        mWebView.clearCache(true);
        String url = getUrl();
        Log.d(LOG_TAG, "Getting view from url: " + url);
        mWebView.loadUrl(url);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showActionBar() {
    	// getActionBar is null when the window has no action bar, so the Up button and title are
    	// then skipped.
    	ActionBar ab = getActionBar();
    	if( ab != null ) {
    		ab.setDisplayHomeAsUpEnabled(true);
    		ab.setTitle(getTitleResource());
    	}
    }
    
    /**
     * Called twice during onCreate, before the content view is set and again after it, so it
     * should return the same value both times.
     */
    protected abstract boolean shouldShowActionBar();
    
    protected abstract int getTitleResource();

    protected abstract String getUrl();
    
    /**
     * A value of zero or less selects the default layout.
     */
    protected abstract int getLayout();
}
