/*
 * Checks DataCleaner's text rules: edition marking and punctuation fixes in cleanName, Roman
 * numerals and their bounds, and province codes.
 */
package it.ixtenex.exhibitions.util;

import static it.ixtenex.exhibitions.util.DataCleaner.cleanName;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataCleanerTest {

  @Test
  public void editionNumbersBecomeOrdinals() {
    // A leading Roman numeral equal to the edition, XII for 12, becomes 12^; forms like IV.A, 5a
    // and 7^^ also end with a single ^.
    assertEquals("12^ FIERA", cleanName("XII FIERA", "12"));
    assertEquals("4^ MOSTRA", cleanName("IV.A MOSTRA", "4"));
    assertEquals("5^ MOSTRA", cleanName("5a MOSTRA", "5"));
    assertEquals("7^ SALONE", cleanName("7^^ SALONE", "7"));
    assertEquals("FIERA AGRICOLA - 81^ FIERA", cleanName("FIERA AGRICOLA - 81 FIERA", "81"));
    // Only a name that starts with the edition is rewritten.
    assertEquals("SALONE 3 ", cleanName("SALONE 3 ", "3"));
    assertEquals("1^ FIERA DEI FIORI", cleanName("I FIERA DEI FIORI", "1"));
    // The year 2011 is not edition 11, so only the leading 11 is marked, and the trailing space
    // survives.
    assertEquals("11^ FIERA 2011 ", cleanName("11 FIERA 2011 ", "11"));
    // Without an integer edition the name is left as it is.
    assertEquals("A;B", cleanName("A;B", ""));
  }

  @Test
  public void accentsAndPunctuationAreRestored() {
    // A vowel followed by an apostrophe or backtick becomes the lowercase accented vowel, yet
    // EXPO' below only loses its apostrophe.
    assertEquals("CANTù CITTà PERCHè", cleanName("CANTU' CITTA` PERCHE'", "1"));
    assertEquals("EXPO ARTE", cleanName("EXPO' ARTE", "1"));
    assertEquals("ARTE & DESIGN & CO", cleanName("ARTE&DESIGN(&)CO", "1"));
    // An ampersand after a dot gets no spaces, unlike ARTE&DESIGN above.
    assertEquals("S.P.A.&C", cleanName("S.P.A.&C", "1"));
    assertEquals("A, B, C", cleanName("A;B,C", "1"));
    assertEquals("MODA: ABITI", cleanName("MODA :ABITI", "1"));
    assertEquals("CASA-ARREDO - GIARDINO", cleanName("CASA/ARREDO -GIARDINO", "1"));
  }

  @Test
  public void romanNumeralsCoverOneTo3999() {
    assertEquals("I", DataCleaner.integerToRoman(1));
    assertEquals("MCMXCIV", DataCleaner.integerToRoman(1994));
    assertEquals("MMMCMXCIX", DataCleaner.integerToRoman(3999));
    // 0 and 4000 lie just outside the range and must throw NumberFormatException; reaching the
    // AssertionError means one was converted.
    for (int outside : new int[] { 0, 4000 }) {
      try {
        DataCleaner.integerToRoman(outside);
        throw new AssertionError(outside + " converted");
      } catch (NumberFormatException expected) {
      }
    }
  }

  @Test
  public void provinceCodesBecomeNames() {
    assertEquals("Monza Brianza", DataCleaner.completeProvince("MB"));
    assertEquals("Sondrio", DataCleaner.completeProvince("SO"));
    // Text that is not a known code comes back unchanged.
    assertEquals("Roma", DataCleaner.completeProvince("Roma"));
  }
}
