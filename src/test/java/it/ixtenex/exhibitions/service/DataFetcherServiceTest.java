/*
 * Runs DataFetcherService against a CSV written to a temp file and checks what the import keeps.
 * fetch points DataProviderImpl.DATA_URL_PROPERTY at the file's URI, runs the service
 * synchronously and captures its result code. The property is cleared after each test so no later
 * test reads a stale address. Rows are then read back from the provider, sorted by name.
 */
package it.ixtenex.exhibitions.service;

import static it.ixtenex.exhibitions.TestSupport.context;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.ixtenex.exhibitions.TestSupport;
import it.ixtenex.exhibitions.provider.ExhibitionContract;

/** The rules of the import. */
@RunWith(RobolectricTestRunner.class)
public class DataFetcherServiceTest {

  /**
   * The rows below follow this order: fields five and six are the start and end dates, eight the
   * category, nine the target.
   */
  private static final String HEADER = "Nome,Numero-Edizione,Citta,Provincia,Data-Inizio,"
      + "Data-Fine,Anno,Categoria,Target,Organizzatore\n";

  private int result;

  @After
  public void clearAddress() {
    System.clearProperty(DataProviderImpl.DATA_URL_PROPERTY);
  }

  private void fetch(String rows) throws Exception {
    File csv = File.createTempFile("exhibitions", ".csv");
    csv.deleteOnExit();
    FileWriter writer = new FileWriter(csv);
    writer.write(HEADER + rows);
    writer.close();
    System.setProperty(DataProviderImpl.DATA_URL_PROPERTY, csv.toURI().toString());
    Intent intent = new Intent(context(), DataFetcherService.class);
    // A ResultReceiver with no Handler calls onReceiveResult directly, so result is set before
    // handleIntent returns.
    intent.putExtra(DataFetcherService.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        result = resultCode;
      }
    });
    Robolectric.buildIntentService(DataFetcherService.class, intent).create().handleIntent();
  }

  private static String day(int days) {
    // Dates are written as dd/MM/yyyy relative to now; day(5) is five days ahead, so such rows
    // have not ended.
    return new SimpleDateFormat("dd/MM/yyyy").format(new Date(TestSupport.inDays(days)));
  }

  private Cursor rows() {
    // In this projection, columns 1 and 2 are type and target, which the test reads by index.
    return context().getContentResolver().query(ExhibitionContract.CONTENT_URI,
        new String[] { "name", "type", "target" }, null, null, "name");
  }

  @Test
  public void dropsEndedAndUndatedRowsAndCodesCategoryAndTarget() throws Exception {
    String dates = day(5) + "," + day(6) + ",2099,";
    fetch("A,1,MILANO,MI," + dates + "Regionale,Operatori e Pubblico,X\n"
        + "B,1,MILANO,MI," + dates + "NAZIONALE,pubblico generico,X\n"
        + "C,1,MILANO,MI," + dates + "Internazionale,Solo operatori,X\n"
        + "D,1,MILANO,MI," + dates + "Locale,Tutti,X\n"
        + "Ended,1,MILANO,MI," + day(-3) + "," + day(-1) + ",2099,Regionale,Solo operatori,X\n"
        + "No start,1,MILANO,MI,2099-01-01," + day(6) + ",2099,Regionale,Solo operatori,X\n"
        + "No end,1,MILANO,MI," + day(5) + ",soon,2099,Regionale,Solo operatori,X\n");
    assertEquals(DataFetcherService.RESULT_DATA_FETCHED, result);
    Cursor c = rows();
    // Type and target codes for A to D in name order: Regionale and Operatori e Pubblico give 1,
    // NAZIONALE and pubblico generico 2, Internazionale and Solo operatori 3, Locale and Tutti 0.
    // Ended finished yesterday, and the other two have a date that is not dd/MM/yyyy, so all three
    // are dropped.
    int[][] codes = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 0, 0 } };
    assertEquals(codes.length, c.getCount());
    for (int[] code : codes) {
      c.moveToNext();
      assertEquals(code[0], c.getInt(1));
      assertEquals(code[1], c.getInt(2));
    }
    c.close();
  }

  @Test
  public void badYearAbortsTheWholeImport() throws Exception {
    String dates = day(5) + "," + day(6) + ",";
    fetch("A,1,MILANO,MI," + dates + "2099,Regionale,Solo operatori,X\n"
        + "B,1,MILANO,MI," + dates + "duemila,Regionale,Solo operatori,X\n");
    // One non-numeric year fails the whole import with RESULT_NETWORK_ERROR, so even the valid row
    // A is not stored.
    assertEquals(DataFetcherService.RESULT_NETWORK_ERROR, result);
    Cursor c = rows();
    assertEquals(0, c.getCount());
    c.close();
  }
}
