/*
 * Exercises ExhibitionsProvider through the ContentResolver: batched inserts, query and update by
 * id with change notification, rollback of a failing batch, refusal of an unknown path, and
 * updates on the list URI that touch nothing. Rows come from ContentProviderOperation batches or
 * TestSupport helpers, and count reads them back with a full query.
 */
package it.ixtenex.exhibitions.provider;

import static it.ixtenex.exhibitions.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ixtenex.exhibitions.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionsProviderTest {

  private final ContentResolver resolver = context().getContentResolver();

  private static ContentProviderOperation insertOf(String name) {
    return ContentProviderOperation.newInsert(ExhibitionContract.CONTENT_URI)
        .withValue(ExhibitionContract.NAME, name)
        .withValue(ExhibitionContract.CITY, "Milano").build();
  }

  /**
   * Queries with no projection or selection, and closes the cursor before returning its row count.
   */
  private int count(Uri uri) {
    Cursor c = resolver.query(uri, null, null, null, null);
    int n = c.getCount();
    c.close();
    return n;
  }

  @Test
  public void batchInsertsThenQueriesAndUpdatesById() throws Exception {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ops.add(insertOf("Alpha"));
    ops.add(insertOf("Beta"));
    // applyBatch returns one result per operation in order, so index 1 is Beta's insert and its
    // URI ends with Beta's id.
    long id = ContentUris.parseId(resolver.applyBatch(ExhibitionsProvider.AUTHORITY, ops)[1].uri);
    assertEquals(2, count(ExhibitionContract.CONTENT_URI));

    Uri row = ContentUris.withAppendedId(ExhibitionContract.CONTENT_URI, id);
    // A one-element array lets the anonymous observer set a flag the test can read afterwards.
    final boolean[] notified = { false };
    // notifyForDescendants is true, so a change reported on the row URI under CONTENT_URI still
    // reaches this observer; with no Handler, onChange is called directly.
    resolver.registerContentObserver(ExhibitionContract.CONTENT_URI, true,
        new ContentObserver(null) {
          @Override
          public void onChange(boolean selfChange) {
            notified[0] = true;
          }
        });
    TestSupport.set(row, ExhibitionContract.STARRED, 1);
    TestSupport.idle();
    assertTrue(notified[0]);

    Cursor c = resolver.query(row, null, null, null, null);
    assertEquals(1, c.getCount());
    c.moveToFirst();
    assertEquals("Beta", c.getString(c.getColumnIndex(ExhibitionContract.NAME)));
    assertEquals(1, c.getInt(c.getColumnIndex(ExhibitionContract.STARRED)));
    c.close();
  }

  @Test
  public void failingOperationRollsTheWholeBatchBack() {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ops.add(insertOf("Alpha"));
    ops.add(insertOf(null)); // name is NOT NULL
    try {
      resolver.applyBatch(ExhibitionsProvider.AUTHORITY, ops);
      fail("batch applied");
    } catch (Exception expected) {
    }
    // No rows remain, so Alpha, applied before the failing insert, was undone with it: the batch
    // is all or nothing.
    assertEquals(0, count(ExhibitionContract.CONTENT_URI));
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownUriIsRefused() {
    // The path fairs is not one the provider matches, so the query throws
    // IllegalArgumentException.
    resolver.query(Uri.parse("content://" + ExhibitionsProvider.AUTHORITY + "/fairs"), null, null,
        null, null);
  }

  @Test
  public void updateOnTheListUriChangesNothing() {
    TestSupport.insert("Alpha", "Milano", "Milano", TestSupport.inDays(10), 1, 1, 1);
    ContentValues cv = new ContentValues();
    cv.put(ExhibitionContract.STARRED, 1);
    // The list URI takes no update: the count is 0 and the starred query below finds no row,
    // unlike the id URI in the first test.
    assertEquals(0, resolver.update(ExhibitionContract.CONTENT_URI, cv, null, null));
    Cursor c = resolver.query(ExhibitionContract.CONTENT_URI, null, "starred = 1", null, null);
    assertEquals(0, c.getCount());
    c.close();
  }
}
