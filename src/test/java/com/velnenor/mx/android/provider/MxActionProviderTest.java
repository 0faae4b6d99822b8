/*
 * Checks MxActionProvider's URI routing and sort order through the app's ContentResolver. With one
 * get, one put and one nonet_reg row, the base URI returns all three, /req two, /get one, and any
 * other path throws IllegalArgumentException. A selection still narrows the /req results. A second
 * test shows that the priority sort puts a reg row first and that a second reg row replaces the
 * first.
 */
package com.velnenor.mx.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MxActionProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void urisSelectTheirRequestTypes() {
        insert("get", null, "{\"n\":1}");
        insert("put", null, "{\"n\":2}");
        insert("nonet_reg", null, null);
        assertEquals(3, count(MxActionProvider.CONTENT_URI));
        assertEquals(2, count(Uri.parse(MxActionProvider.CONTENT_URI + "/req")));
        assertEquals(1, count(Uri.parse(MxActionProvider.CONTENT_URI + "/get")));
        // A selection narrows every request type, not only "put".
        try (Cursor c = mResolver.query(Uri.parse(MxActionProvider.CONTENT_URI + "/req"), null,
                MxActionProvider.JSONACTION + " = ?", new String[] {"{\"n\":2}"}, null)) {
            // Only the put row's JSON matches, so the selection is applied to /req and not
            // ignored.
            assertEquals(1, c.getCount());
        }
        try {
            mResolver.query(Uri.parse(MxActionProvider.CONTENT_URI + "/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void priorityOrderPutsTheSingleRegRowFirst() {
        insert("get", null, "{\"n\":1}");
        insert("reg", "1", "{\"n\":2}");
        insert("put", null, "{\"n\":3}");
        // Four inserts leave three rows, with n 4 first: the later reg row took the place of the
        // earlier one, and the priority order then puts it ahead.
        insert("reg", "1", "{\"n\":4}");
        try (Cursor c = mResolver.query(MxActionProvider.CONTENT_URI, null, null, null, "priority")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("{\"n\":4}", c.getString(MxActionProvider.JSONACTION_COLUMN));
            c.moveToNext();
            assertEquals("{\"n\":1}", c.getString(MxActionProvider.JSONACTION_COLUMN));
        }
    }

    /**
     * Puts a key only when its value is non-null, so absent columns are never sent as explicit
     * nulls.
     */
    private void insert(String type, String priority, String json) {
        ContentValues v = new ContentValues();
        v.put(MxActionProvider.REQTYPE, type);
        if (priority != null) {
            v.put(MxActionProvider.PRIORITY, priority);
        }
        if (json != null) {
            v.put(MxActionProvider.JSONACTION, json);
        }
        mResolver.insert(MxActionProvider.CONTENT_URI, v);
    }

    private int count(Uri uri) {
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
