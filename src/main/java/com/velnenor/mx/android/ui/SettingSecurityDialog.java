/*
 * Alert dialog showing a security warning with one positive button wired to the caller's listener.
 * Layout, title, text and button are all set in onCreate. A back key press dismisses the dialog,
 * and when the listener is a TransparentSettingSecurityActivity it also calls that activity's
 * dismissMe. Other keys fall through to the default handling.
 */
package com.velnenor.mx.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.mx.android.R;

public class SettingSecurityDialog extends AlertDialog {
    private final DialogInterface.OnClickListener mListener;
    private View mView;

    private TextView mTextView;

    public SettingSecurityDialog(Context context,
            DialogInterface.OnClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflated with a null parent because setView attaches the view to the dialog itself.
        mView = getLayoutInflater().inflate(R.layout.setting_security_dialog, null);
        setView(mView);
        setTitle(R.string.security_warning_title);
        mTextView = (TextView)mView.findViewById(R.id.instruction);
        mTextView.setText(R.string.security_warning);
        setButton(DialogInterface.BUTTON_POSITIVE, this.getContext()
                .getText(R.string.security_warning_btn), mListener);
        // Called last because AlertDialog builds its content from the view, title and buttons
        // during onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            consumed = true;

            // Only a TransparentSettingSecurityActivity listener is told about the back press; any
            // other listener only sees the dialog close, and its click handler is not called.
            if (mListener instanceof TransparentSettingSecurityActivity)
                ((TransparentSettingSecurityActivity)mListener).dismissMe();
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }
}
