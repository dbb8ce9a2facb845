/*
 * Drives the real login, register, home and settings screens through AppHarness against the stub
 * StorageServer, checking what the user sees (screens, toasts, field errors, browser addresses)
 * and what the app stores (preferences, the local file table, cache files, server hits). Each test
 * makes its own e-mail with newEmail, because the stub keeps its accounts between tests. A test
 * that needs an existing account with no stored login registers and then calls logout. dayPasses
 * and fileRows reach straight into the app's preferences and content provider, where no screen
 * shows the value.
 */
package com.dalrera.is.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrera.is.R;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import storagestub.StorageServer;

/** Log in, create an account, log out, the settings screen, its links and the daily ping. */
public class AccountTest extends ScreenHelpers {

	/**
	 * Passes the login form's length check, which "abcd" fails in loginFormChecksItsFields.
	 */
	private static final String PASSWORD = "secret1";

	@Test
	public void storedLoginOpensHomeWithFourTabs() {
		// Registering leaves a stored login behind, so the launch that follows skips the login
		// screen.
		register(newEmail(), PASSWORD);
		FragmentActivity home = (FragmentActivity) launch();
		assertEquals(HomeActivity.class, home.getClass());
		// texts keeps only visible, non-empty text views, so the labels must be shown and in this
		// order.
		assertEquals(Arrays.asList("My storage", "My shares", "Received", "Favorites"),
				texts(home.findViewById(R.id.indicator)));
		for (int i = 0; i < 4; i++) {
			assertNotNull(tab(home, i));
		}
	}

	@Test
	public void loginOpensHomeAndStoresCredential() {
		String email = newEmail();
		// Gives an account on the stub with no stored login, so launch inside login shows the
		// login screen.
		logout(register(email, PASSWORD));
		Activity home = login(email, PASSWORD);
		assertEquals(HomeActivity.class, home.getClass());
		assertEquals(email, Prefs.get(home).getString("USER_EMAIL", null));
		// A later launch going straight to home shows the credential was kept.
		assertEquals(HomeActivity.class, launch().getClass());
	}

	@Test
	public void loginWithWrongPasswordShowsServerMessage() {
		String email = newEmail();
		logout(register(email, PASSWORD));
		Activity screen = login(email, "wrong-password");
		assertEquals(LoginActivity.class, screen.getClass());
		assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginFormChecksItsFields() {
		Activity login = launch();
		EditText email = (EditText) login.findViewById(R.id.email);
		EditText password = (EditText) login.findViewById(R.id.password);
		// The form stops at its own checks, so no screen is started and nothing reaches the
		// server.
		login.findViewById(R.id.btn_log_in).performClick();
		assertEquals("This field is required", email.getError().toString());
		assertEquals("This field is required", password.getError().toString());
		email.setText("not-an-address");
		password.setText("abcd");
		login.findViewById(R.id.btn_log_in).performClick();
		assertEquals("This e-mail address is not valid", email.getError().toString());
		assertEquals("The password is too short", password.getError().toString());
		// follow moves on only from a screen that finished; here it returns the same
		// LoginActivity.
		assertEquals(LoginActivity.class, follow(login).getClass());
	}

	@Test
	public void registerOpensHome() {
		assertEquals(HomeActivity.class, register(newEmail(), PASSWORD).getClass());
	}

	@Test
	public void registerWithTakenEmailShowsDuplicateMessage() {
		String email = newEmail();
		logout(register(email, PASSWORD));
		// The second registration of the same e-mail is refused, leaving the register screen in
		// front.
		Activity screen = register(email, PASSWORD);
		assertEquals(RegisterActivity.class, screen.getClass());
		assertEquals("This e-mail address is already registered.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerFormChecksTermsAndConfirmation() {
		Activity login = launch();
		login.findViewById(R.id.fragment_login_txt_setup).performClick();
		Activity register = follow(login);
		((EditText) register.findViewById(R.id.email)).setText(newEmail());
		((EditText) register.findViewById(R.id.password)).setText(PASSWORD);
		EditText confirm = (EditText) register.findViewById(R.id.passwordConfirm);
		// A confirmation that differs by one character and the terms box left unticked give two
		// errors from one click.
		confirm.setText(PASSWORD + "x");
		register.findViewById(R.id.btn_register_now).performClick();
		assertEquals("The passwords do not match", confirm.getError().toString());
		assertEquals("Please accept the terms",
				((TextView) register.findViewById(R.id.fragment_register_link_terms)).getError().toString());
		assertEquals(RegisterActivity.class, follow(register).getClass());
	}

	@Test
	public void logoutClearsDataAndNextStartGoesToLogin() {
		String email = newEmail();
		Activity home = register(email, PASSWORD);
		assertEquals(1, fileRows(home));
		Activity login = logout(home);
		assertEquals(LoginActivity.class, login.getClass());
		// One row before logout and none after show that logout empties the local file table.
		assertEquals(0, fileRows(login));
		assertEquals(LoginActivity.class, launch().getClass());
	}

	@Test
	public void settingsShowAccountUsageAndClearCache() throws Exception {
		// 2L << 20 is 2,097,152 bytes, the new account's quota, which the settings screen shows as
		// 2.1 MB.
		StorageServer.setLimit(2L << 20);
		String email = newEmail();
		Activity home;
		try {
			home = register(email, PASSWORD);
		} finally {
			// Restored in finally so a failing register does not leave the small limit to later
			// tests.
			StorageServer.setLimit(StorageServer.DEFAULT_LIMIT);
		}
		File cache = home.getExternalCacheDir();
		try (FileOutputStream out = new FileOutputStream(new File(cache, "cached.bin"))) {
			// 3,000 bytes show as "3.0 kB", counted in units of 1,000 bytes.
			out.write(new byte[3000]);
		}
		Activity settings = settings(home);
		assertEquals(email, text(settings, R.id.fragment_settings_lbl_email));
		assertEquals("0 B of 2.1 MB used (0%)", text(settings, R.id.fragment_settings_lbl_space_used));
		assertEquals("3.0 kB", text(settings, R.id.fragment_settings_lbl_cache_used));
		settings.findViewById(R.id.fragment_settings_btn_clear_cache).performClick();
		// Runs whatever the click started before the label and the file are checked again.
		settle();
		assertEquals("0 B", text(settings, R.id.fragment_settings_lbl_cache_used));
		assertFalse(new File(cache, "cached.bin").exists());
	}

	@Test
	public void linksOfLoginAndRegisterScreensOpenTheBrowser() {
		Activity login = launch();
		assertEquals("https://files.example/User/ForgotPassword.aspx",
				clickLink(login, R.id.fragment_login_txt_restore, 0));
		login.findViewById(R.id.fragment_login_txt_setup).performClick();
		Activity register = follow(login);
		assertEquals("http://files.example/legal/termsofuse.aspx",
				clickLink(register, R.id.fragment_register_link_terms, 0));
	}

	@Test
	public void linksOfHomeAndSettingsOpenTheBrowser() {
		Activity home = register(newEmail(), PASSWORD);
		shadowOf(home).clickMenuItem(R.id.menu_help);
		assertEquals("https://storage.example/support.aspx", browsed(home));
		Activity settings = settings(home);
		settings.findViewById(R.id.fragment_settings_btn_add_more_space).performClick();
		assertEquals("https://files.example/user/signup2.aspx", browsed(settings));
		assertEquals("https://files.example/faqs.aspx", clickLink(settings, R.id.fragment_settings_link_faq, 0));
		assertEquals("https://files.example/user/support.aspx", clickLink(settings, R.id.fragment_settings_link_support, 0));
	}

	@Test
	public void dailyPingReachesServerOncePerDay() {
		String first = newEmail();
		String second = newEmail();
		logout(register(first, PASSWORD));
		logout(login(first, PASSWORD));
		// The login on the same day as the registration adds no hit, so the first account stays at
		// one.
		assertEquals(1, server.hits(first));
		dayPasses();
		logout(register(second, PASSWORD));
		// The last-ping time is one preference for the whole app, so the second account's ping
		// stores a new time and another day must pass before the first account pings again.
		dayPasses();
		login(first, PASSWORD);
		// first: one hit from its registration and one from the login two days later; second: one
		// from its registration.
		assertEquals(2, server.hits(first));
		assertEquals(1, server.hits(second));
	}

	/** Moves the time of the last daily ping back by a day, as the clock cannot be moved. */
	private static void dayPasses() {
		SharedPreferences prefs = Prefs.get(RuntimeEnvironment.getApplication());
		// 24 * 60 * 60 * 1000L is 86,400,000 ms; commit writes at once, so the next check reads
		// the older time.
		prefs.edit().putLong("LAST_DAILY_HIT", prefs.getLong("LAST_DAILY_HIT", 0) - 24 * 60 * 60 * 1000L).commit();
	}

	/** The rows of the local file table (the refreshed storage root, once logged in). */
	private static int fileRows(Activity activity) {
		Cursor files = activity.getContentResolver().query(IsFileContract.Files.CONTENT_URI, null, null, null, null);
		try {
			return files.getCount();
		} finally {
			// Closed in finally so the cursor is released even when getCount throws.
			files.close();
		}
	}

	/** Taps the index-th link of an HTML text view and returns the address the browser got. */
	private static String clickLink(Activity activity, int id, int index) {
		TextView view = (TextView) activity.findViewById(id);
		Spanned text = (Spanned) view.getText();
		// URLSpan.onClick starts the same ACTION_VIEW intent a tap on the link would, with no
		// touch events.
		text.getSpans(0, text.length(), URLSpan.class)[index].onClick(view);
		return browsed(activity);
	}

	/** The address of the browser intent the activity started last. */
	private static String browsed(Activity activity) {
		// getNextStartedActivity takes the intent off the recorded list, so each call checks one
		// new start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
