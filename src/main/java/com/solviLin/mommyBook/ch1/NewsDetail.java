/*
 * Shows one web page, named by the intent's "url" extra, in a WebView created in code, alongside
 * an ad banner. doInit builds the ad and the WebView and loads the url, and releaseAll destroys
 * them and clears the fields. onStop releases everything and onRestart rebuilds it, so the page
 * exists only while the activity is visible. onDestroy runs releaseAll again.
 */
package com.solviLin.mommyBook.ch1;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class NewsDetail extends Activity {

	private WebView webView = null;
	private FrameLayout mWebContainer = null;
	
	/**
	 * Static, so all instances share it; releaseAll clears it and it is read again from the
	 * intent.
	 */
	private static String url = null;
	private AdView adView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = this.getIntent().getStringExtra("url");
		doInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseAll();
        System.gc();
        try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void doInit() {
		this.setTitle(this.getString(R.string.news_detail_display_1));
		this.setContentView(R.layout.news_detail);
		
		adView = (AdView)findViewById(R.id.adViewInNewsDetail);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
		
		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		//loading webview
		webView = new WebView(this.getApplicationContext());
		mWebContainer.addView(webView);
		
		webView.getSettings().setJavaScriptEnabled(true);
		// With no cache mode and a cleared cache, each load fetches the page afresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        
        // Returning true after loadUrl keeps followed links inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        try {
	        // Load errors are swallowed, which leaves the view blank.
	        webView.loadUrl(url);
        } catch (Exception e) {
        	
        }
	}

	/**
	 * Null checks let this run twice, from onStop and then onDestroy; the second call only assigns
	 * nulls again.
	 */
	private void releaseAll() {
		if(webView != null) {
			try {
				webView.removeAllViews();
				webView.destroy();
			} catch (Exception e) {
				
			}
		}
		
		webView = null;
		
		if(mWebContainer != null) {
			try {
				mWebContainer.removeAllViews();
			} catch (Exception e) {
				
			}
		}
		
		mWebContainer = null;
		url = null;
		
		if (adView != null) {
	        adView.removeAllViews();
	        adView.destroyDrawingCache();
	        adView.destroy();
		}
		
		adView = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseAll();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop released the page, so it is built again from the intent's url.
		url = this.getIntent().getStringExtra("url");
		doInit();
	}
}
