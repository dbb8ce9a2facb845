/*
 * Drives a screen for sharing one folder with email contacts. On first creation it sends
 * ShareService only the folder path and shows a progress view. The user then adds valid contacts,
 * picks an access level and may set a confirmed password, and the fragment sends an invite request
 * to the same service. Results come back as local broadcasts, received only between onResume and
 * onPause, which hide the progress view and then close the screen, show the share name, or show a
 * failure toast. Chosen contacts live in a set that is saved to and restored from the instance
 * state.
 */
package com.dalrera.is.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.service.ShareService;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareFolderFragment extends SherlockFragment {
	private static final String TAG = "ShareFolderFragment";
	
	/**
	 * Child index of the progress view in the flipper; hideProgress switches back to child 0.
	 */
	private static final int FLIPPER_PROGRESS_BAR = 1;
	
	/**
	 * Access levels are sent to the service as decimal strings, so full control goes out as "3".
	 */
	private static final int ACCESS_READ_ONLY = 1;
	private static final int ACCESS_MODIFY = 2;
	private static final int ACCESS_FULL = 3;
	
	public static final String EXTRA_SHARE_ABS_PATH = "com.dalrera.is.EXTRA_SHARE_ABS_PATH";
	public static final String EXTRA_SELECTED_CONTACTS = "com.dalrera.is.EXTRA_SELECTED_CONTACTS";
	
	/**
	 * A set, so adding the same address twice creates no second row. HashSet iteration order is
	 * not insertion order, so the recipients string may list addresses in a different order than
	 * the rows.
	 */
	private Set<String> mSelectedContacts = new HashSet<String>();
	
	private LocalBroadcastManager mLocalBroadcastManager;
	
	/**
	 * A new receiver is built in each onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mBroadcastReceiver;	
	
	private ViewFlipper mViewFlipper;
	
	private String mAbsPath;

    private RadioGroup mRgAccessRights;
    private TextView mTxtShareName;
	
	private EditText mEdtxtPassword;
	private EditText mEdtxtConfirmPassword;
	private EditText mEdtxtContact;
	
	private CheckBox mChbxEnablePassword;
	
	private ImageButton mBtnAdd;
	
	private Button mBtnCreateShare;
	private Button mBtnClose;
	
	private LayoutInflater mLayoutInflater;
	
	private LinearLayout mLayoutContacts;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_share_folder, container, false);
		// setupLayout reads getActivity() for its inflater, so the fragment must already be
		// attached at this point.
		setupLayout(root);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Intent intent = getActivity().getIntent();
		if (intent != null) {
			mAbsPath = intent.getStringExtra(EXTRA_SHARE_ABS_PATH);
		}
		
		// The saved-state check stops a recreated fragment, for example after rotation, from
		// requesting the share a second time. With no path, no request is sent and the form stays
		// visible.
		if (!Strings.isNullOrEmpty(mAbsPath) && savedInstanceState == null) {
			final Intent i = new Intent(getActivity(), ShareService.class);
			i.putExtra("EXTRA_SHARE_ABS_PATH", mAbsPath);
			getActivity().startService(i);
			showProgress();
		}
		
		if (savedInstanceState != null) {
			// Each restored address goes back through addContact, which validates it again,
			// rebuilds its row and enables the create button.
			final List<String> savedContacts = savedInstanceState.getStringArrayList(EXTRA_SELECTED_CONTACTS);
			if (savedContacts != null) {
				for (String contact : savedContacts ) {
					addContact(contact);
				}
			}
		}		
	}	

	@Override
	public void onResume() {
		IsLog.v(TAG, "@@@ onResume()");
		super.onResume();
		
		// Both action strings must match what ShareService broadcasts; onReceive acts only on the
		// first.
		final IntentFilter broadcastFilter = new IntentFilter("ACTION_SHARE_SERVICE_FINISHED");
		broadcastFilter.addAction("ACTION_REFRESH_STORAGE_SERVICE_FINISHED");
		
		final Context c = getActivity().getApplicationContext();
		
		mBroadcastReceiver = new BroadcastReceiver() {		
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && "ACTION_SHARE_SERVICE_FINISHED".equals(intent.getAction())) {
					hideProgress();
					
					// A missing type extra falls back to SHARE_TYPE_BEFORE_INVITE, which covers
					// the first request from onActivityCreated, since that request carries no
					// type.
					final boolean successful = intent.getBooleanExtra("EXTRA_FOLDER_WAS_SHARED", false);
					final int shareType = intent.getIntExtra("EXTRA_SHARE_TYPE", ShareService.SHARE_TYPE_BEFORE_INVITE);
					if (successful) {
						// A successful invite closes the screen; a successful first request only
						// puts the share name into the title.
						if (shareType == ShareService.SHARE_TYPE_INVITE) {
							getActivity().finish();
						} else {
							final String shareName = intent.getStringExtra("EXTRA_SHARED_FOLDER_NAME");
					    	final String lblTitle = c.getString(R.string.activity_title_share_folder2, shareName);
					    	
					    	mTxtShareName.setText(lblTitle);
						}
					} else {
						Toast.makeText(getActivity(), R.string.toast_failed_to_share_folder, Toast.LENGTH_LONG).show();
						// A failed first request closes the screen, but a failed invite leaves the
						// form open so the user can retry.
						if (shareType == ShareService.SHARE_TYPE_BEFORE_INVITE) {
							getActivity().finish();
						}
					}					
				}
			}
		};
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);		
	}
	
	@Override
	public void onPause() {
		IsLog.v(TAG, "@@@ onPause()");
		super.onPause();
		
		// The receiver and the manager are both set in onResume, so the null check also covers the
		// manager.
		if(mBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	private void showProgress() {
	    mViewFlipper.setDisplayedChild(FLIPPER_PROGRESS_BAR);
	}
	
	private void hideProgress() {
	    mViewFlipper.setDisplayedChild(0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copied into an ArrayList because the Bundle stores string lists, not sets.
		outState.putStringArrayList(EXTRA_SELECTED_CONTACTS, new ArrayList<String>(mSelectedContacts));
		super.onSaveInstanceState(outState);
	}
	
	private void setupLayout(View root) {
		mRgAccessRights = (RadioGroup)root.findViewById(R.id.radio_group_access);
		mTxtShareName = (TextView)root.findViewById(R.id.share_folder_title);
	  	mViewFlipper = (ViewFlipper)root.findViewById(R.id.view_flipper);
	  	
	  	// Container for the two password fields, shown or hidden by the checkbox below.
	  	final View layoutEnablePassword = root.findViewById(R.id.layout_enable_password);
	  	
	  	mLayoutInflater = getActivity().getLayoutInflater();
	  	mLayoutContacts = (LinearLayout)root.findViewById(R.id.linear_layout_share_folder);
	  	
	  	mEdtxtPassword = (EditText)root.findViewById(R.id.edtxt_password);
	  	mEdtxtConfirmPassword = (EditText)root.findViewById(R.id.edtxt_confirm_password);
	  	
		mEdtxtContact = (EditText)root.findViewById(R.id.edtxt_contact);
		
		mChbxEnablePassword = (CheckBox)root.findViewById(R.id.chbx_enable_password);
		mChbxEnablePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					layoutEnablePassword.setVisibility(View.VISIBLE);
					mEdtxtPassword.requestFocus();
				} else {
					// Clearing the fields means that checking the box again starts with both
					// password fields empty.
					layoutEnablePassword.setVisibility(View.GONE);
					
					mEdtxtPassword.setText("");
					mEdtxtConfirmPassword.setText("");
					mEdtxtContact.requestFocus();
				}
			}
		});
		      
		mBtnAdd = (ImageButton)root.findViewById(R.id.btn_add);
		
		mBtnAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final String contact = mEdtxtContact.getText().toString();
				addContact(contact);
			}
		});
		
		mBtnCreateShare = (Button)root.findViewById(R.id.btn_ok);
		mBtnCreateShare.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				attempCreateShare();				
			}
		});
		
		mBtnClose = (Button)root.findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	
	/**
	 * Validation runs only when the password box is checked. Checks run in order (empty password,
	 * empty confirmation, then mismatch) and only the first failure is flagged. On any failure
	 * nothing is sent.
	 */
	private void attempCreateShare() {
        boolean canCreate = true;
        
        if (mChbxEnablePassword.isChecked()) {
        	canCreate = false;
    	    boolean cancel = false;
    	    View focusView = null;
	
	        // Reset errors.
	        mEdtxtConfirmPassword.setError(null);
	        mEdtxtPassword.setError(null);
	
	        final String password = mEdtxtPassword.getText().toString();
	        final String confirmPassword = mEdtxtConfirmPassword.getText().toString();
	        
	
	        if (TextUtils.isEmpty(password)) {
	        	mEdtxtPassword.setError(getString(R.string.error_field_required));
	            focusView = mEdtxtPassword;
	            cancel = true;
	        } else if (TextUtils.isEmpty(confirmPassword)) {
	        	mEdtxtConfirmPassword.setError(getString(R.string.error_field_required));
	            focusView = mEdtxtConfirmPassword;
	            cancel = true;
	        } else if (!password.equals(confirmPassword)) {
	        	mEdtxtConfirmPassword.setError(getString(R.string.error_invalid_confirm_password));
	            focusView = mEdtxtConfirmPassword;
	            cancel = true;
	        }
	        if (cancel) {
	        	// There was an error; focus the form field with the error.
	            focusView.requestFocus();
	        } else {
	        	canCreate = true;
	        }
        }
        
        if (canCreate) {
        	// Read-only stays the level when no radio button is checked or the checked id is none
        	// of the three.
        	int access = ACCESS_READ_ONLY;
        	switch(mRgAccessRights.getCheckedRadioButtonId()) {
        	case R.id.rb_read_only:
        		access = ACCESS_READ_ONLY;
        		break;
        	case R.id.rb_modify:
        		access = ACCESS_MODIFY;
        		break;
        	case R.id.rb_full_control:
        		access = ACCESS_FULL;
        	}
        	
        	StringBuilder sbRcpts = new StringBuilder();
        	boolean firstRun = true;
        	for (String s : mSelectedContacts) {
        		if (firstRun) {
        			firstRun = false;
        		} else {
        			sbRcpts.append(",");
        		}
        		sbRcpts.append(s);
        	}
        	
        	final Intent i = new Intent(getActivity(), ShareService.class);
        	i.putExtra("EXTRA_SHARE_TYPE", ShareService.SHARE_TYPE_INVITE);
        	i.putExtra("EXTRA_SHARE_ABS_PATH", mAbsPath);
        	i.putExtra("EXTRA_SHARE_ACC_RIGTHS", String.valueOf(access));
        	i.putExtra("EXTRA_SHARE_RCPTS", sbRcpts.toString());
        	// The password is sent only while the box is checked, so unchecking it sends a share
        	// without a password.
        	if (mChbxEnablePassword.isChecked()) {
        		i.putExtra("EXTRA_SHARE_PASSWD", mEdtxtPassword.getText().toString());
        	}
        	getActivity().startService(i);
        	// The progress view stays up until the service broadcasts its result.
        	showProgress();
        }
    }

    /**
     * Null or empty input is ignored with no error. An invalid address sets an error on the
     * contact field and focuses it.
     */
    private void addContact(String email) {
    	boolean cancel = false;
	    View focusView = null;
	    
		mEdtxtContact.setError(null);
		
	    if (!Strings.isNullOrEmpty(email)) {
	    	// Check for a valid email address.
	        if (!HelperUtils.isValidEmail(email)) {
	        	mEdtxtContact.setError(getString(R.string.error_invalid_email));
	            focusView = mEdtxtContact;
	            cancel = true;
	        }
	        
	        if (cancel) {
	        	// There was an error; focus the form field with the error.
	           focusView.requestFocus();
	        } else {
	        	// The create button is enabled even when the address was already present, since
	        	// the set already holds at least one contact.
	        	boolean added = mSelectedContacts.add(email);
	        	mBtnCreateShare.setEnabled(true);	
	
	        	// Only a new address clears the input and gets a row; a duplicate leaves the typed
	        	// text in place.
	        	if (added) {
	        		mEdtxtContact.setText("");
	        		
	        		final View viewContact = mLayoutInflater.inflate(R.layout.layout_contact, null);
	        		final TextView contact = (TextView)viewContact.findViewById(R.id.contact_email);
	        		contact.setText(email);
	        		
	        		viewContact.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {			
	        			@Override
	        			public void onClick(View v) {
	        				// Removes both the row and the set entry, and disables the create
	        				// button once no contacts remain.
	        				mLayoutContacts.removeView(viewContact);

	        				mSelectedContacts.remove(email);
	        				if (mSelectedContacts.isEmpty()) {
	        					mBtnCreateShare.setEnabled(false);
	        				}
	        			}
	        		});
	        		
	        		// Index 2 puts the newest contact first, after the first two children of the
	        		// layout. addView throws if the layout has fewer than two children.
	        		mLayoutContacts.addView(viewContact, 2);
	        	}
	        }
	    }
    }
}
