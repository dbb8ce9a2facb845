/*
 * Collects an email, a password typed twice, a newsletter choice and acceptance of the terms,
 * checks them locally, and passes valid input to a LoginTaskFragment kept under a fixed tag.
 * setupLayout wires the views and sends the register button to attemptLogin. onActivityCreated
 * finds or adds the task fragment and stores it in mLoginTaskFragment, which onRegister relies on.
 * Results arrive in onResult: success opens HomeActivity and closes the host activity, and each
 * failure shows a toast.
 */
package com.dalrera.is.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalrera.is.R;
import com.dalrera.is.constants.IsStatus;
import com.dalrera.is.ui.HomeActivity;
import com.dalrera.is.ui.entity.LoginResult;
import com.dalrera.is.utils.HelperUtils;

public class RegisterFragment extends SherlockFragment implements LoginTaskFragment.LoginResultListener {
	
	private static final String TAG = "RegisterFragment";
	
	private EditText mEmailEdtxt;
	private EditText mPasswordEdtxt;
	private EditText mConfirmPasswordEdtxt;
	private CheckBox mNotificationsChb;
	private CheckBox mTermsChb;
	
	private TextView mTermsLink;
	
	/**
	 * Snapshots of the field texts taken on each attempt; every click overwrites them, and nothing
	 * resets them afterwards.
	 */
	private String mEmail;
	private String mPassword;
	private String mConfirmPassword;
		
	private LoginTaskFragment mLoginTaskFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_register, container, false);
		setupLayout(root);
		return root;
	}

	private void setupLayout(View root) {
		mEmailEdtxt = (EditText) root.findViewById(R.id.email);
		mPasswordEdtxt = (EditText) root.findViewById(R.id.password);
		mConfirmPasswordEdtxt = (EditText) root.findViewById(R.id.passwordConfirm);		
		mNotificationsChb = (CheckBox) root.findViewById(R.id.fragment_register_email_notif);
		mTermsChb = (CheckBox) root.findViewById(R.id.fragment_register_checkbox_terms);
		final Button btnRegister = (Button) root.findViewById(R.id.btn_register_now);
		
		btnRegister.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		
		mTermsLink = (TextView) root.findViewById(R.id.fragment_register_link_terms);
		
		// The terms label is built only when the layout contains that view. It is the
		// lbl_accept_terms format filled with two HTML anchors.
		if(mTermsLink != null) {
			String linkTermsOfUse = HelperUtils.createHtmlLink("http://files.example/legal/termsofuse.aspx", getActivity(), R.string.lbl_link_terms_of_use);
			String linkPrivacy = HelperUtils.createHtmlLink("http://files.example/legal/privacy.aspx", getActivity(), R.string.lbl_link_privacy_policy);
			
			String lblTerms = getActivity().getResources().getString(R.string.lbl_accept_terms, linkTermsOfUse, linkPrivacy);
			
			// Html.fromHtml turns the anchors into spans, and LinkMovementMethod makes those spans
			// tappable instead of plain styled text.
			mTermsLink.setMovementMethod(LinkMovementMethod.getInstance());
			mTermsLink.setText(Html.fromHtml(lblTerms));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getFragmentManager();
		// Looking the task fragment up by tag first reuses an instance that survived a
		// configuration change instead of starting a second one. A new one is added without a
		// view, with this fragment set as its target.
		mLoginTaskFragment = (LoginTaskFragment) fm.findFragmentByTag("LoginTaskFragment");
		// If the Fragment is non-null, then it is being retained
        // over a configuration change.		
		if(mLoginTaskFragment==null){
			mLoginTaskFragment = new LoginTaskFragment();
			mLoginTaskFragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(mLoginTaskFragment, "LoginTaskFragment").commit();
	    }						
	}

	/**
	 * Checks run in the order terms, confirm password, password, email, and each failing check
	 * overwrites focusView. The field checked last therefore gets focus. For example, with an
	 * empty email and a four-letter password, both errors show but focus lands on the email field.
	 * Errors are cleared first, so a corrected field does not keep its old message.
	 */
	private void attemptLogin() {
		// Reset errors.
		mEmailEdtxt.setError(null);
		mPasswordEdtxt.setError(null);
		mConfirmPasswordEdtxt.setError(null);
		mTermsLink.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mEmailEdtxt.getText().toString();
		mPassword = mPasswordEdtxt.getText().toString();
		mConfirmPassword = mConfirmPasswordEdtxt.getText().toString();

		// focusView is assigned in every branch that sets cancel, so it is non-null whenever
		// cancel is true.
		boolean cancel = false;
		View focusView = null;
		
		// Check if conditions are accepted.
		if(!mTermsChb.isChecked()){
			mTermsLink.setError(getString(R.string.error_agree_terms));
			focusView = mTermsLink;
			cancel = true;
		}
		
		// Check for a valid confirm password.
		if(TextUtils.isEmpty(mConfirmPassword)) {
			mConfirmPasswordEdtxt.setError(getString(R.string.error_field_required));
			focusView = mConfirmPasswordEdtxt;
			cancel = true;
		} else if(!mConfirmPassword.equals(mPassword)) {
			mConfirmPasswordEdtxt.setError(getString(R.string.error_invalid_confirm_password));
			focusView = mConfirmPasswordEdtxt;
			cancel = true;
		}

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

		if (cancel) {
			// There was an error; don't attempt registration and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Kick off the registration through the task fragment.
			onRegister(mEmail, mPassword, mNotificationsChb.isChecked());						
		}
	}
	
	/**
	 * getNewsletter carries the notifications checkbox state. The call goes to the task fragment
	 * that onActivityCreated set up.
	 */
	private void onRegister(String username, String password, boolean getNewsletter){
		mLoginTaskFragment.startRegister(username, password, getNewsletter);
	}

	@Override
	public void onResume() {
		super.onResume();		
	}

	@Override
	public void onResult(LoginResult result) {
		// msg starts as the generic registration error and is shown as-is for an empty status. A
		// null result falls through with no toast.
		String msg = getActivity().getResources().getString(R.string.msg_error_registration);
		if(result != null) {
			// A connection error is checked first, so the status is not read in that case.
			if(result.isConnectionError()) {
				msg = getActivity().getResources().getString(R.string.msg_error_login_connection);
				//show error message
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			} else {
				// Status comparisons ignore case, so "ok" also opens HomeActivity.
				// "DuplicateEmail" gets its own toast, and any other non-empty value is turned
				// into a message by IsStatus.
				String status = result.getStatus();
				//check status
				if (TextUtils.isEmpty(status)) {
					Log.d(TAG, "Status is empty -> can not proceed with authorization!");
					
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				} else if ("OK".equalsIgnoreCase(status)) {
					//start home activity
					Intent i = new Intent(getActivity(), HomeActivity.class);
					startActivity(i);
					
					// Finishing the host activity removes the registration screen, so Back from
					// HomeActivity does not return to it.
					getActivity().finish();
				} else if ("DuplicateEmail".equalsIgnoreCase(status)) {
					Toast.makeText(getActivity(), R.string.msg_error_registration_duplicate_email, Toast.LENGTH_LONG).show();
				} else {
					Log.d(TAG, "Wrong status: " + status);
					
					msg = IsStatus.getUserMsgForErrorLoginStatus(status, getActivity());
					
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			}
		}						
	}
}
