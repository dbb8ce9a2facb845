/*
 * Shows account and storage details and offers logout, buying more space and clearing the local
 * cache. setupLayout reads stored values from Prefs (email, server limit and usage, last known
 * cache size) and fills the labels. The FAQ and support labels get tappable HTML links. Two
 * background tasks keep the LOCAL_CACHE_USED preference and the cache label in step.
 * refreshCacheUsed measures the external cache directory and updates both when the size has
 * changed. Clear cache deletes that directory and resets both to zero.
 */
package com.dalrera.is.ui.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.common.base.Strings;
import org.apache.commons.io.FileUtils;
import com.dalrera.is.R;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class SettingsFragment extends SherlockFragment {
	
	private TextView mTxtLinkFaq;
	private TextView mTxtLinkSupport;
	
	private TextView mLblEmail;
	
	//quota
	private TextView mLblSpaceUsed;
	
	//local files
	private TextView mLblCacheUsed;
	
	//buttons
	private Button mBtnAddMoreSpace;
	private Button mBtnLogout;
	private Button mBtnClearCache;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		setupLayout(root);
		return root;
	}
	
	private void setupLayout(View root){
		//link F.A.Q and support
		String linkFaq = HelperUtils.createHtmlLink("https://files.example/faqs.aspx", getActivity(), R.string.lbl_link_faq);
		String supportFaq = HelperUtils.createHtmlLink("https://files.example/user/support.aspx", getActivity(), R.string.lbl_link_support_ticket);
		
		mTxtLinkFaq = (TextView) root.findViewById(R.id.fragment_settings_link_faq);
		mTxtLinkFaq.setMovementMethod(LinkMovementMethod.getInstance());
		mTxtLinkFaq.setText(Html.fromHtml(linkFaq));
		
		
		mTxtLinkSupport = (TextView) root.findViewById(R.id.fragment_settings_link_support);
		mTxtLinkSupport.setMovementMethod(LinkMovementMethod.getInstance());
		mTxtLinkSupport.setText(Html.fromHtml(supportFaq));
		
		mLblEmail = (TextView) root.findViewById(R.id.fragment_settings_lbl_email);
		
		//show email from preferences
		SharedPreferences prefs = Prefs.get(getActivity());
		// An empty default leaves the label with its layout text when no email is stored.
		String userEmail = prefs.getString("USER_EMAIL", "");
		if(!Strings.isNullOrEmpty(userEmail)) {
			mLblEmail.setText(userEmail);
		}
		
		//space used
		long limit = prefs.getLong("SERVER_LIMIT", 0);
		long used = prefs.getLong("SERVER_USED", 0);
		
		String sLimit = HelperUtils.formatShortFileSize(getActivity(), limit);
		String sUsed = HelperUtils.formatShortFileSize(getActivity(), used);
		// The cast to float avoids integer division. For example, used 512 with limit 2048 gives
		// 0.25. The pattern #.#% multiplies by 100 and keeps at most one fraction digit, so 0.25
		// shows "25%" and 1/3 shows "33.3%". A limit of 0, before any quota is known, shows "0%".
		float lPercent = limit > 0 ? (float)used/limit : 0;
		String sPercent = MessageFormat.format("{0,number,#.#%}", lPercent);
		// The format arguments go in the order used, percent, limit.
		String spaceUsed = getActivity().getResources().
						getString(R.string.lbl_settings_space_used_value, sUsed, sPercent, sLimit);				
		mLblSpaceUsed = (TextView) root.findViewById(R.id.fragment_settings_lbl_space_used);
		mLblSpaceUsed.setText(spaceUsed);
		
		
		//cache-used
		mLblCacheUsed = (TextView) root.findViewById(R.id.fragment_settings_lbl_cache_used);
		// The label must be looked up before this call, because refreshCacheUsed sets its text at
		// once.
		refreshCacheUsed(prefs);
		
		
		//buttons
		mBtnLogout = (Button) root.findViewById(R.id.fragment_settings_btn_logout);
		mBtnLogout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnLogout();
			}
		});
		
		mBtnAddMoreSpace = (Button) root.findViewById(R.id.fragment_settings_btn_add_more_space);
		mBtnAddMoreSpace.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnAddMoreSpace();
			}
		});		
		
		mBtnClearCache = (Button) root.findViewById(R.id.fragment_settings_btn_clear_cache);
		mBtnClearCache.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnClearCache();
			}
		});
	}
	
	private void btnLogout() {
		HelperUtils.appLogout(getActivity());
	}
	
	private void btnAddMoreSpace() {
		HelperUtils.launchBrowser(getActivity(), "https://files.example/user/signup2.aspx");
	}
	
	private void btnClearCache() {
		new AsyncTask<Void, Void, String>() {
			// Set only after deleteDirectory returns without an exception, and read in
			// onPostExecute on the UI thread. AsyncTask makes the background write visible there.
			// After an IOException it stays false, and the stored size and label stay unchanged.
			boolean isDeleted = false;
			@Override
			protected String doInBackground(Void... params) {
				//delete local cache if there is any
				if (getActivity() != null) {
					File cache = HelperUtils.getExternalCacheDir(getActivity());
					if(cache != null) {
						try {
							FileUtils.deleteDirectory(cache);
							isDeleted = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
			
			protected void onPostExecute(String result) {
				if(isDeleted) {
					//reset the stored cache size
					if(getActivity() != null) {
						SharedPreferences prefs = Prefs.get(getActivity());
						
						SharedPreferences.Editor editor = prefs.edit();
						// Writing 0 keeps the stored size in line with the label. refreshCacheUsed
						// compares against this value next time.
						editor.putLong("LOCAL_CACHE_USED", 0);
						editor.commit();
						
						//set text for lblCacheUsed
						if(mLblCacheUsed != null) {
							String sCache = HelperUtils.formatShortFileSize(getActivity(), 0);
							mLblCacheUsed.setText(sCache);
						}
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * Shows the stored size at once, then measures the real size off the UI thread. The task
	 * returns a formatted string only when the size changed. For example, stored 0 and measured
	 * 2048 stores 2048 and updates the label. An equal size returns null and leaves the label as
	 * is.
	 */
	private void refreshCacheUsed(final SharedPreferences prefs){
		//show the stored cache size first
		final long storedCache = prefs.getLong("LOCAL_CACHE_USED", 0);
		String sStoredCache = HelperUtils.formatShortFileSize(getActivity(), storedCache);
		mLblCacheUsed.setText(sStoredCache);
				
		
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String s = null;
				if (getActivity() != null) {
					//get external cache dir
					File cache = HelperUtils.getExternalCacheDir(getActivity());
					if(cache != null) {
						//get length of files in folder
						long lCache = IoUtils.sizeOfDir(cache);
						
						//check if there are changes
						if(lCache != storedCache) {
							//format the new value
							s = HelperUtils.formatShortFileSize(getActivity(), lCache);
							//save new value
							SharedPreferences.Editor e = prefs.edit();
							e.putLong("LOCAL_CACHE_USED", lCache);
							// commit writes synchronously, which here happens on the background
							// thread, not the UI thread.
							e.commit();
						}						
					}
				}
				
				return s;
			}
			
			protected void onPostExecute(String cache) {
				// A null result means no change, no activity or no cache directory, so the stored
				// value shown earlier stays.
				if(!TextUtils.isEmpty(cache)) {
					//if there are changes set new value
					if(mLblCacheUsed != null) {
						mLblCacheUsed.setText(cache);
					}
				}
			}
			
		}.execute();
	}
}
