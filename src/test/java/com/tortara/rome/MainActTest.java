/*
 * Starts MainAct through Robolectric and checks what it hands the engine, as recorded in
 * EngineCalls, and the "slg_intolua" marker it keeps in the "slg_notice" preferences. The second
 * test seeds that marker and a leftover stdout/engine_up.txt. It checks that a start following one
 * that never reached Lua uploads that log as nolua_engine.txt and then deletes the file.
 */
package com.tortara.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.tortara.EngineCalls;
import com.tortara.LogServer;
import com.tortara.platform.NDKPlatform;
import com.tortara.platform.YTUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** The game's start, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActTest {
    @Test
    public void start() throws Exception {
        // These lines print the log, lifecycle stages and engine calls to stdout for reading a
        // run; they assert nothing.
        ShadowLog.stream = System.out;
        EngineCalls.calls.clear();
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback((activity, stage) -> System.out.println(activity.getClass().getSimpleName() + " " + stage));
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        for (String call : EngineCalls.calls) {
            System.out.println("engine: " + call);
        }

        MainAct act = controller.get();
        assertSame(act, MainAct.dipanMainAct);
        assertTrue(MainAct.surface.isShown());
        // A completed start leaves the marker at "1".
        assertEquals("1", MainAct.readXMLData("slg_notice", "slg_intolua"));
        // The expected form fields are zip=1, then the device id, then the default country and
        // Build.MODEL joined by '_'. They are the last of the six nativeInitRender arguments,
        // after the package, 0, the upload url and the two log names.
        String parm = "zip=1&account=" + YTUUID.getUUID(act) + "&parm=" + Locale.getDefault().getCountry() + "_" + Build.MODEL;
        assertTrue(EngineCalls.has("nativeInitRender[com.gametrend.btw, 0, " + NDKPlatform.uploadLogUrl
                + ", stdout/engine.txt, crash_app.txt, " + parm + "]"));
        // The trim level is passed through unchanged. It is checked with await rather than has, so
        // a call that reaches the engine later still counts.
        act.onTrimMemory(15);
        assertTrue(EngineCalls.await("nativeMemoryWarning[15]"));
    }

    @Test
    public void startAfterOneThatNeverReachedLuaUploadsItsLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Presetting the marker to "1" before start is what marks the previous start as one that
        // never reached Lua.
        app.getSharedPreferences("slg_notice", 0).edit().putString("slg_intolua", "1").commit();
        File log = new File(app.getFilesDir(), "stdout/engine_up.txt");
        log.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(log);
        out.write("before lua".getBytes());
        out.close();

        try (LogServer server = new LogServer()) {
            Robolectric.buildActivity(MainAct.class).setup();
            String request = server.next(10);
            assertTrue(request, request.startsWith("pkg=com.gametrend.btw&zip=1&account="));
            assertTrue(request, request.contains("name=\"nolua_engine.txt\""));
        }
        // The log is deleted some time after the upload rather than at once, so this polls up to
        // 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && log.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(log.exists());
    }
}
