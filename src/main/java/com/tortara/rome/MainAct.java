/*
 * Hosts the game. The activity loads the native library, starts the Facebook SDK and the engine's
 * init, lays the GL surface in a FrameLayout, and forwards pause, resume, activity results and
 * memory trims. dipanMainAct and surface are static so the bridge classes can reach the live
 * activity and view; both are set in onCreate and used by code that runs afterwards. The XML
 * helpers keep string and int values in private shared preferences files.
 */
package com.tortara.rome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tortara.Render.DipanGLSurfaceView;
import com.tortara.platform.FaceBookSDK;
import com.tortara.platform.NdkToJava;

public class MainAct extends Activity {
    public static MainAct dipanMainAct;
    public static DipanGLSurfaceView surface;
    private FaceBookSDK mFaceBookSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, since the calls below read it, the surface's constructor among them.
        dipanMainAct = this;
        super.onCreate(savedInstanceState);
        // Must load before any of the engine's native methods is called.
        System.loadLibrary("game");

        mFaceBookSDK = new FaceBookSDK();
        mFaceBookSDK.initFacebookSDK();

        new NdkToJava().InitRender(getPackageName());
        NdkToJava.uploadnoluaLogs();

        // The engine's text boxes are laid over the surface in this layout.
        surface = new DipanGLSurfaceView(this);
        FrameLayout layout = new FrameLayout(this);
        // The surface is child 0; edit boxes are added after it, on top.
        layout.addView(surface);
        setContentView(layout);

        AVOSReceiver.PushOpenedHash(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFaceBookSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView needs the activity's pause and resume to pause and restart its GL thread.
        surface.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surface.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        surface.MemoryWarning(level);
    }

    public String GetResourceString(int id) {
        return getResources().getString(id);
    }

    public boolean isGranted(String permission) {
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPrivateDataPath() {
        return dipanMainAct.getFilesDir().getPath();
    }

    public static String readXMLData(String file, String key) {
        // A missing key gives an empty string, and readXMLInt gives 0.
        return dipanMainAct.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveXMLData(String file, String key, String value) {
        // commit writes before returning, so a read right after sees the value.
        dipanMainAct.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static int readXMLInt(String file, String key) {
        return dipanMainAct.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void saveXMLInt(String file, String key, int value) {
        dipanMainAct.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
}
