/*
 * Callback that hands the Uri of a chosen exhibition to its implementer.
 */
package it.ixtenex.exhibitions;

import android.net.Uri;

public interface OnExhibitionSelectedListener {

  void onExhibitionSelected(Uri exhibition);

}
