/* Stand-in for the Android support library's MenuItemCompat (served only by Google's own repository):
 * the two calls the app makes, handed on to the framework. */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
