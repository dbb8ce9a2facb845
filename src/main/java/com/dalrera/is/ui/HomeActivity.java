/*
 * Hosts the main screen: a four-tab pager with a tab indicator, a redirect to login when no
 * credential is saved, and feedback for background service work through the action bar spinner,
 * toasts, a download progress dialog and opening the downloaded file. Local broadcasts are
 * received only between onResume and onPause. A page fragment can register as the search listener
 * and as the single back-press listener, and search intents and back presses are offered to them
 * first. onNavigate switches to the first tab and asks the browser page to open a folder.
 */
package com.dalrera.is.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Strings;
import com.viewpagerindicator.TabPageIndicator;
import com.dalrera.is.R;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.ui.fragment.BrowserFragment;
import com.dalrera.is.ui.fragment.DialogProgress;
import com.dalrera.is.ui.fragment.FavoritesFragment;
import com.dalrera.is.ui.fragment.MySharesFragment;
import com.dalrera.is.ui.fragment.NavigateListener;
import com.dalrera.is.ui.fragment.ReceivedSharesFragment;
import com.dalrera.is.utils.DownloadUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

import java.io.File;

public class HomeActivity extends SherlockFragmentActivity implements QuerySearchable, BackPressedListanable, NavigateListener {

	private static final String TAG = "HomeActivity";
	
    /**
     * Page count; it must match the cases in getItem and getPageTitle, because positions 0 to 3
     * are the only ones with a fragment and a title.
     */
    private static final int NUM_ITEMS = 4;
    private MyAdapter mAdapter;
    private ViewPager mPager;
    private SearchListener mSearchListener;
    /**
     * Set whenever a BrowserFragment attaches and not cleared here; the download progress dialog
     * is attached to it.
     */
    private BrowserFragment mBrowserFragment;
    private BroadcastReceiver mBroadcastReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The single back-press handler; setting a new one replaces the previous one, and onDestroy
     * clears it.
     */
    private BackPressedListener backPressedListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Sherlock's long overload, so the action bar shows the progress indicator
    	requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        //Setup
        setContentView(R.layout.activity_home3);
        // Resets the four INFO_MSG_SHOWN_ flags to false on every creation, including recreation
        // after a configuration change.
        SharedPreferences prefs = Prefs.get(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("INFO_MSG_SHOWN_UPL_LIMIT_80", false);
        edit.putBoolean("INFO_MSG_SHOWN_UPL_LIMIT_REACHED", false);        
        edit.putBoolean("INFO_MSG_SHOWN_FAILED_PAYMENT_3", false);        
        edit.putBoolean("INFO_MSG_SHOWN_FAILED_PAYMENT_4", false);        
        // commit() writes synchronously on the calling thread and returns a success flag, which is
        // not checked here.
        edit.commit();

        String lpCrypt = prefs.getString("PREF_OVB_USER_CU_CRED", null);
        // TextUtils.isEmpty treats null and an empty string alike, so a missing credential and a
        // blank one both lead to login.
        if(TextUtils.isEmpty(lpCrypt)) {
        	IsLog.v(TAG, "LP string is empty -> launching Login activity");
        	Intent i = new Intent(this, LoginActivity.class);
        	startActivity(i);
        	// finish() only schedules the close, so the rest of onCreate still runs after this.
        	finish();
        }
        
        // MyAdapter keeps the application context rather than the activity, and uses it only to
        // look up tab titles.
        mAdapter = new MyAdapter(this, getSupportFragmentManager());
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // TabPageIndicator builds its tabs from the pager's adapter, so the adapter is set before
        // the indicator is attached.
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

    }
    
    /**
     * Catches the browser page however it attaches, including when the fragment manager restores
     * it after recreation and the pager never calls getItem.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
    	super.onAttachFragment(fragment);
    	// The browser page stays in the fragment manager while the pager has it detached.
    	if (fragment instanceof BrowserFragment) {
    		mBrowserFragment = (BrowserFragment) fragment;
    	}
    }

    /**
     * A new receiver is created and registered on each resume and unregistered in onPause, so
     * updates arrive only while the activity is in the foreground. LocalBroadcastManager does not
     * queue, so events sent while paused are not delivered later.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Eight actions in four pairs; each STARTED action shows the action bar spinner and each
    	// FINISHED action hides it.
    	IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction("ACTION_UNSHARE_SERVICE_FINISHED");
		broadcastFilter.addAction("ACTION_UNSHARE_SERVICE_STARTED");
		broadcastFilter.addAction("ACTION_REJECT_RCVD_SHARE_STARTED");
		broadcastFilter.addAction("ACTION_REJECT_RCVD_SHARE_SERVICE_FINISHED");
		broadcastFilter.addAction("ACTION_DOWNLOAD_SERVICE_STARTED");
		broadcastFilter.addAction("ACTION_DOWNLOAD_SERVICE_FINISHED");
		broadcastFilter.addAction("ACTION_RENAME_SHARE_SERVICE_FINISHED");
		broadcastFilter.addAction("ACTION_RENAME_SHARE_SERVICE_STARTED");
        mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// The spinner is one on/off state shared by all four operations rather than a
				// count of running ones.
				if( intent != null ) {
					if("ACTION_UNSHARE_SERVICE_STARTED".equals(intent.getAction())) {
						showActionBarProgress();
					} else if("ACTION_UNSHARE_SERVICE_FINISHED".equals(intent.getAction())){
						hideActionBarProgress();
						// A missing extra counts as failure, so the toast appears unless the
						// service explicitly reported true.
						boolean success = intent.getBooleanExtra("EXTRA_FOLDER_WAS_UNSHARED", false);
						if( ! success ) {
							Toast.makeText(HomeActivity.this, R.string.toast_failed_to_delete_share, Toast.LENGTH_LONG).show();
						}
					} else if("ACTION_REJECT_RCVD_SHARE_STARTED".equals(intent.getAction())) {
						showActionBarProgress();
					} else if("ACTION_RENAME_SHARE_SERVICE_STARTED".equals(intent.getAction())) {
						showActionBarProgress();
					} else if("ACTION_RENAME_SHARE_SERVICE_FINISHED".equals(intent.getAction())){
						hideActionBarProgress();						
					} else if("ACTION_REJECT_RCVD_SHARE_SERVICE_FINISHED".equals(intent.getAction())) {
						hideActionBarProgress();
						// Reads the same extra name as the unshare case, and a missing extra again
						// means failure.
						boolean success = intent.getBooleanExtra("EXTRA_FOLDER_WAS_UNSHARED", false);
						if( ! success ) {
							Toast.makeText(HomeActivity.this, R.string.toast_failed_to_unshare_folder, Toast.LENGTH_LONG).show();
						}
					} else if ("ACTION_DOWNLOAD_SERVICE_STARTED".equals(intent.getAction())) {
						showActionBarProgress();
						// Downloads also show a progress dialog, which is closed by the matching
						// finish event. Its cancel goes to the download service through the
						// browser page, whichever tab started the download.
						DialogProgress.showDialog(mBrowserFragment, R.string.msg_downloading);
					} else if ("ACTION_DOWNLOAD_SERVICE_FINISHED".equals(intent.getAction()) ) {
						hideActionBarProgress();
						// Closes the dialog shown on start, looked up through the activity's
						// fragment manager.
						DialogProgress.hideProgress(getSupportFragmentManager());
						// A null or empty path leaves downloadedFile null, which leads to the
						// error branch.
						String absPath = intent.getStringExtra("EXTRA_DOWNLOADED_DESTIONATION");
						File downloadedFile = null;
						if( ! Strings.isNullOrEmpty(absPath) ) {
							downloadedFile = new File(absPath);
						}
						// The file is opened only if it exists on disk; otherwise an error message
						// may be shown instead.
						if(downloadedFile != null && downloadedFile.exists()) {
							DownloadUtils.openFile(HomeActivity.this, downloadedFile);
						} else {
							// The extra holds a string resource id; the default of 0, or any
							// non-positive value, shows no toast.
							int errMsg = intent.getIntExtra("EXTRA_DOWNLOAD_ERR_MSG", 0);
							if(errMsg > 0) {
								Toast.makeText(HomeActivity.this, errMsg, Toast.LENGTH_LONG).show();
							}
						}
					}						
				}
			}
        };
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);
    }
    
    /**
     * Works only because FEATURE_INDETERMINATE_PROGRESS is requested in onCreate before
     * super.onCreate.
     */
    private void showActionBarProgress() {
        setSupportProgressBarIndeterminateVisibility(true);	
	}
	
	private void hideActionBarProgress() {
        setSupportProgressBarIndeterminateVisibility(false);
	}
    
    /**
     * Pairs with onResume; the field keeps the old receiver until the next resume replaces it with
     * a new one.
     */
    @Override
    protected void onPause() {
    	super.onPause();
		if( mBroadcastReceiver != null ) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
    }
    
    /**
     * Search results reach this existing instance through onNewIntent. The query goes only to the
     * current search listener and is dropped if none is set. getIntent() is not updated, because
     * setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if(mSearchListener != null) {
            	mSearchListener.onQuery(query);
            }
        }
    	super.onNewIntent(intent);
    }
    
    /**
     * Static, so it holds no reference to the activity. FragmentPagerAdapter calls getItem only
     * when the fragment manager has no fragment for a position yet; otherwise it reattaches the
     * existing one.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
    	
    	private Context mContext;
        /**
         * Tracks the browser page while it is instantiated: set in getItem and instantiateItem,
         * cleared in destroyItem.
         */
        private BrowserFragment mBrowserFragment;
        
        public MyAdapter(Context c, FragmentManager fm) {
            super(fm);
            mContext = c.getApplicationContext();
        }

        public BrowserFragment getBrowserFragment() {
        	return mBrowserFragment;
        }
        
        @Override 
        public int getCount() {
            return NUM_ITEMS;
        }

        /**
         * Position 0 also records the new browser page; any position above 3 returns null.
         */
        @Override 
        public Fragment getItem(int position) {
        	
        	ListFragment fragment;
        	
        	switch (position) {
			case 0:
				mBrowserFragment = new BrowserFragment();
				fragment = mBrowserFragment;
				break;
			case 1:
				fragment = new MySharesFragment();
				break;
			case 2:
				fragment = new ReceivedSharesFragment();
				break;
			case 3:
				fragment = new FavoritesFragment();
				break;
			default:
				fragment = null;
				break;
			}
            
        	return fragment;
        }
        
        /**
         * Clears the browser reference before the page is detached, so getBrowserFragment returns
         * null while page 0 is outside the pager's range. For example, with the default offscreen
         * limit of one page, moving to tab 2 destroys page 0.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	if(position == 0) {
        		mBrowserFragment = null;
        	}
        	super.destroyItem(container, position, object);
        }
        
        /**
         * super either reattaches the existing fragment or calls getItem, and in both cases the
         * page-0 result is stored.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	Object o = super.instantiateItem(container, position);
        	if(position == 0 && o instanceof BrowserFragment) {
        		mBrowserFragment = (BrowserFragment)o;        		
        	}
        	return o;
        }
        
        /**
         * Titles cover positions 0 to 3; any other position falls back to the base class, which
         * returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
        	CharSequence cs;
        	switch (position) {
			case 0:
				cs = mContext.getString(R.string.tab_lbl_my_storage);
				break;
			case 1:
				cs = mContext.getString(R.string.tab_lbl_my_shares);
				break;
			case 2:
				cs = mContext.getString(R.string.tab_lbl_rcvd_shares);
				break;
			case 3:
				cs = mContext.getString(R.string.tab_lbl_favorites);
				break;
			default:
				cs = super.getPageTitle(position);
				break;
			}
        	
        	return cs;
        }
    }

	@Override
	public SearchListener getSearchListener() {
		return mSearchListener;
	}

	@Override
	public void setSearchListener(SearchListener mSearchListener) {
		this.mSearchListener = mSearchListener;
	}

	@Override
	public BackPressedListener getBackPressedListener() {
		return backPressedListener;
	}

	@Override
	public void setBackPressedListener(BackPressedListener backPressedListener) {
		this.backPressedListener = backPressedListener;
	}

	/**
	 * Clears only when the caller passes the listener currently held, so a fragment removing
	 * itself does not remove one set later by another fragment.
	 */
	@Override
	public void removeBackPressedListener(BackPressedListener backPressedListener) {
		if(this.backPressedListener == backPressedListener) {
			this.backPressedListener = null;
		}
	}
    
    /**
     * Drops the listener so the activity no longer references it after destruction.
     */
    @Override
    protected void onDestroy() {
    	backPressedListener = null;
    	super.onDestroy();
    }
    
    /**
     * The listener gets the first chance; default back handling runs only when no listener is set
     * or it returns false.
     */
    @Override
    public void onBackPressed() {
    	if(backPressedListener != null) {
    		boolean wasBackHandled = backPressedListener.onBackPressed();
    		if( ! wasBackHandled ) {
    			super.onBackPressed();
    		}
    	} else {
    		super.onBackPressed();
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for the three items handled here; any other id is passed to the superclass and
	 * its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_upload_history:
			Intent i = new Intent(this, UploadsActivity.class);
			startActivity(i);
			break;
		case R.id.menu_preferences:
			i = new Intent(this, PreferenceActivity.class);
			startActivity(i);
			break;
		case R.id.menu_help:
			HelperUtils.launchBrowser(this, "https://storage.example/support.aspx");
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Selects the browser tab, then hands the absolute path to the browser page the adapter
	 * currently holds.
	 */
	@Override
	public void onNavigate(String absPath) {
		mPager.setCurrentItem(0);
		mAdapter.getBrowserFragment().navigateToDirPublic(absPath);
	}
}
