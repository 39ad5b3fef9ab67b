/*
 * Serves as the app's main screen: it sends a first launch to WizardActivity until the
 * "setup_done" preference is true, and otherwise picks a one-pane or two-pane layout from a
 * boolean resource. In one pane, an action-bar dropdown swaps a list or favorites fragment into
 * the container, and a chosen exhibition opens ExhibitionDetailActivity. In two panes, a detail
 * fragment tagged "detail" starts hidden and is shown with the chosen Uri. mHasTwoPanes and
 * mDetailFragment, set in onCreate, steer the state callbacks and onExhibitionSelected.
 */
package it.ixtenex.exhibitions;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.ixtenex.exhibitions.fragments.ExhibitionDetailFragment;
import it.ixtenex.exhibitions.fragments.ExhibitionsFavoriteFragment;
import it.ixtenex.exhibitions.fragments.ExhibitionsListFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExhibitionActivity extends SherlockFragmentActivity implements
    ActionBar.OnNavigationListener, OnExhibitionSelectedListener {

  private static final String DEBUG_TAG = "ExhibitionsActivity";

  // keys for save/restore instance state
  private final static String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
  private static final String KEY_DETAIL_FRAGMENT_VISIBLE = "detail_visible";

  // tag fragment.
  public String TAG = ExhibitionActivity.class.getCanonicalName();
  private static final String TAG_FAVORITE = "favorite";
  private static final String TAG_LIST = "list";

  public static final String PREFS_NAME = "preferences";

  private boolean mHasTwoPanes = false;

  private ExhibitionDetailFragment mDetailFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // The preference defaults to false, so a fresh install with no saved preferences always goes
    // to the wizard; finish() drops this activity so Back from the wizard does not return to it.
    boolean setup_done = settings.getBoolean("setup_done", false);
    if (!setup_done) {
      startActivity(new Intent(this, WizardActivity.class));
      finish();
    } else {
      // A resource value rather than a runtime measurement, so the layout choice can vary by
      // device configuration.
      mHasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

      if (!mHasTwoPanes) {
        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getSupportActionBar();

        // remove title
        actionBar.setDisplayShowTitleEnabled(false);

        // Set up the action bar to show a dropdown list.
        actionBar
            .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The listener is this activity, so onNavigationItemSelected receives positions 0 and 1
        // for the two entries built by createDropDownAdapter.
        actionBar.setListNavigationCallbacks(createDropDownAdapter(), this);
      } else {
        setContentView(R.layout.main_layout);
        // The detail pane stays hidden until an exhibition is selected.
        mDetailFragment = (ExhibitionDetailFragment) getSupportFragmentManager()
            .findFragmentByTag("detail");
        // main_layout must provide a fragment tagged "detail" for this lookup to return one that
        // can be hidden.
        getSupportFragmentManager().beginTransaction().hide(mDetailFragment)
            .commit();
      }
    }
  }

  private ArrayAdapter<String> createDropDownAdapter() {
    // Entry order fixes the positions: list is 0 and favorites is 1, matching the cases in
    // onNavigationItemSelected.
    return new ArrayAdapter<String>(
        this,
        R.layout.action_bar_navigation_list_item,
        android.R.id.text1,
        new String[] { getString(R.string.title_section_list),
            getString(R.string.title_section_favorite) });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    if (!mHasTwoPanes) {
      // Serialize the current dropdown position.
      outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getSupportActionBar()
          .getSelectedNavigationIndex());
    } else {
      // The key is written only when the pane is visible, so an absent key leaves the pane hidden
      // as onCreate set it.
      if (mDetailFragment != null && mDetailFragment.isVisible()) {
        outState.putBoolean(KEY_DETAIL_FRAGMENT_VISIBLE, true);
      }
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      // Restore the previously serialized current dropdown position.
      if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
        // The index is changed only when it differs, so the dropdown does not re-run the fragment
        // swap in onNavigationItemSelected for the item already shown.
        int current = getSupportActionBar().getSelectedNavigationIndex();
        int toRestore = savedInstanceState
            .getInt(STATE_SELECTED_NAVIGATION_ITEM);
        
        // check if need restore the index.
        if (current != toRestore) {
          getSupportActionBar().setSelectedNavigationItem(toRestore);
        }
      }

      // Restore the visibility of the detail fragment
      if (savedInstanceState.containsKey(KEY_DETAIL_FRAGMENT_VISIBLE)) {
        boolean showDetailFragment = savedInstanceState
            .getBoolean(KEY_DETAIL_FRAGMENT_VISIBLE);
        // onCreate has just hidden the pane, so this re-shows it after recreation when it was
        // visible at save time; unlike onExhibitionSelected, no back stack entry is added.
        if (mHasTwoPanes && showDetailFragment && mDetailFragment != null
            && mDetailFragment.isHidden()) {
          FragmentTransaction ft = getSupportFragmentManager()
              .beginTransaction();
          ft.show(mDetailFragment);
          ft.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getSupportMenuInflater().inflate(R.menu.activity_exhibition, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean retValue;

    switch (item.getItemId()) {
    case R.id.menu_about:
      startActivity(new Intent(this, AboutActivity.class));
      retValue = true;
      break;
    default:
      retValue = super.onOptionsItemSelected(item);
      break;
    }
    return (retValue);
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {

    boolean retValue = true;

    switch (itemPosition) {
    case 0: // list tab
      Fragment listFragment = getSupportFragmentManager().findFragmentByTag(
          TAG_LIST);
      // A new fragment is made only when the tagged one is absent or not visible, so reselecting
      // the current item keeps its fragment; replace removes whatever held R.id.container, such as
      // favorites when switching to list.
      if (listFragment == null || !listFragment.isVisible()) {
        ExhibitionsListFragment exhibitionListFragment = new ExhibitionsListFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, exhibitionListFragment, TAG_LIST).commit();
      }
      break;

    case 1: // favorite tab
      Fragment fragmentFavourite = getSupportFragmentManager()
          .findFragmentByTag(TAG_FAVORITE);
      if (fragmentFavourite == null || !fragmentFavourite.isVisible()) {
        ExhibitionsFavoriteFragment exhibitionFavoriteFragment = new ExhibitionsFavoriteFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, exhibitionFavoriteFragment, TAG_FAVORITE)
            .commit();
      }
      break;
    // Only the two adapter positions are handled; any other position reports the event as
    // unhandled.
    default:
      retValue = false;
    }

    return (retValue);
  }

  @Override
  public void onExhibitionSelected(Uri selectedUri) {

    if (mHasTwoPanes) {
      // Looks the pane up again with the same "detail" tag as onCreate if the field is still
      // unset.
      if (mDetailFragment == null) {
        mDetailFragment = (ExhibitionDetailFragment) getSupportFragmentManager()
            .findFragmentByTag("detail");
      }

      // The content is updated before the pane is revealed, so the first selection appears already
      // filled.
      mDetailFragment.showExhibition(selectedUri);

      if (!mDetailFragment.isVisible()) {
        FragmentTransaction ft = getSupportFragmentManager()
            .beginTransaction();

        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        ft.show(mDetailFragment);
        // With a back stack entry, Back undoes the show and hides the pane instead of leaving the
        // activity; executePendingTransactions then runs the transaction at once, so isVisible is
        // current for the next selection.
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
      }
    } else {
      // start detail activity.
      Intent i = new Intent(this, ExhibitionDetailActivity.class);
      // The receiving activity must read the Uri under this same "exhibition" key.
      i.putExtra("exhibition", selectedUri);
      startActivity(i);
    }
  }
}
