/*
 * Wraps each single write of a subclass in a transaction on the writable database, and sends a
 * change notification only after a commit that affected something. A subclass supplies the helper,
 * the three *InTransaction bodies and notifyChange. The base opens the database on the first
 * write. Batches reuse the same insert, update and delete methods inside an outer transaction.
 */
package it.ixtenex.exhibitions.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A ContentProvider over one SQLite database: insert, update and delete each run their
 * *InTransaction method inside a transaction, and a batch runs whole in one transaction.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;
    /**
     * The writable database, set before any *InTransaction call.
     */
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database itself is not opened here; beginTransaction opens it on the first write.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs);

    protected abstract void notifyChange(boolean syncToNetwork);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            // Skipped if insertInTransaction throws, so endTransaction rolls the work back and the
            // exception propagates with no notification.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Runs after endTransaction, so observers hear only of committed data; a null Uri means
        // nothing was inserted.
        if (result != null) {
            notifyChange(false);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count;
        beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // A count of zero means no row matched, so no notification is sent.
        if (count > 0) {
            notifyChange(false);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            notifyChange(false);
        }
        return count;
    }

    /**
     * Every operation runs inside one outer transaction: when one throws, none of the batch stays.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        beginTransaction();
        try {
            // The base applyBatch calls this class's insert, update and delete, each opening a
            // transaction nested in this one; if any throws, the outer one ends without being
            // marked successful.
            ContentProviderResult[] results = super.applyBatch(operations);
            mDb.setTransactionSuccessful();
            return results;
        } finally {
            mDb.endTransaction();
        }
    }

    private void beginTransaction() {
        // mDb is reassigned on every write, so the *InTransaction methods see the database of the
        // current transaction.
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
    }
}
