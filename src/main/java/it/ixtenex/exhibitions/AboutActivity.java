/*
 * Only inflates activity_about; everything the screen shows comes from that layout, and the
 * activity keeps no state.
 */
package it.ixtenex.exhibitions;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the app's name, what it lists and where its data come from.
 */
public class AboutActivity extends SherlockActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
  }
}
