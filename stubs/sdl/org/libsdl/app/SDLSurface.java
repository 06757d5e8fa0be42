/*
 * Stand-in for SDL's Java glue (org.libsdl.app): the surface the engine draws on, which passes
 * its keys and touches to the engine's natives. Only the members that the app calls or
 * overrides.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * Passes key presses and touches straight to SDLActivity's static natives.
 */
public class SDLSurface extends SurfaceView implements View.OnKeyListener, View.OnTouchListener {

    public SDLSurface(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(this);
        setOnTouchListener(this);
    }

    /** Turns the relative (captured) mouse off. */
    public void disableRelativeMouse() {
        SDLActivity.mRelativeMouse = false;
    }

    /** Turns the relative (captured) mouse on. */
    public void enableRelativeMouse() {
        SDLActivity.mRelativeMouse = true;
    }

    /** Keys go to the engine, down and up; BACK is left to the activity (it opens the menu). */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            SDLActivity.onNativeKeyDown(keyCode);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            SDLActivity.onNativeKeyUp(keyCode);
            return true;
        }
        return false;
    }

    /**
     * Touches go to the engine as mouse events: a mouse's own buttons, a finger as the primary
     * button while it is down.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int buttons = event.getButtonState();
        // A finger becomes a primary-button mouse event here, whereas SDL's own surface sends
        // fingers to the engine as touch events.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE) {
            buttons = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                    ? MotionEvent.BUTTON_PRIMARY : 0;
        }
        SDLActivity.onNativeMouse(buttons, action, event.getX(), event.getY(), SDLActivity.isRelativeMouse());
        return true;
    }
}
