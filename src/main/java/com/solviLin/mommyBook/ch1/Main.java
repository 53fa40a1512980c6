/*
 * Shows the current pregnancy status and links to the other screens. The GestationPool is opened
 * in onCreate and closed in onDestroy. Every onStart runs doInit, which loads or asks for the
 * profile, rebuilds the layout and the banner ad, and writes the month, week, due date and
 * remaining days into the header. doInit also shows the constellation and lunar animal for the due
 * date and fills a four-row list from that week's GestationPool summary. onDestroy releases the
 * views, listeners, lists and ad that doInit set up.
 */
package com.solviLin.mommyBook.ch1;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solviLin.mommyBook.ch1.db.GestationPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.util.CommonProperties;
import com.solviLin.mommyBook.ch1.util.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class Main extends BaseActivity {
	
	/**
	 * Shared by every Main instance because it is static. Each use starts with setLength(0), so
	 * text from the title never leaks into the info HTML.
	 */
	static private StringBuilder sb = new StringBuilder();
	
	private ImageView monthIcon = null;
	private ImageView babyIcon1 = null;
	private TextView  infoView  = null;
	private TextView  babyTextInfo  = null;
	
	private ImageButton btnGestation = null;
	private ImageButton btnNews = null;
	private ImageButton btnArticle = null;
	
	/**
	 * Created in onCreate, so it already exists when onStart calls doInit and profileChecking.
	 */
	private GestationPool gestationPool = null;
	
	private AdView adView = null;
	
	private ListViewAdapter listViewAdapter = null;
	/**
	 * Parallel to value: entry i here is the label shown for entry i of value. The adapter is
	 * built on these same list objects.
	 */
	private List<String> item = new ArrayList<String>();
	private List<String> value = new ArrayList<String>();
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        gestationPool = new GestationPool(getApplicationContext());
    }	
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( gestationPool != null ) gestationPool.close();
        gestationPool = null;
        
        // The adapter is detached from the list before it is cleared and dropped.
        this.setListAdapter(null);
        if ( listViewAdapter != null ) listViewAdapter.clear();
        listViewAdapter = null;
        
        // The anonymous click listeners refer to this activity, so they are removed along with the
        // button references.
        if ( btnGestation != null ) {
        	btnGestation.destroyDrawingCache();
        	btnGestation.setOnClickListener(null);
        }
        btnGestation = null;
        if ( btnNews != null ) {
        	btnNews.destroyDrawingCache();
        	btnNews.setOnClickListener(null);
        }
        btnNews = null;
        if ( btnArticle != null ) {
        	btnArticle.destroyDrawingCache();
        	btnArticle.setOnClickListener(null);
        }
        btnArticle = null;
        
        monthIcon.destroyDrawingCache();
        monthIcon = null;
        infoView.destroyDrawingCache();
        infoView = null;
        
        babyIcon1.destroyDrawingCache();
        babyIcon1 = null;
        babyTextInfo.destroyDrawingCache();
        babyTextInfo = null;
        
        item.clear();
        value.clear();
        item = null;
        value = null;
        
        adView.removeAllViews();
        adView.destroyDrawingCache();
        adView.destroy();
        adView = null;
        
        // Because the builder is static, it would otherwise keep the last info HTML after this
        // activity is gone.
        Main.sb.setLength(0);
        System.gc();
        
        try { Thread.sleep(20); } catch (InterruptedException e) {}
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // This runs on every onStart, not just the first, so coming back to this screen rebuilds
        // the layout, ad and list from current profile data.
        doInit();
    }
    
    @Override
    protected void onResume() {
    	// adView stays null until doInit has run, so the check covers the case where there is no
    	// ad yet.
    	if ( adView != null )
			adView.resume();
		
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	if ( adView != null )
			adView.pause();
		
    	super.onPause();
    }	
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Must run after setContentView, because findViewById searches the layout that is currently
     * set. Each button opens another screen and finishes this one.
     */
    private void setButtonAction() {
    	
    	btnGestation = (ImageButton)findViewById(R.id.btnGestation);
    	btnNews = (ImageButton)findViewById(R.id.btnNews);
    	btnArticle = (ImageButton)findViewById(R.id.btnArticle);
    	
    	
    	btnNews.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), News.class);
				startActivity(intent);
				finish();
			}
		});
    	
    	btnGestation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Gestation.class);
				startActivity(intent);
				finish();
			}
		});
    	
    	btnArticle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Article.class);
				startActivity(intent);
				finish();
			}
		});
    	
    }
    
    /**
     * A flag of "monthOfYear" (any letter case) picks a month drawable; any other flag picks a
     * constellation drawable. For example, month 3 gives month_3 with "monthOfYear" and
     * constellation3 with "monthOfConstellation". A month outside 1..12 takes the default branch.
     */
    private int getIdOfMonthIcon(int month,String flag) {
    	int tempId = R.drawable.constellation1;
    	switch (month) {
    	case 1 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_1:R.drawable.constellation1; break;
    	case 2 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_2:R.drawable.constellation2; break;
    	case 3 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_3:R.drawable.constellation3; break;
    	case 4 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_4:R.drawable.constellation4; break;
    	case 5 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_5:R.drawable.constellation5; break;
    	case 6 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_6:R.drawable.constellation6; break;
    	case 7 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_7:R.drawable.constellation7; break;
    	case 8 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_8:R.drawable.constellation8; break;
    	case 9 :  tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_9:R.drawable.constellation9; break;
    	case 10 : tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_10:R.drawable.constellation10; break;
    	case 11 : tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_10:R.drawable.constellation11; break;
    	case 12 : tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_10:R.drawable.constellation12; break;
    	default : tempId = (flag.equalsIgnoreCase("monthOfYear"))?R.drawable.month_10:R.drawable.constellation1; break;
    	}
		return tempId;
	}
	
	private void doInit() {
		// The profile must be loaded into ProfilePool before the nickname and dates are read
		// below.
		profileChecking();
		clearNotification();
		
		setContentView(R.layout.main);
		
		// The view from an earlier onStart is replaced, so it is destroyed first.
		if ( adView != null ) adView.destroy();
		adView = (AdView) findViewById(R.id.adViewInMain);
		
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
		
		// Only the keys month, weeks, weeks_STR and days are read from this bundle.
		Bundle dateObj = ProfilePool.getCurrentMonthInfo();
		
		// to get the right icon.
		monthIcon = (ImageView)findViewById(R.id.main_icon);
		monthIcon.setImageResource(getIdOfMonthIcon(dateObj.getInt("month"),"monthOfYear"));
		
		// The builder first holds the title, then is reset and reused for the info HTML.
		Main.sb.setLength(0);
		Main.sb.append(getString(R.string.main_goMain))
		          .append(" - \"")
		          .append(ProfilePool.getNickName()).append("\" 的寶貝發展");
		setTitle(Main.sb.toString());
		Main.sb.setLength(0);
		Main.sb.append("目前第 <b><font color=\"#0000ff\">").append(dateObj.getInt("month")).append("</font></b> 個月");
		// The week part is added only when weeks is above 0. For example, with weeks 0 and days 40
		// the text shows the month, the due date and the 40-day line, but no week.
		if ( dateObj.getInt("weeks") > 0 )
			Main.sb.append(" - 第 <b><font color=\"#0000ff\">").append(dateObj.getString("weeks_STR")).append("</font></b> 週");
		
		Main.sb.append("<br/>預產期 : <b><font color=\"#0000ff\">").append(CommonProperties.transformToDateDayString(ProfilePool.getEstimatedChildbirthDate())).append("</font></b>");
		
		if ( dateObj.getInt("days") > 0 ) {
			Main.sb.append("<br/>寶貝報到 : 還有 <b><font color=\"#0000ff\">").append(dateObj.getInt("days")).append("</font></b> 天");
		}
		infoView = (TextView)findViewById(R.id.main_info);
		// Html.fromHtml turns the b, font and br tags into styled text.
		infoView.setText( Html.fromHtml( Main.sb.toString() ) );
		// One index drives both the constellation name in the text and the constellation icon
		// below it.
		int monthIdx = CommonProperties.getConstellation(ProfilePool.getEstimatedChildbirthDate());
		String tempStr = "<br/><font color=\"#77933c\">"+CommonProperties.getConstellation(monthIdx) + " - " + CommonProperties.getLunarAnimal(ProfilePool.getEstimatedChildbirthDate()) + "</font>";
		babyTextInfo = (TextView)findViewById(R.id.baby_info);
		babyTextInfo.setText(Html.fromHtml(tempStr));
		
		// set constellation icon.
		babyIcon1 = (ImageView)findViewById(R.id.baby_icon_1);
		babyIcon1.setImageResource(getIdOfMonthIcon(monthIdx,"monthOfConstellation"));

		setButtonAction();
		// doInit repeats on every onStart, so the rows and the previous adapter are emptied before
		// four new rows are added.
		item.clear();
		value.clear();
		if ( listViewAdapter != null ) {
			listViewAdapter.clear();
			listViewAdapter = null;
		}
		listViewAdapter = new ListViewAdapter(getApplicationContext(),item,value);
		// Keys missing from the week summary become empty strings, so the list always has four
		// label/value pairs.
		Bundle dataWeekObj = gestationPool.getSummaryByWeek(dateObj.getInt("weeks"));
		
		item.add(getString(R.string.main_display_1));
		value.add( (dataWeekObj.containsKey(GestationPool.WEEK_SUMMARY))? dataWeekObj.getString(GestationPool.WEEK_SUMMARY):"" );
		item.add(getString(R.string.main_display_2));
		value.add( (dataWeekObj.containsKey(GestationPool.WEEK_CHECKLIST))? dataWeekObj.getString(GestationPool.WEEK_CHECKLIST):"" );
		item.add(getString(R.string.main_display_3));
		value.add( (dataWeekObj.containsKey(GestationPool.WEEK_BABY_STATUS))? dataWeekObj.getString(GestationPool.WEEK_BABY_STATUS):""  );
		item.add(getString(R.string.main_display_4));
		value.add( (dataWeekObj.containsKey(GestationPool.WEEK_SUGGESTION))? dataWeekObj.getString(GestationPool.WEEK_SUGGESTION):""  );
		
		
		// The adapter gets the filled lists and is then attached to the list view.
		listViewAdapter.resetItemValue(item,value);
		this.setListAdapter(listViewAdapter);
		
	}

	private void profileChecking() {
		// Only runs when the in-memory nickname is null or blank. If the stored profile bundle is
		// empty, nothing has been saved yet: the Setting screen is opened with the settings-page
		// flag set, and this activity finishes. Otherwise the stored profile is copied into
		// ProfilePool.
		if ( ProfilePool.getNickName() == null || ProfilePool.getNickName().trim().length() == 0 ) {
			Bundle profileObj = gestationPool.getProfile();
			if ( profileObj.size() == 0 ) {
				Intent intent = new Intent();
				
				intent.setClass(getApplicationContext(), Setting.class);
				CommonProperties.setSettingPageStatus(true);
				
				startActivity(intent);
				finish();
			} else {
				ProfilePool.resetProfileData(profileObj);
			}
		}
		
	}
}
