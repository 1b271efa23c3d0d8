/*
 * Drives DipanGLSurfaceView and its renderer in a Robolectric MainAct and checks, through the
 * calls EngineCalls records, what reaches the engine. It covers two-finger touches, an engine text
 * box from creation to enter, an alert's OK, the update screen's start call and the screenshot
 * taken by a frame. Calls queued to the GL thread are awaited, and work posted to the main looper
 * is run by idling it.
 */
package com.tortara.Render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tortara.EngineCalls;
import com.tortara.platform.NdkToJava;
import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class DipanGLSurfaceViewTest {
    private NdkGLRenderer renderer;

    @Before
    public void start() {
        // setup runs onCreate through onResume, which creates MainAct.surface; the calls made
        // during startup are then cleared.
        Robolectric.buildActivity(MainAct.class).setup();
        renderer = MainAct.surface.mRenderer;
        EngineCalls.calls.clear();
    }

    @Test
    public void twoFingerTouchReachesTheEngine() throws Exception {
        MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
        first.x = 10;
        first.y = 20;
        MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
        second.x = 30;
        second.y = 40;
        // POINTER_DOWN with action index 1 in the shifted bits: the second finger, id 4, goes down
        // while the first, id 3, stays.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, new int[]{3, 4},
                new MotionEvent.PointerCoords[]{first, second}, 0, 1, 1, 0, 0, 0, 0);
        MainAct.surface.dispatchTouchEvent(event);
        // The first pointer arrives as MOVE (2) and the second as POINTER_DOWN (5).
        assertTrue(EngineCalls.await("nativeHandleTouches[2, 3, 10.0, 20.0]"));
        assertTrue(EngineCalls.await("nativeHandleTouches[5, 4, 30.0, 40.0]"));
    }

    @Test
    public void engineTextBoxTakesTypingAndReportsTheEnter() throws Exception {
        NdkToJava.NdkCreateInput(5, 2, 0, "sans-serif", 24, 0x336699, 1, 10, 20, 300, 60, "ab".getBytes(), "name", 8, 1);
        ViewGroup layout = (ViewGroup) MainAct.surface.getParent();
        // Child 0 is the surface, so the new box is child 1.
        EditText edit = (EditText) layout.getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 60), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("ab", edit.getText().toString());
        assertEquals("name", edit.getHint().toString());
        // The color 0x336699 gains a full alpha byte.
        assertEquals(0xff336699, edit.getCurrentTextColor());
        assertEquals(24f, edit.getTextSize(), 0);
        assertEquals(1, edit.getMaxLines());
        assertEquals(8, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());

        // The watcher sends the new text and its length.
        edit.setText("Ann");
        assertTrue(EngineCalls.await("nativeInsertText[Ann, 3]"));
        // The enter key counts because the box was made with isEnter 1; the box then reports type
        // 2 with its 300 by 60 size and leaves the layout.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(EngineCalls.await("nativeInputRect[2, 300, 60, Ann]"));
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void alertOkReachesTheEngine() throws Exception {
        NdkToJava.AlertBox(1, 7, 8, 0, "Server busy");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server busy", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands the click to its listener through the main looper, so the looper must
        // run before the queued engine call can exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineCalls.await("nativeAlertOK[7, 8, , ]"));
    }

    /**
     * Calls the renderer's surface callbacks on the test thread; the second recorded call is the
     * update start.
     */
    private String startUpdate() {
        EngineCalls.calls.clear();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 2400);
        return EngineCalls.calls.get(1);
    }

    @Test
    public void updateScreenFitsTheSurfaceAndTellsFirstStart() {
        MainAct.saveXMLData("slg_notice", "slg_MusicVolume", "0.5");
        String first = startUpdate();
        // A 1080 by 2400 surface gives a 720 by 1600 layout and a scale of 1.5 in the last
        // arguments, and the stored volume 0.5 is written as 0.50.
        assertTrue(first, first.startsWith("nativeStartUpdate[<mx:Canvas id=\"load_view\" width=\"720.00\" height=\"1600.00\""));
        assertTrue(first, first.contains("Volume=\"0.50\""));
        assertTrue(first, first.contains(", http://127.0.0.1:8080/update/|1, Checking, Updating, 639, assets/arlrdbd.png, 1, 1.5, 1.5, 0]"));
        // The second start carries 3 after the update address, where the first carried 1.
        assertTrue(startUpdate().contains("/update/|3, "));
    }

    @Test
    public void screenshotIsTakenByTheNextFrameAndHandedOutOnce() throws Exception {
        // Queued behind the view's own size, which the GL thread may not have set yet.
        CountDownLatch sized = new CountDownLatch(1);
        // The latch keeps the frames below from running before the 2 by 1 size is set.
        MainAct.surface.queueEvent(() -> {
            renderer.SetWH(2, 1);
            sized.countDown();
        });
        assertTrue(sized.await(5, TimeUnit.SECONDS));
        // Only glReadPixels does anything: it writes two pixels into the buffer passed as its
        // seventh argument, and every other GL call returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                ((IntBuffer) args[6]).put(new int[]{0xff0000ff, 0xff00ff00});
            }
            return null;
        });
        renderer.onDrawFrame(gl);
        // No shot was asked for, so the frame stores none.
        assertNull(renderer.getScreenshot());
        renderer.setScreenshotOn();
        renderer.onDrawFrame(gl);
        Bitmap shot = renderer.getScreenshot();
        assertEquals(2, shot.getWidth());
        // The renderer turns the read value 0xff0000ff into the pixel 0xffff0000 at (0, 0).
        assertEquals(0xffff0000, shot.getPixel(0, 0));
        // A second get returns null, because each shot is handed out once.
        assertNull(renderer.getScreenshot());
    }
}
