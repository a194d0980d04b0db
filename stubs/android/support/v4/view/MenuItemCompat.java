/* Stand-in for the Android support library's MenuItemCompat (served only by Google's own repository),
 * under the shrunk names the app calls: b() expands an item's action view, a() collapses it. */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
