/* Stand-in for the Android support library's ContextCompat (served only by Google's own repository):
 * the one call the app makes, handed on to the framework. */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * A null permission is passed on here, unlike the support library, which throws
     * IllegalArgumentException.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
