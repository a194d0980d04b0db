/* Stand-in for the Android support library's ActivityCompat (served only by Google's own repository):
 * the permission calls the app makes, handed on to the framework. */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Unlike the support library, which answers without the framework below API 23, this always
     * calls the framework method.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
