package com.dalrera.is.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalrera.is.R;

/**
 * Sets its layout, which holds the LoginFragment, and adds no behaviour of its own.
 */
public class LoginActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}
}
