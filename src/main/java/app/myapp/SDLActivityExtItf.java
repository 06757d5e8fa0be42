/*
 * Groups static controls for SDL screen size, clearing and repainting, alpha, zoom and screen
 * fitting, mouse-pad input and multi-window mode, so callers need no instance.
 */
package app.myapp;

/**
 * Static bridge to native code, except that pointer visibility and exit go through SdlOptionsActivity.
 */
public class SDLActivityExtItf {
    /**
     * Needs SdlOptionsActivity.getInstance() to return a live instance; the flag is passed on
     * unchanged.
     */
    public static void setPointerIconVisible( boolean flag) {
        SdlOptionsActivity.getInstance().setPointerVisible( flag);
    }
    public static native void setMultiWindowMode(boolean flag);
    public static native void setMousePadUseBackgroundColor( boolean flag);
    public static native void setMousePadKeyPadEnabled( boolean flag);
    public static native void setMousePadEnabled(boolean flag);
    public static native void setMousePadClickOnScreenEnabled(boolean flag);

    /**
     * Mouse and pad presence, the interval and useHandle are all handed to native code in one
     * call.
     */
    public static native void setMousePadPlugged(boolean mouse, boolean pad, int interval, boolean useHandle);
    public static native int getSdlScreenW();
    public static native int getSdlScreenH();
    public static native void clearScreen();
    public static native void repaintScreen();
    public static native void setAlphaDisplay( int alpha);

    public static native void setZoomQuality(int quality);
    public static native void setScreenFitting(int s);
    public static native void setScreenFitZoomIn();
    public static native void setScreenFitZoomOut();
    public static native void setScreenFitZoomOff();
    /**
     * Horizontal and vertical factors are set together here and read back separately through
     * getZoomFactorH and getZoomFactorV.
     */
    public static native void setZoomFactor(float zoomH, float zoomV);

    public static native float getZoomFactorH();
    public static native float getZoomFactorV();

    public static void exit(){
        SdlOptionsActivity.getInstance().exitNative();
    }

}
