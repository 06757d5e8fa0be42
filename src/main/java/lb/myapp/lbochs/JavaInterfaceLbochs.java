/*
 * Static bridge between the UI and the native emulator: every method except getDNS is declared
 * native and is implemented in the loaded library through JNI.
 */
package lb.myapp.lbochs;

import app.myapp.JavaInterface;

public class JavaInterfaceLbochs extends JavaInterface{
    /**
     * Implemented in Java; it reads the DNS server string from the Lbochs singleton at call time.
     */
    public static String getDNS() { return Lbochs.getInstance().getDnsServer(); }
    public static native void updateRuntimeOptions();

    /**
     * Parameters are addressed by dotted names such as "keyboard_mouse.keyboard.paste_delay";
     * CdromSettings calls updateRuntimeOptions after setting them.
     */
    public static native void setParamNum(String name, int val);
    public static native void setParamBool(String name, boolean val);
    public static native void setParamEnum(String name, int val);
    public static native void setParamString(String name, String val);
    public static native void setSdlMixerVolume(int volume);
    public static native int getParamNum(String name);
    public static native boolean getParamBool(String name);
    public static native int getParamEnum(String name);
    public static native String getParamString(String name);
    public static native void toggleScreen();
    public static native void handlePause(boolean runInBackground);
    public static native boolean getCapsLock();
    public static native boolean getNumLock();
    public static native boolean getScrollLock();
    public static native void setDefaultKeypad(boolean fullKeypad);
    public static native void sendUserKey();
    public static native void toggleShowIps();
    public static native void toggleShowIpsPerc();
    public static native void reset(boolean hard);
    public static native void saveScreenshot(String name);
    public static native void saveSimState(String dir);
    public static native void handleResume();
    public static native String getFirstCdrom();
    public static native boolean mtEnabled();
}
