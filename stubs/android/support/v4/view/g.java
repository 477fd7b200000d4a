/*
 * Stand-in for the support library's MenuItemCompat under its short name (g): the refresh
 * spinner, which is the item's collapsible action view (a ProgressBar in the menu).
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Shows the spinner in place of the item. */
    public static void b(MenuItem item) {
        item.expandActionView();
    }

    /** Shows the item again. */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }
}
