/*
 * Stand-in for the support library's MenuItemCompat: the refresh spinner, which is the item's
 * collapsible action view (a ProgressBar in the menu).
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Shows the spinner in place of the item. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Shows the item again. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
