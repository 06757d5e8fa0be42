/*
 * Stand-in for the native side of SDL's Java glue (see Engine): routes SDLActivity's `native`
 * methods to the engine stand-in under Robolectric. It extends ShadowActivity because the shadow
 * of an activity class has to be an activity shadow (Robolectric gives the app's activities
 * this shadow and casts it to ShadowActivity).
 */
package standin.engine;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each native entry point of SDLActivity goes to the shared Engine from Engine.get(), and the
 * resetter calls Engine.reset between tests, so engine state does not carry over.
 */
@Implements(value = SDLActivity.class, isInAndroidSdk = false)
public class ShadowSDLActivity extends ShadowActivity {

    @Implementation
    protected static void nativeLoadLibraries(String[] libraries) {
        Engine.get().loadLibraries(libraries);
    }

    @Implementation
    protected static void nativeStartMain(String[] arguments) {
        Engine.get().startMain(arguments);
    }

    @Implementation
    protected static void nativePause() {
        Engine.get().paused = true;
    }

    @Implementation
    protected static void nativeResume() {
        Engine.get().paused = false;
    }

    @Implementation
    protected static void nativeQuit() {
        Engine.get().stopMain();
    }

    @Implementation
    protected static void onNativeKeyDown(int keycode) {
        Engine.get().keyDown(keycode);
    }

    @Implementation
    protected static void onNativeKeyUp(int keycode) {
        Engine.get().keyUp(keycode);
    }

    @Implementation
    protected static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Engine.get().mouse(button, action, x, y, relative);
    }

    @Resetter
    public static void reset() {
        Engine.reset();
    }
}
