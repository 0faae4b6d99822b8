package com.velnenor.mx.android.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter of the server URLs in the URL setting's spinner.
 */
public class UrlArrayAdapter extends ArrayAdapter<String> {

    public UrlArrayAdapter(Context context, int resource, List<String> urls) {
        super(context, resource, urls);
    }
}
