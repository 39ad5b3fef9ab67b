/*
 * Drives the whole first run under Robolectric. The launcher activity hands off to the wizard, the
 * service the wizard starts is run by hand, and its result decides whether setup_done is written
 * and the list opens. Each test sets the data address through the system property that
 * DataProviderImpl reads.
 */
package it.ixtenex.exhibitions;

import static it.ixtenex.exhibitions.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.ixtenex.exhibitions.adapter.ExhibitionsAdapter;
import it.ixtenex.exhibitions.fragments.StickyListHeadersListFragment;
import it.ixtenex.exhibitions.service.DataFetcherService;

/** The first run, as the launcher starts it; also the README's command that starts the app. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

  @After
  public void clearAddress() {
    // Clears the address so it does not leak into tests that run later in the same JVM.
    System.clearProperty("exhibitions.data.url");
  }

  /** Launches the app on a first run and plays the system's part of running the started service. */
  private WizardActivity runWizard() {
    Intent launcher = context().getPackageManager()
        .getLaunchIntentForPackage(context().getPackageName());
    ExhibitionActivity first = Robolectric.buildActivity(ExhibitionActivity.class, launcher)
        .setup().get();
    // Without setup_done, ExhibitionActivity is expected to finish at once, having started the
    // wizard as its next activity.
    assertTrue(first.isFinishing());
    WizardActivity wizard = Robolectric
        .buildActivity(WizardActivity.class, shadowOf(first).getNextStartedActivity()).setup()
        .get();
    // Robolectric only records started services, so the intent is taken from the application and
    // run synchronously through handleIntent.
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    Robolectric.buildIntentService(DataFetcherService.class, service).create().handleIntent();
    // The receiver's Handler posts the result to the main looper; idling delivers it so the wizard
    // can finish.
    TestSupport.idle();
    assertTrue(wizard.isFinishing());
    return wizard;
  }

  private boolean setupDone() {
    return context().getSharedPreferences(ExhibitionActivity.PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean("setup_done", false);
  }

  @Test
  public void firstRunImportsTheCsvAndShowsTheList() throws Exception {
    // A relative file: URL, resolved against the test's working directory.
    System.setProperty("exhibitions.data.url", "file:stubs/exhibitions.csv");
    WizardActivity wizard = runWizard();
    assertTrue(setupDone());

    ExhibitionActivity list = Robolectric
        .buildActivity(ExhibitionActivity.class, shadowOf(wizard).getNextStartedActivity())
        .setup().get();
    // A one-element array, because the lambda cannot assign a local variable.
    final StickyListHeadersListFragment[] fragment = new StickyListHeadersListFragment[1];
    TestSupport.waitUntil(() -> {
      fragment[0] = (StickyListHeadersListFragment) list.getSupportFragmentManager()
          .findFragmentById(R.id.container);
      // Four is the number of rows in the stub CSV; the adapter is filled from a background load,
      // hence the wait.
      return fragment[0] != null && fragment[0].getListView().getAdapter().getCount() == 4;
    });
    ExhibitionsAdapter adapter = (ExhibitionsAdapter) fragment[0].getListView().getAdapter();
    String[][] expected = {
        { "Gran Mercato Di Primavera", "Lecco" },
        { "12^ Fiera Dell'Elettronica", "Milano" },
        { "5^ Mostra Dell'Antiquariato A Cantù", "Cantu' (Como)" },
        { "Expo Arte & Design", "Bergamo" } };
    for (int i = 0; i < expected.length; i++) {
      // A null convertView makes the adapter build a fresh row for each position.
      View row = adapter.getView(i, null, fragment[0].getListView().getWrappedList());
      assertEquals(expected[i][0],
          ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
      assertEquals(expected[i][1],
          ((TextView) row.findViewById(R.id.placeTextView)).getText().toString());
    }
  }

  @Test
  public void unreachableAddressIsReportedAndSetupStaysUnset() {
    System.setProperty("exhibitions.data.url", "file:stubs/no-such-file.csv");
    runWizard();
    assertFalse(setupDone());
    assertEquals(context().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
  }
}
