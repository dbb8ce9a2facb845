/*
 * Shows the share options for the folder path passed in the activity's intent. It starts
 * ShareOptionsService, shows a progress view, and while resumed listens for the service's local
 * "finished" broadcast, which fills the title, two notification checkboxes and two row lists
 * (receivers and invitations). Each row's popup menu starts another service keyed by mShareId and
 * the row's email. The selected lists mirror the rows on screen, and they are saved and restored
 * with the title and share id when the fragment is recreated.
 */
package com.dalrera.is.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.service.CancelReceiverService;
import com.dalrera.is.service.ResendInvService;
import com.dalrera.is.service.SetAccessRightsService;
import com.dalrera.is.service.ShareOptionsService;
import com.dalrera.is.service.UpdateRcvdShareService;
import com.dalrera.is.utils.IsLog;

import java.util.ArrayList;
import java.util.List;

public class ShareOptionsFragment extends SherlockFragment
{
	private static final String TAG = "ShareFolderFragment";

	/**
	 * Key of the activity intent extra that holds the folder's absolute path, read in
	 * onActivityCreated.
	 */
	public static final String EXTRA_SHARE_ABS_PATH = "com.dalrera.is.EXTRA_SHARE_ABS_PATH";

	/**
	 * Child 0 holds the options and child 1 the progress view, as showProgress and hideProgress
	 * switch between them.
	 */
	private ViewFlipper mViewFlipper;
	/**
	 * Each click sends the box's new state as "1" or "0" to UpdateRcvdShareService, together with
	 * mShareId.
	 */
	private CheckBox mChbxNotif1;
	private CheckBox mChbxNotif2;

	private TextView mTxtShareName;

	private String mAbsPath;
	private String mTitle;
	/**
	 * Comes from the service result or from saved state and is null until then; every service
	 * request made here sends it as it is.
	 */
	private String mShareId;

	private LinearLayout mLayoutContacts;
	private LinearLayout mLayoutRcvrs;
	private LinearLayout mLayoutInvitations;

	/**
	 * Each Rcvr is added here when its row is added and removed when its row is removed, so these
	 * lists are what onSaveInstanceState stores.
	 */
	private List<Rcvr> mSelectedRcvrs = new ArrayList<Rcvr>();
	private List<Rcvr> mSelectedInvitations = new ArrayList<Rcvr>();

	/**
	 * Set in setupLayout, so addContact works only after onCreateView has run.
	 */
	private LayoutInflater mLayoutInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Not attached here, because the fragment manager adds the returned view to the container.
		View root = inflater.inflate(R.layout.fragment_share_options, container, false);
		setupLayout(root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Intent intent = getActivity().getIntent();
		if(intent != null)
			mAbsPath = intent.getStringExtra(ShareOptionsFragment.EXTRA_SHARE_ABS_PATH);

		// The load starts on a fresh start, and after recreation when no share id was saved: its
		// result may have been sent while the screen was paused, and is then lost. Otherwise the
		// rows, title and share id come back from the saved state. With no path, or an empty one,
		// nothing loads and the progress view never shows.
		if(!Strings.isNullOrEmpty(mAbsPath)
				&& (savedInstanceState == null || savedInstanceState.getString(EXTRA_SHARE_ID) == null))
		{
			// The service receives the path under the plain key "EXTRA_SHARE_ABS_PATH", not under
			// the constant's value.
			Intent i = new Intent(getActivity(), ShareOptionsService.class);
			i.putExtra("EXTRA_SHARE_ABS_PATH", mAbsPath);
			getActivity().startService(i);
			// Stays on the progress child until the receiver gets the finished broadcast.
			showProgress();
		}

		if(savedInstanceState != null)
		{
			// Restoring keeps the on-screen order: the saved list [a, b, c] was shown as c, b, a,
			// and adding a, then b, then c at the top shows c, b, a again.
			List<Rcvr> savedRcvrs = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_RCVRS);
			if(savedRcvrs != null)
			{
				for(Rcvr r : savedRcvrs)
					addContact(r, mLayoutRcvrs, mSelectedRcvrs);
			}
			List<Rcvr> savedInvitations = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_INVITATONS);
			if(savedInvitations != null)
			{
				for(Rcvr r : savedInvitations)
					addContact(r, mLayoutInvitations, mSelectedInvitations);
			}

			mTitle = savedInstanceState.getString(EXTRA_TITLE);
			mShareId = savedInstanceState.getString(EXTRA_SHARE_ID);

			// An empty or missing title leaves the layout's default text in place.
			if(!Strings.isNullOrEmpty(mTitle))
			{
				String lblTitle = getString(R.string.activity_title_share_options2, mTitle);
				mTxtShareName.setText(lblTitle);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The lists are copied into new ArrayLists because Bundle stores parcelable lists only as
		// ArrayList.
		outState.putParcelableArrayList(EXTRA_SELECTED_RCVRS, new ArrayList<Rcvr>(mSelectedRcvrs));
		outState.putParcelableArrayList(EXTRA_SELECTED_INVITATONS,
				new ArrayList<Rcvr>(mSelectedInvitations));
		outState.putString(EXTRA_TITLE, mTitle);
		outState.putString(EXTRA_SHARE_ID, mShareId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Must run before onActivityCreated and onResume, which use every view field assigned here.
	 */
	private void setupLayout(View root)
	{
		mTxtShareName = (TextView) root.findViewById(R.id.share_folder_title);

		mViewFlipper = (ViewFlipper) root.findViewById(R.id.view_flipper);

		mLayoutRcvrs = (LinearLayout) root.findViewById(R.id.layout_rcvrs);
		mLayoutInvitations = (LinearLayout) root.findViewById(R.id.layout_invitations);

		mLayoutInflater = getActivity().getLayoutInflater();

		mLayoutContacts = (LinearLayout) root
				.findViewById(R.id.linear_layout_share_options_folder);

		mChbxNotif1 = (CheckBox) root.findViewById(R.id.chbx_enable_notif_1);
		mChbxNotif2 = (CheckBox) root.findViewById(R.id.chbx_enable_notif_2);

		// The click listener runs after the box has toggled, so isChecked gives the new state.
		mChbxNotif1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CheckBox checkBox = (CheckBox) v;
				boolean checked = checkBox.isChecked();

				Intent i = new Intent(getActivity(), UpdateRcvdShareService.class);
				i.putExtra("EXTRA_SHARE_NOTIF_1", checked ? "1" : "0");
				i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
				getActivity().startService(i);
			}
		});

		mChbxNotif2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CheckBox checkBox = (CheckBox) v;
				boolean checked = checkBox.isChecked();

				Intent i = new Intent(getActivity(), UpdateRcvdShareService.class);
				i.putExtra("EXTRA_SHARE_NOTIF_2", checked ? "1" : "0");
				i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
				getActivity().startService(i);
			}
		});
	}

	@Override
	public void onResume()
	{
		IsLog.v(TAG, "@@@ onResume()");
		super.onResume();

		// Both actions are registered, but the receiver acts only on the finished one.
		IntentFilter broadcastFilter = new IntentFilter(
				"ACTION_SHARE_OPTIONS_SERVICE_STARTED");
		broadcastFilter.addAction("ACTION_SHARE_OPTIONS_SERVICE_FINISHED");

		// The application context is captured so the receiver can format the title string.
		final Context c = getActivity().getApplicationContext();

		// A new receiver is made on each resume and unregistered in onPause, so a broadcast sent
		// while the fragment is paused is not received here.
		mBroadcastReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				if (intent == null)
					return;

				if ("ACTION_SHARE_OPTIONS_SERVICE_FINISHED".equals(intent
						.getAction()))
				{
					hideProgress();

					// A missing success extra counts as failure.
					boolean successful = intent
							.getBooleanExtra("EXTRA_SHARE_OPTIONS_SUCCESS", false);
					if (successful)
					{
						// Overwritten on success even when the extra is absent, which leaves
						// mShareId null.
						mShareId = intent.getStringExtra("EXTRA_SHARED_ID");
						String shareName = intent
								.getStringExtra("EXTRA_SHARED_FOLDER_NAME");

						if (!Strings.isNullOrEmpty(shareName))
						{
							mTitle = shareName;
							String lblTitle = c.getString(R.string.activity_title_share_options2,
									shareName);
							mTxtShareName.setText(lblTitle);
						}

						// A missing flag leaves its box unchecked.
						boolean notif = intent.getBooleanExtra(
								"EXTRA_SHARED_FOLDER_NOTIF_1", false);
						boolean notif2 = intent.getBooleanExtra(
								"EXTRA_SHARED_FOLDER_NOTIF_2", false);

						// setChecked does not fire the OnClickListener, so filling the boxes here
						// starts no update service.
						mChbxNotif1.setChecked(notif);
						mChbxNotif2.setChecked(notif2);

						// Rows replace whatever is shown, as a load started again after
						// recreation may follow one whose result also arrives. addContact inserts
						// at the top, so a list [a, b, c] shows as c, b, a.
						mLayoutRcvrs.removeAllViews();
						mSelectedRcvrs.clear();
						mLayoutInvitations.removeAllViews();
						mSelectedInvitations.clear();
						List<Rcvr> rcrvsList = intent
								.getParcelableArrayListExtra("EXTRA_RCVRS");
						if (rcrvsList != null)
						{
							for (Rcvr r : rcrvsList)
								addContact(r, mLayoutRcvrs, mSelectedRcvrs);
						}

						List<Rcvr> invitationsList = intent
								.getParcelableArrayListExtra("EXTRA_INVITATIONS");
						if (invitationsList != null)
						{
							for (Rcvr r : invitationsList)
								addContact(r, mLayoutInvitations, mSelectedInvitations);
						}
					}
					else
					{
						// On failure the user sees a toast and the hosting activity closes.
						Toast.makeText(getActivity(), R.string.toast_failed_to_display_options,
								Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				}// inner if
			}// onReceive
		};// BroadcastReceiver

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);
	}

	@Override
	public void onPause()
	{
		IsLog.v(TAG, "@@@ onPause()");
		super.onPause();

		// Unregisters the receiver made in onResume, so no view is touched after the pause.
		if (mBroadcastReceiver != null)
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
	}

	private LocalBroadcastManager mLocalBroadcastManager;

	private BroadcastReceiver mBroadcastReceiver;

	private void showProgress()
	{
		mViewFlipper.setDisplayedChild(1);
	}

	private void hideProgress()
	{
		mViewFlipper.setDisplayedChild(0);
	}

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated.
	 */
	public static final String EXTRA_SELECTED_RCVRS = "com.dalrera.is.EXTRA_SELECTED_RCVRS";
	public static final String EXTRA_SELECTED_INVITATONS = "com.dalrera.is.EXTRA_SELECTED_INVITATONS";
	public static final String EXTRA_TITLE = "com.dalrera.is.EXTRA_TITLE";
	public static final String EXTRA_SHARE_ID = "com.dalrera.is.EXTRA_SHARE_ID";

	/**
	 * Maps "1", "2" and "3" to labels. Any other value leaves the label's text unchanged.
	 */
	private void setAccessRightsForLbl(String accessRights, TextView lbl)
	{
		if ("1".equals(accessRights))
			lbl.setText(R.string.lbl_access_read_only);
		else if ("2".equals(accessRights))
			lbl.setText(R.string.lbl_access_write);
		else if ("3".equals(accessRights))
			lbl.setText(R.string.lbl_access_write_and_delete);
	}

	/**
	 * Inflates one row for rcvr, records rcvr in contactList, wires the row's popup menus and
	 * inserts the row at the top of layout. The row shows the receiver menu only when layout is
	 * the one with id layout_rcvrs, and the invitation menu otherwise.
	 */
	private void addContact(final Rcvr rcvr, final LinearLayout layout, final List<Rcvr> contactList)
	{
		final View viewContact = mLayoutInflater.inflate(R.layout.layout_rcvr, null);
		TextView contact = (TextView) viewContact.findViewById(R.id.contact_email);
		contact.setText(rcvr.email);

		final TextView lblAccessRights = (TextView) viewContact.findViewById(R.id.share_access_rights);
		// With no access value, the access-rights part keeps the visibility set in the row layout.
		if (!Strings.isNullOrEmpty(rcvr.access))
		{
			viewContact.findViewById(R.id.layout_access_rights).setVisibility(View.VISIBLE);
			setAccessRightsForLbl(rcvr.access, lblAccessRights);
		}

		contactList.add(rcvr);

		ImageButton btnMenu = (ImageButton) viewContact.findViewById(R.id.btn_menu);
		// Both menus are built for every row, anchored to the same button; the click handler picks
		// one.
		final PopupMenu menuRcvrSettings = new PopupMenu(getActivity(), btnMenu);
		menuRcvrSettings.inflate(R.menu.menu_rcvr);

		final PopupMenu menuInvSettings = new PopupMenu(getActivity(), btnMenu);
		menuInvSettings.inflate(R.menu.menu_invitations);

		btnMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (layout.getId() == R.id.layout_rcvrs)
					menuRcvrSettings.show();
				else
					menuInvSettings.show();
			}
		});

		menuRcvrSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			// Kept as a field so the dialog's button listener reads the choice made in the dialog
			// that was shown last.
			RadioGroup rg;

			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.menu_edit_rights)
				{
					View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_rights,
							null);

					rg = (RadioGroup) v.findViewById(R.id.radio_group_access);
					if ("1".equals(rcvr.access))
						rg.check(R.id.rb_read_only);
					else if ("2".equals(rcvr.access))
						rg.check(R.id.rb_modify);
					else if ("3".equals(rcvr.access))
						rg.check(R.id.rb_full_control);

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Falls back to "1" if no radio button is checked; only the positive
							// button is handled, so cancel changes nothing.
							String selectedAccess = "1";
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								switch (rg.getCheckedRadioButtonId())
								{
								case R.id.rb_read_only:
									selectedAccess = "1";
									break;
								case R.id.rb_modify:
									selectedAccess = "2";
									break;
								case R.id.rb_full_control:
									selectedAccess = "3";
									break;
								}

								// A request goes out only when the choice differs from the current
								// value. For example, a current "2" and rb_full_control gives "3",
								// so the label and rcvr are updated and SetAccessRightsService is
								// started. rcvr is the same object held in contactList, so saved
								// state keeps the new value.
								if (!rcvr.access.equals(selectedAccess))
								{
									rcvr.access = selectedAccess;
									setAccessRightsForLbl(selectedAccess, lblAccessRights);

									Intent intent = new Intent(getActivity(),
											SetAccessRightsService.class);
									intent.putExtra("EXTRA_SHARE_DIR_ID",
											mShareId);
									intent.putExtra("EXTRA_SHARE_EMAIL",
											rcvr.email);
									intent.putExtra("EXTRA_SHARE_ACCESS",
											selectedAccess);
									getActivity().startService(intent);
								}
								break;
							}// switch
						}// onClick
					};// DialogInterface

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setView(v);
					builder.setTitle(R.string.dialog_title_access_rights_settings);
					builder.setPositiveButton(android.R.string.ok, dialogClickListener);
					builder.setNegativeButton(R.string.btn_cancel, dialogClickListener);
					builder.show();
				}// if
				else if (item.getItemId() == R.id.menu_unlink_user)
				 {
					DialogInterface.OnClickListener dialogClickListener = new
							DialogInterface.OnClickListener()
					 {
						 @Override
						 public void onClick (DialogInterface dialog, int which)
						 {
							 switch (which)
							 {
								 case DialogInterface.BUTTON_POSITIVE:

									 Intent intent = new Intent(getActivity(), CancelReceiverService
											 .class);
									 intent.putExtra("EXTRA_SHARE_DIR_ID",
											 mShareId);
									 intent.putExtra("EXTRA_SHARE_EMAIL",
											 rcvr.email);
									 intent.putExtra("EXTRA_SHARE_CANCEL_TYPE",
											 CancelReceiverService.TYPE_DELETE_RCVR);
									 getActivity().startService(intent);

									 // The row is removed as soon as the service starts, without
									 // waiting for its result.
									 layout.removeView(viewContact);

									 // Entries are matched by email, not by object identity.
									 for (int i = 0; i < contactList.size(); ++i)
									 {
										 Rcvr inListContact = contactList.get(i);
										 if (inListContact.email.equals(rcvr.email))
											 contactList.remove(i);
									 }


								 break;
								 default:
									 break;
							 }
						 }
					 };

					 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					 builder.setTitle(R.string.dialog_title_are_you_sure);
					 builder.setMessage(R.string.dialog_msg_removing_user_from_share);
					 builder.setPositiveButton(android.R.string.ok, dialogClickListener);
					 builder.setNegativeButton(R.string.btn_cancel, dialogClickListener);

					 builder.show();
				 }// else if
				else
					return false;

				// Returning true marks the item as handled; items not handled above return false.
				return true;
			}
		});

		menuInvSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Resend has no confirmation and leaves the row in place.
				if (item.getItemId() == R.id.menu_resend)
				{
					Intent i = new Intent(getActivity(), ResendInvService.class);
					i.putExtra("EXTRA_SHARE_DIR_ID", mShareId);
					i.putExtra("EXTRA_SHARE_EMAIL", rcvr.email);
					getActivity().startService(i);
				}
				else if (item.getItemId() == R.id.menu_cancel_invitation)
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(getActivity(),
											CancelReceiverService.class);
									intent.putExtra("EXTRA_SHARE_DIR_ID",
											mShareId);
									intent.putExtra("EXTRA_SHARE_EMAIL",
											rcvr.email);
									intent.putExtra("EXTRA_SHARE_CANCEL_TYPE",
											CancelReceiverService.TYPE_CANCEL_INV);
									getActivity().startService(intent);

									// As with unlinking, the row and its list entry go away right
									// after the service starts.
									layout.removeView(viewContact);

									for (int i = 0; i < contactList.size(); ++i)
									{
										Rcvr inListContact = contactList.get(i);
										if (inListContact.email.equals(rcvr.email))
											contactList.remove(i);
									}

									break;
								default:
									break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.dialog_title_are_you_sure);
					builder.setMessage(R.string.dialog_msg_cancel_invitation);
					builder.setPositiveButton(R.string.btn_yes_cancel_invitation, dialogClickListener);
					builder.setNegativeButton(R.string.btn_cancel, dialogClickListener);
					builder.show();
				}
				else
					return false;

				return true;
			}
		});

		// Index 0 puts each new row at the top, so rows show in reverse order of addition.
		layout.addView(viewContact, 0);
	}

	/**
	 * Receiver or invitation entry passed between the service result, the rows and saved state.
	 * access uses "1", "2" or "3" as read by setAccessRightsForLbl.
	 */
	public static final class Rcvr implements Parcelable
	{
		public String email;
		public String access;
		public String status;

		public Rcvr(String email, String access, String status)
		{
			this.email = email;
			this.access = access;
			this.status = status;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// Fields are written in the order the Parcel constructor reads them back; changing one
			// order without the other mixes up the fields.
			out.writeString(email);
			out.writeString(access);
			out.writeString(status);
		}

		protected Rcvr(Parcel in)
		{
			email = in.readString();
			access = in.readString();
			status = in.readString();
		}

		/**
		 * Parcelable requires this creator, and getParcelableArrayList and
		 * getParcelableArrayListExtra use it to rebuild Rcvr objects.
		 */
		public static final Parcelable.Creator<Rcvr> CREATOR = new Parcelable.Creator<Rcvr>()
		{
			public Rcvr createFromParcel(Parcel in)
			{
				return new Rcvr(in);
			}

			public Rcvr[] newArray(int size)
			{
				return new Rcvr[size];
			}
		};
	}
}
