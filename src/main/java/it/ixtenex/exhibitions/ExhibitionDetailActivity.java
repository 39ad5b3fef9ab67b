/*
 * Inflates a layout that must already hold a fragment tagged "detail", then on a first creation
 * passes it the Uri carried by the intent.
 */
package it.ixtenex.exhibitions;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.ixtenex.exhibitions.fragments.ExhibitionDetailFragment;

/**
 * One-pane host of ExhibitionDetailFragment for the exhibition Uri given as the "exhibition"
 * extra.
 */
public class ExhibitionDetailActivity extends SherlockFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_exhibition_detail);

    // After a recreation the fragment restores its Uri itself.
    if (savedInstanceState == null) {
      // The lookup and cast assume the layout declares this fragment; without it findFragmentByTag
      // returns null and showExhibition throws.
      ExhibitionDetailFragment detailFragment = (ExhibitionDetailFragment) getSupportFragmentManager()
          .findFragmentByTag("detail");
      detailFragment.showExhibition(getIntent().getParcelableExtra("exhibition"));
    }
  }
}
