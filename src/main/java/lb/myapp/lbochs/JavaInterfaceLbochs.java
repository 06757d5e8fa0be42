package lb.myapp.lbochs;

import app.myapp.JavaInterface;

/**
 * Static bridge to the native emulator; every method except getDNS is native. Parameter names are
 * dotted paths, e.g. "keyboard_mouse.keyboard.serial_delay".
 */
public class JavaInterfaceLbochs extends JavaInterface{
    public static String getDNS() { return Lbochs.getInstance().getDnsServer(); }
    /**
     * CdromSettings calls this after setting path and status with the setParam methods.
     */
    public static native void updateRuntimeOptions();

    public static native void setParamNum(String n, int val);
    public static native void setParamBool(String n, boolean val);
    public static native void setParamEnum(String n, int val);
    public static native void setParamString(String n, String val);
    public static native void setSdlMixerVolume(int m);
    public static native int getParamNum(String n);
    public static native boolean getParamBool(String n);
    public static native int getParamEnum(String n);
    public static native String getParamString(String n);
    public static native void toggleScreen();
    public static native void handlePause(boolean y);
    public static native boolean getCapsLock();
    public static native boolean getNumLock();
    public static native boolean getScrollLock();
    public static native void setDefaultKeypad(boolean f);
    public static native void sendUserKey();
    public static native void toggleShowIps();
    public static native void toggleShowIpsPerc();
    public static native void reset(boolean hard);
    public static native void saveScreenshot(String n);
    public static native void saveSimState(String n);
    public static native void handleResume();
    /**
     * CdromSettings treats a null result as no CD-ROM configured.
     */
    public static native String getFirstCdrom();
    public static native boolean mtEnabled();
}
