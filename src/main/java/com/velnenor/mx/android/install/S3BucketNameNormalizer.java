package com.velnenor.mx.android.install;

import android.net.Uri;

import java.util.Locale;

/**
 * Makes a valid bucket folder name from the host of a URL: lower case, with every character
 * outside a-z, 0-9, '.' and '-' turned into '-'.
 */
public class S3BucketNameNormalizer {

    private String mName;

    public S3BucketNameNormalizer(String url) {
        String host = Uri.parse(url).getHost();
        mName = (host == null ? "" : host).toLowerCase(Locale.US).replaceAll("[^a-z0-9.-]", "-");
    }

    @Override
    public String toString() {
        return mName;
    }
}
