/*
 * Exercises the on-screen PC keyboard inside the running app. It launches the launcher activity,
 * finds the keyboard view and drives it with synthetic touches or dispatched key events. It then
 * reads back the engine's key log, the dots drawn on keys, and the layout resource each Keyboard
 * was built from. keys() keeps a cursor into the log, so each call returns only what arrived since
 * the previous one; tests call it once first to skip start-up keys. The layout test installs
 * LayoutShadow and changes screen qualifiers to step through orientation, size and aspect.
 */
package lb.myapp.pckeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.myapp.SdlOptionsActivity;
import lb.myapp.lbochs.R;
import standin.engine.Engine;

/** The PC keyboard on the app's screen, its keys, modifiers, locks and layouts. */
@RunWith(RobolectricTestRunner.class)
public class PcKeyboardTest {
    /**
     * Typed by wildcard because the activity class is loaded by name.
     */
    private ActivityController<? extends Activity> controller;
    private SdlOptionsActivity app;
    private PcKeyboardView view;
    /**
     * Index into the engine's key log up to which keys() has already returned entries.
     */
    private int logStart;

    /** The app's start, as lb.myapp.lbochs.TestApp does it: permissions granted, launcher intent. */
    private void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        shadowOf(context).grantPermissions(pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The activity is loaded by name and built from the launcher intent, like any user start.
        controller = Robolectric.buildActivity(Class.forName("lb.myapp.lbochs.Lbochs").asSubclass(Activity.class),
                pm.getLaunchIntentForPackage(context.getPackageName())).setup();
        app = (SdlOptionsActivity) controller.get();
        view = app.findViewById(R.id.keyboardview);
        // Waits for up to 500 rounds of about 10 ms for view.controller to be set, which the tests
        // take as the keyboard being ready.
        for (int i = 0; i < 500 && view.controller == null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    private static void idle() {
        // A plain idle runs only what is due now, so delayed key releases stay pending until a
        // test advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Keyboard.Key key(int code) {
        // Matches on the key's first code only, and the first match wins.
        for (Keyboard.Key key : view.getKeyboard().getKeys()) if (key.codes[0] == code) return key;
        throw new AssertionError("no key " + code);
    }

    /** A finger taps the key. */
    private void tap(int code) {
        Keyboard.Key key = key(code);
        // Key coordinates are relative to the keyboard, so the padding is added to hit the centre;
        // e.g. a key at x=10 with width 40 and left padding 5 is tapped at x=35.
        float x = key.x + key.width / 2f + view.getPaddingLeft(), y = key.y + key.height / 2f + view.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down; both go straight to onTouchEvent.
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** What the engine got since the last call. */
    private List<String> keys() {
        List<String> log = Engine.get().getKeyLog();
        // The returned list is a view of the log from logStart on, and logStart then moves to the
        // end so the next call starts after it.
        List<String> recent = log.subList(logStart, log.size());
        logStart = log.size();
        return recent;
    }

    /** The color of the dot drawn on the key, null when none. */
    private Integer dot(int code) {
        final Integer[] color = {null};
        // Only drawCircle is overridden, to record the paint colour; if several circles are drawn,
        // the last one is reported.
        view.drawKeyIcon(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                color[0] = paint.getColor();
            }
        }, key(code));
        return color[0];
    }

    @Test
    public void keysReachTheEngineAndLockKeysLightTheirDots() throws Exception {
        start();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Discards the keys sent during start-up.
        keys();
        tap(KeyEvent.KEYCODE_A);
        // The log records Android key codes: KEYCODE_A arrives as 29.
        assertEquals(Arrays.asList("down:29", "up:29"), keys());

        // 115, 143 and 116 are Android's caps, num and scroll lock codes, as the engine's lock
        // flags confirm below.
        tap(115);
        tap(143);
        tap(116);
        assertEquals(Arrays.asList("down:115", "up:115", "down:143", "up:143", "down:116", "up:116"), keys());
        Engine e = Engine.get();
        assertTrue(e.capsLock && e.numLock && e.scrollLock);
        // Every active lock draws a dot of the same colour, and caps turned off draws none.
        for (int code : new int[] {115, 143, 116}) assertEquals(Integer.valueOf(0xff00ff00), dot(code));
        tap(115);
        assertFalse(e.capsLock);
        assertNull(dot(115));

        // caps turned on from a hardware keyboard shows once the PC keyboard opens again
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 115));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 115));
        app.toggleKeyboard();
        assertEquals(View.GONE, view.getVisibility());
        app.toggleKeyboard();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Integer.valueOf(0xff00ff00), dot(115));

        // with delayed release a key goes up at the next press, or 250 ms after its own
        app.setDelayedKeyRelease(true);
        keys();
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A goes down at 0 ms, and B at 100 ms releases A first. At 300 ms B is only 200 ms old,
        // so only its down is logged; the one-second idle then passes its 250 ms and sends its up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("down:29", "up:29", "down:30"), keys());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("up:30"), keys());
    }

    @Test
    public void modifiersLatchInEachMetaMode() throws Exception {
        start();
        keys();
        // auto release (the default): shift is held until the next key is released
        tap(59);
        assertEquals(Arrays.asList("down:59"), keys());
        // A shift latched under auto release draws one colour; a ctrl held without auto release,
        // below, draws another.
        assertEquals(Integer.valueOf(0xffffff00), dot(59));
        tap(KeyEvent.KEYCODE_A);
        // The latched shift goes up only after the next key's up.
        assertEquals(Arrays.asList("down:29", "up:29", "up:59"), keys());
        assertNull(dot(59));

        // no auto release: ctrl is held until pressed again
        tap(555002);
        assertEquals("Meta keys NO auto release", ShadowToast.getTextOfLatestToast());
        tap(113);
        tap(KeyEvent.KEYCODE_A);
        assertEquals(Arrays.asList("down:113", "down:29", "up:29"), keys());
        assertEquals(Integer.valueOf(0xffff00ff), dot(113));
        tap(113);
        assertEquals(Arrays.asList("up:113"), keys());
        // leaving the mode releases what is held
        tap(57);
        tap(555002);
        assertEquals("Meta keys as normal keys", ShadowToast.getTextOfLatestToast());
        // 57 went down when tapped, and its up came only with the mode switch.
        assertEquals(Arrays.asList("down:57", "up:57"), keys());

        // as normal keys
        tap(60);
        assertEquals(Arrays.asList("down:60", "up:60"), keys());
        // As normal keys, a modifier goes down and up at once and draws no dot.
        assertNull(dot(60));
        tap(555002);
        assertEquals("Meta keys auto release", ShadowToast.getTextOfLatestToast());
        tap(114);
        tap(KeyEvent.KEYCODE_B);
        // Back under auto release, 114 is held around B and released after it.
        assertEquals(Arrays.asList("down:114", "down:30", "up:30", "up:114"), keys());
    }

    /** Records the layout each keyboard is built from (the layouts' files are alike here). */
    @Implements(Keyboard.class)
    public static class LayoutShadow {
        /**
         * Static, so the test can read the id after a Keyboard is built.
         */
        static int last;
        @RealObject
        Keyboard real;

        @Implementation
        protected void __constructor__(Context context, int layout) {
            // Records the layout, then runs the real constructor with the same arguments so the
            // keyboard is built as usual.
            last = layout;
            Shadow.invokeConstructor(Keyboard.class, real, ClassParameter.from(Context.class, context),
                    ClassParameter.from(int.class, layout));
        }
    }

    private void screen(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Hands the new configuration to the activity as a rotation would, then runs 200 ms of
        // looper time for the work it posts.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    @Test
    @Config(shadows = LayoutShadow.class)
    public void layoutFollowsOrientationSizeAndAspect() throws Exception {
        start(); // a 3.6" phone, 320x470 dp, nearer 4:3
        assertEquals(R.xml.pc_keyboard_v1_43, LayoutShadow.last);
        // 555001 swaps the v1 layout for v2 and keeps the aspect suffix.
        tap(555001);
        assertEquals(R.xml.pc_keyboard_v2_43, LayoutShadow.last);
        assertEquals(View.VISIBLE, view.getVisibility());

        app.toggleKeyboard();
        app.toggleKeyboard(); // opened by the user: kept open across a rotation
        Keyboard before = view.getKeyboard();
        // "+land" adds to the current qualifiers; the same layout id is rebuilt as a new Keyboard
        // object.
        screen("+land");
        assertEquals(R.xml.pc_keyboard_v2_43, LayoutShadow.last);
        assertTrue(before != view.getKeyboard());
        assertEquals(View.VISIBLE, view.getVisibility());

        controller.pause().stop().destroy();
        // The qualifiers are set before start, so the new activity comes up as the tablet.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land"); // a 9.4" tablet, 16:10
        start();
        assertEquals(R.xml.pc_keyboard_v1bs, LayoutShadow.last);
        tap(555001);
        assertEquals(R.xml.pc_keyboard_v2bs, LayoutShadow.last);
        // Both later windows are portrait and differ only in aspect, 1.6 against about 1.33, and
        // that alone picks v2x or v2x_43.
        screen("w800dp-h1280dp-port");
        assertEquals(R.xml.pc_keyboard_v2x, LayoutShadow.last);
        screen("w768dp-h1024dp-port"); // a 4:3 window
        assertEquals(R.xml.pc_keyboard_v2x_43, LayoutShadow.last);
    }
}
