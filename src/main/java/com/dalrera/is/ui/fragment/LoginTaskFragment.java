/*
 * A headless retained fragment that runs one login, registration or cached-credential
 * authentication at a time on an AsyncTask and passes the LoginResult to its target fragment.
 * setRetainInstance keeps the fragment, its task and its progress flag through activity
 * recreation, and onActivityCreated takes the target's new view and restores the progress state on
 * it. mIsRunning is set in onPreExecute and cleared in onPostExecute or onCancelled, and the start
 * methods do nothing while it is set. After an OK, Multiple or AccountBlocked status, the email
 * and an encrypted credential string are written to preferences for a later automatic login.
 */
package com.dalrera.is.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Strings;
import com.dalrera.cryptu.CryptU;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import org.apache.commons.lang.StringEscapeUtils;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.ui.entity.LoginResult;
import com.dalrera.is.utils.GuiUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginTaskFragment extends Fragment {

    public static final String TAG = "LoginTaskFragment";

    /**
     * The target fragment must implement this, because onPostExecute casts getTargetFragment to
     * it.
     */
    public interface LoginResultListener {
        public void onResult(LoginResult result);
    }

    /**
     * This is the target fragment's view, used only to toggle progress. While it is null,
     * showProgress and hideProgress only update the flag.
     */
    private View mRootView;

    /**
     * The flag remembers the progress state so onActivityCreated can apply it again to a recreated
     * view.
     */
    private boolean mProgressIsShowingFlag = false;
    private LoginTask mTask;
    /**
     * The flag blocks a second task from starting while one is in flight.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A target fragment must be set before this fragment attaches, as LoginFragment does.
        mRootView = getTargetFragment().getView();
        if (mProgressIsShowingFlag) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // With cancel(true), onCancelled clears the running flag and hides progress in place of
        // onPostExecute, so the listener gets no result.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * Start new login task unless one is already running
     */
    public void startLogin(String email, String password) {
        // execute runs onPreExecute synchronously on the calling thread, so mIsRunning is already
        // true for any later call from the main thread.
        if (!mIsRunning.get()) {
            mTask = new LoginTask(email, password);
            mTask.execute();
        }
    }

    /**
     * Start new free registration task unless one is already running
     */
    public void startRegister(String email, String password, boolean isNewsletter) {
        // This uses the registration constructor, which sets freeReg, and the same running guard
        // applies.
        if (!mIsRunning.get()) {
            mTask = new LoginTask(email, password, isNewsletter);
            mTask.execute();
        }

    }

    /**
     * Start login with encrypted data
     */
    public void startLogin(Context c, String crypt) {
        if (!mIsRunning.get()) {
            // This constructor does not call getActivity, because the context is passed in.
            mTask = new LoginTask(c, crypt);
            mTask.execute();
        }
    }

    private void showProgress() {
        mProgressIsShowingFlag = true;
        if (mRootView != null) {
            GuiUtils.showProgress(true, mRootView);
        }
    }

    private void hideProgress() {
        mProgressIsShowingFlag = false;
        if (mRootView != null) {
            GuiUtils.showProgress(false, mRootView);
        }
    }


    /**
     * Perform login in background task.
     */
    private class LoginTask extends AsyncTask<Void, Void, LoginResult> {
        //cryptu data
        private String mCrypt;
        /**
         * The context opens preferences in onPostExecute.
         */
        private Context mContext;

        //data for login
        private String mEmail;
        private String mPsw;
        private boolean mIsNewsletter;

        /**
         * freeReg is set only by the registration constructor, and it selects the register branch
         * in doInBackground.
         */
        private boolean freeReg = false;

        //constructor for login using CryptU
        public LoginTask(Context c, String crypt) {
            mCrypt = crypt;
            mContext = c;
        }

        //constructor for login post type
        public LoginTask(String email, String password) {
            this.mEmail = email;
            this.mPsw = password;

            // getActivity must be non-null at construction, so this fragment has to be attached
            // when the task is created.
            mContext = getActivity().getApplicationContext();
        }

        //constructor for registration post type
        public LoginTask(String email, String password, boolean isNewsLetter) {
            this.mEmail = email;
            this.mPsw = password;
            this.mIsNewsletter = isNewsLetter;

            freeReg = true;

            mContext = getActivity().getApplicationContext();
        }


        @Override
        protected void onPreExecute() {
            mIsRunning.set(true);
            showProgress();
        }

        @Override
        protected LoginResult doInBackground(Void... params) {

            // The result object is always returned. A ConnectionException sets connectionError,
            // and the status is copied only when a BaseResult came back.
            LoginResult result = new LoginResult();

            BaseResult authRes = null;
            if (freeReg) {

                try {
                    // The "3" and "AND" values are passed exactly as they appear, and the same
                    // pair goes into the stored credential string.
                    authRes = HttpConnManager.doMethodRegister(mEmail, mPsw, mIsNewsletter, "3", "AND");

                    if (authRes != null) {
                        if ("OK".equalsIgnoreCase(authRes.getStatus())) {
                        }
                    }
                } catch (ConnectionException err) {
                    result.setConnectionError(true);
                }
            } else {
                try {
                    // A non-empty encrypted string takes priority, and otherwise the plain email
                    // and password are sent.
                    if (!TextUtils.isEmpty(mCrypt)) {
                        authRes = HttpConnManager.doMethodAuth(mCrypt);
                    } else {
                        authRes = HttpConnManager.doMethodAuth(mEmail, mPsw, "3", "AND");
                    }
                } catch (ConnectionException er) {
                    result.setConnectionError(true);
                }
            }

            if (authRes != null) {
                // The server status is copied unchanged, and LoginFragment compares it without
                // regard to case.
                result.setStatus(authRes.getStatus());
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // onCancelled runs in place of onPostExecute, so the listener is not notified.
            mIsRunning.set(false);
            hideProgress();
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            mIsRunning.set(false);

            String status = null;
            if (result != null) {
                status = result.getStatus();
            }
            // On OK the progress stays visible, and every other status, including null, hides it.
            if (!"OK".equalsIgnoreCase(status)) {
                hideProgress();
            }
            SharedPreferences prefs = Prefs.get(mContext);
            // Only these three statuses persist data, and any other status leaves the preferences
            // as they were.
            if ("OK".equalsIgnoreCase(status) || "Multiple".equalsIgnoreCase(status) || "AccountBlocked".equalsIgnoreCase(status)) {
                SharedPreferences.Editor editor = prefs.edit();
                // A login from the cached string has no email set, so USER_EMAIL is not rewritten.
                if (!TextUtils.isEmpty(mEmail)) {
                    editor.putString("USER_EMAIL", mEmail);
                }

                if (!Strings.isNullOrEmpty(mEmail) && !Strings.isNullOrEmpty(mPsw)) {
                    // Email, the HTML-escaped password and the fixed fields are combined and
                    // encrypted by CryptU, and this string is what LoginFragment later sends for
                    // automatic login.
                    String toHash = CryptU.toCryptHelper().add("L", mEmail).add("P", StringEscapeUtils.escapeHtml(mPsw)).add("CfgId", "3").add("CL_T", "AND").encrypt();
                    editor.putString("PREF_OVB_USER_CU_CRED", toHash);
                    // commit writes synchronously, and it is reached only when both email and
                    // password are present.
                    editor.commit();
                }
            }

            // The cast fails if the target fragment does not implement LoginResultListener.
            LoginResultListener listener = (LoginResultListener) getTargetFragment();
            listener.onResult(result);
        }
    }
}
