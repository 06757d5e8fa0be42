/*
 * Stand-in for the emulator core behind lb.myapp.lbochs.JavaInterfaceLbochs (see Engine): the
 * parameter table, run control, checkpoint, screenshot, lock keys and display toggles.
 */
package standin.engine;

import lb.myapp.lbochs.JavaInterfaceLbochs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = JavaInterfaceLbochs.class, isInAndroidSdk = false)
public class ShadowJavaInterfaceLbochs {

    @Implementation
    protected static void updateRuntimeOptions() {
        Engine.get().updateRuntimeOptions();
    }

    @Implementation
    protected static void setParamNum(String n, int val) {
        Engine.get().setParam(n, val);
    }

    @Implementation
    protected static void setParamBool(String n, boolean val) {
        Engine.get().setParam(n, val);
    }

    @Implementation
    protected static void setParamEnum(String n, int val) {
        Engine.get().setParam(n, val);
    }

    @Implementation
    protected static void setParamString(String n, String val) {
        Engine.get().setParam(n, val == null ? "" : val);
    }

    @Implementation
    protected static void setSdlMixerVolume(int m) {
        Engine.get().mixerVolume = m;
    }

    @Implementation
    protected static int getParamNum(String n) {
        return Engine.get().getParamNum(n);
    }

    @Implementation
    protected static boolean getParamBool(String n) {
        return Engine.get().getParamBool(n);
    }

    @Implementation
    protected static int getParamEnum(String n) {
        return Engine.get().getParamNum(n);
    }

    @Implementation
    protected static String getParamString(String n) {
        return Engine.get().getParamString(n);
    }

    @Implementation
    protected static void toggleScreen() {
        Engine e = Engine.get();
        e.showStatusBar = !e.showStatusBar;
    }

    @Implementation
    protected static void handlePause(boolean y) {
        Engine e = Engine.get();
        e.runInBackground = y;
        e.paused = !y; // running in background keeps the machine going
    }

    @Implementation
    protected static boolean getCapsLock() {
        return Engine.get().capsLock;
    }

    @Implementation
    protected static boolean getNumLock() {
        return Engine.get().numLock;
    }

    @Implementation
    protected static boolean getScrollLock() {
        return Engine.get().scrollLock;
    }

    @Implementation
    protected static void setDefaultKeypad(boolean f) {
        Engine.get().defaultKeypad = f;
    }

    @Implementation
    protected static void sendUserKey() {
        Engine.get().sendUserKey();
    }

    @Implementation
    protected static void toggleShowIps() {
        Engine e = Engine.get();
        e.showIps = !e.showIps;
    }

    @Implementation
    protected static void toggleShowIpsPerc() {
        Engine e = Engine.get();
        e.showIpsPerc = !e.showIpsPerc;
    }

    @Implementation
    protected static void reset(boolean hard) {
        Engine.get().reset(hard);
    }

    @Implementation
    protected static void saveScreenshot(String n) {
        Engine.get().saveScreenshot(n);
    }

    @Implementation
    protected static void saveSimState(String n) {
        Engine.get().saveSimState(n);
    }

    @Implementation
    protected static void handleResume() {
        Engine.get().paused = false;
    }

    @Implementation
    protected static String getFirstCdrom() {
        return Engine.get().getFirstCdrom();
    }

    @Implementation
    protected static boolean mtEnabled() {
        return true; // this engine is the GUI-thread build
    }

    @Resetter
    public static void resetEngine() {
        Engine.reset();
    }
}
