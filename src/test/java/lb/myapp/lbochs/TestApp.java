/*
 * Launch and screen helpers shared by the Robolectric tests of Lbochs. prepareHost sets up the
 * host, and launch builds the activity and waits for its start. The remaining helpers read toasts
 * and alerts or click their rows and buttons, and each click is followed by idle so that posted
 * work runs before the next check. controller holds the last built activity, and callers tear it
 * down before the next launch.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts Lbochs as its host does (see Start) and reads and works its screen for the tests.
 */
final class TestApp {
    /**
     * Set by each launch; callers pause, stop and destroy it before launching again.
     */
    static ActivityController<Lbochs> controller;

    private TestApp() {
    }

    /** The user grants the permissions and the device has ramMb of memory. */
    static void prepareHost(long ramMb) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // ramMb << 20 turns MiB into bytes; ramMb is long, so 3072 << 20, about 3.2 billion, does
        // not overflow int.
        memory.totalMem = ramMb << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** A first start on a device of 3 GiB. */
    static Lbochs start() throws Exception {
        prepareHost(3072);
        return launch(null);
    }

    /** Launches Lbochs with the launcher intent plus extras and waits until its start is done. */
    static Lbochs launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // putExtras merges the extras into the launcher intent, which keeps its action and
        // component.
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(Lbochs.class, intent).setup();
        Lbochs activity = controller.get();
        // Stops once pcKeyboard is set or the activity is finishing, after at most 1000 rounds,
        // each an idle plus 10 ms of real sleep.
        for (int i = 0; i < 1000 && activity.pcKeyboard == null && !activity.isFinishing(); i++) {
            idle();
            sleep(10);
        }
        // One more idle runs any work posted after the last check.
        idle();
        return activity;
    }

    /** Runs what the main looper has now, and what is due within a second. */
    static void idle() {
        // idleFor also advances the looper clock by a second, so delayed posts due within it run
        // too; a plain idle would run only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until cond holds, for five seconds at most. */
    static void await(java.util.function.BooleanSupplier cond) {
        // 500 rounds of 10 ms of real sleep give the five seconds; each idle also advances the
        // looper clock by a second.
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            sleep(10);
        }
        fail("condition not reached");
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The cast assumes each toast's view is a TextView.
            texts.add(((TextView) toast.getView()).getText().toString());
        }
        return texts;
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) latestDialog();
    }

    static String message(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        // A missing message stays null instead of becoming "null".
        return message == null ? null : message.toString();
    }

    /** The titles of the list that the latest dialog shows (a menu or a choice). */
    static List<String> items() {
        ListAdapter adapter = latestAlert().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        // String.valueOf gives each item's toString, so a null item becomes "null".
        for (int i = 0; i < adapter.getCount(); i++) titles.add(String.valueOf(adapter.getItem(i)));
        return titles;
    }

    /** Clicks the row of the latest dialog's list whose title is title, then idles. */
    static void click(String title) {
        ListView list = latestAlert().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).equals(title)) {
                View row = adapter.getView(i, null, list);
                // Passes the adapter's item id, so the click listener gets what a real tap would
                // pass.
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // The failure lists the titles that were shown, to ease diagnosis.
        fail("no item " + title + " in " + items());
    }

    /** Opens the menu with Back and walks the given titles down its levels. */
    static void menu(Lbochs activity, String... path) {
        // Back opens the top menu, and each title then clicks one level down; the clicks must name
        // existing rows in order.
        activity.onBackPressed();
        idle();
        for (String title : path) click(title);
    }

    /** Presses the latest dialog's button (DialogInterface.BUTTON_POSITIVE, ...), then idles. */
    static void press(int whichButton) {
        latestAlert().getButton(whichButton).performClick();
        idle();
    }
}
