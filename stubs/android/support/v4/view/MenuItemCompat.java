/* Stand-in for the support library's MenuItemCompat: the same refresh spinner as its short name g. */
package android.support.v4.view;

public class MenuItemCompat extends g {
}
