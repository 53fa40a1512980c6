/*
 * Shows news items from the local NewsPool store, lets the user filter them by category, opens an
 * item in a browser or in NewsDetail, and refreshes the store from a remote feed. onCreate opens
 * the pool before doInit, which checks the profile, builds the layout, ad and buttons, and fills
 * the list through showNewsList. The refresh menu starts a ProgressThread that downloads an index
 * feed and, when due, the news feed into NewsPool. The thread then posts a Bundle of flags to
 * handler on the UI thread, which reloads the list. onDestroy closes the pool and drops the
 * thread's handler so that a late result is thrown away.
 */
package com.solviLin.mommyBook.ch1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solviLin.mommyBook.ch1.db.NewsPool;
import com.solviLin.mommyBook.ch1.db.ProfilePool;
import com.solviLin.mommyBook.ch1.db.SysInfoPool;
import com.solviLin.mommyBook.ch1.db.dto.BaseMessage;
import com.solviLin.mommyBook.ch1.db.dto.MommyBookMessage;
import com.solviLin.mommyBook.ch1.db.dto.NewsChannelMessage;
import com.solviLin.mommyBook.ch1.util.CommonProperties;
import com.solviLin.mommyBook.ch1.util.ListViewAdapter;
import com.solviLin.mommyBook.ch1.xml.BaseFeedParser;
import com.solviLin.mommyBook.ch1.xml.FeedParser;
import com.solviLin.mommyBook.ch1.xml.ParseType;
import com.solviLin.mommyBook.ch1.xml.XmlSaxFeedParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class News extends BaseActivity {

	private boolean Is1stTimeCreated = false;
	private ImageButton btnGestation = null;
	private ImageButton btnArticle = null;
	private ImageButton btnMain = null;
	/**
	 * Created in doInit with empty lists; showNewsList refills it through resetItemValue and
	 * attaches it again.
	 */
	private ListViewAdapter listViewAdapter = null;
	/**
	 * Categories chosen in the filter dialog; it starts empty and is passed to
	 * newsPool.getNewsInfo on first display and when OK is pressed in the filter dialog.
	 */
	private List<String> newsCategory = new LinkedList<String>();
	/**
	 * All category names from newsPool, so the dialog's labels and its checkbox array share one
	 * length and index.
	 */
	private String[] allNewsType = null;
	private AdView adView = null;
	private NewsPool newsPool = null;
	/**
	 * The exact list last given to showNewsList; onListItemClick indexes it by row position, so it
	 * must stay in step with the adapter.
	 */
	private List<BaseMessage> shownNewsList = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The pool must exist before doInit, because profileChecking and showNewsList both read
		// from it.
		newsPool = new NewsPool(getApplicationContext());
		doInit();
	}
	
	private void doInit() {
		// This may start Setting and call finish(); finish does not return early, so the rest of
		// doInit still runs.
		profileChecking();
		clearNotification();
		
		this.setContentView(R.layout.news);
		
		adView = (AdView)findViewById(R.id.adViewInNews);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
		
		this.setTitle(this.getString(R.string.main_goNews) + "- 孕媽相關訊息");
		setButtonAction();
		
		// Clears an adapter left from an earlier build before making a fresh, empty one.
		if(listViewAdapter != null) {
			listViewAdapter.clear();
			listViewAdapter = null;
		}
		
		listViewAdapter = new ListViewAdapter(
				getApplicationContext(), new LinkedList<String>(),
				new LinkedList<String>());
		
		// First display uses newsCategory as it stands, which is empty until the filter dialog is
		// built.
		this.showNewsList(newsPool.getNewsInfo(newsCategory));
		
		// Each time scrolling stops, the top visible row is saved in the static
		// listFirstVisiblePos.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {		 
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        if (scrollState == SCROLL_STATE_IDLE) {
		        	listFirstVisiblePos = view.getFirstVisiblePosition();
		        }
		    }
		 
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {}
		});
		
		// listFirstVisiblePos is static, so a position saved by another instance carries over
		// until an onDestroy resets it to -1; a value of 0 or -1 leaves the list at the top.
		if(listFirstVisiblePos > 0) {
			getListView().setSelection(listFirstVisiblePos);
		}
		
	}
	
	/** Called when an activity is destroyed. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaches the scroll listener so it no longer writes listFirstVisiblePos after teardown.
		if(getListView() != null) {
			try {
				getListView().setOnScrollListener(null);				
			} catch (Exception e) {
				
			}
		}
		
		listFirstVisiblePos = -1;
		
		if(newsPool != null) {
			newsPool.close();
		}
		newsPool = null;
		
		this.setListAdapter(null);
		if(listViewAdapter != null) {
			listViewAdapter.clear();
		}
		listViewAdapter = null;
		
		if(btnGestation != null) { 
			btnGestation.destroyDrawingCache();
			btnGestation.setOnClickListener(null);
		}
		btnGestation = null;
		
		if(btnArticle != null) {
			btnArticle.destroyDrawingCache();
			btnArticle.setOnClickListener(null);
		}
		btnArticle = null;
		
		if(btnMain != null) {
			btnMain.destroyDrawingCache();
			btnMain.setOnClickListener(null);
		}
		btnMain = null;
		
		// With its handler nulled, a refresh that is still running returns without posting its
		// result to this destroyed activity.
		if(progressThread != null) {
			try {
				progressThread.releaseHandler();
			} catch (Exception e) {
				
			}
		}
		
		progressThread = null;
		progressDialog = null;
		
		if(newsCategory != null) {
			newsCategory.clear();
		}
		newsCategory = null;
		
		
		adView.removeAllViews();
		adView.destroyDrawingCache();
		adView.destroy();
		adView = null;
		
		System.gc();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}
	
    @Override
    protected void onResume() {
        // Pauses and resumes the ad with the activity; the check is needed because onDestroy sets
        // adView to null.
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
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		
		// Position indexes the list that showNewsList last put on screen.
		final String link = ((NewsChannelMessage)shownNewsList.get(position)).getLink();
		// The browser view method opens the link through an external ACTION_VIEW intent; any other
		// value opens it in NewsDetail through the "url" extra, which NewsDetail reads in onCreate
		// and onRestart.
		final boolean isBrowser = ((NewsChannelMessage)shownNewsList.get(position)).getViewMethod().equals(BaseFeedParser.NEWS_VIEW_METHOD_BROWSER);
		
		// A null or blank link does nothing, and a missing target activity is caught, so the click
		// is simply ignored.
		if(link != null && link.trim().length() > 0) {
			try {
				Intent intent = isBrowser ? new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()))
						: new Intent(this, NewsDetail.class).putExtra("url", link.trim());
				startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	        }			
		} 
		
	}
	private static final int MENU_OPTION_ID_REFRESH = 100;
	private static final int MENU_OPTION_ID_FILTER = 102;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_OPTION_ID_REFRESH, Menu.NONE, getString(R.string.common_refresh))
			.setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(Menu.NONE, MENU_OPTION_ID_FILTER, Menu.NONE, getString(R.string.common_filter))
		.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		return true;
	}
	

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == MENU_OPTION_ID_REFRESH) {
			try {
				// Removing the cached filter dialog makes onCreateDialog build it again next time,
				// so its choices follow the refreshed category list.
				removeDialog(FILTER_DIALOG);
			} catch (Exception e) {
				
			}
			// The spinner stays up until handler dismisses it when the thread posts its result.
			showDialog(PROGRESS_DIALOG);
			
			progressThread = new ProgressThread(handler);
			progressThread.start();
			
		} else if(item.getItemId() == MENU_OPTION_ID_ABOUT) {
			showAboutDialog();
		} else if(item.getItemId() == MENU_OPTION_ID_SETTING) {
       		Intent intent = new Intent();
    		intent.setClass(getApplicationContext(), Setting.class);
    		// Marks the settings page status before leaving, and finishes this activity so that
    		// only Setting remains.
    		CommonProperties.setSettingPageStatus(true);
    		startActivity(intent);
    		finish();
		} else if(item.getItemId() == MENU_OPTION_ID_FILTER) {
			// Categories are read again on each use; when there are none, a toast is shown instead
			// of the dialog.
			allNewsType = newsPool.getNewsCategory();
			if(allNewsType == null || allNewsType.length == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.news_display_5), Toast.LENGTH_LONG).show();
			} else {	
				showDialog(FILTER_DIALOG);
			}
		}
		return true;
    }	

	 @Override
	  public void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	  }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PROGRESS_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(this.getString(R.string.common_loading));
				dialog = progressDialog;
				break;
			// onCreateDialog runs once per id until removeDialog is called. So newsCategory is
			// reset to every category, with all boxes checked, only on the first build; later
			// openings keep the boxes and newsCategory as the user left them.
			case FILTER_DIALOG:
				AlertDialog.Builder builder = null;
				final boolean[] allNewsIsChecked;
				
				this.newsCategory.clear();
				
				// Fallback for the case where the dialog is built before the menu has loaded the
				// categories.
				if(allNewsType == null) { 
					allNewsType = newsPool.getNewsCategory(); 
				}
				
				allNewsIsChecked = new boolean[allNewsType.length];
				// Every box starts checked, so the loop copies all categories into newsCategory;
				// for example, three types give three checked boxes and three entries.
				Arrays.fill(allNewsIsChecked, Boolean.TRUE);
				
				for(int i=0;i<allNewsIsChecked.length;i++) {
					if(allNewsIsChecked[i]) {
						newsCategory.add(allNewsType[i]);
					}
				}
				
				builder = new AlertDialog.Builder(this);
				builder.setTitle("請勾選顯示類別")
				.setMultiChoiceItems(allNewsType, 
                        allNewsIsChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {

                            		// Keeps newsCategory in step with the boxes without
                            		// duplicates; the selection takes effect only when OK is
                            		// pressed.
                            		if(isChecked && !newsCategory.contains(allNewsType[which])) {
                            			newsCategory.add(allNewsType[which]);
                            		}else if(!isChecked && newsCategory.contains(allNewsType[which])) {
                            			newsCategory.remove(allNewsType[which]);
                            		}
                            }
                        })
		           .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
		            	   showNewsList(newsPool.getNewsInfo(newsCategory));
		               }
		            });
				dialog = builder.create();
				break;
		}
		return dialog;
	}
	
	/**
	 * Runs the network parsing and the NewsPool writes off the UI thread, and reports back only
	 * through mHandler.
	 */
	private class ProgressThread extends Thread {
	    
		Handler mHandler;
	    
	    ProgressThread(Handler h) {
	        mHandler = h;
	    }
	    
	    public void releaseHandler() {
	    	// Called from onDestroy; run reads the handler once at the end and gives up if it is
	    	// null.
	    	mHandler = null;
	    }
	    
	    public void run() {
	    	boolean isValidVersion = true;
	    	boolean isConnFail = false;
	    	
	    	// The first step fetches the index feed. The notice of its first message must contain
	    	// the marker, or the version is invalid and no news is loaded. A null result, an empty
	    	// list (get(0) throws) or any parse Exception or AssertionError counts as a connection
	    	// failure.
	    	try {
				FeedParser parser = new XmlSaxFeedParser(
						"http://www.feeds.example/mommyBook/mommyBook.xml", ParseType.mommyBook);
				List<BaseMessage> messages = parser.parse();
				if(messages!=null) {
					SysInfoPool.getInstance().setMommyBookMessage((MommyBookMessage)messages.get(0));
					if(SysInfoPool.getInstance().getMommyBookMessage().getNotice().indexOf("MommyBook_Free") > -1) {
						isValidVersion = true;
					} else {
						isValidVersion = false;
					}
				} else {
					isConnFail = true;
				}
	    	} catch (Exception ex) {
	    		isConnFail = true;
	    	} catch (AssertionError ex) {
	    		isConnFail = true;
	    	}
	    	
	    	try {
	    		if(!isConnFail) {
		    		// Runs only after a successful index fetch with a valid version. It loads the
		    		// stored last update date and, if SysInfoPool says a refresh is due, parses
		    		// the feed named by getLatestXml.
		    		if(isValidVersion && SysInfoPool.getInstance().getMommyBookMessage()!=null) {
		    			SysInfoPool.getInstance().setLastUpdDate(newsPool.getSysLastUpdDate());
		    			if(SysInfoPool.getInstance().timingToRefresh()) {		    				
		    				FeedParser parser2 = new XmlSaxFeedParser(SysInfoPool.getInstance().getMommyBookMessage().getLatestXml(), ParseType.newsChannel);
		    				List<BaseMessage> newsList = parser2.parse();
		    				
		    				// The new date is set and saved only after the news is stored, so a
		    				// failed download leaves the old date in place.
		    				if(newsList != null) { 
		    					newsPool.setNewsInfo(newsList);
		    					SysInfoPool.getInstance().setLastUpdDate(SysInfoPool.getInstance().getMommyBookMessage().getLatestDate());
		    					newsPool.saveSysLastUpdDate(SysInfoPool.getInstance().getMommyBookMessage().getLatestDate());
		    				} else {
		    					isConnFail = true;
		    				}	
		    			}
		    		}
	    		}
	    	} catch (Exception ex) {
	    		isConnFail = true;
	    	} catch (AssertionError ex) {
	    		isConnFail = true;
	    	}
	    	
	    	// the activity may have been destroyed and released the handler meanwhile
	    	Handler targetHandler = mHandler;
	    	if(targetHandler == null) {
	    		return;
	    	}
	    	
	        // The three flags travel in a Bundle; isFinish is always true here.
	        Message msg = targetHandler.obtainMessage();
	        Bundle b = new Bundle();
	        b.putBoolean("isValidVersion", isValidVersion);
	        b.putBoolean("isFinish", true);
	        b.putBoolean("isConnFail", isConnFail);
	        
	        msg.setData(b);
	        targetHandler.sendMessage(msg);
	    }
	}

	// Handler on the main (UI) thread that receives the result of the 
	// refresh thread and shows the news list.
	final Handler handler = new Handler() {
	    @SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
	        //Dismiss the progress dialog
	        boolean isFinish = msg.getData().getBoolean("isFinish");
	        boolean isConnFail = msg.getData().getBoolean("isConnFail");
	        
	        try {
	        	// Any error from dismissing is ignored, so the result is still handled.
	        	News.this.dismissDialog(PROGRESS_DIALOG);
	        } catch (Exception e) {
	        	
	        }
	        
	        // A failure shows one toast. Otherwise a valid version reloads the list through the
	        // no-argument getNewsInfo, not the newsCategory selection, and an invalid version
	        // shows a different toast.
	        if(isConnFail) {
	        	Toast.makeText(getApplicationContext(), getString(R.string.news_display_1), Toast.LENGTH_LONG).show();
	        }else {
	        	if(isFinish) {
	        		if(msg.getData().getBoolean("isValidVersion")) {
	        	        showNewsList(newsPool.getNewsInfo());
	        		} else {
	    	        	Toast.makeText(getApplicationContext(), getString(R.string.news_display_4), Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }
	        
	    }
	};



	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Runs only when the cached nickname is null or blank, and then loads the stored profile. An
	 * empty Bundle sends the user to Setting and finishes this activity; otherwise ProfilePool is
	 * filled from the Bundle.
	 */
	private void profileChecking() {
		if(ProfilePool.getNickName() == null || ProfilePool.getNickName().trim().length() == 0) {
			Bundle profileObj = newsPool.getProfile();
			if(profileObj.size()==0) {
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
	
	/**
	 * Each bottom button starts its screen and finishes this activity, so the news screen is not
	 * kept behind it.
	 */
	private void setButtonAction() {
		btnGestation = (ImageButton)findViewById(R.id.btnGestation);
		btnArticle = (ImageButton)findViewById(R.id.btnArticle);
		btnMain = (ImageButton)findViewById(R.id.btnMain);
		
		btnMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
           		Intent intent = new Intent();
        		intent.setClass(getApplicationContext(), Main.class);
        		startActivity(intent);
        		finish();
			}
		});
		
		btnArticle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
           		Intent intent = new Intent();
        		intent.setClass(getApplicationContext(), Article.class);
        		startActivity(intent);
        		finish();
			}
		});
		
		btnGestation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
           		Intent intent = new Intent();
        		intent.setClass(getApplicationContext(), Gestation.class);
        		startActivity(intent);
        		finish();
			}
		});
		
	}
	
	/**
	 * Builds parallel title and detail lists in the order of newsList. A detail is the start date,
	 * then " ~ " only when both dates are non-empty, then the end date, "<br>" and the
	 * description. Start "A" with end "B" gives "A ~ B<br>desc", and start "A" with an empty end
	 * gives "A<br>desc". Null or empty input still resets the adapter to empty lists.
	 */
	public void showNewsList(List<BaseMessage> newsList) {
		
		boolean isNewsExist = false;
		
		List<String> item = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
					
		if(newsList != null && newsList.size() > 0) {
			for(BaseMessage message : newsList) {
				item.add(((NewsChannelMessage)message).getTitle());
				value.add(
				((NewsChannelMessage)message).getStartDate() +
				(((NewsChannelMessage)message).getStartDate().length() > 0 
				&& ((NewsChannelMessage)message).getEndDate().length() > 0 ? " ~ " : "" ) + 
				((NewsChannelMessage)message).getEndDate() + "<br>" + 
				((NewsChannelMessage)message).getDescription());
			}
			
			isNewsExist = true;
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.news_display_2), Toast.LENGTH_LONG).show();
		}
		
		listViewAdapter.resetItemValue(item, value);
		// Stored together with the adapter update, so row positions in onListItemClick index this
		// same list.
		shownNewsList = newsList;
		
		this.setListAdapter(listViewAdapter);
		
		if(isNewsExist) {
			Toast.makeText(getApplicationContext(), getString(R.string.news_display_3), Toast.LENGTH_LONG).show();
		}
		
	}
	
	private static final int PROGRESS_DIALOG = 0;
	private static final int FILTER_DIALOG = 2;
	
	/**
	 * Static, so the scroll position outlives a single instance; -1 means there is none.
	 */
	private static int listFirstVisiblePos = -1;
	
	
	private static final String KEY_1ST_TIME_CREATED = 
		"KEY_1ST_TIME_CREATED";
	
	/**
	 * Set by onCreateDialog and by the refresh menu; onDestroy clears both.
	 */
	ProgressDialog progressDialog;
	ProgressThread progressThread;
}
