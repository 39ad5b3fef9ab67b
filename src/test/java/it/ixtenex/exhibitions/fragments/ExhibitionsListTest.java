package it.ixtenex.exhibitions.fragments;

import static it.ixtenex.exhibitions.TestSupport.inDays;
import static it.ixtenex.exhibitions.TestSupport.insert;
import static it.ixtenex.exhibitions.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.ixtenex.exhibitions.ExhibitionActivity;
import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.TestSupport;
import it.ixtenex.exhibitions.adapter.ExhibitionsAdapter;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionsListTest {

  private ExhibitionActivity activity;

  private StickyListHeadersListFragment shown() {
    return (StickyListHeadersListFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.container);
  }

  private ExhibitionsAdapter adapter() {
    return (ExhibitionsAdapter) shown().getListView().getAdapter();
  }

  private int rows() {
    return adapter().getCursor() == null ? -1 : adapter().getCount();
  }

  private String field(int position, int id) {
    View row = adapter().getView(position, null, shown().getListView().getWrappedList());
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listShowsExhibitionsNotEndedUnderMonthHeaders() throws Exception {
    insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    insert("Fiera Due", "Cantù", "Como", inDays(40), 0, 2, 2);
    insert("Fiera Finita", "Lodi", "Lodi", inDays(-10), 2, 1, 1);
    ActivityController<ExhibitionActivity> c = TestSupport.launch();
    activity = c.get();
    waitUntil(() -> shown() != null && rows() == 2);
    assertEquals("Fiera Uno", field(0, R.id.nameTextView));
    assertEquals("Cantù (Como)", field(1, R.id.placeTextView));
  }
}
