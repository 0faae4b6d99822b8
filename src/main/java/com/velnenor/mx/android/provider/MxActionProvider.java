/*
 * Stores queued actions in one SQLite table and exposes them through four URI patterns: the whole
 * collection, one row by id, and two filtered views. Inserts go only to the collection URI, where
 * verifyValues fills any missing timestamp, priority, JSON body or request type and keeps at most
 * one reg row. Queries on the collection, req and get URIs share one ordering rule and wrap caller
 * selections behind the type filter. Rows are removed by collection or by id, never updated. The
 * database is opened once in onCreate, and every call shares it through mDb.
 */
package com.velnenor.mx.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.util.Date;

public class MxActionProvider extends ContentProvider {

    public static final String TIMESTAMP = "timestamp";
    public static final String PRIORITY = "priority";
    public static final String REQTYPE = "reqtype";
    public static final String JSONACTION = "jsonaction";

    /**
     * These positions follow the CREATE TABLE order (_id, timestamp, reqtype, jsonaction,
     * priority), so they hold for cursors queried with a null projection.
     */
    public static final int ID_COLUMN = 0;
    public static final int TIMESTAMP_COLUMN = 1;
    public static final int REQTYPE_COLUMN = 2;
    public static final int JSONACTION_COLUMN = 3;
    public static final int PRIORITY_COLUMN = 4;

    public static final String NONET_REG = "nonet_reg";
    public static final String REQ = "req";

    /**
     * Values stored in reqtype: the req view accepts all three, the get view only get.
     */
    public static final String GET = "get";
    public static final String PUT = "put";
    public static final String REG = "reg";

    public static final String DATABASE_NAME = "mx_action.db";
    public static final String MX_ACTION_TABLE_NAME = "mxaction";

    public static final String AUTHORITY = "com.velnenor.mx.android.provider.MxActionProvider";
    public static final String MX_ACTION = "mx_action";
    public static final String CONTENT_TYPE
            = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + MX_ACTION;
    public static final String CONTENT_ACTION_TYPE
            = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + MX_ACTION;
    /**
     * Custom MIME types that getType returns for the req and get views.
     */
    public static final String CONTENT_REQ_TYPE
            = "vnd.android.cursor.req/vnd." + MX_ACTION;
    public static final String CONTENT_GET_TYPE
            = "vnd.android.cursor.get/vnd." + MX_ACTION;
    public static final Uri MX_ACTION_URI
            = Uri.parse("content://" + AUTHORITY + "/" + MX_ACTION);

    public static final Uri CONTENT_URI = MX_ACTION_URI;

    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /*
     * Constants used by the Uri matcher to choose an action based on the pattern
     * of the incoming URI
     */
    private static final int MX_ACTIONS = 1;

    private static final int MX_ACTION_ID = 2;
    private static final int TYPE_REQ = 3;
    private static final int TYPE_GET = 4;

    /**
     * Changing this number makes MxActionDbHelper drop and recreate the table, which discards all
     * queued rows.
     */
    static int DATABASE_VERSION = 2;

    // Initializes a UriMatcher object
    static {
        // All actions
        sUriMatcher.addURI(AUTHORITY, MX_ACTION, MX_ACTIONS);

        // A single action by row id
        sUriMatcher.addURI(AUTHORITY, MX_ACTION + "/#", MX_ACTION_ID);
        // Request type actions
        sUriMatcher.addURI(AUTHORITY, MX_ACTION + "/" + REQ,
                TYPE_REQ);
        // req and get are not numeric, so they never match the # pattern and never resolve to
        // MX_ACTION_ID.
        sUriMatcher.addURI(AUTHORITY, MX_ACTION + "/" + GET,
                TYPE_GET);
    }

    private MxActionDbHelper mOpenDbHelper;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        return init();
    }

    /**
     * On SQLiteException it reports and logs the error and returns false, leaving mDb null; insert
     * then fails with SQLException.
     */
    private boolean init() {
        boolean ret = true;
        try {
            mOpenDbHelper = new MxActionDbHelper(getContext(), DATABASE_NAME, null);
            mDb = mOpenDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            MxGaUtil.sendException(getContext(), e);
            MxLog.e("Exception: " + e);
            ret = false;
        }
        return ret;
    }

    /**
     * Accepts the collection, req and get URIs. A single-row URI falls to default and throws
     * IllegalArgumentException, like any unknown URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        /*
         * Choose the sort order
         */
        String orderBy;

        // If no sort order is specified
        if (TextUtils.isEmpty(sortOrder)) {
            // Oldest first by default; passing exactly "priority" sorts by priority and then
            // timestamp, so rows of equal priority stay oldest first.
            orderBy = TIMESTAMP + " ASC";
        } else if (sortOrder.contentEquals(PRIORITY)) {
            // If a sort order is specified that matches a priority
            orderBy = PRIORITY + " ASC, " + TIMESTAMP + " ASC";
        } else {
            // Any other value becomes the ORDER BY clause verbatim, e.g. "priority DESC".
            orderBy = sortOrder;
        }
        // create internal cursor
        Cursor retCursor = null;

        switch (sUriMatcher.match(uri)) {
            case MX_ACTIONS: {
                retCursor =
                        mDb.query(MX_ACTION_TABLE_NAME, projection, selection, selectionArgs, null,
                                  null, orderBy);
                // Ties the cursor to CONTENT_URI, so it is told about changes notified for the
                // collection.
                retCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            }
            case TYPE_REQ: {
                // The caller's selection is parenthesized and ANDed, so "priority = 1 OR priority
                // = 2" cannot widen the result beyond the three request types. selectionArgs still
                // bind to the ? placeholders inside it.
                String finalSelection = "(" + REQTYPE + " = '" + GET + "' or "
                        + REQTYPE + " = '" + REG + "' or "
                        + REQTYPE + " = '" + PUT + "')"
                        + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                retCursor = mDb.query(MX_ACTION_TABLE_NAME, projection, finalSelection,
                                      selectionArgs, null, null,
                                      orderBy);
                retCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            }
            case TYPE_GET: {
                // Uses the same wrapping as the req view, restricted to reqtype get.
                String finalSelection = REQTYPE + " = '" + GET + "'"
                        + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                retCursor = mDb.query(MX_ACTION_TABLE_NAME, projection, finalSelection,
                                      selectionArgs, null, null,
                                      orderBy);
                retCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported uri: " + uri);
        }

        return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        String returnType;
        switch (sUriMatcher.match(uri)) {
            case MX_ACTIONS:
                returnType = CONTENT_TYPE;
                break;
            case MX_ACTION_ID:
                returnType = CONTENT_ACTION_TYPE;
                break;
            case TYPE_REQ:
                returnType = CONTENT_REQ_TYPE;
                break;
            case TYPE_GET:
                returnType = CONTENT_GET_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown video type: " + uri);
        }
        return returnType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection URI accepts inserts; posting to a row or view URI throws.
        if (sUriMatcher.match(uri) != MX_ACTIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues newValues;

        if (values != null) {
            // Make a copy of incoming values so we can make modifications
            newValues = new ContentValues(values);
        } else {
            // otherwise just make an empty ContentValues
            newValues = new ContentValues();
        }

        // Every column except _id is NOT NULL, so the defaults must be in place before the insert.
        verifyValues(newValues);

        if (null == mDb) {
            throw new SQLException("no database found");
        }
        // Performs the insert and returns the ID of the new row
        long rowId =
                mDb.insert(MX_ACTION_TABLE_NAME,
                           MX_ACTION, newValues);

        // If the insert succeed, the rowId exists
        if (rowId > 0) {
            // Creates a URI with the table ID pattern
            Uri mxActionURi = ContentUris.withAppendedId(CONTENT_URI, rowId);

            // Notifies observers registered against this provider that the data changed
            getContext().getContentResolver().notifyChange(mxActionURi, null);
            // Returns the new row's URI, e.g. CONTENT_URI/7 for row 7.
            return mxActionURi;
        }
        // SQLiteDatabase.insert returns -1 on failure, which leads here.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Fills missing columns: current time in milliseconds; priority Integer.MAX_VALUE, so rows
     * without a priority sort last under the priority ordering; a placeholder JSON body; and type
     * get. A supplied reg type first deletes every existing reg row, so only one remains after the
     * insert.
     */
    private void verifyValues(ContentValues newValues) {
        if (!newValues.containsKey(TIMESTAMP)) {
            newValues.put(TIMESTAMP, new Date().getTime());
        }
        if (!newValues.containsKey(PRIORITY)) {
            newValues.put(PRIORITY, Integer.MAX_VALUE);
        }
        if (!newValues.containsKey(JSONACTION)) {
            newValues.put(JSONACTION, "{\"NA\":\"NA\"}");
        }
        if (!newValues.containsKey(REQTYPE)) {
            newValues.put(REQTYPE, GET);
        } else {
            String type = newValues.getAsString(REQTYPE);
            if (type.equals(REG)) {
                // only one registration entry is kept
                mDb.delete(MX_ACTION_TABLE_NAME, REQTYPE + "='" + REG + "'", null);
            }
        }
    }

    /**
     * Deletes from the collection or from a single row; the view URIs are rejected.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case MX_ACTIONS: {
                // An empty where becomes an empty clause, which SQLiteDatabase.delete treats as no
                // WHERE, so every row is removed.
                String finalWhere = TextUtils.isEmpty(where) ? "" : ("(" + where + ")");
                count = mDb.delete(MX_ACTION_TABLE_NAME, finalWhere, whereArgs);
                break;
            }
            case MX_ACTION_ID: {
                long rowId = ContentUris.parseId(uri);
                String id = "_id=" + rowId;
                // For example, mx_action/5 with where "priority > 3" becomes _id=5 AND (priority >
                // 3).
                String finalWhere = id + (TextUtils.isEmpty(where) ? "" : (" AND (" + where + ")"));
                count = mDb.delete(MX_ACTION_TABLE_NAME, finalWhere, whereArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("unknown action element: " + uri);
            }
        }
        // Notifies the URI as passed, whether or not any row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws, so rows can only be inserted or deleted.
        throw new IllegalArgumentException("update not allowed items in " + MX_ACTION_TABLE_NAME);
    }

    /**
     * Opens DATABASE_NAME at DATABASE_VERSION and handles any schema change by dropping and
     * recreating the table.
     */
    private static class MxActionDbHelper extends SQLiteOpenHelper {

        private MxActionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        /**
         * Creates the required tables within the database.
         *
         * @param db the database in which to create the tables.
         */
        private void createTable(SQLiteDatabase db) {
            // This column order fixes the outer class's *_COLUMN index constants.
            String createQuery
                    = "CREATE TABLE "
                    + "mxaction"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "timestamp TEXT NOT NULL, "
                    + "reqtype TEXT NOT NULL, "
                    + "jsonaction TEXT NOT NULL, "
                    + "priority INTEGER NOT NULL);";
            db.execSQL(createQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            //TODO: DO actual upgrade of table.
            db.execSQL("DROP TABLE IF EXISTS " + MX_ACTION_TABLE_NAME + ";");
            // Recreates an empty schema after the drop, so rows queued before the version change
            // are gone.
            createTable(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Without this override, SQLiteOpenHelper would throw on a downgrade by default.
            db.execSQL("DROP TABLE IF EXISTS " + MX_ACTION_TABLE_NAME + ";");
            createTable(db);
        }
    }
}
