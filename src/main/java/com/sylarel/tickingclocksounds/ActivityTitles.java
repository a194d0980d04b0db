package com.sylarel.tickingclocksounds;

import android.content.Context;

final class ActivityTitles {

    /** The title of the screen at {@code index} in activity_000_classes: its string "<class>_activity_title". */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
