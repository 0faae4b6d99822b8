package com.velnenor.mx.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.services.FindService;
import com.velnenor.mx.android.util.MxLog;

import java.util.ArrayList;

/**
 * Activity and UI related to select application URL
 */
public class UrlSpinnerActivity extends Activity {
    // This is the id for the deactivation dialog
    private static final int DEACTIVATE = 65537;
    private Spinner mSpinner;
    private EditText mEditText;
    private int mOrgSelection;
    private boolean mIsNewSelection = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_dropdown);

        ArrayList<String> stringArray = new ArrayList<String>();

        // Find the spinner in the url_dropdown view
        mSpinner = (Spinner)findViewById(R.id.spinner);
        // Create an adapter using the string list and the dropdown item layout
        UrlArrayAdapter adapter =
            new UrlArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, stringArray);
        // Connecting the adapter to the spinner
        mSpinner.setAdapter(adapter);
        // Getting available urls from resources
        String[] validArray = getResources().getStringArray(R.array.url_array);

        // With an empty URL array the spinner stays empty and mOrgSelection keeps its default of
        // 0.
        if ((validArray!= null) && (validArray.length > 0)) {
            int counter = 0;
            int index = -1;
            String definedUrl = CCApplication.getApplication().getUrl();

            // Looping through the URLs to check which one is currently active
            for (String url : validArray) {
                adapter.add(url);

                // equals(null) is false, so a null definedUrl leaves index at -1. If a URL appears
                // twice, the last matching position wins.
                if (url.equals(definedUrl)) {
                    index = counter;
                }
                counter++;
            }

            // Setting the selected item in the spinner to match the application url setting
            if (definedUrl == null) {
                // With no stored URL, the first resource entry is shown, but nothing is saved
                // unless the user confirms the dialog.
                mSpinner.setSelection(0);
                mOrgSelection = 0;
            } else if (index >= 0) {
                mSpinner.setSelection(index);
                mOrgSelection = index;
            } else { // Use URL that's not in the resource array
                // A stored URL missing from the resources is added after them, so its position
                // equals the array length. For example, with 3 resource URLs the custom one sits
                // at index 3.
                adapter.add(definedUrl);
                mSpinner.setSelection(validArray.length);
                mOrgSelection = validArray.length;
            }
        }

        // The listener is set after the initial selection. A callback for the starting position
        // matches mOrgSelection and does not count as a new selection.
        mSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        // Connecting the URL text field
        mEditText = (EditText)findViewById(R.id.edit_url);

        // Connecting the UI button
        Button button = (Button)findViewById(R.id.edit_url_btn);
        // Setting a click listener which shows the deactivation dialog
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DEACTIVATE);
            }
        });
    }

    /**
     * Typed text takes precedence over the spinner. Only the first two branches stop FindService.
     * If nothing changed, the active endpoint is stored again, or the current URL when the test
     * flag is set.
     */
    private void selectNewUrl() {
        String newUrl = mEditText.getText().toString();

        if (newUrl != null && newUrl.length() > 0) {
            CCApplication.getApplication().setUrl(newUrl);

            stopService(new Intent(this, FindService.class));

            finish();
        } else if (mIsNewSelection) {
            String endpoint = (String)mSpinner.getSelectedItem();

            if (endpoint != null && endpoint.length() > 0) {
                CCApplication.getApplication().setUrl(endpoint);
            }

            stopService(new Intent(this, FindService.class));

            finish();
        } else {
            String endpoint = Endpoint.ACTIVE.getUrl();
            if (MxLog.getTestFlag() && CCApplication.getApplication().getUrl() != null) {
                endpoint = CCApplication.getApplication().getUrl();
            }
            if (endpoint != null && endpoint.length() > 0) {
                CCApplication.getApplication().setUrl(endpoint);
            }

            finish();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // In case it's the deactivation dialog
            case DEACTIVATE: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.url_setting_deactivate_dialog_text)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.url_setting_deactivate_dialog_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deactivate the device before switching to the new URL
                        new ActivePref(UrlSpinnerActivity.this).setActive(false);
                        // The device is marked inactive before the URL is changed, whichever
                        // branch selectNewUrl takes.
                        selectNewUrl();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
            }
            break;
        }

        // Ids other than DEACTIVATE return null, so no dialog is shown.
        return dialog;
    }

    /**
     * OnItemSelectedListener for the spinner (i.e. dropdown list)
     */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Only a position different from the last one sets mIsNewSelection. Once set it stays
            // true, even if the user goes back to the first entry.
            if (mOrgSelection != pos) {
                mOrgSelection = pos;
                mIsNewSelection = true;
            }
            mSpinner.setSelection(pos);
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
}
