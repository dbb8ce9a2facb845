package com.dalrera.is;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrera.is.httplib.HttpLibConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import storagestub.StorageServer;

/**
 * Starts the app as Android would, under Robolectric, against the stub storage server in stubs/,
 * and runs the services and background tasks it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	private static int accounts;

	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Started services that are not IntentServices, which live until they stop themselves. */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	protected StorageServer server;

	@Before
	public void pointAppAtStub() {
		screens.clear();
		services.clear();
		server = StorageServer.start();
		// The Application has started; HttpConnManager reads the base URL when it is first loaded.
		HttpLibConfig.SINGLETON.setBaseServerUrl(server.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A new e-mail address for each account a test makes, as the stub keeps its accounts. */
	protected static String newEmail() {
		return "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
	}

	/** Launches the manifest's launcher activity and follows where it goes. */
	protected static Activity launch() {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return follow(start(main));
	}

	/** Creates an account through the login screen's link and returns the screen it opens. */
	protected static Activity register(String email, String password) {
		Activity login = launch();
		login.findViewById(R.id.fragment_login_txt_setup).performClick();
		Activity register = follow(login);
		((EditText) register.findViewById(R.id.email)).setText(email);
		((EditText) register.findViewById(R.id.password)).setText(password);
		((EditText) register.findViewById(R.id.passwordConfirm)).setText(password);
		((CheckBox) register.findViewById(R.id.fragment_register_checkbox_terms)).setChecked(true);
		register.findViewById(R.id.btn_register_now).performClick();
		settle();
		return follow(register);
	}

	/** Logs in through the login screen and returns the screen it opens. */
	protected static Activity login(String email, String password) {
		Activity login = launch();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_log_in).performClick();
		settle();
		return follow(login);
	}

	/** Builds and shows the activity an intent names. */
	protected static Activity start(Intent intent) {
		Activity activity = show(intent);
		settle();
		return activity;
	}

	/** Builds and shows the activity an intent names, leaving what it starts pending. */
	protected static Activity show(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
			// An activity that finishes in onCreate goes on to onDestroy alone, as on Android.
			if (controller.get().isFinishing()) {
				controller.destroy();
			} else {
				screens.put(controller.get(), controller.start().postCreate(null).resume().visible());
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds a screen again from its saved state, as Android does when it turns the screen or has
	 * killed the app in the background: what was started runs while the screen is paused, and the
	 * state goes through a Parcel.
	 */
	protected static Activity recreate(Activity activity) {
		ActivityController<? extends Activity> old = screens.remove(activity);
		old.pause();
		settle();
		Bundle state = new Bundle();
		old.stop().saveInstanceState(state).destroy();
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		state = parcel.readBundle(activity.getClassLoader());
		parcel.recycle();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent())
				.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
		screens.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/** Destroys a screen that has finished, as Android does once it is gone. */
	protected static void close(Activity activity) {
		screens.remove(activity).pause().stop().destroy();
	}

	/** Opens the activity that the given one started last, for as long as each one finishes itself and is closed. */
	protected static Activity follow(Activity activity) {
		Intent next;
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			if (screens.containsKey(activity)) {
				screens.remove(activity).pause().stop().destroy();
			}
			activity = start(next);
		}
		return activity;
	}

	/** Opens the activity that the given one started last. */
	protected static Activity next(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity was started by " + activity);
		}
		return start(next);
	}

	/**
	 * Runs the main looper, every service started (one instance of a service until it stops itself, as
	 * on Android) and the list loaders, until nothing more is pending.
	 */
	@SuppressWarnings("unchecked")
	protected static void settle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				try {
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					if (IntentService.class.isAssignableFrom(cls)) {
						Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
					} else {
						ServiceController<? extends Service> service = services.get(cls);
						if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
							service = Robolectric.buildService(cls, intent).create();
							services.put(cls, service);
						}
						service.withIntent(intent).startCommand(0, 1);
					}
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		} while (waitForLoaders());
	}

	/** Waits for the loaders' queries, which run on a thread pool of their own; tells whether there were any. */
	private static boolean waitForLoaders() {
		ThreadPoolExecutor pool;
		try {
			pool = ReflectionHelpers.getStaticField(Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		boolean waited = false;
		while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
			waited = true;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return waited;
	}

	/** The texts of the visible text views below a view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
