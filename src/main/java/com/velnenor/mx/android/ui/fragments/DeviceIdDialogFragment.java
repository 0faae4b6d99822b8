package com.velnenor.mx.android.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.R;

/**
 * Shows the stored device id.
 */
public class DeviceIdDialogFragment extends DialogFragment {

	public static DeviceIdDialogFragment newInstance() {
		return new DeviceIdDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.device_id)
				.setMessage(DeviceIdPref.getStoredDeviceId(getActivity()))
				.create();
	}
}
