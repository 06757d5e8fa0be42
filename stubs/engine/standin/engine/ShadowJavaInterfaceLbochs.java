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
    protected static void setParamNum(String name, int val) {
        Engine.get().setParam(name, val);
    }

    @Implementation
    protected static void setParamBool(String name, boolean val) {
        Engine.get().setParam(name, val);
    }

    @Implementation
    protected static void setParamEnum(String name, int val) {
        Engine.get().setParam(name, val);
    }

    @Implementation
    protected static void setParamString(String name, String val) {
        Engine.get().setParam(name, val == null ? "" : val);
    }

    @Implementation
    protected static void setSdlMixerVolume(int volume) {
        Engine.get().mixerVolume = volume;
    }

    @Implementation
    protected static int getParamNum(String name) {
        return Engine.get().getParamNum(name);
    }

    @Implementation
    protected static boolean getParamBool(String name) {
        return Engine.get().getParamBool(name);
    }

    @Implementation
    protected static int getParamEnum(String name) {
        return Engine.get().getParamNum(name);
    }

    @Implementation
    protected static String getParamString(String name) {
        return Engine.get().getParamString(name);
    }

    @Implementation
    protected static void toggleScreen() {
        Engine e = Engine.get();
        e.showStatusBar = !e.showStatusBar;
    }

    @Implementation
    protected static void handlePause(boolean runInBackground) {
        Engine e = Engine.get();
        e.runInBackground = runInBackground;
        e.paused = !runInBackground; // running in background keeps the machine going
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
    protected static void setDefaultKeypad(boolean fullKeypad) {
        Engine.get().defaultKeypad = fullKeypad;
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
        // Nothing reboots in this stub: the call counts the reset and clears the lock keys and
        // display toggles, whereas a Bochs reset restarts the emulated machine.
        Engine.get().reset(hard);
    }

    @Implementation
    protected static void saveScreenshot(String name) {
        Engine.get().saveScreenshot(name);
    }

    @Implementation
    protected static void saveSimState(String dir) {
        // The checkpoint here keeps only parameters and lock keys, unlike a Bochs save state,
        // which holds memory and device state.
        Engine.get().saveSimState(dir);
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
