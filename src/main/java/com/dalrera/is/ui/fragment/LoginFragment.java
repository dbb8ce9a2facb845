/*
 * Runs the email and password login screen: it checks the input on the device and passes accepted
 * credentials to a retained LoginTaskFragment, which reports back through onResult.
 * onActivityCreated looks that task fragment up by its tag, or adds a new one with this fragment
 * as its target, so a running task outlives activity recreation. When the starting intent sets
 * EXTRA_CREDS_IN_CACHE, the encrypted credential string saved in preferences is sent to the task
 * without any user input. A status of OK opens HomeActivity and finishes this activity, and other
 * outcomes show a toast. mPrefs is assigned in onCreateView, before setupLayout and
 * onActivityCreated read it.
 */
package com.dalrera.is.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.constants.IsStatus;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.ui.HomeActivity;
import com.dalrera.is.ui.RegisterActivity;
import com.dalrera.is.ui.entity.LoginResult;
import com.dalrera.is.utils.HelperUtils;

/**
 * Implements LoginResultListener because the task fragment casts its target fragment to that
 * interface to deliver results.
 */
public class LoginFragment extends Fragment implements LoginTaskFragment.LoginResultListener {

    private static final String TAG = "LoginFragment";
    /**
     * Assigned in onActivityCreated, so both attemptLogin and attempLogin depend on that callback
     * having run.
     */
    private LoginTaskFragment mLoginTaskFragment;
    /**
     * Each attemptLogin call overwrites mEmail and mPassword with the current field text.
     */
    private String mEmail;
    private String mPassword;

    private EditText mEmailEdtxt;
    private EditText mPasswordEdtxt;

    /**
     * Read for the last saved email in setupLayout and for the cached credential string in
     * onActivityCreated.
     */
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate layout
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        //get prefs
        mPrefs = Prefs.get(getActivity());
        //setup layout and actions
        setupLayout(root);
        return root;
    }

    private void setupLayout(View root) {
        mEmailEdtxt = (EditText) root.findViewById(R.id.email);

        mPasswordEdtxt = (EditText) root.findViewById(R.id.password);
        mPasswordEdtxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the custom login action id or IME_NULL, which a hardware Enter key
                // sends, and returning true consumes the event so the keyboard does nothing more.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        View loginBtn = root.findViewById(R.id.btn_log_in);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        //insert email in fragment
        String email = mPrefs.getString("USER_EMAIL", null);
        // USER_EMAIL is written by LoginTaskFragment after an OK, Multiple or AccountBlocked
        // status, so a returning user finds the field filled in.
        if (!Strings.isNullOrEmpty(email)) {
            mEmailEdtxt.setText(email);
        }

        TextView createAccountLink = (TextView) root.findViewById(R.id.fragment_login_txt_setup);
        // The view may be absent from the inflated layout, and in that case the label setup is
        // skipped.
        if (createAccountLink != null) {
            String link = HelperUtils.createHtmlLink("https://files.example/user/signup.aspx?cfg=3", getActivity(), R.string.lbl_link_name_account_setup);
            // The HTML link string from createHtmlLink is inserted as the format argument of the
            // label, and Html.fromHtml then renders it.
            String lblName = getActivity().getResources().getString(R.string.lbl_account_set_up, link);
            createAccountLink.setText(Html.fromHtml(lblName));
            // This view gets no LinkMovementMethod, so its embedded link is not followed, and a
            // tap on the whole label opens RegisterActivity and finishes the current activity.
            createAccountLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
        }

        TextView forgotPassTxt = (TextView) root.findViewById(R.id.fragment_login_txt_restore);
        if (forgotPassTxt != null) {
            String link = HelperUtils.createHtmlLink("https://files.example/User/ForgotPassword.aspx", getActivity(), R.string.lbl_link_name_forgot_pswd);
            String lblName = getActivity().getResources().getString(R.string.lbl_restore_pswd, link);

            // LinkMovementMethod makes the anchor in this label clickable, so a tap opens the
            // link's target itself instead of running a click listener.
            forgotPassTxt.setMovementMethod(LinkMovementMethod.getInstance());
            forgotPassTxt.setText(Html.fromHtml(lblName));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //check whether the starting intent says credentials are already cached
        boolean credsInCache = false;
        // A null intent leaves credsInCache false, so no automatic login starts.
        if (getActivity().getIntent() != null) {
            credsInCache = getActivity().getIntent().getBooleanExtra("EXTRA_CREDS_IN_CACHE", false);
        }

        //reference task fragment if already exists, else add it
        FragmentManager fm = getFragmentManager();
        // Looking the fragment up by tag reuses a retained instance and its running task, so a
        // second task fragment is not added.
        mLoginTaskFragment = (LoginTaskFragment) fm.findFragmentByTag(LoginTaskFragment.TAG);
        if (mLoginTaskFragment == null) {
            mLoginTaskFragment = new LoginTaskFragment();
            mLoginTaskFragment.setTargetFragment(this, 0);
            // commit only schedules the add, and the field reference is used directly from here
            // on.
            fm.beginTransaction().add(mLoginTaskFragment, LoginTaskFragment.TAG).commit();
        }

        if (credsInCache) {
            // If the preference is missing, null is passed, and the task takes its email and
            // password branch with no values set.
            String lpCrypt = mPrefs.getString("PREF_OVB_USER_CU_CRED", null);
            attempLogin(lpCrypt);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void attemptLogin() {
        // Reset errors.
        mEmailEdtxt.setError(null);
        // Errors from the previous attempt are cleared so that only the current problems are
        // shown.
        mPasswordEdtxt.setError(null);

        mEmail = mEmailEdtxt.getText().toString();
        mPassword = mPasswordEdtxt.getText().toString();
        boolean cancel = false;
        // focusView is set only on the branches that also set cancel, so it is non-null whenever
        // it is used.
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordEdtxt.setError(getString(R.string.error_field_required));
            focusView = mPasswordEdtxt;
            cancel = true;
        } else if (mPassword.length() < 5) {
            mPasswordEdtxt.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordEdtxt;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailEdtxt.setError(getString(R.string.error_field_required));
            focusView = mEmailEdtxt;
            cancel = true;
        } else if (!HelperUtils.isValidEmail(mEmail)) {
            mEmailEdtxt.setError(getString(R.string.error_invalid_email));
            focusView = mEmailEdtxt;
            cancel = true;
        }

        //if there is an error, do not proceed to task fragment but go to layout and alert user error
        if (cancel) {
            // There was an error; don't attempt login and focus the field
            // with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.

            //start login task
            mLoginTaskFragment.startLogin(mEmail, mPassword);
        }
    }

    /**
     * Start login task with encrypted credentials
     */
    private void attempLogin(String crypt) {
        // The task keeps the application context and opens preferences with it in onPostExecute.
        Context c = getActivity().getApplicationContext();
        // The task fragment ignores this call while another task is running.
        mLoginTaskFragment.startLogin(c, crypt);

    }

    /**
     * On result from the login task fragment
     */
    @Override
    public void onResult(LoginResult result) {
        // This default message is shown when the status comes back empty.
        String msg = getActivity().getResources().getString(R.string.msg_error_login_email_psw);

        // A null result shows nothing.
        if (result != null) {
            // A connection error is handled before the status, so any status is ignored once the
            // flag is set.
            if (result.isConnectionError()) {

                msg = getActivity().getResources().getString(R.string.msg_error_login_connection);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } else {

                String status = result.getStatus();

                // For example, when the request returned no BaseResult, the status stays unset and
                // the default email and password message appears.
                if (TextUtils.isEmpty(status)) {
                    Log.d(TAG, "AuthResult status is empty -> can not proceed with authorization!");
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                } else if ("OK".equalsIgnoreCase(status)) {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Log.d(TAG, "Wrong status: " + status);
                    // Any other non-empty status, such as Multiple or AccountBlocked, is turned
                    // into a user message by IsStatus.
                    msg = IsStatus.getUserMsgForErrorLoginStatus(status, getActivity());
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }

        }

    }
}
