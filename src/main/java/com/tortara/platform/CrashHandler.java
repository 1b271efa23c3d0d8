/*
 * Dumps the current log buffer with logcat -d into crash_app.txt in the logs folder that HttpUrl
 * picks, replacing any earlier file; packageName appears only in the log line.
 */
package com.tortara.platform;

import android.util.Log;

import com.tortara.billing.util.HttpUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps this app's log in the crash file of the logs folder, for a later upload.
 */
public class CrashHandler {
    private static final String TAG = "CrashHandler";

    public static void getlogsAndWrite(String packageName) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            File file = new File(HttpUrl.getLogsPath("crash_app.txt"));
            // The logs folder may not exist yet.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // The output is read to its end before waitFor, so a full pipe cannot stall the
            // process.
            out.write(HttpUrl.readAll(process.getInputStream()));
            out.close();
            process.waitFor();
            Log.d(TAG, "getlogsAndWrite " + packageName + " : " + file.getPath());
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "getlogsAndWrite failed : " + e.getMessage());
        }
    }
}
