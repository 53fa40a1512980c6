/*
 * Shows a four-row list for a chosen month of pregnancy, giving the expected development in each
 * week as read from GestationPool. doInit runs on every onStart: it makes sure a profile is
 * loaded, rebuilds the layout and title, wires the navigation and ten month buttons, and binds a
 * ListViewAdapter to the item and value lists. Tapping a month button looks up its month in
 * monthlyMapping and calls updMonthlyInfo, which refills both lists and passes them to the
 * adapter. The static sb builder is reused for every title and row label.
 */
package com.solviLin.mommyBook.ch1;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.solviLin.mommyBook.ch1.db.GestationPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.util.CommonProperties;
import com.solviLin.mommyBook.ch1.util.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/*
 * 	本類別為呈現懷孕各月份中每週的預計發展狀況
 * */
public class Gestation extends BaseActivity
{
	/**
	 * Static, so one builder is shared by all instances; each use begins with setLength(0).
	 */
	private static StringBuilder sb=new StringBuilder();
	private ImageButton btnNews=null;
	private ImageButton btnMain=null;
	private ImageButton btnArticle=null;
	private ListViewAdapter listViewAdapter=null;
	private GestationPool gestationPool=null;
	/**
	 * item holds the row titles and value the summaries, paired by index; updMonthlyInfo refills
	 * these same list objects.
	 */
	private List<String> item=new ArrayList<String>();
	private List<String> value=new ArrayList<String>();
	/**
	 * Maps a month button's view id, as a string, to its month number from 1 to 10.
	 */
	private Bundle monthlyMapping=new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestationPool=new GestationPool(getApplicationContext());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(gestationPool!=null)gestationPool.close();
		gestationPool=null;
		// Detaches the adapter from the list before the adapter and its lists are cleared.
		setListAdapter(null);
		
		if(listViewAdapter!=null)listViewAdapter.clear();
		listViewAdapter=null;

        if(btnNews!=null)
        {
            btnNews.destroyDrawingCache();
            btnNews.setOnClickListener(null);
        }
        btnNews=null;

        if(btnMain!=null)
        {
            btnMain.destroyDrawingCache();
            btnMain.setOnClickListener(null);
        }
        btnMain=null;

        if(btnArticle!=null)
        {
            btnArticle.destroyDrawingCache();
            btnArticle.setOnClickListener(null);
        }
        btnArticle=null;
        
        // The lists and mapping are nulled here, so nothing may touch them after onDestroy.
        item.clear();
        value.clear();
        monthlyMapping.clear();
        item=null;
        value=null;
        monthlyMapping=null;
        sb.setLength(0);
		
		System.gc();
		try{Thread.sleep(20);}catch(InterruptedException ie){}
	}

	@Override
	protected void onStart()
	{
		// doInit runs on every start, not once in onCreate, so returning to this screen rebuilds
		// the view and resets the list to the profile's current month.
		super.onStart();
		doInit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setButtonAction()
	{
		btnNews=(ImageButton)findViewById(R.id.btnNews);
		btnMain=(ImageButton)findViewById(R.id.btnMain);
		btnArticle=(ImageButton)findViewById(R.id.btnArticle);
		
		// Each navigation button opens its screen and finishes this one.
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
		
		btnArticle.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent=new Intent();
					intent.setClass(getApplicationContext(), Article.class);
					startActivity(intent);
					finish();
				}
			}
		);
        
        //指定各個月份所存放的按鈕
        setMonthlyButtonDef(R.id.btnMonth_1, 1);
        setMonthlyButtonDef(R.id.btnMonth_2, 2);
        setMonthlyButtonDef(R.id.btnMonth_3, 3);
        setMonthlyButtonDef(R.id.btnMonth_4, 4);
        setMonthlyButtonDef(R.id.btnMonth_5, 5);
        setMonthlyButtonDef(R.id.btnMonth_6, 6);
        setMonthlyButtonDef(R.id.btnMonth_7, 7);
        setMonthlyButtonDef(R.id.btnMonth_8, 8);
        setMonthlyButtonDef(R.id.btnMonth_9, 9);
        setMonthlyButtonDef(R.id.btnMonth_10, 10);
	}
    
    //設定月份資訊資訊
    private void setMonthlyButtonDef(int resIdOfBtnMonth, int month)
    {
        final ImageButton btnTemp=(ImageButton)findViewById(resIdOfBtnMonth);
        // The button's own id is the key, so the listener below can find the month from the
        // clicked view alone.
        monthlyMapping.putInt(String.valueOf(btnTemp.getId()), month);
        btnTemp.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Bundle.getInt yields 0 for an id not in the mapping, which updMonthlyInfo
					// turns into month 1.
					int assignedMonth=monthlyMapping.getInt(String.valueOf(v.getId()));
                    updMonthlyInfo(assignedMonth);
				}
			}
		);
    }
    
    //更新各列表項目內容
    private void updMonthlyInfo(int assignedMonth)
    {
        //檢核資訊合法
        if(assignedMonth==0)assignedMonth=1;
        else if(assignedMonth>10)assignedMonth=10;
        // Month 0 becomes 1 and months above 10 become 10. Rows cover weeks month*4-3 through
        // month*4, so month 3 gives weeks 9 to 12 and a first row reading 第 3 月 - 第 9 週.
        String tmpTitle="第 "+assignedMonth+" 月 - 第 ";
        
        //清除現有資訊
        item.clear();
		value.clear();
        sb.setLength(0);
        
        //取出每一個月份所對應的預計發展狀況
        Bundle monthObj=gestationPool.getSummaryByMonth(assignedMonth);
        
        //設定顯示狀況
        item.add(sb.append(tmpTitle).append((assignedMonth*4)-3).append(" 週").toString());
        // A week missing from the month's bundle shows an empty summary.
        value.add(monthObj.containsKey(GestationPool.MONTY_SUMMARY_W1)?monthObj.getString(GestationPool.MONTY_SUMMARY_W1):"");
        
        sb.setLength(0);
        item.add(sb.append(tmpTitle).append((assignedMonth*4)-2).append(" 週").toString());
        value.add(monthObj.containsKey(GestationPool.MONTY_SUMMARY_W2)?monthObj.getString(GestationPool.MONTY_SUMMARY_W2):"");
        
        sb.setLength(0);
        item.add(sb.append(tmpTitle).append((assignedMonth*4)-1).append(" 週").toString());
        value.add(monthObj.containsKey(GestationPool.MONTY_SUMMARY_W3)?monthObj.getString(GestationPool.MONTY_SUMMARY_W3):"");
        
        sb.setLength(0);
        item.add(sb.append(tmpTitle).append((assignedMonth*4)).append(" 週").toString());
        value.add(monthObj.containsKey(GestationPool.MONTY_SUMMARY_W4)?monthObj.getString(GestationPool.MONTY_SUMMARY_W4):"");
        
        //清空暫存資訊
        sb.setLength(0);
        
        //設定標題資訊
    	sb.append(getString(R.string.main_goGestation)).append(" - \"")
    	  .append(ProfilePool.getNickName()).append("\" 於第 ").append(assignedMonth).append(" 個月的每週發展 ");
        // The adapter gets the same list objects that were just refilled.
        listViewAdapter.resetItemValue(item, value);
    	setTitle(sb.toString());
    }

	//初始化頁面
	private void doInit()
	{
		//檢核使用者資料設定
		profileChecking();
		
		setContentView(R.layout.gestation);
		
		//重設標題資訊
		sb.setLength(0);
    	// The title shows the profile's current month, which is also the month first listed at the
    	// end of doInit.
    	sb.append(getString(R.string.main_goGestation)).append(" - \"")
		  .append(ProfilePool.getNickName()).append("\" 於第 ")
		  .append(ProfilePool.getCurrentMonthInfo().getInt("month")).append(" 個月的每週發展 ");
    	setTitle(sb.toString());
		
		//設定按鈕動作
		setButtonAction();
		
        // Any adapter left from a previous onStart is cleared before a new one is bound to the
        // rebuilt layout.
        if(listViewAdapter!=null)
        {
            listViewAdapter.clear();
            listViewAdapter=null;
        }
		listViewAdapter=new ListViewAdapter(getApplicationContext(), item, value);
		setListAdapter(listViewAdapter);
        
        //設定啟始預計發展狀況
        updMonthlyInfo(ProfilePool.getCurrentMonthInfo().getInt("month"));
	}
	
	//資料檢核
	private void profileChecking()
	{
		// When ProfilePool has no nickname, the stored profile is loaded into it. If none is
		// stored, the user is sent to Setting with the one-time flag set and this screen finishes.
		if(ProfilePool.getNickName()==null || ProfilePool.getNickName().trim().length()==0)
		{
			Bundle profileObj=gestationPool.getProfile();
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
}
