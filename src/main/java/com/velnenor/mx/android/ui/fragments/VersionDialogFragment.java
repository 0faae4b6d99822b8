/*
 * Shows a dialog with the active endpoint, the app's package name, version name and version code,
 * read from PackageManager for the app's own package. In test mode, when the application holds a
 * URL, the endpoint type is derived from that URL. Otherwise the dialog shows Endpoint.ACTIVE and
 * its URL.
 */
package com.velnenor.mx.android.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.ui.Endpoint;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

public class VersionDialogFragment extends DialogFragment {

	public static VersionDialogFragment newInstance() {
		VersionDialogFragment frag = new VersionDialogFragment();

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String app_versionname = "?";
		String app_packagename = "";
		int app_versioncode = 0;
		try {
			PackageInfo pinfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			app_packagename = pinfo.packageName;
			app_versionname = pinfo.versionName;
			app_versioncode = pinfo.versionCode;

			// Without the null check, the test branch would format a missing URL.
			if (MxLog.getTestFlag()
					&& CCApplication.getApplication()
							.getUrl() != null) {
				String activeEndPoint = CCApplication.getApplication()
						.getUrl();
				// The message is four lines: "type (url)", package, version name, version code.
				builder.setMessage(Endpoint.ACTIVE
						.getActiveType(activeEndPoint) + " (" + activeEndPoint
						+ ")" + "\n" + app_packagename + "\n" + app_versionname
						+ "\n" + app_versioncode);
			} else {
				builder.setMessage(Endpoint.ACTIVE + " ("
						+ Endpoint.ACTIVE.getUrl() + ")" + "\n"
						+ app_packagename + "\n" + app_versionname + "\n"
						+ app_versioncode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the exception is reported and logged, and the message is just "?".
			MxGaUtil.sendException(CCApplication.getApplication(), e);
			MxLog.e("could not obtain app version" + e);
			builder.setMessage("?");
		}
		return builder.create();
	}
}
