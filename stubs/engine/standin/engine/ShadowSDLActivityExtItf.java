/*
 * Stand-in for the SDL extensions behind app.myapp.SDLActivityExtItf (see Engine): mouse pad,
 * screen fitting, zoom and overlay settings, kept and readable; the screen size while running.
 */
package standin.engine;

import app.myapp.SDLActivityExtItf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Most setters only store their arguments in fields of the shared Engine, and clearScreen and
 * repaintScreen only count their calls. The zoom calls go through Engine's own setZoomFactor and
 * zoomStep, with setScreenFitZoomOff passing zero for both axes.
 */
@Implements(value = SDLActivityExtItf.class, isInAndroidSdk = false)
public class ShadowSDLActivityExtItf {

    @Implementation
    protected static void setMultiWindowMode(boolean flag) {
        Engine.get().multiWindowMode = flag;
    }

    @Implementation
    protected static void setMousePadUseBackgroundColor(boolean flag) {
        Engine.get().mousePadBackColor = flag;
    }

    @Implementation
    protected static void setMousePadKeyPadEnabled(boolean flag) {
        Engine.get().mousePadKeyPad = flag;
    }

    @Implementation
    protected static void setMousePadEnabled(boolean flag) {
        Engine.get().mousePadEnabled = flag;
    }

    @Implementation
    protected static void setMousePadClickOnScreenEnabled(boolean flag) {
        Engine.get().mousePadClickOnScreen = flag;
    }

    @Implementation
    protected static void setMousePadPlugged(boolean mouse, boolean pad, int interval, boolean useHandle) {
        Engine e = Engine.get();
        e.mousePadPluggedMouse = mouse;
        e.mousePadPluggedPad = pad;
        e.mousePadMode = interval;
        e.mousePadUseHandle = useHandle;
    }

    @Implementation
    protected static int getSdlScreenW() {
        return Engine.get().getScreenWidth();
    }

    @Implementation
    protected static int getSdlScreenH() {
        return Engine.get().getScreenHeight();
    }

    @Implementation
    protected static void clearScreen() {
        Engine.get().clearScreens++;
    }

    @Implementation
    protected static void repaintScreen() {
        Engine.get().repaints++;
    }

    @Implementation
    protected static void setAlphaDisplay(int alpha) {
        Engine.get().alphaDisplay = alpha;
    }

    @Implementation
    protected static void setZoomQuality(int quality) {
        Engine.get().zoomQuality = quality;
    }

    @Implementation
    protected static void setScreenFitting(int s) {
        Engine.get().setScreenFitting(s);
    }

    @Implementation
    protected static void setScreenFitZoomIn() {
        Engine.get().zoomStep(1);
    }

    @Implementation
    protected static void setScreenFitZoomOut() {
        Engine.get().zoomStep(-1);
    }

    @Implementation
    protected static void setScreenFitZoomOff() {
        Engine.get().setZoomFactor(0, 0);
    }

    @Implementation
    protected static void setZoomFactor(float zoomH, float zoomV) {
        Engine.get().setZoomFactor(zoomH, zoomV);
    }

    @Implementation
    protected static float getZoomFactorH() {
        return Engine.get().zoomH;
    }

    @Implementation
    protected static float getZoomFactorV() {
        return Engine.get().zoomV;
    }

    @Resetter
    public static void reset() {
        Engine.reset();
    }
}
