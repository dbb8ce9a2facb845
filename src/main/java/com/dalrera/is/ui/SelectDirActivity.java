/*
 * An action bar activity that inflates the folder selection layout and sends back presses through
 * one listener. The listener is set through the BackPressedUtils.BackPressable contract.
 */
package com.dalrera.is.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalrera.eb.utils.BackPressedUtils;
import com.dalrera.is.R;
import com.dalrera.is.utils.IsLog;

public class SelectDirActivity extends SherlockFragmentActivity implements BackPressedUtils.BackPressable {

	private static final String TAG = "SelectDirActivity";

	/**
	 * Holds one listener; each call to set replaces the previous one, and setting null restores
	 * plain back handling.
	 */
	private BackPressedUtils.BackPressedListener backPressedListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_dir);
		
	}

	/**
	 * Logs each press, then lets the listener consume it; the default back action runs only when
	 * no listener is set or it returns false.
	 */
	@Override
	public void onBackPressed() {
		IsLog.v(TAG, "@@@ onBackPressed");
		if (backPressedListener != null) {
			boolean wasBackHandled = backPressedListener.onBackPressed();
			if (!wasBackHandled) {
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
