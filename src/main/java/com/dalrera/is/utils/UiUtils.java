/*
 * Holds shared UI helpers: a list layout animation that is built once, and a yes/no dialog that
 * reports a button press by sending a Message to that message's target Handler. showDialog creates
 * the fragment through newInstance, which stores every value in the arguments Bundle.
 * onCreateDialog later reads those arguments back and builds the AlertDialog from them.
 */
package com.dalrera.is.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class UiUtils {
	
	/**
	 * This is a public mutable static field shared by every list that uses it. The delay of 0.5 is
	 * a fraction of the set's duration, which is its longest child at 300 ms, so each following
	 * child starts 150 ms after the previous one.
	 */
	public static LayoutAnimationController LIST_ANIMATION_CONTROLLER;
	
	static{
		// Passing true makes both child animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
	    Animation animation = new AlphaAnimation(0.0f, 1.0f);
	    animation.setDuration(300);
	    set.addAnimation(animation); 
	    // The Y offset goes from -1.0 to 0 relative to the view itself, so each item slides down
	    // from one full item height above its final place.
	    animation = new TranslateAnimation(
	        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	        Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
	    );
	    animation.setDuration(100);     
	    set.addAnimation(animation);  
	    LIST_ANIMATION_CONTROLLER = new LayoutAnimationController(set, 0.5f);
	}
	
	
	/**
	 * Everything is kept in the arguments Bundle, so a recreated fragment rebuilds the same title,
	 * text and callbacks. A callback restored from a parcel has lost its target handler and is not
	 * sent.
	 */
	public static class YesNoDialogFragment extends DialogFragment {
		
		/**
		 * These keys are the only link between newInstance and onCreateDialog, so both must use
		 * the same constants.
		 */
		private static final String ID_MESSAGE = "ID_MESSAGE";
		private static final String ID_TITLE = "ID_TITLE";
		private static final String ID_YES_TITLE = "ID_YES_TITLE";
		private static final String ID_NO_TITLE = "ID_NO_TITLE";
		private static final String ID_MESSAGE_YES_CALLBACK = "ID_MESSAGE_YES_CALLBACK";
		private static final String ID_MESSAGE_NO_CALLBACK = "ID_MESSAGE_NO_CALLBACK";
	
		/**
		 * Either callback may be null; that button then only closes the dialog. A callback's obj
		 * must be Parcelable or null, as the arguments are parcelled with the saved state.
		 */
		public static YesNoDialogFragment newInstance(String title, String msg, String yesTitle, String noTitle, Message msgYesCallback,
				Message msgNoCallback){
			YesNoDialogFragment frag = new YesNoDialogFragment();	    
	    Bundle args = new Bundle();
	    args.putParcelable(ID_MESSAGE_YES_CALLBACK, msgYesCallback);
	    args.putParcelable(ID_MESSAGE_NO_CALLBACK, msgNoCallback);
	    args.putString(ID_YES_TITLE, yesTitle);
	    args.putString(ID_NO_TITLE, noTitle); 	    
	    args.putString(ID_TITLE, title);
	    args.putString(ID_MESSAGE, msg);
	    frag.setArguments(args);
	    return frag;
		}
	
	
	    /**
	     * Everything is read from getArguments rather than savedInstanceState, so a recreated
	     * fragment builds the same dialog without extra saving.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	       
	    	String message = getArguments().getString(ID_MESSAGE);
	    	String title = getArguments().getString(ID_TITLE);
	    	String yesTitle = getArguments().getString(ID_YES_TITLE);
	    	String noTitle = getArguments().getString(ID_NO_TITLE);
	    	final Message msgYesCallback = getArguments().getParcelable(ID_MESSAGE_YES_CALLBACK);
	    	final Message msgNoCallback = getArguments().getParcelable(ID_MESSAGE_NO_CALLBACK);
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	        	.setTitle(title)
	        	.setMessage(message)
			    .setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                    // Without the target check, sendToTarget on a Message with no
			                    // Handler would throw a NullPointerException.
			                    if (msgYesCallback != null && msgYesCallback.getTarget() != null){
			                        msgYesCallback.sendToTarget();
			                    }
			                }
			            }
			        )				        			            
			    .setNegativeButton(noTitle, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {			                    
			                    if (msgNoCallback != null && msgNoCallback.getTarget() != null){
			                        msgNoCallback.sendToTarget();
			                    }
			                }
			            }
			         );
	        Dialog dialog = builder.create();
	        // Tapping outside no longer dismisses the dialog, but the back key can still cancel
	        // it, and then neither callback is sent.
	        dialog.setCanceledOnTouchOutside(false);
	    	return dialog;
	    }
	    
	    /**
	     * The fragment is added under tag and the transaction is committed by DialogFragment.show;
	     * no existing fragment with the same tag is looked up or removed.
	     */
	    public static void showDialog(FragmentManager fm, String tag, String title, String msg, String yesTitle, String noTitle, Message yesMsgCallback, Message noMsgCallback){
	    	
	    	FragmentTransaction ft = fm.beginTransaction();	        
	        DialogFragment newFragment = YesNoDialogFragment.newInstance(title, msg, yesTitle, noTitle, yesMsgCallback,
	        		noMsgCallback);
	        newFragment.show(ft, tag);
	    }
	    
	    
	}

}
