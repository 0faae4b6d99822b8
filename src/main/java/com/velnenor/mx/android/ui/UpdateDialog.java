/*
 * Builds an update prompt from the update_dialog layout whose positive button opens the stored APK
 * address, falling back to DEFAULT_URL, in a viewer such as a browser. The negative button only
 * closes the dialog.
 */
package com.velnenor.mx.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.util.SharedPrefHelper;

public class UpdateDialog extends AlertDialog {

    public static final String DEFAULT_URL = "https://downloads.example/update/app.apk";
    private Context mContext;

    /**
     * The context is kept to read the stored address and to start the viewer; it must be able to
     * start activities.
     */
    public UpdateDialog (Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.update_dialog, null);

        setView(view);
        setTitle(R.string.update_notification_title);
        setInverseBackgroundForced(true);

        setButton(BUTTON_POSITIVE, mContext.getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads currentApkUrl on each tap, so a newer stored address is used without
                // rebuilding the dialog.
                String currentUrl = SharedPrefHelper.readString(mContext,
                        "currentApkUrl", DEFAULT_URL);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                mContext.startActivity(browserIntent);
                dismiss();
            }
        });

        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // View, title and buttons are set before AlertDialog's onCreate runs, so they are in place
        // when it builds the dialog's content.
        super.onCreate(savedInstanceState);
    }
}
