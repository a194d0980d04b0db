/*
 * Reads the chosen player type from the default shared preferences, or STREAM when none is stored;
 * a stored value must be the exact name of a PlayerType constant.
 */
package com.sylarel.tickingclocksounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name()));
    }
}
