/*
 * Runs one launch of the app in Robolectric and prints what the user then sees, as a single test
 * with no assertions. The order is fixed: host setup comes before the activity is built, the
 * looper is drained before anything is read, and Back comes last so its menu is the latest dialog.
 */
package lb.myapp.lbochs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, Robolectric, which stands for the device. It does the host's part
 * only: the user grants the permissions the app asks for, the device has 3 GiB of memory, the
 * launcher intent of the manifest starts the app, and the main looper runs until the first
 * start's worker thread is done. Then it prints what the screen shows: the dialogs and toasts,
 * and the menu that Back opens. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 2^30 bytes; the long literal keeps the shift from overflowing int.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so the activity the manifest names
        // is built; setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Idles and sleeps for up to 1000 rounds of 10 ms, about ten seconds, until pcKeyboard is
        // set; the cast assumes that activity is Lbochs.
        for (int i = 0; i < 1000 && ((Lbochs) activity).pcKeyboard == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " started");
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("toast: " + ((TextView) toast.getView()).getText());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown dialogs may include ones since dismissed, so only those still showing are
            // printed.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes Back left an AlertDialog with a list as the latest dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        System.out.println("menu (Back):");
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("  " + menu.getAdapter().getItem(i));
        }
    }
}
