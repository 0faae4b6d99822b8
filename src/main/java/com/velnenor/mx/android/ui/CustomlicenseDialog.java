/*
 * Terms and conditions dialog that only records acceptance when its checkbox is ticked. Accepting
 * stores "license_key_exist", marks StatusActivity and the static license_agreed flag as accepted,
 * enables settings through EnableServices and sends an analytics event. Declining sends an event
 * and, when opened from the status screen, turns the StatusActivity switch off. The checkbox
 * enables or disables the Accept button, and updateUI disables Accept to start with.
 */
package com.velnenor.mx.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.SharedPrefHelper;

public class CustomlicenseDialog extends android.app.AlertDialog {

    private Context mContext = null;
    private EnableServices mEnableService;
    private boolean mIsStatus = false;
    /**
     * Static, so it is shared by every instance and stays set for the life of the process once
     * accepted.
     */
    public static boolean license_agreed = false;

    public CustomlicenseDialog(Context context, EnableServices es, boolean isStatus) {
        super(context);
        mContext = context;
        mEnableService = es;
        mIsStatus = isStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TextView tvTerms;
        CheckBox checkbox;

        LayoutInflater li = getLayoutInflater();
        final View view = (li.inflate(R.layout.license, null));
        // The dialog cannot be dismissed with Back; the user has to choose Accept or Decline.
        setCancelable(false);
        setView(view);
        setTitle(R.string.terms_conditions_title);
        setInverseBackgroundForced(true);

        // Customlicense dialog view
        checkbox = (CheckBox)view.findViewById(R.id.check_license_id);
        tvTerms = (TextView)view.findViewById(R.id.terms);

        // Customlicense dialog actions
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.accept), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the box unchecked, nothing is recorded and settings are not enabled.
                if (checkbox.isChecked()) {
                    dialog.dismiss();
                    SharedPrefHelper.writeboolean(mContext, "license_key_exist", true);
                    StatusActivity.setAccepted(true);
                    license_agreed = true;

                    // mIsStatus is passed through to show which screen the acceptance came from.
                    mEnableService.checkandEnableSettings(mIsStatus);
                    MxGaUtil.sendEvent(mContext, "UI_FLOW",
                            "TERMS_AND_CONDITIONS", "ACCEPT");
                }
            }
        });

        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.decline), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only in the status case is mContext cast to StatusActivity by turnSwitchOff, so
                // the dialog must have been built with that activity when isStatus is true.
                if (mIsStatus) {
                    // Since user declined to accept the terms
                    // and conditions turn the switch off
                    turnSwitchOff();
                }
                // Send Google analytic for decline
                MxGaUtil.sendEvent(mContext, "UI_FLOW",
                        "TERMS_AND_CONDITIONS",
                        "DECLINE");
                dialog.dismiss();
            }
        });

        makeTextLink(tvTerms);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getButton(BUTTON_POSITIVE).setEnabled(true);
                } else {
                    getButton(BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // The view, title and buttons are set before super.onCreate, which builds the dialog
        // content from them.
        super.onCreate(savedInstanceState);
    }

    private void turnSwitchOff() {
        StatusActivity.setAccepted(false);
        StatusActivity activity = (StatusActivity)mContext;
        activity.updateSwithState(false, false);
    }

    /**
     * make links in text.
     * @param tvTerms
     */
    private void makeTextLink(TextView tvTerms) {
        if (tvTerms != null) {
            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
            // The terms text is HTML, and LinkMovementMethod makes its links tappable.
            tvTerms.setText(Html.fromHtml(mContext.getResources().getString(
                    R.string.terms_conditions_body_2)));
        }
    }

    public void updateUI() {
        // getButton returns null until the dialog has been created, so call this only after the
        // dialog is shown.
        getButton(BUTTON_POSITIVE).setEnabled(false);
    }
}
