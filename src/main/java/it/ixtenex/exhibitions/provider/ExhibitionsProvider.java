/*
 * Serves the single exhibition table behind the content URIs in ExhibitionContract. A static
 * UriMatcher tells the whole list apart from one row addressed by a trailing numeric id. Query
 * reads the table directly, while insert and update are the in-transaction hooks of
 * SQLiteContentProvider. getDatabaseHelper creates the open helper and keeps it in mDbHelper,
 * which insert and query use, so it must run before them. Deletes change nothing and report zero
 * rows.
 */
package it.ixtenex.exhibitions.provider;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

@SuppressLint("ParserError")
public class ExhibitionsProvider extends SQLiteContentProvider {

    private static final String EXHIBITION_TABLE_NAME = "exhibition";
    public static final String AUTHORITY = "it.ixtenex.exhibitions.ExhibitionProvider";

    /**
     * Unmatched URIs yield UriMatcher.NO_MATCH, which query rejects and update ignores.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int EXHIBITION_BY_ID = 1;
    private static final int EXHIBITIONS_LIST = 2;
    private SQLiteOpenHelper mDbHelper;

    static {
        // Create and initialize URI matcher.
        sUriMatcher.addURI(AUTHORITY, "exhibitions", EXHIBITIONS_LIST);
        // The # wildcard accepts only digits, so the id segment later pasted into SQL is numeric.
        sUriMatcher.addURI(AUTHORITY, "exhibitions/#", EXHIBITION_BY_ID);
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        mDbHelper = new ExhibitionSQLiteOpenHeloper(context);
        return mDbHelper;
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        // The uri argument is not consulted: every insert goes into the exhibition table, and
        // insert returns -1 when the row cannot be written.
        long id = mDbHelper.getWritableDatabase().insert(EXHIBITION_TABLE_NAME,
                null, values);
        if (id > 0) {
            // For row id 42 the result is CONTENT_URI with /42 appended.
            Uri exhibitionUri = ContentUris.withAppendedId(ExhibitionContract.CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(exhibitionUri, null);
            return exhibitionUri;
        }

        // A failed insert surfaces as SQLException naming the requested URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    protected void notifyChange(boolean syncToNetwork) {
    }

    /**
     * WITHOUT TRANSACTION
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(EXHIBITION_TABLE_NAME);

        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case EXHIBITION_BY_ID:
            // For .../exhibitions/7 this adds _id=7, which SQLiteQueryBuilder ANDs with any caller
            // selection.
            queryBuilder.appendWhere(ExhibitionContract._ID + "="
                    + uri.getLastPathSegment());
            break;
        case EXHIBITIONS_LIST:
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        int n = 0;
        // Only a single-row URI updates anything; for the list URI the caller's selection is
        // ignored and 0 is returned.
        if (sUriMatcher.match(uri) == EXHIBITION_BY_ID) {
            // mDb comes from the base class, not from mDbHelper.
            n = mDb.update(EXHIBITION_TABLE_NAME, values,
                    ExhibitionContract._ID + "=" + uri.getLastPathSegment(),
                    null);
            if (n > 0) {
                // Observers are told only when at least one row changed.
                getContext().getContentResolver().notifyChange(uri, null);
            }

        }

        return n;
    }

    class ExhibitionSQLiteOpenHeloper extends SQLiteOpenHelper {

        /**
         * Version 1 with an empty onUpgrade: raising it would run no migration.
         */
        private static final int DB_VERSION = 1;
        private static final String FILE_NAME = "database.db";
        /**
         * starred and notification default to 0, name is required, and dates are stored as
         * integers.
         */
        private static final String EXHIBITION_TABLE_CREATE = "CREATE TABLE "
                + EXHIBITION_TABLE_NAME + "( "
                + ExhibitionContract._ID + " integer primary key autoincrement, "
                + ExhibitionContract.STARRED + " integer default 0, "
                + ExhibitionContract.NOTIFICATION + " integer default 0, "
                + ExhibitionContract.NAME + " text not null, "
                + ExhibitionContract.EDITION_NUMBER + " integer, "
                + ExhibitionContract.CITY + " text, "
                + ExhibitionContract.PROVINCE + " text, "
                + ExhibitionContract.START_DATE + " integer, "
                + ExhibitionContract.END_DATE + " integer, "
                + ExhibitionContract.YEAR + " integer, "
                + ExhibitionContract.TYPE + " integer, "
                + ExhibitionContract.TARGET + " integer, "
                + ExhibitionContract.ORGANIZER + " text" + " );";

        public ExhibitionSQLiteOpenHeloper(Context context) {
            super(context, FILE_NAME, null, DB_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Runs once, when the database file does not yet exist.
            db.execSQL(EXHIBITION_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

}
