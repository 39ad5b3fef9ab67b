/*
 * Starts DataFetcherService with a ResultReceiver, then reacts once to the single result code that
 * comes back; nothing else runs after onCreate.
 */
package it.ixtenex.exhibitions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import it.ixtenex.exhibitions.service.DataFetcherService;

/**
 * First run: downloads the exhibitions through DataFetcherService. On success it stores
 * setup_done and opens ExhibitionActivity; on a failed download it says so and closes, so the next
 * launch tries again.
 */
public class WizardActivity extends SherlockActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wizard);

    Intent i = new Intent(this, DataFetcherService.class);
    // The Handler binds to the looper of the thread running onCreate, the main one, so
    // onReceiveResult runs there and may touch the UI.
    i.putExtra(DataFetcherService.EXTRA_RESULT_RECEIVER, new ResultReceiver(
        new Handler()) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == DataFetcherService.RESULT_DATA_FETCHED) {
          // commit writes synchronously, so the flag is stored before ExhibitionActivity reads it.
          getSharedPreferences(ExhibitionActivity.PREFS_NAME, MODE_PRIVATE).edit()
              .putBoolean("setup_done", true).commit();
          startActivity(new Intent(WizardActivity.this,
              ExhibitionActivity.class));
        } else {
          Toast.makeText(WizardActivity.this, R.string.download_failed,
              Toast.LENGTH_LONG).show();
        }
        // Finishing in both branches keeps the wizard off the back stack.
        finish();
      }
    });
    startService(i);
  }
}
