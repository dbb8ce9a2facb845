/*
 * An action bar activity that inflates the layout for choosing files to upload and offers each
 * back press to one listener first.
 */
package com.dalrera.is.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalrera.eb.utils.BackPressedUtils;
import com.dalrera.is.R;

public class SelectFilesToUploadActivity extends SherlockFragmentActivity implements BackPressedUtils.BackPressable {

	/**
	 * Holds one listener; each call to set replaces the previous one, and setting null restores
	 * the default back behaviour.
	 */
	private BackPressedUtils.BackPressedListener backPressedListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_files_to_upload);
		
	}

	/**
	 * Default back handling runs only when no listener is set or the listener returns false.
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
	public void setBackPressedListener(BackPressedUtils.BackPressedListener backPressedListener) {
		this.backPressedListener = backPressedListener;
	}


}
