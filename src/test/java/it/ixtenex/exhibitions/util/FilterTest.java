/*
 * Checks how Filter adds its start_date condition to a selection: EMPTY adds nothing, a null
 * builder gets only the condition, and existing text is joined with AND.
 */
package it.ixtenex.exhibitions.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilterTest {

  @Test
  public void addToSelectionJoinsWithAndOnlyAfterText() {
    assertEquals("end_date > 5", Filter.EMPTY.addToSelection(new StringBuilder("end_date > 5"))
        .toString());
    assertEquals("start_date > 1000", new Filter(1000).addToSelection(null).toString());
    assertEquals("end_date > 5 AND start_date > 1000",
        new Filter(1000).addToSelection(new StringBuilder("end_date > 5")).toString());
  }
}
