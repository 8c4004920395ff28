/*
 * A ListActivity base for the list screens; restoreSelection only passes the position on to
 * setSelection.
 */
package obviren.allcall;

import android.app.ListActivity;

/**
 * The list activity that the app's list screens extend.
 */
public class BaseListActivity extends ListActivity {

  /**
   * Brings the row at position back into view, as it was before the screen was left.
   */
  protected void restoreSelection(int position) {
    setSelection(position);
  }
}
