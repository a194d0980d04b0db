/* Stand-in for the Android support library's AppCompatActivity (served only by Google's own repository):
 * a framework Activity that hands the retained instance on to onRetainCustomNonConfigurationInstance. */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
