/*
 * Stand-in for the AVOS Cloud SDK (LeanCloud's push and analytics service, not served here): only
 * the members the game calls. There is no server: tracking logs the push data it would track.
 */
package com.avos.avoscloud;

import android.content.Intent;
import android.util.Log;

public class AVAnalytics {
    public static void trackAppOpened(Intent intent) {
        Log.d("AVAnalytics", "trackAppOpened " + intent.getStringExtra("com.avos.avoscloud.Data"));
    }
}
