/*
 * Replaces the app's native methods in Robolectric tests with shadows, each of which writes its
 * call into a shared list as the name followed by the arguments, formatted by Arrays.deepToString.
 * Tests clear the list and act, then use has for calls made on their own thread and await for
 * calls queued to the GL thread. The shadowed classes are named by string with isInAndroidSdk
 * false, because they are app classes.
 */
package com.tortara;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The engine's stand-in in the tests: each native call of com.tortara that reaches it is recorded. */
public class EngineCalls {
    /**
     * Synchronized because the GL thread adds calls while the test thread reads them; tests clear
     * it between steps.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        // deepToString builds the string the tests compare: record("nativeAlertOK", 7, 8, "", "")
        // yields nativeAlertOK[7, 8, , ].
        calls.add(name + Arrays.deepToString(args));
    }

    public static boolean has(String call) {
        return calls.contains(call);
    }

    /** Whether the call reaches the engine within five seconds: the GL thread runs the renderer's calls. */
    public static boolean await(String call) throws InterruptedException {
        // Checks before each 50 ms sleep, up to 100 times, so it returns as soon as the call shows
        // or after about five seconds.
        for (int i = 0; i < 100 && !has(call); i++) {
            Thread.sleep(50);
        }
        return has(call);
    }

    @Implements(className = "com.tortara.platform.NDKPlatform", isInAndroidSdk = false)
    public static class Platform {
        @Implementation
        protected static void nativePlatLogs(String slog) {
            record("nativePlatLogs", slog);
        }

        @Implementation
        protected static void SendToEngineSocialtoLua(int ntype, int nresult, String str, int nlua) {
            record("SendToEngineSocialtoLua", ntype, nresult, str, nlua);
        }
    }

    @Implements(className = "com.tortara.platform.NdkToJava", isInAndroidSdk = false)
    public static class ToJava {
        @Implementation
        protected void nativeInitRender(String packageName, int needUpdateLog, String uploadUrl, String engineLog, String crashApp, String accountLog) {
            record("nativeInitRender", packageName, needUpdateLog, uploadUrl, engineLog, crashApp, accountLog);
        }
    }

    @Implements(className = "com.tortara.Render.NdkGLRenderer", isInAndroidSdk = false)
    public static class Renderer {
        @Implementation
        protected static void nativeOpenglInit(String packPath, String packName, String mac, AssetManager assets, String agent) {
            // The AssetManager is left out, so the string holds only values a test can write.
            record("nativeOpenglInit", packPath, packName, mac, agent);
        }

        @Implementation
        protected static void nativeStartUpdate(String layout, String httpUrl, String check, String down, int rollw, String resPath,
                                                int push, float nw, float nh, int chooseServer) {
            record("nativeStartUpdate", layout, httpUrl, check, down, rollw, resPath, push, nw, nh, chooseServer);
        }

        @Implementation
        protected static void nativeHandleTouches(int action, int pid, float x, float y) {
            record("nativeHandleTouches", action, pid, x, y);
        }

        @Implementation
        protected static void nativeInsertText(String text, int len) {
            record("nativeInsertText", text, len);
        }

        @Implementation
        protected static void nativeInputRect(int type, int w, int h, byte[] text) {
            // The bytes are decoded with the default charset, so ASCII text such as Ann reads back
            // as written.
            record("nativeInputRect", type, w, h, new String(text));
        }

        @Implementation
        protected static void nativeMemoryWarning(int level) {
            record("nativeMemoryWarning", level);
        }

        @Implementation
        protected static void nativeAlertOK(int notice, int playhead, String url, String show) {
            record("nativeAlertOK", notice, playhead, url, show);
        }
    }
}
