/*
 * Reads exhibition rows as CSV from a DataProvider and loads them into the provider in one batch.
 * onHandleIntent takes the caller's ResultReceiver from the intent, obtains a stream and hands it
 * to parseStream. parseStream skips the header, normalises each record into ContentValues, drops
 * rows with bad or past dates and queues one insert per remaining row. The queue is applied once
 * at the end and success is reported; any exception reports RESULT_NETWORK_ERROR instead.
 */
package it.ixtenex.exhibitions.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import it.ixtenex.exhibitions.provider.ExhibitionContract;
import it.ixtenex.exhibitions.provider.ExhibitionsProvider;
import it.ixtenex.exhibitions.util.DataCleaner;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.text.WordUtils;

public class DataFetcherService extends IntentService {
    private static final String LOG_TAG = DataFetcherService.class
            .getSimpleName();

    /**
     * The caller must put a ResultReceiver under this key; both outcomes are sent to it.
     */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final int RESULT_DATA_FETCHED = 1;
    public static final int RESULT_NETWORK_ERROR = 2;
    long initTime;

    private ResultReceiver mResultReceiver;
    private DataProvider mDataProvider = new DataProviderImpl();

    public DataFetcherService() {
        super("DataFetcherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	initTime = System.nanoTime();
        mResultReceiver = intent
                .getParcelableExtra(EXTRA_RESULT_RECEIVER);
        
        try {
            InputStream inputStream = mDataProvider.obtainData();
            parseStream(inputStream);            
		} catch (Exception e) {
            mResultReceiver.send(RESULT_NETWORK_ERROR, null);
            Log.e(LOG_TAG, e.toString());
            return;
		} finally {
			// Runs after the return in the catch block as well.
			mDataProvider.close();
		}

    }

    private void parseStream(final InputStream in) throws Exception {

        CSVReader reader = new CSVReader(new InputStreamReader(in));
        String[] nextLine;
        Date start_date;
        Date end_date;
        int rowNumber = 0;

        // One ContentValues is reused and cleared at the start of each data row.
        ContentValues cv = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(
                900);

        // With these delimiters a name such as FIERA D'ARTE becomes Fiera D'Arte; cities split on
        // space and hyphen only, so SAN GIOVANNI-LUPATOTO becomes San Giovanni-Lupatoto.
        final char[] nameDelimiters = { '.', '"', '\'', ' ' };
        final char[] cityDelimiters = { ' ', '-' };

        while ((nextLine = reader.readNext()) != null) {

            rowNumber++;
            // Row 1 is the header; rowNumber still counts rows that are later skipped with
            // continue.
            if (rowNumber != 1) {
                cv.clear();
                // [0] Nome; [1] Numero-Edizione; [2] Citta; [3] Provincia;
                // [4] Data-Inizio (dd/MM/yyyy); [5] Data-Fine (dd/MM/yyyy); [6]
                // Anno;
                // [7] Categoria; [8] Target; [9] Organizzatore

                String editionNumber = nextLine[1];
                cv.put(ExhibitionContract.EDITION_NUMBER, editionNumber);

                String name = DataCleaner.cleanName(nextLine[0], editionNumber);
                cv.put(ExhibitionContract.NAME,
                        WordUtils.capitalize(name.toLowerCase(), nameDelimiters));

                String city = nextLine[2];
                cv.put(ExhibitionContract.CITY,
                        WordUtils.capitalize(city.toLowerCase(), cityDelimiters));

                String province = nextLine[3];
                province = DataCleaner.completeProvince(province);
                cv.put(ExhibitionContract.PROVINCE, province);

                // A row without a parsable start date is dropped.
                start_date = parseData(nextLine[4]);
                if (start_date != null) {
                    cv.put(ExhibitionContract.START_DATE, start_date.getTime());
                }else{
                    continue;
                }

                end_date = parseData(nextLine[5]);
                Date now = new Date(System.currentTimeMillis());

                if (end_date != null) {
                    // Rows whose end date has passed are dropped; since the date parses to
                    // midnight at the start of that day, a show ending today is already before
                    // now.
                    if (end_date.compareTo(now) >= 0) {
                        cv.put(ExhibitionContract.END_DATE, end_date.getTime());
                    } else {
                        continue;
                    }
                }else{
                    continue;
                }

                // A non-numeric year throws NumberFormatException, which aborts the whole import
                // before any row is written.
                int year = Integer.parseInt(nextLine[6]);
                cv.put(ExhibitionContract.YEAR, year);

                int outValue;
                String category = nextLine[7];
                // Case-insensitive mapping: Regionale 1, Nazionale 2, Internazionale 3, anything
                // else 0, so NAZIONALE gives 2.
                if ("Regionale".toLowerCase().equals(category.toLowerCase())) {
                    outValue = 1;
                } else if ("Nazionale".toLowerCase().equals(
                        category.toLowerCase())) {
                    outValue = 2;
                } else if ("Internazionale".toLowerCase().equals(
                        category.toLowerCase())) {
                    outValue = 3;
                }else{
                    outValue = 0;
                }
                cv.put(ExhibitionContract.TYPE, outValue);

                String target = nextLine[8];
                // Same scheme for the audience: Operatori e Pubblico 1, Pubblico generico 2, Solo
                // operatori 3, otherwise 0.
                if ("Operatori e Pubblico".toLowerCase().equals(
                        target.toLowerCase())) {
                    outValue = 1;
                } else if ("Pubblico generico".toLowerCase().equals(
                        target.toLowerCase())) {
                    outValue = 2;
                } else if ("Solo operatori".toLowerCase().equals(
                        target.toLowerCase())) {
                    outValue = 3;
                }else{
                    outValue = 0;
                }
                cv.put(ExhibitionContract.TARGET, outValue);

                String organizer = nextLine[9];
                organizer = WordUtils.capitalize(organizer.toLowerCase());

                cv.put(ExhibitionContract.ORGANIZER, organizer);

                // Nothing is written yet; rows are only queued here.
                operations.add(ContentProviderOperation
                        .newInsert(ExhibitionContract.CONTENT_URI)
                        .withValues(cv).build());

            }
        }

        // All queued inserts go to the provider in one call, after the whole file has been read.
        getContentResolver().applyBatch(ExhibitionsProvider.AUTHORITY,
                operations);

        // Reached only on success; the DataProvider itself is closed in the finally block of
        // onHandleIntent.
        reader.close();

        mResultReceiver.send(RESULT_DATA_FETCHED, null);
    }

    public Date parseData(String data) {
        // SimpleDateFormat is lenient by default, so 32/01 rolls over into February instead of
        // failing, and parsing uses the default time zone.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            // A ParseException leaves date null, which parseStream treats as a reason to skip the
            // row.
            date = df.parse(data);
        } catch (ParseException e) {

            e.printStackTrace();
        }

        return date;
    }

}
