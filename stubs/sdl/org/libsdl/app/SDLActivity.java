/*
 * Stand-in for SDL's Java glue (org.libsdl.app): the activity that hosts the emulator's surface
 * and talks to the native engine. SDL's own glue is not part of this project; this class has only
 * the members that the app calls or overrides, written from those callers. Its `native` methods
 * are the engine's: under Robolectric the engine stand-in (stubs/engine) implements them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Hosts an SDLSurface in a RelativeLayout and calls the engine's natives along the activity
 * lifecycle: load in onCreate, a single start from onCreateGoOn, resume and pause, quit in
 * onDestroy. Engine requests reach the main thread through commandHandler or runOnUiThread, always
 * by way of the static mSingleton.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Where the engine stands: not yet resumed, running, or paused. */
    public enum NativeState { INIT, RESUMED, PAUSED }

    /** The running activity, set in onCreate. */
    protected static SDLActivity mSingleton;

    /**
     * Relative (captured) mouse: the surface's enableRelativeMouse() turns it on,
     * disableRelativeMouse() off.
     */
    static boolean mRelativeMouse;

    /** The view group that holds the surface (built by createLayout). */
    protected ViewGroup mLayout;

    /** Kept by onResume / onPause (and by window focus). */
    protected NativeState mCurrentNativeState = NativeState.INIT;

    private SDLSurface mSurface;
    private Handler commandHandler;
    private boolean mBusy;
    private boolean mResumed;
    private boolean mEngineStarted;

    // ---- the engine (native) ----

    /** Takes the libraries getLibraries() names (the engine stand-in is the library). */
    static native void nativeLoadLibraries(String[] libraries);
    /** Starts the engine's main with these arguments; the engine runs on a thread of its own. */
    static native void nativeStartMain(String[] arguments);
    static native void nativePause();
    static native void nativeResume();
    static native void nativeQuit();

    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
    public static native void onNativeMouse(int button, int action, float x, float y, boolean relative);

    // ---- what the app uses ----

    public static SDLActivity getSingleton() {
        return mSingleton;
    }

    public Activity getActivity() {
        return this;
    }

    public SDLSurface getSurface() {
        return mSurface;
    }

    public SDLSurface createSurface() {
        return new SDLSurface(getApplication());
    }

    /** Puts the surface into a layout and shows it. */
    protected void createLayout() {
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** The native libraries, SDL's first. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    /** The arguments of the engine's main. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mRelativeMouse = false;
        mCurrentNativeState = NativeState.INIT;
        commandHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (isDestroyed()) return;
                if (!handleCommand(msg)) Log.w(TAG, "unhandled command " + msg.arg1);
            }
        };
        // SDL's own onCreate loads each named library from Java with System.loadLibrary and shows
        // an error dialog when one fails; here the names only pass to a native call.
        nativeLoadLibraries(getLibraries());
        mSurface = createSurface();
        createLayout();
        // The screen follows the soft keyboard or not, as onLayoutChanged answers.
        mLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                applyKeyboardSettings(true);
            }
        });
        mSurface.requestFocus();
    }

    /**
     * Starts the engine with getArguments(). The start is posted to the main looper, so the
     * arguments are read once the subclasses' onCreateGoOn has finished (Lbochs sets the
     * checkpoint path, which getArguments reads, after calling this). Only the first call starts.
     */
    protected void onCreateGoOn() {
        if (mEngineStarted) return;
        mEngineStarted = true;
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                nativeStartMain(getArguments());
            }
        });
    }

    /** Sends a command to the main thread: handleCommand gets a Message with arg1 = command, obj = data. */
    public boolean sendCommand(int command, Object data) {
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return commandHandler.sendMessage(msg);
    }

    /** Handles a command sent with sendCommand; true when handled. */
    protected boolean handleCommand(Message msg) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        mCurrentNativeState = NativeState.RESUMED;
        nativeResume();
        if (mSurface != null) mSurface.requestFocus();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        mCurrentNativeState = NativeState.PAUSED;
        if (!isRunInBackground()) nativePause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mResumed) {
                mCurrentNativeState = NativeState.RESUMED;
                nativeResume();
            }
        } else if (!isRunInBackground()) {
            mCurrentNativeState = NativeState.PAUSED;
            nativePause();
        }
    }

    @Override
    protected void onDestroy() {
        // Only nativeQuit is called here, whereas SDL's own onDestroy first sends the engine a
        // quit event and waits for its main thread to end.
        nativeQuit();
        super.onDestroy();
    }

    /** Input is ignored while busy. */
    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mBusy) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mBusy) return true;
        return super.dispatchTouchEvent(event);
    }

    /** Whether the engine keeps running while the activity is paused. */
    protected boolean isRunInBackground() {
        return false;
    }

    public static boolean isRelativeMouse() {
        return mRelativeMouse;
    }

    /**
     * The engine asks for the relative (captured) mouse: the surface's enableRelativeMouse() turns
     * it on, disableRelativeMouse() off.
     */
    public static void setRelativeMouseEnabled(final boolean enabled) {
        final SDLActivity activity = mSingleton;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDLSurface surface = activity.getSurface();
                if (surface == null) return;
                mRelativeMouse = enabled;
                if (enabled) surface.enableRelativeMouse(); else surface.disableRelativeMouse();
            }
        });
    }

    public PointerIcon getSDLPointerIcon() {
        return PointerIcon.getSystemIcon(this, PointerIcon.TYPE_DEFAULT);
    }

    /** The engine has ended: the activity finishes (on the main thread). */
    public static void handleNativeExit() {
        final SDLActivity activity = mSingleton;
        if (activity == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.finish();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    /** The engine asks for an orientation that suits its window (see setOrientationBis). */
    public static void setOrientation(final int w, final int h, final boolean resizable, final String hint) {
        final SDLActivity activity = mSingleton;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setOrientationBis(w, h, resizable, hint);
            }
        });
    }

    /** A window that can't be resized keeps the orientation of its shape. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // The hint is never read here, and a resizable window leaves the orientation unchanged,
        // whereas SDL's own version picks the orientation from the hint's listed orientations.
        if (resizable) return;
        setRequestedOrientation(w > h
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /** Asked when the layout changes: does the screen follow (resize with) the soft keyboard? */
    protected boolean onLayoutChanged() {
        return true;
    }

    /**
     * Applies onLayoutChanged()'s answer to the window's soft-input mode: resize when the screen
     * follows the soft keyboard, nothing otherwise. fromLayout is true when a layout change asks;
     * a direct call (false) also lays the screen out again.
     */
    protected void applyKeyboardSettings(boolean fromLayout) {
        int adjust = onLayoutChanged()
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        int mode = getWindow().getAttributes().softInputMode;
        if ((mode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) != adjust) {
            getWindow().setSoftInputMode((mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | adjust);
        }
        if (!fromLayout && mLayout != null) mLayout.requestLayout();
    }
}
