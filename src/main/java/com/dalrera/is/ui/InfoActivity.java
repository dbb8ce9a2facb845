/*
 * Shows one info message screen. It reads the message type from the EXTRA_FRAGMENT int extra and
 * adds an InfoFragment built for that type to the layout's root container.
 */
package com.dalrera.is.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalrera.is.R;
import com.dalrera.is.ui.fragment.InfoFragment;

public class InfoActivity extends FragmentActivity {
	public static final String EXTRA_FRAGMENT = "EXTRA_FRAGMENT";
	
	/**
	 * Values expected in EXTRA_FRAGMENT.
	 */
	public static final int FRAGMENT_UPLOAD_FAILED = 0;
	public static final int FRAGMENT_LIMIT_80 = 1;
	public static final int FRAGMENT_LIMIT_REACHED = 2;
	public static final int FRAGMENT_FAILED_PAYMENT_3 = 3;
	public static final int FRAGMENT_FAILED_PAYMENT_4 = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		// -1 is passed to InfoFragment unchanged when there is no intent or no extra.
		int type = -1;
		if( getIntent() != null ) {
			type = getIntent().getIntExtra(EXTRA_FRAGMENT, -1);
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		InfoFragment f = InfoFragment.newInstance(type);
		// The fragment is added, not replaced, into the container with id activity_info_root.
		ft.add(R.id.activity_info_root, f);
		ft.commit();
	}
}
