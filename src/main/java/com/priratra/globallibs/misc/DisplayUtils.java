/*
 * Gives the width in pixels from the activity's current display metrics, so it follows the current
 * orientation.
 */
package com.priratra.globallibs.misc;

import android.app.Activity;

/**
 * Screen size helpers.
 */
public class DisplayUtils {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
