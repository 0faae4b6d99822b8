/*
 * Builds an alert dialog whose title and message come from resource ids, with a positive and a
 * negative button. Both buttons report clicks to the hosting activity along with a caller-chosen
 * dialog id, so one activity can serve several such dialogs. getNewDialog sets the ids,
 * onSaveInstanceState stores them, and onCreateDialog restores them after recreation.
 */
package com.velnenor.mx.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.mx.android.R;

public class StatusDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	private int mTitleResourceId;
	private int mMessageResourceId;
	private int mDialogId;
	private static final String KEY_TITLE = "key_title";

	private static final String KEY_MESSAGE = "key_message";
	private static final String KEY_DIALOG_ID = "key_dialog_id";

	public interface DialogListener {
		void onClick(DialogInterface dialog, int which, int dialogId);
	}

	/**
	 * Set in onAttach; onClick assumes it is non-null.
	 */
	DialogListener mListener;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_TITLE, mTitleResourceId);
		outState.putInt(KEY_MESSAGE, mMessageResourceId);
		outState.putInt(KEY_DIALOG_ID, mDialogId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws ClassCastException if the host activity does not implement DialogListener.
		mListener = (DialogListener) getActivity();
	}

	/**
	 * Fields are set directly, so after recreation they survive only through onSaveInstanceState.
	 */
	public static StatusDialogFragment getNewDialog(int titleResourceId,
			int messageResourceId, int dialogId) {
		StatusDialogFragment dialog = new StatusDialogFragment();
		dialog.mTitleResourceId = titleResourceId;
		dialog.mMessageResourceId = messageResourceId;
		dialog.mDialogId = dialogId;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		if (savedInstanceState != null) {
			// A framework-recreated instance starts with zeroed fields, so the saved values are
			// read back here, with -1 for any missing key.
			mTitleResourceId = savedInstanceState.getInt(KEY_TITLE, -1);
			mMessageResourceId = savedInstanceState.getInt(KEY_MESSAGE, -1);
			mDialogId = savedInstanceState.getInt(KEY_DIALOG_ID, -1);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitleResourceId)
				.setMessage(mMessageResourceId)
				.setPositiveButton(R.string.deactivate,
						this)
				.setNegativeButton(R.string.cancel,
						this);
		return builder.create();

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the button constant, for example DialogInterface.BUTTON_POSITIVE.
		mListener.onClick(dialog, which, mDialogId);
	}

}
