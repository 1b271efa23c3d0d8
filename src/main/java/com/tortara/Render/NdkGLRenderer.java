/*
 * Bridges the GLSurfaceView renderer callbacks to a native engine: the setters store the surface
 * size and package details, and onSurfaceCreated hands those details to nativeOpenglInit. The
 * first onSurfaceChanged after a new surface fits the 720x1280 design size to the screen and
 * builds loading-screen markup at that size. It then joins the update URL with the saved version
 * state and starts the native update and game. onDrawFrame draws the native frame and, when a
 * capture was requested, reads the pixels back into a bitmap that getScreenshot hands out. Input,
 * memory and alert events pass straight to native methods.
 */
package com.tortara.Render;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.gametrend.btw.R;
import com.tortara.platform.NDKPlatform;
import com.tortara.rome.BuildConfig;
import com.tortara.rome.MainAct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NdkGLRenderer implements GLSurfaceView.Renderer {
    private String m_sPackPath;
    private String m_sPackName;
    private String m_swifimac;
    private int m_nWidth;
    private int m_nHeight;

    /**
     * Set when the object is built, so MainAct.dipanMainAct must already exist when this renderer
     * is constructed or construction throws a NullPointerException.
     */
    private AssetManager assetManager = MainAct.dipanMainAct.getAssets();
    private String m_sUserAgent;

    public void SetWH(int width, int height) {
        m_nWidth = width;
        m_nHeight = height;
    }

    /**
     * These values are read only in onSurfaceCreated, so this must be called before the surface is
     * created for them to reach nativeOpenglInit.
     */
    public void SetPackPath(String packPath, String packName, String swifimac, String useragent) {
        m_sPackPath = packPath;
        m_sPackName = packName;
        m_swifimac = swifimac;
        m_sUserAgent = useragent;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Resetting the static flag lets the next onSurfaceChanged build the loading screen again
        // for the new surface.
        m_nShowUpdate = 0;
        Log.d("NdkGLRenderer", "Before nativeOpenglInit");
        nativeOpenglInit(m_sPackPath, m_sPackName, m_swifimac, assetManager,m_sUserAgent);
        Log.d("NdkGLRenderer", "After nativeOpenglInit");
    }

    public void OpenglClear() {
        nativeOpenglClear();
    }


    // 1 once the update screen has been started
    private static int m_nShowUpdate = 0;

    /**
     * Returns "1" when no version is saved or it differs from the current version code, and "2"
     * when the saved value is not an integer. Otherwise it returns the saved md5_data, or "3" when
     * that is empty. The current version is written before the check, so a second call after an
     * upgrade gets the md5 value, not "1". Example: saved "41" and current 42 stores "42" and
     * returns "1".
     */
    public String getMd5Data()
    {
        int _sdkLevel = Build.VERSION.SDK_INT;
        //返回值1为版本变了或第一次运行游戏
        //返回值2为版本号出问题
        //正常返回保存的md5数据，没有时返回3
        SharedPreferences _pref = MainAct.dipanMainAct.getSharedPreferences("md5_pre", _sdkLevel > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        String _gameVer = _pref.getString("md5_appver", "");
        //生成Editor对象
        SharedPreferences.Editor _editor = _pref.edit();
        //修改数据
        _editor.putString("md5_appver", String.valueOf(DipanGLSurfaceView.getVersionCode(MainAct.dipanMainAct)));
        //提交修改，写回到文件
        _editor.commit();

        try {
            // The empty test comes first because parseInt("") would throw and wrongly yield "2" on
            // a first run.
            if (_gameVer.equals("") || Integer.parseInt(_gameVer) != DipanGLSurfaceView.getVersionCode(MainAct.dipanMainAct)) {
                return "1";
            }
        }
        catch (NumberFormatException ex) {
            return "2";
        }

        String _outVal = _pref.getString("md5_data", "");
        if(_outVal == null || "".equals(_outVal))
        {
            _outVal = "3";
        }
        return _outVal;
    }


    private float g_game_w = 720;
    private float g_game_h = 1280;

    /**
     * Returns the smaller of the two scale ratios and widens the other game dimension so the game
     * area matches the surface aspect ratio. Example: 1080x2340 gives ratios 1.5 and 1.828,
     * returns 1.5 and sets g_game_h to floor(720/1080*2340)=1560. The fields keep the adjusted
     * values, so a later call starts from them.
     */
    private float changescreensize(float nw,float hh) {
        float nww = nw / g_game_w;
        float nhh = hh / g_game_h;

        float nmin = nww;
        if (nww > nhh) {
            nmin = nhh;
            g_game_w = (float) Math.floor(g_game_h / hh * nw);
        } else {
            g_game_h = (float) Math.floor(g_game_w / nw * hh);
        }

        return nmin;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The native side is told about every size change, even when the loading screen below is
        // skipped.
        onNdkSurfaceChanged(width, height, 0);

        // Only the first change after surface creation builds the loading screen; later changes
        // return here.
        if (m_nShowUpdate == 0) {
            m_nShowUpdate = 1;
        } else {
            return;
        }

        float nmin = changescreensize(width, height);

        // background image size, scaled up to the game height when it is taller
        float nfrw = 1080.0f;
        float nfrh = 1280.0f;
        // Example: with g_game_h 1560, nfrh becomes 1560 and nfrw becomes
        // floor(1080*1560/1280)=1316, keeping the 1080:1280 background ratio.
        if (g_game_h > nfrh) {
            nfrh = g_game_h;
            nfrw = (float) Math.floor(1080.0f * g_game_h / 1280.0f);
        }

        //音量
        String sVolume = MainAct.readXMLData("slg_notice", "slg_MusicVolume");
        // Defaults to full volume when the saved setting is empty or cannot be parsed.
        float fvolume = 1.0f;
        if (sVolume.equals("")) {
            fvolume = 1.0f;
        } else {
            try {
                fvolume = Float.parseFloat(sVolume);

            } catch (NumberFormatException e) {
                Log.d("NdkGLRenderer", "onSurfaceChanged Exception = " + e.getMessage());
            }
        }


        String checking = MainAct.dipanMainAct.GetResourceString(R.string.checking);
        // The arguments fill the placeholders in order: canvas width and height twice, then
        // background width and height, the checking text, two text widths, the version name and
        // the volume. Locale.ENGLISH keeps a '.' as the decimal separator in %.2f.
        String loadView = String.format(Locale.ENGLISH,
                "<mx:Canvas id=\"load_view\" width=\"%.2f\" height=\"%.2f\" alpha=\"1\" systemload=\"1\" onloadcmp=\"loadviewcmp\"><mx:Canvas width=\"%.2f\" height=\"%.2f\" backgroundColor=\"0x000000\" /><mx:Image verticalCenter=\"0\" horizontalCenter=\"0\" width=\"%.2f\" height=\"%.2f\" source=\"assets/uitest/load_bg01.png\"/><mx:Image visible=\"true\" x=\"23\" y=\"23\" source=\"assets/uitest/loadico03.png\"/><mx:Canvas visible=\"false\" horizontalCenter=\"0\" bottom=\"45\" width=\"685\" height=\"25\"><mx:Canvas width=\"685\" height=\"25\" mouseThrough=\"true\" styleName=\"process_bg03\"/><mx:Canvas id=\"woundeddel_pro\" x=\"3\" y=\"2\" width=\"679\" height=\"17\"><mx:Image id=\"load_bar_1\" x=\"${669*-1+5}\" y=\"4\" mouseThrough=\"true\" source=\"assets/uitest/process_bg06.png\"/><mx:Canvas width=\"679\" height=\"17\" mouseThrough=\"true\" styleName=\"process_bg01\"/></mx:Canvas></mx:Canvas><mx:Canvas horizontalCenter=\"0\" bottom=\"12\" width=\"725\" height=\"90\"><mx:Canvas x=\"39\" y=\"35\" width=\"647\" height=\"19\"><mx:Image x=\"0\" y=\"0\" source=\"assets/uitest/load_pro01.png\" mouseThrough=\"true\" /><mx:Canvas x=\"8\" width=\"639\" height=\"19\"><mx:Image id=\"__updateroll\" x=\"-638\" y=\"1\" source=\"assets/uitest/load_pro02.png\" mouseThrough=\"true\" /></mx:Canvas><mx:Image x=\"1\" y=\"1\" source=\"assets/uitest/load_pro03.png\" mouseThrough=\"true\" /></mx:Canvas><mx:Movie id=\"__updateani\" x=\"8\" y=\"0\" visible=\"true\" width=\"90\" height=\"91\" frametime=\"12\" framewidth=\"90\" frameheight=\"91\" framecount=\"12\" source=\"assets/uitest/load_pro04.png\" mouseThrough=\"true\" playnum=\"-1\"/></mx:Canvas><mx:Text id=\"__updatetext\" text=\"%s...\" fontsize=\"36\" Stroke=\"3\" StrokeColor=\"0x281008\"  bottom=\"70\" width=\"%.2f\" textAlign=\"center\" /><mx:Text id=\"__updatenumtext\" text=\"\" fontsize=\"24\" Stroke=\"3\" StrokeColor=\"0x281008\" bottom=\"40\" width=\"%.2f\" textAlign=\"center\"/><mx:Text text=\"Version %s\" right=\"10\" y=\"16\" fontsize=\"18\"/><mx:sound id=\"loading_sound\" source=\"assets/sound/rtsnew/loading.ogg\" play=\"true\" loop=\"-1\" visible=\"true\" Volume=\"%.2f\"/></mx:Canvas>"
                , g_game_w, g_game_h, g_game_w, g_game_h, nfrw, nfrh, checking, g_game_w, g_game_w, BuildConfig.VERSION_NAME, fvolume);
        Log.d("nixiangbudaode", loadView);

        String downurl = DipanGLSurfaceView.getUpdateUrl(0);

        // The update URL and the getMd5Data result are joined with '|' into one string for the
        // native side.
        String httpUri = downurl + "|" + getMd5Data();

        // The same fitted scale goes in as both the width and height scale, and 639 matches the
        // width of the progress roll canvas in the markup.
        nativeStartUpdate(loadView, httpUri, checking,
                MainAct.dipanMainAct.GetResourceString(R.string.updating),
                639, "assets/arlrdbd.png", 1,
               nmin, nmin, NDKPlatform.m_nIsNeedWaitChooseServer);

        nativeStartGame(0, 1);
    }

    private native static void onNdkSurfaceChanged(int width, int height, int flag);

    public void onDrawFrame(GL10 gl) {
        onNdkDrawFrame();

        // The capture runs after the native frame is drawn, so it holds the current frame;
        // SavePixels clears the flag so only one frame is captured.
        if (mScreenshot == true) {
            SavePixels(0, 0, m_nWidth, m_nHeight, gl);
        }
    }

    private native static void onNdkDrawFrame();

    private native static void nativeOpenglInit(String packPath, String packName, String swifimac, AssetManager assetManager,String useragent);

    private native static void nativeOpenglClear();

    private native static void nativeStartUpdate(String cpath, String httpUrl, String ncheck, String ndown,
                                                 int nrollw, String resPath, int push, float nw, float nh, int needChooseServer);

    private native static void nativeHandleTouches(int action, int pid, float fx, float fy);

    private native static void nativeStartGame(int notice_num, int push);

    private native static void nativeInsertText(String text, int nLen);

    private native static void nativeInputRect(int type, int w, int h, byte[] text);

    private native static void nativeMemoryWarning(int nWarningNo);

    private native static void nativeAlertOK(int notice_num, int playhead, String lixibaoUrl, String urlNoticeShow);


    private boolean mScreenshot = false;

    /**
     * Reads the frame as ints, swaps the red and blue bytes, and flips rows because GL rows start
     * at the bottom. Example: 0xAABBGGRR becomes 0xAARRGGBB, and row 0 lands in row h-1. The
     * bitmap is RGB_565, so alpha is dropped.
     */
    public Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
        int b[] = new int[w * h];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        for (int i = 0, k = 0; i < h; i++, k++) {
            for (int j = 0; j < w; j++) {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(h - k - 1) * w + j] = pix1;
            }
        }
        Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.RGB_565);
        mLastScreenshot = sb;

        mScreenshot = false;
        return sb;
    }

    /**
     * Uses a native-order direct buffer. The setPixels offset of the last row with a negative
     * stride flips the image vertically without a separate loop.
     */
    private void TakeScreen(GL10 gl) {
        int screenshotSize = m_nWidth * m_nHeight;
        ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, m_nWidth, m_nHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
        int pixelsBuffer[] = new int[screenshotSize];
        bb.asIntBuffer().get(pixelsBuffer);
        bb = null;
        Bitmap bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixelsBuffer, screenshotSize - m_nWidth, -m_nWidth, 0, 0, m_nWidth, m_nHeight);
        pixelsBuffer = null;

        short sBuffer[] = new short[screenshotSize];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);

        //Making created bitmap (from OpenGL points) compatible with Android bitmap
        for (int i = 0; i < screenshotSize; ++i) {
            short v = sBuffer[i];
            // Swaps the 5-bit red and blue fields of each RGB565 pixel while keeping the 6-bit
            // green field. Example: 0xF800 becomes 0x001F.
            sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);

        mLastScreenshot = bitmap;
        mScreenshot = false;
    }

    /**
     * The bitmap is made later, in onDrawFrame, not here, so getScreenshot returns it only after
     * that frame has been drawn.
     */
    public void setScreenshotOn() {
        mScreenshot = true;

        renderscreen();
    }

    public static void renderscreen() {
        MainAct.surface.render();
    }

    private Bitmap mLastScreenshot;

    /**
     * Hands out each capture once: the field is cleared, so a second call returns null until
     * another capture.
     */
    public Bitmap getScreenshot() {
        Bitmap bitmap = mLastScreenshot;
        mLastScreenshot = null;
        return bitmap;
    }

    public static void timerCome() {
    }

    private native static void nativeTimerCome();

    public void handleTouchEvent(int action, int pid, float fx, float fy) {
        nativeHandleTouches(action, pid, fx, fy);
    }

    public void InsertText(String text, int nLen) {
        nativeInsertText(text, nLen);
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android.
     */
    public void inputRect(int type, int w, int h, String text) {
        byte[] sztext = text.getBytes();

        nativeInputRect(type, w, h, sztext);
    }

    public void MemoryWarning(int nWarningNo) {
        nativeMemoryWarning(nWarningNo);
    }

    public void AppAlertOK(int notice_num, int playhead, String lixibaoUrl, String urlNoticeShow) {
        nativeAlertOK(notice_num, playhead, lixibaoUrl, urlNoticeShow);
    }

}
