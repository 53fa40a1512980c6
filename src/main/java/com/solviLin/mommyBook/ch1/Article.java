/*
 * Shows a web page of pregnancy articles chosen for the user's current week, in an embedded
 * browser with a banner ad and three buttons that switch to the other screens. doInit first makes
 * sure a profile is loaded, redirecting to the settings screen if none is stored. When a network
 * is up, it then opens a spinner, requests the page with the week and profile data in the query,
 * and starts ProgressThread. The thread polls the static isLoadFinished flag, which
 * MyWebViewClient sets when the page finishes, and reports to handler. handler shows a bundled
 * error page on timeout and closes the spinner, and onDestroy cancels this reporting before
 * tearing down the views.
 */
package com.solviLin.mommyBook.ch1;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solviLin.mommyBook.ch1.db.GestationPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.util.CommonProperties;

import java.net.HttpURLConnection;
import java.net.URL;

/*
 *本類別為建立相關優生、孕婦保健與文章內容
 *本類別之文章結果會自動根據使用者所
 *輸入之所在懷孕月份進行呈現
 */
public class Article extends BaseActivity
{
	private final String encoding="UTF-8";
	private ImageButton btnNews=null;
	private ImageButton btnGestation=null;
	private ImageButton btnMain=null;
	private GestationPool gestationPool=null;
	private WebView webView=null;
	private int currentWeeks=0;
	/**
	 * Holds the query suffix that follows the week number in the article URL; doInit empties and
	 * rebuilds it.
	 */
	private StringBuffer profileInfo=new StringBuffer(20);
	/**
	 * Written on the main thread by doInit and MyWebViewClient and read by ProgressThread, so
	 * volatile makes each write visible to the polling loop; being static, it is shared by every
	 * Article instance.
	 */
	private static volatile boolean isLoadFinished=false;
	private AdView adView=null;
	
	/**
	 * Runs on the main thread and receives the one message ProgressThread posts when it stops
	 * waiting; only messages carrying isFinish=true are acted on.
	 */
	final Handler handler=new Handler(){
		public void handleMessage(Message msg)
		{
			if(msg.getData().getBoolean("isFinish"))
			{
				// Any exception from loading, dismissing or focusing is swallowed so that a late
				// message cannot crash the screen.
				try
				{
					// When the page timed out, the bundled connection-error page replaces it; the
					// spinner is closed in both cases.
					if(msg.getData().getBoolean("isLoadFail"))
                        webView.loadUrl("file:///android_asset/html/conn_error.html");
                    
                    dismissDialog(PROGRESS_DIALOG);
					webView.requestFocus();
				}
				catch(Exception e){}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		gestationPool=new GestationPool(getApplicationContext());
		doInit();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
        try
        {
            // Drops any pending message from ProgressThread so handleMessage cannot reach the
            // WebView after it is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        catch(Exception e){}

		if(gestationPool!=null)gestationPool.close();
        gestationPool=null;
        
        if(webView!=null)
        {
            webView.removeAllViews();
            webView.destroy();
        }
        webView=null;
        
        if(btnNews!=null)
        {
            btnNews.destroyDrawingCache();
            btnNews.setOnClickListener(null);
        }
        btnNews=null;
        
        if(btnGestation!=null)
        {
            btnGestation.destroyDrawingCache();
            btnGestation.setOnClickListener(null);
        }
        btnGestation=null;
        
        if(btnMain!=null)
        {
            btnMain.destroyDrawingCache();
            btnMain.setOnClickListener(null);
        }
        btnMain=null;
        
        // releaseHandler nulls the thread's handler reference, so a thread still polling sends
        // nothing when it ends.
        if(progressThread!=null)try{progressThread.releaseHandler();}catch(Exception e){}
        progressThread=null;
        progressDialog=null;
        
        adView.removeAllViews();
        adView.destroyDrawingCache();
        adView.destroy();
        adView=null;
        
		System.gc();
		try{Thread.sleep(20);}catch(InterruptedException ie){}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setButtonAction()
	{
		btnNews=(ImageButton)findViewById(R.id.btnNews);
		btnMain=(ImageButton)findViewById(R.id.btnMain);
		btnGestation=(ImageButton)findViewById(R.id.btnGestation);
		
		// Each navigation button starts its target screen and finishes this one, so this screen
		// does not stay beneath it.
		btnMain.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent=new Intent();
					intent.setClass(getApplicationContext(), Main.class);
					startActivity(intent);
					finish();
				}
			}
		);
		
		btnNews.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent=new Intent();
					intent.setClass(getApplicationContext(), News.class);
					startActivity(intent);
					finish();
				}
			}
		);
		
		btnGestation.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent=new Intent();
					intent.setClass(getApplicationContext(), Gestation.class);
					startActivity(intent);
					finish();
				}
			}
		);
	}
	
	//初始化頁面
	private void doInit()
	{
		// Runs before any view is built so ProfilePool holds the nickname, week and due date that
		// the title and URL below read.
		profileChecking();
		setTitle(getString(R.string.article_display_1));
		setContentView(R.layout.article);
		setButtonAction();
		
		// 設定廣告
		this.adView=(AdView)findViewById(R.id.adViewInArticle);
		AdRequest adRequest=new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		webView=(WebView)findViewById(R.id.articleWebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new MyWebViewClient());
		
		// 初始化文章內容
		currentWeeks=ProfilePool.getCurrentMonthInfo().getInt("weeks");
		profileInfo.setLength(0);
		// The suffix has the form &p=<encoded nickname>||<due date getTime() value>; Uri.encode
		// keeps the nickname URL-safe, so "Amy Lin" becomes Amy%20Lin.
		profileInfo.append("&p=").append(Uri.encode(ProfilePool.getNickName()))
				   .append("||").append(ProfilePool.getEstimatedChildbirthDate().getTime());
		
		// 根據使用者設定之「已懷孕週數」取出相關優生、孕婦保健與文章內容
		if(checkInternetConnection())
		{
			// showDialog builds the spinner through onCreateDialog; it stays up until handler
			// dismisses it. Without a network, none of this runs and only the error page is shown.
			showDialog(PROGRESS_DIALOG);
			webView.loadUrl("http://articles.example/MBArticle?week="+currentWeeks+profileInfo.toString());
            
            // Cleared before the thread starts so that a true value left by an earlier page or
            // Article instance does not end the wait at once.
            isLoadFinished=false;
            progressThread=new ProgressThread(handler);
            progressThread.start();
		}
		else webView.loadUrl("file:///android_asset/html/conn_error.html");
	}
	
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning false lets this WebView load every link tapped inside the page itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Lets ProgressThread's loop exit at its next one-second check.
            isLoadFinished=true;
        }
   }
    
	//資料檢核
	private void profileChecking()
	{
		// A blank nickname means no profile is in memory yet, so the stored profile is read from
		// GestationPool.
		if(ProfilePool.getNickName()==null || ProfilePool.getNickName().trim().length()==0)
		{
			Bundle profileObj=gestationPool.getProfile();
			// An empty bundle means no profile was ever saved: the user is sent to Setting with
			// the one-time settings flag set, and this screen is finished.
			if(profileObj.size()==0)
			{
				//顯示使用者設定頁面
				Intent intent=new Intent();
				intent.setClass(getApplicationContext(), Setting.class);
				
				//設定單次使用旗標
				CommonProperties.setSettingPageStatus(true);
				
				//導向至使用者設定頁面
				startActivity(intent);
				finish();
			}
			else ProfilePool.resetProfileData(profileObj);
			profileObj.clear();
		}
	}
	
	// 建立網際網路連線
	private boolean checkInternetConnection(String strURL,String strEncoding)
	{
		URL url=null;
		HttpURLConnection urlConnection=null;
		boolean result=false;
		int intTimeout=5000;
	
		try
		{
			url=new URL(strURL);
			urlConnection=(HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("User-Agent", getPackageName());
			urlConnection.setRequestProperty("Content-type", "text/html; charset="+strEncoding);
			urlConnection.setConnectTimeout(intTimeout);
			urlConnection.connect();
			result=urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK;
		}
		catch(Exception e){}
	
		return result;
	}

	private boolean checkInternetConnection()
	{
		// Returns true only when an active network exists and is both available and connected; an
		// exception counts as offline.
		boolean result=false;
		
		try
		{
			ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni=cm.getActiveNetworkInfo();
			if(ni!=null && ni.isAvailable() && ni.isConnected())
			{
				result=true;
			}
		}
		catch(Exception e){}
	
		return result;
	}
	
	private static final int PROGRESS_DIALOG=10;
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
		// Builds the spinner for PROGRESS_DIALOG and keeps it in progressDialog; any other id
		// yields no dialog.
		switch(id)
		{
		case PROGRESS_DIALOG:
			progressDialog=new ProgressDialog(Article.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.common_loading));
			return progressDialog;
		default:
			return null;
	    }
	}
	
	private class ProgressThread extends Thread
	{
		Handler mHandler;
        boolean isLoadFail=false;
        /**
         * Upper bound on the polling loop, counted in one-second sleeps.
         */
        short sleepCounter=35;
		
		ProgressThread(Handler h)
		{
			mHandler=h;
		}
		
        public void releaseHandler()
        {
            mHandler.removeCallbacksAndMessages(null);
            mHandler=null;
        }
        
		@Override
		public void run()
		{
			// counter++<=sleepCounter holds for counter 0 through 35, so up to 36 one-second
			// sleeps, about 36 seconds, pass before failure; a page finishing 2.5 seconds in ends
			// the loop at the check after the third sleep.
			int counter=0;
			try
			{
				// 每秒檢查一次頁面是否載入完成，逾時則視為載入失敗
				while(counter++<=sleepCounter && !isLoadFinished)
				{
					sleep(1000);
				}
				
				// Only a flag still false after the full wait marks failure; if sleep throws, this
				// line is skipped and isLoadFail stays false, so the page is treated as loaded.
				if(!isLoadFinished)isLoadFail=true;
			}
			catch(Exception e){}
			finally
			{
                // 頁面關閉時 releaseHandler 已將 handler 清空，此時不再回報
                Handler h=mHandler;
                // The message is sent from finally so the spinner is closed even when the wait
                // ends by exception.
                if(h!=null)
                {
                    Message msg=h.obtainMessage();
                    Bundle b=new Bundle();
                    b.putBoolean("isFinish",true);
                    b.putBoolean("isLoadFail",isLoadFail);
                    msg.setData(b);
                    h.sendMessage(msg);
                }
			}
		}
	}
	
	@Override
    protected void onResume() {
        // Ad loading is resumed and paused together with the activity so it does not run while the
        // screen is hidden.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

	@Override
	protected void onPause() {
	    if (adView != null) {
	        adView.pause();
	    }
	    super.onPause();
	}
}
