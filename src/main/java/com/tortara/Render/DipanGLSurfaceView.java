/*
 * Hosts the game's native renderer in a GL view that draws only on request, and passes calls both
 * ways between Android and that renderer. Screen size, touches and memory trims arrive on the UI
 * thread and are queued to the GL thread through queueEvent, so the renderer's calls run there.
 * The static methods serve the engine: they build edit boxes and dialogs on the UI thread and send
 * their results back through the same queue. Static callbacks reach the live view and renderer
 * through MainAct.surface, so MainAct.onCreate must have run first. The text boxes are laid over
 * the view in its parent FrameLayout.
 */
package com.tortara.Render;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gametrend.btw.R;
import com.tortara.platform.YTUUID;
import com.tortara.rome.MainAct;

/**
 * The game's GL view: owns the renderer and hands it the screen's size, touches, text input and
 * alerts. Calls into the renderer run on the GL thread, views are made on the UI thread.
 */
public class DipanGLSurfaceView extends GLSurfaceView {
    /**
     * Package-visible so the static callbacks and the tests can reach it as
     * MainAct.surface.mRenderer; the callbacks here call it only from tasks queued to the GL
     * thread.
     */
    final NdkGLRenderer mRenderer;

    // The engine's text boxes, by the engine's id
    private static final SparseArray<EditText> sInputs = new SparseArray<EditText>();

    public DipanGLSurfaceView(Context context) {
        super(context);
        mRenderer = new NdkGLRenderer();
        // MainAct.dipanMainAct must already be set, since YTUUID.getUUID reads it; the renderer
        // gets the APK path, the package name, that id and the system's HTTP user agent.
        mRenderer.SetPackPath(context.getApplicationInfo().sourceDir, context.getPackageName(),
                YTUUID.getUUID(MainAct.dipanMainAct), System.getProperty("http.agent"));
        // setRenderer starts the GL thread and setRenderMode talks to that thread, so this order
        // must stay.
        setRenderer(mRenderer);
        // The engine and the screenshot ask for frames through renderscreen.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void render() {
        // May be called from any thread; GLSurfaceView draws one frame soon after.
        requestRender();
    }

    public static void renderscreen() {
        // Static entry for the engine; it needs MainAct.surface, which exists only after
        // MainAct.onCreate.
        MainAct.surface.render();
    }

    private static void runOnRenderer(Runnable task) {
        // Queued tasks run on the GL thread in the order they were queued, so a box's text updates
        // reach the renderer before its final inputRect.
        MainAct.surface.queueEvent(task);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        queueEvent(new Runnable() {
            public void run() {
                // Runs after any task queued earlier; until it runs, the renderer still has the
                // old size.
                mRenderer.SetWH(w, h);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each pointer in the event becomes one renderer call. For POINTER_DOWN and POINTER_UP,
        // only the pointer at the action index keeps that action and the others are sent as MOVE:
        // POINTER_DOWN (5) at index 1, with pointer 3 at (10,20) and pointer 4 at (30,40), gives
        // [2, 3, 10, 20] and [5, 4, 30, 40]. DOWN, MOVE, UP and CANCEL go to every pointer
        // unchanged.
        int masked = event.getActionMasked();
        boolean onePointer = masked == MotionEvent.ACTION_POINTER_DOWN || masked == MotionEvent.ACTION_POINTER_UP;
        for (int i = 0; i < event.getPointerCount(); i++) {
            // A second finger going down or up moves none of the others.
            final int action = onePointer && i != event.getActionIndex() ? MotionEvent.ACTION_MOVE : masked;
            // The id, not the index i, follows a finger through the gesture; the values are copied
            // out now because the task runs after dispatch returns.
            final int pid = event.getPointerId(i);
            final float x = event.getX(i);
            final float y = event.getY(i);
            queueEvent(new Runnable() {
                public void run() {
                    mRenderer.handleTouchEvent(action, pid, x, y);
                }
            });
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void MemoryWarning(final int level) {
        queueEvent(new Runnable() {
            public void run() {
                // The trim level from MainAct.onTrimMemory is passed on unchanged.
                mRenderer.MemoryWarning(level);
            }
        });
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for a package the manager cannot find.
            return 0;
        }
    }

    public static String getUpdateUrl(int index) {
        // The index must lie inside the update_url array, or the array access throws.
        return MainAct.dipanMainAct.getResources().getStringArray(R.array.update_url)[index];
    }

    private static FrameLayout.LayoutParams boxParams(int x, int y, int w, int h) {
        // w and h are the box's size in pixels, and the margins put its top-left corner at x, y
        // inside the parent FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    public static void NdkCreateInput(final int id, final int type, final int inputType, final String font, final int fontSize,
                                      final int color, final int isLine, final int x, final int y, final int w, final int h,
                                      final String text, final String hint, final int num, final int isEnter) {
        // All view work happens in this UI-thread task, so the engine may call from its own
        // thread; the call returns before the box exists.
        MainAct.dipanMainAct.runOnUiThread(new Runnable() {
            public void run() {
                final EditText edit = new EditText(MainAct.dipanMainAct);
                // 0 means plain text; any other value is used as the InputType flags unchanged.
                edit.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
                edit.setSingleLine(isLine == 1);
                edit.setTypeface(Typeface.create(font, Typeface.NORMAL));
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // The alpha byte is forced on, so 0x336699 becomes the opaque 0xff336699.
                edit.setTextColor(0xff000000 | color);
                if (num > 0) {
                    // Only a positive num caps the length; the filter is set before the text, so
                    // an initial text longer than num is cut too.
                    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(num)});
                }
                edit.setText(text);
                edit.setHint(hint);
                // Added after setText, so the initial text is not reported; each later change,
                // including a setText from NdkResetInput, sends the whole text and its length in
                // UTF-16 units: typing until the box holds Ann sends (Ann, 3).
                edit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Copied here on the UI thread, since the Editable keeps changing after
                        // this returns.
                        final String typed = s.toString();
                        runOnRenderer(new Runnable() {
                            public void run() {
                                MainAct.surface.mRenderer.InsertText(typed, typed.length());
                            }
                        });
                    }
                });
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // event is null for plain IME actions, hence the check; the enter key
                        // counts only when the box was made with isEnter 1.
                        boolean enter = isEnter == 1 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                        // Returning false leaves other actions to the default handling.
                        if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                            return false;
                        }
                        // The size comes from the current layout params, so a size set by
                        // NdkResetInput is the one reported.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
                        final int bw = params.width;
                        final int bh = params.height;
                        final String finished = edit.getText().toString();
                        // The box leaves both the map and the layout, so a later NdkResetInput for
                        // this id does nothing.
                        sInputs.remove(id);
                        ((FrameLayout) edit.getParent()).removeView(edit);
                        // Queued behind the text updates, the engine gets the type, the box's
                        // width and height, and the final text, e.g. (2, 300, 60, Ann).
                        runOnRenderer(new Runnable() {
                            public void run() {
                                MainAct.surface.mRenderer.inputRect(type, bw, bh, finished);
                            }
                        });
                        return true;
                    }
                });
                // The surface's parent must be a FrameLayout, as MainAct builds it; the box lands
                // above the surface, at child index 1 when it is the only box.
                sInputs.put(id, edit);
                ((FrameLayout) MainAct.surface.getParent()).addView(edit, boxParams(x, y, w, h));
                edit.requestFocus();
            }
        });
    }

    public static void NdkResetInput(final int id, int type, final int x, final int y, final int w, final int h, final String text) {
        MainAct.dipanMainAct.runOnUiThread(new Runnable() {
            public void run() {
                // A null entry, for an unknown id or a box already finished, is ignored.
                EditText edit = sInputs.get(id);
                if (edit != null) {
                    edit.setLayoutParams(boxParams(x, y, w, h));
                    // setText fires the box's watcher, so the engine gets the new text back
                    // through InsertText.
                    edit.setText(text);
                }
            }
        });
    }

    public static void AlertBox(int ntype, final int nnum1, final int nnum2, int nnum3, final String text) {
        MainAct.dipanMainAct.runOnUiThread(new Runnable() {
            public void run() {
                // The OK button sends nnum1 and nnum2 with two empty strings: AlertBox(1, 7, 8, 0,
                // ...) leads to AppAlertOK(7, 8, "", "") on the GL thread.
                new AlertDialog.Builder(MainAct.dipanMainAct).setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                runOnRenderer(new Runnable() {
                                    public void run() {
                                        MainAct.surface.mRenderer.AppAlertOK(nnum1, nnum2, "", "");
                                    }
                                });
                            }
                        }).show();
            }
        });
    }

    public static double GetMemory(int ntype) {
        ActivityManager am = (ActivityManager) MainAct.dipanMainAct.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // ntype 0 gives the available memory and any other value the total, both in MiB as a
        // double: an availMem of 3221225472 bytes gives 3072.0, and the double divisor keeps any
        // fraction.
        return (ntype == 0 ? info.availMem : info.totalMem) / (1024.0 * 1024.0);
    }
}
