/*
 * Robolectric tests open the app's dialog menus through TestApp helpers, click rows by title and
 * then check the activity, the shared Engine singleton and the settings.dat properties file in the
 * app's files directory. A click leaves the menu showing at its current level, so later clicks
 * name rows of that level, and cancel closes it. relaunch runs the full teardown and starts a
 * fresh activity, so a test can check that saved values are read back at start. The private
 * helpers read that file, look up rows of the latest list by title, and search a dialog's views
 * for its seek bar.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import app.myapp.DialogMenu;
import standin.engine.Engine;

/** The main menu, Run Options, Misc. Settings and Screen Options. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Loads settings.dat into a Properties object. FileReader throws if the file has not been
     * written yet, so call this only after an action that saves. Keys missing from the file come
     * back null from getProperty, and tests use that to check that a default value is not stored.
     */
    private static Properties settings(Lbochs a) throws IOException {
        Properties p = new Properties();
        try (FileReader in = new FileReader(new File(a.getFilesDir(), "settings.dat"))) {
            p.load(in);
        }
        return p;
    }

    /** The row of the latest menu whose title is title. */
    private static DialogMenu.Item item(String title) {
        // The title must be in the latest list, or indexOf gives -1. The position in
        // TestApp.items() is used as the adapter position, so the two must list rows in the same
        // order.
        int i = TestApp.items().indexOf(title);
        return (DialogMenu.Item) TestApp.latestAlert().getListView().getAdapter().getItem(i);
    }

    private static Lbochs relaunch() {
        // pause, stop and destroy run the whole shutdown, so anything saved on the way out is on
        // disk before launch(null) starts a new activity with no intent extras.
        TestApp.controller.pause().stop().destroy();
        return TestApp.launch(null);
    }

    private static void closeMenu() {
        // cancel takes the same path as a tap outside the menu, which closes it for good instead
        // of going up a level. idle runs the pending main-looper work so the dismissal is complete
        // before the next assertion.
        TestApp.latestDialog().cancel();
        TestApp.idle();
    }

    @Test
    public void mainMenuKeyboardAndQuit() throws Exception {
        Lbochs a = TestApp.start();
        View keyboard = a.findViewById(R.id.keyboardview);
        TestApp.menu(a);
        assertEquals(Arrays.asList("Quit", "Run Options", "Settings", "Misc. Settings", "Keyboard"), TestApp.items());
        assertEquals(View.VISIBLE, keyboard.getVisibility()); // opened by itself in portrait
        TestApp.click("Keyboard");
        assertEquals(View.GONE, keyboard.getVisibility());
        TestApp.menu(a, "Keyboard");
        assertEquals(View.VISIBLE, keyboard.getVisibility());

        // with the PC keyboard off, Keyboard toggles the system keyboard
        TestApp.menu(a, "Settings", "Options", "PC Keyboard");
        closeMenu();
        // Turning PC Keyboard off in Options hides the app's own keyboard view even though that
        // view was showing.
        assertEquals(View.GONE, keyboard.getVisibility());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        TestApp.menu(a, "Keyboard");
        // With the PC keyboard off, the Keyboard row shows the system soft input through
        // InputMethodManager, and the app's view stays hidden.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(View.GONE, keyboard.getVisibility());

        TestApp.menu(a, "Quit");
        assertEquals("Quit?", shadowOf(TestApp.latestAlert()).getTitle().toString());
        // Negative on the Quit? dialog keeps the activity running, and positive finishes it.
        TestApp.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        TestApp.menu(a, "Quit");
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void runOptionsSuspendResetScreenshot() throws Exception {
        Lbochs a = TestApp.start();
        Engine e = Engine.get();
        TestApp.menu(a, "Run Options");
        assertEquals(Arrays.asList("Suspend", "Reset (Soft)", "Reset (Hard)", "Screenshot"), TestApp.items());
        TestApp.click("Suspend");
        // Suspend saves into the activity's checkpointPath, the engine records that directory, and
        // the state file must exist there as a regular file.
        assertEquals(a.checkpointPath, e.lastCheckpointDir);
        assertTrue(new File(a.checkpointPath, Engine.STATE_FILE).isFile());
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among every dialog shown so far. If none was shown,
        // progress stays null and the next line fails with a NullPointerException, not an
        // assertion error.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        }
        assertEquals("Saving checkpoint...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing()); // closed on 110
        assertFalse(TestApp.latestDialog().isShowing()); // the menu doesn't reopen
        // A key sent after the save shows up in the engine's key log, which shows that input is
        // accepted again.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(e.getKeyLog().contains("down:" + KeyEvent.KEYCODE_A)); // no longer busy

        // resets counts both kinds, so it reads 1 after the soft reset and 2 after the hard one,
        // and lastResetHard tells which kind ran last.
        TestApp.menu(a, "Run Options", "Reset (Soft)");
        assertEquals(1, e.resets);
        assertFalse(e.lastResetHard);
        TestApp.menu(a, "Run Options", "Reset (Hard)");
        assertEquals(2, e.resets);
        assertTrue(e.lastResetHard);

        TestApp.menu(a, "Run Options", "Screenshot");
        // The screenshot name is the app title with each run of whitespace replaced by one
        // underscore, plus .bmp. For example, a title "My PC" would give ".../My_PC.bmp".
        assertTrue(e.lastScreenshot.endsWith("/" + a.appTitle.replaceAll("\\s+", "_") + ".bmp"));
        assertTrue(TestApp.toasts().contains("Screenshot saved"));
    }

    @Test
    public void miscSettingsAppliedAndSaved() throws Exception {
        Lbochs a = TestApp.start();
        Engine e = Engine.get();
        TestApp.menu(a, "Misc. Settings");
        assertEquals(Arrays.asList("Screen Options", "Run In Background", "Keep Screen On", "Screen Rotation",
                "Picture-in-picture", "Mouse Pad", "Tap On Screen", "Key Pad", "Detect Pause"),
                TestApp.items());
        // Each click flips one row from its starting value. Mouse Pad comes last because turning
        // it off rebuilds the level without the Tap On Screen and Key Pad rows, so clicking those
        // afterwards would miss.
        for (String title : new String[] {"Keep Screen On", "Screen Rotation", "Picture-in-picture",
                "Tap On Screen", "Key Pad", "Detect Pause", "Mouse Pad"}) {
            TestApp.click(title);
        }
        // Keep Screen On works through the window flag, not a view property.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With rotation turned off, the activity requests portrait, the orientation this test
        // starts in.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(e.mousePadClickOnScreen);
        assertFalse(e.mousePadKeyPad);
        assertFalse(e.mousePadEnabled);
        assertTrue(TestApp.toasts().contains("Mouse Pad disabled"));
        // the misc level is rebuilt without the mouse pad's own rows
        assertEquals(Arrays.asList("Screen Options", "Run In Background", "Keep Screen On", "Screen Rotation",
                "Picture-in-picture", "Mouse Pad", "Detect Pause"), TestApp.items());

        // Each flag toggled above is stored as the text "true" or "false".
        Properties s = settings(a);
        assertEquals("true", s.getProperty("screenOnEnabled"));
        assertEquals("false", s.getProperty("rotationEnabled"));
        assertEquals("false", s.getProperty("pipEnabled"));
        assertEquals("true", s.getProperty("clickOnScreenEnabled"));
        assertEquals("false", s.getProperty("keyPadEnabled"));
        assertEquals("true", s.getProperty("detectPause"));
        assertEquals("false", s.getProperty("mousePadEnabled"));

        // Picture-in-picture back on is saved as the default
        TestApp.click("Picture-in-picture");
        // Turning Picture-in-picture back on removes the key instead of writing true, so a missing
        // key means the default.
        assertNull(settings(a).getProperty("pipEnabled"));
    }

    @Test
    public void runInBackgroundTurnsDetectPauseOff() throws Exception {
        Lbochs a = TestApp.start();
        TestApp.menu(a, "Misc. Settings", "Detect Pause");
        assertTrue(item("Detect Pause").isChecked());
        // Run In Background clears Detect Pause and disables its row, and both changes are saved
        // at once.
        TestApp.click("Run In Background");
        assertTrue(item("Run In Background").isChecked());
        assertFalse(item("Detect Pause").isChecked());
        assertFalse(item("Detect Pause").isEnabled());
        TestApp.click("Detect Pause"); // greyed out: nothing happens
        assertFalse(item("Detect Pause").isChecked());
        assertEquals("false", settings(a).getProperty("detectPause"));
        assertEquals("true", settings(a).getProperty("runInBackground"));

        closeMenu();
        // The activity is paused and stopped, but the engine is not paused because it runs in the
        // background.
        TestApp.controller.pause().stop();
        assertTrue(Engine.get().runInBackground);
        assertFalse(Engine.get().paused);

        // a stored Detect Pause is overruled at the next start
        Properties s = settings(a);
        // Writes detectPause=true straight into the file, to check that Run In Background
        // overrules the stored value when the app starts.
        s.setProperty("detectPause", "true");
        try (java.io.FileWriter out = new java.io.FileWriter(new File(a.getFilesDir(), "settings.dat"))) {
            s.store(out, null);
        }
        a = relaunch();
        TestApp.menu(a, "Misc. Settings");
        assertFalse(item("Detect Pause").isChecked());
        assertFalse(item("Detect Pause").isEnabled());
    }

    @Test
    public void screenOptions() throws Exception {
        Lbochs a = TestApp.start();
        Engine e = Engine.get();
        TestApp.menu(a, "Misc. Settings", "Screen Options");
        assertEquals(Arrays.asList("Screen Fitting", "Quality Zoom", "Controls Overlay", "Keys Background",
                "Zoom In", "Zoom Out", "Zoom Off"), TestApp.items());
        // Quality Zoom sets zoomQuality to 1, and Keys Background clears mousePadBackColor.
        TestApp.click("Quality Zoom");
        TestApp.click("Keys Background");
        assertEquals(1, e.zoomQuality);
        assertFalse(e.mousePadBackColor);

        // Keeps the menu dialog because Controls Overlay opens its seek bar dialog on top of the
        // menu, which stays open and has to be cancelled by hand.
        Dialog menu = TestApp.latestDialog();
        TestApp.click("Controls Overlay");
        SeekBar bar = find((ViewGroup) TestApp.latestAlert().getWindow().getDecorView());
        // Calls the change listener directly with fromUser true, as a drag would. Position 3 gives
        // an alpha of 96.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(96, e.alphaDisplay);
        menu.cancel(); // the menu stayed open behind the dialog
        TestApp.idle();
        TestApp.menu(a, "Misc. Settings", "Screen Options");
        menu = TestApp.latestDialog();
        TestApp.click("Controls Overlay");
        bar = find((ViewGroup) TestApp.latestAlert().getWindow().getDecorView());
        // The reopened dialog starts at the stored position 3. Position 8 then gives 255, the
        // highest alpha.
        assertEquals(3, bar.getProgress());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 8, true);
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(255, e.alphaDisplay); // capped
        menu.cancel();
        TestApp.idle();

        TestApp.menu(a, "Misc. Settings", "Screen Options", "Zoom In");
        // One Zoom In step from 1 gives 1.1, which is saved as the text "1.1".
        assertEquals(1.1f, e.zoomH, 1e-6);
        assertEquals("1.1", settings(a).getProperty("zoomFactorH"));
        TestApp.click("Screen Fitting");
        assertEquals(Arrays.asList("Smart", "Shrink Only", "Full Screen", "Original"), TestApp.items());
        assertTrue(item("Smart").isChecked());
        // Original sets fitting 0, puts the zoom back to 1 and shows a toast. The menu then
        // returns to Screen Options without the zoom rows.
        TestApp.click("Original");
        assertEquals(0, e.screenFitting);
        assertEquals(1f, e.zoomH, 1e-6);
        assertTrue(TestApp.toasts().contains("Original Size"));
        // back to the screen options, which offer no zoom with the Original fitting
        assertEquals(Arrays.asList("Screen Fitting", "Quality Zoom", "Controls Overlay", "Keys Background"),
                TestApp.items());

        Properties s = settings(a);
        assertEquals("1", s.getProperty("zoomQuality"));
        assertEquals("false", s.getProperty("mousePadBackColor"));
        assertEquals("255", s.getProperty("alphaDisplay"));
        assertEquals("0", s.getProperty("fittingType"));
        // When the zoom is back at 1, both zoom keys are removed instead of being saved.
        assertNull(s.getProperty("zoomFactorH"));
        assertNull(s.getProperty("zoomFactorV"));
    }

    /**
     * Depth-first search that returns the first SeekBar in child order, or null if there is none.
     * A subgroup that contains a bar is searched twice, once to test and once to return the bar.
     */
    private static SeekBar find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof SeekBar) return (SeekBar) v;
            if (v instanceof ViewGroup && find((ViewGroup) v) != null) return find((ViewGroup) v);
        }
        return null;
    }

    @Test
    public void zoomSavedAndRestored() throws Exception {
        Lbochs a = TestApp.start();
        TestApp.menu(a, "Misc. Settings", "Screen Options", "Zoom In");
        // Zoom In three times from 1 gives 1.1, 1.2 and 1.3, and Zoom Out steps back to 1.2.
        TestApp.click("Zoom In");
        TestApp.click("Zoom In");
        TestApp.click("Zoom Out");
        assertEquals(1.2f, Engine.get().zoomH, 1e-6);
        a = relaunch();
        // Both the horizontal and the vertical factor are restored at the next launch.
        assertEquals(1.2f, Engine.get().zoomH, 1e-6);
        assertEquals(1.2f, Engine.get().zoomV, 1e-6);

        // Full Screen is fitting 2. Choosing it resets the zoom, so the next start reads 1.
        TestApp.menu(a, "Misc. Settings", "Screen Options", "Screen Fitting", "Full Screen");
        a = relaunch();
        assertEquals(2, Engine.get().screenFitting);
        assertEquals(1f, Engine.get().zoomH, 1e-6); // the fitting dropped the zoom

        TestApp.menu(a, "Misc. Settings", "Screen Options", "Zoom In");
        // Zoom Off resets the zoom to 1 and drops the saved factor.
        TestApp.click("Zoom Off");
        assertEquals(1f, Engine.get().zoomH, 1e-6);
        assertNull(settings(a).getProperty("zoomFactorV"));
    }

    @Test
    public void menuReopensAfterSelectionNotAfterTapOutside() throws Exception {
        Lbochs a = TestApp.start();
        TestApp.menu(a, "Misc. Settings", "Screen Options");
        assertTrue(TestApp.items().contains("Zoom In"));
        // Back goes up one level at a time
        Dialog d = TestApp.latestDialog();
        // Back needs both the down and the up event. It takes Screen Options back to the Misc.
        // Settings level, which is why Detect Pause is listed.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle();
        assertTrue(TestApp.latestDialog().isShowing());
        assertTrue(TestApp.items().contains("Detect Pause"));

        // a tap outside closes the menu for good, and the next opening starts at the main menu
        d = TestApp.latestDialog();
        d.cancel();
        TestApp.idle();
        assertFalse(TestApp.latestDialog().isShowing());
        // The latest dialog is still the cancelled one, so no new menu was opened after the tap
        // outside.
        assertTrue(d == TestApp.latestDialog());
        TestApp.menu(a);
        // The next menu opens at the main level, whose first row is Quit.
        assertEquals("Quit", TestApp.items().get(0));
    }
}
