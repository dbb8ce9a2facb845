/*
 * Checks that launching the app with no stored login opens LoginActivity, showing its email field
 * and log-in button.
 */
package com.dalrera.is.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.dalrera.is.AppHarness;
import com.dalrera.is.R;

import org.junit.Test;

public class StartTest extends AppHarness {

	@Test
	public void firstStartWithoutLoginOpensLoginScreen() {
		Activity activity = launch();
		assertEquals(LoginActivity.class, activity.getClass());
		assertNotNull(activity.findViewById(R.id.email));
		assertNotNull(activity.findViewById(R.id.btn_log_in));
	}

}
