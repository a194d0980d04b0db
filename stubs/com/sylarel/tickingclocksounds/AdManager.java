/* Stand-in for the app's ad service (ads are not rebuilt): it loads and shows no ad. */
package com.sylarel.tickingclocksounds;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refreshAds() {
    }
}
