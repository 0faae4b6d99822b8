/*
 * Two server base URLs, with ACTIVE choosing which one is used.
 */
package com.velnenor.mx.android.ui;

public enum Endpoint {
    TEST("https://test-api.example"), MAIN("https://main-api.example");

    /** The active type should be hard coded here. */
    public static final Endpoint ACTIVE = MAIN;

    private String mUrl;

    Endpoint(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the name of the constant whose URL equals the argument, and null for a null or
     * unknown URL; passing MAIN's URL gives "MAIN". The receiver constant is not used.
     */
    public String getActiveType(String url) {
        String activeType = null;
        if (url != null) {
            if (TEST.mUrl.equals(url)) {
                activeType = TEST.toString();
            } else if (MAIN.mUrl.equals(url)) {
                activeType = MAIN.toString();
            }
        }
        return activeType;
    }

}
