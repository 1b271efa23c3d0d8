/*
 * Stand-in for the AVOS Cloud SDK (LeanCloud's push and analytics service, not served here): only
 * the members the game calls. There is no server: saving logs the fields it would save.
 */
package com.avos.avoscloud;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AVInstallation {
    private static AVInstallation sCurrent;
    private final Map<String, Object> mFields = new LinkedHashMap<String, Object>();

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new AVInstallation();
        }
        return sCurrent;
    }

    public synchronized void put(String key, Object value) {
        mFields.put(key, value);
    }

    public synchronized void saveInBackground() {
        Log.d("AVInstallation", "saveInBackground " + mFields);
    }
}
