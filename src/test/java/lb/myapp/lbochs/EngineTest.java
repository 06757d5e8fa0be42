/*
 * Checks how the Lbochs activity and the Engine work together. It covers the ActivityKeepAlive
 * notification when the activity goes to the background, settings and config reread on relaunch,
 * screenshots and checkpoint restore. It also covers the static calls the engine makes into
 * JavaInterface, SDLActivityExtItf and JavaInterfaceLbochs. Those calls run through
 * Engine.runOnEngineThread, whose FutureTask get() waits for them, while UI effects are flushed
 * with TestApp.idle or awaited. keepAlive turns a recorded service start into a running service so
 * that its notification can be read.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.PointerIcon;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import app.myapp.JavaInterface;
import app.myapp.SDLActivityExtItf;
import standin.engine.Engine;

/** The keep-alive notification, the engine's reports and the engine's calls to the app. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private static File ext(String name) {
        // Resolves a name in the application's external files dir, where the config and the
        // checkpoint folder live.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    /** Runs the service that the activity started and gives its notification. */
    private static Notification keepAlive(Lbochs lbochs) {
        // Consumes the next recorded start, so each call needs its own start and fails if none was
        // recorded or another service was started.
        Intent started = shadowOf(lbochs).getNextStartedService();
        assertEquals(ActivityKeepAlive.class.getName(), started.getComponent().getClassName());
        ActivityKeepAlive service = Robolectric.buildService(ActivityKeepAlive.class, started)
                .create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String text(Notification n) {
        // Title and text joined as "title: text" so one assertion checks both.
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void leavingShowsTheKeepAliveNotificationAndComingBackHidesIt() throws Exception {
        Lbochs lbochs = TestApp.start();
        TestApp.controller.pause().stop();
        // Without Run In Background, leaving pauses the engine and the notification says so.
        assertEquals("Lbochs: System paused", text(keepAlive(lbochs)));
        assertTrue(Engine.get().paused);

        // Coming back stops the service and unpauses the engine.
        TestApp.controller.restart().resume();
        Intent stopped = shadowOf(lbochs).getNextStoppedService();
        assertEquals(ActivityKeepAlive.class.getName(), stopped.getComponent().getClassName());
        assertFalse(Engine.get().paused);
    }

    @Test
    public void launchedMachineRunningInBackgroundShowsItsNameAndIcon() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7×5 PNG is passed as bytes. The large icon's width of 7, checked later, shows that it
        // was decoded and used.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        TestApp.prepareHost(3072);
        // The launched, appName and notificationIcon extras supply the notification's title and
        // icon.
        Lbochs lbochs = TestApp.launch(new Intent().putExtra("launched", true).putExtra("appName", "MyPC")
                .putExtra("notificationIcon", png.toByteArray()));
        // Run In Background keeps the engine going when the activity stops, so the text reads
        // "System running".
        TestApp.menu(lbochs, "Misc. Settings", "Run In Background");
        TestApp.controller.pause().stop();
        Notification notification = keepAlive(lbochs);
        assertEquals("MyPC: System running", text(notification));
        assertEquals(7, notification.getLargeIcon().getBitmap().getWidth());
        assertFalse(Engine.get().paused);
    }

    @Test
    public void keyboardRefreshAppliesTheSavedDisplayAndWarnsOfHostRam() throws Exception {
        Lbochs lbochs = TestApp.start();
        // The Engine is fetched before the relaunch, and the later asserts read that same
        // instance.
        Engine engine = Engine.get();
        assertTrue(lbochs.pcKeyboard.isVisible());
        assertTrue(engine.showStatusBar && engine.showIps);
        // Destroying the activity makes the next launch build a new one that rereads settings and
        // config.
        TestApp.controller.pause().stop().destroy();
        File settings = new File(lbochs.getFilesDir(), "settings.dat");
        // Appending keeps the existing settings and adds showSB and showIPS as false.
        Files.write(settings.toPath(), "showSB=false\nshowIPS=false\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        File config = ext("lbochs.bxrc");
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()))
                .replace("memory: guest=256, host=256", "memory: guest=32, host=64").getBytes());
        // The relaunch happens in landscape, and there the keyboard comes up hidden.
        RuntimeEnvironment.setQualifiers("+land");

        lbochs = TestApp.launch(null);
        assertFalse(lbochs.pcKeyboard.isVisible());
        assertFalse(engine.showStatusBar);
        assertFalse(engine.showIps);
        assertTrue(TestApp.toasts().contains("Host RAM too large, application swapping enabled"));
    }

    @Test
    public void screenshotBecomesAPngInPictures() throws Exception {
        Lbochs lbochs = TestApp.start();
        TestApp.menu(lbochs, "Run Options", "Screenshot");
        // Saving runs off the main thread, so the test waits for its toast.
        TestApp.await(() -> TestApp.toasts().contains("Screenshot saved"));
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        // Exactly one picture appears, named Lbochs_ followed by 14 digits.
        assertTrue(pictures[0].getName().matches("Lbochs_\\d{14}\\.png"));
        // The engine's lastScreenshot file no longer exists once the PNG is saved.
        assertFalse(new File(Engine.get().lastScreenshot).exists());
    }

    /**
     * Keeps the last matching progress dialog, since each launch shows its own, and returns null
     * if none was shown.
     */
    private static ProgressDialog restoring() {
        ProgressDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && "Restoring checkpoint...".equals(shadowOf((ProgressDialog) d).getMessage())) {
                found = (ProgressDialog) d;
            }
        }
        return found;
    }

    @Test
    public void checkpointRestoreClosesItsDialogOnFailureAndOnSuccess() throws Exception {
        File checkpoint = ext("Lbochs");
        // With an Lbochs folder present, the engine is started with -r and that folder.
        checkpoint.mkdirs();
        TestApp.start();
        String config = ext("lbochs.bxrc").getAbsolutePath();
        assertArrayEquals(new String[] {"-q", "-f", config, "-r", checkpoint.getAbsolutePath()},
                Engine.get().getArguments());
        // With no state file the restore does not happen, and its dialog is closed all the same.
        assertFalse(Engine.get().restored);
        assertFalse(restoring().isShowing());

        // STATE_FILE in the folder lets the next launch's restore succeed.
        new File(checkpoint, Engine.STATE_FILE).createNewFile();
        // Full teardown, so that launch goes through startup again.
        TestApp.controller.pause().stop().destroy();
        TestApp.launch(null);
        assertTrue(Engine.get().restored);
        assertFalse(restoring().isShowing());
    }

    @Test
    public void dialogMessageHoldsTheEngineUntilOk() throws Exception {
        TestApp.start();
        // dialogMessage blocks the engine thread until the alert is answered, and the shown text
        // has its trailing newlines removed.
        FutureTask<Void> call = Engine.get().runOnEngineThread(() -> JavaInterface.dialogMessage("Disk full\n\n"));
        TestApp.await(() -> "Disk full".equals(TestApp.message(TestApp.latestAlert())));
        // A short wait shows the call is still blocked rather than merely slow.
        TestApp.sleep(100);
        assertFalse(call.isDone());
        // OK releases the engine thread.
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(call::isDone);
    }

    @Test
    public void toastMessageStyles() throws Exception {
        TestApp.start();
        // Earlier toasts are counted so that only those from this loop are compared.
        int before = TestApp.toasts().size();
        for (int style = 0; style < 4; style++) {
            final int s = style;
            // get() waits for each call, keeping the toasts in style order.
            Engine.get().runOnEngineThread(() -> JavaInterface.toastMessage("style " + s + "\n", s)).get();
        }
        TestApp.idle();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> texts = TestApp.toasts();
        // Style 3 shows no toast, and each text loses its trailing newline.
        assertEquals(Arrays.asList("style 0", "style 1", "style 2"), texts.subList(before, texts.size()));
        // Style 0 keeps a plain view with no background.
        assertNull(shown.get(before).getView().getBackground());
        // Style 1 is yellow with black text.
        assertEquals(Color.YELLOW, background(shown.get(before + 1)));
        assertEquals(Color.BLACK, ((TextView) shown.get(before + 1).getView()).getCurrentTextColor());
        // white text is MessageHelper's default colour (-1), so style 2 only sets the background
        assertEquals(Color.RED, background(shown.get(before + 2)));
    }

    private static int background(Toast toast) {
        // The cast fails if the background is not a plain colour drawable.
        return ((ColorDrawable) toast.getView().getBackground()).getColor();
    }

    @Test
    public void engineSetsThePointerAndExits() throws Exception {
        Lbochs lbochs = TestApp.start();
        PointerIcon arrow = PointerIcon.getSystemIcon(lbochs, PointerIcon.TYPE_ARROW);
        // The surface does not start with the arrow pointer.
        assertFalse(arrow.equals(lbochs.getSurface().getPointerIcon()));
        Engine.get().runOnEngineThread(() -> SDLActivityExtItf.setPointerIconVisible(true)).get();
        assertEquals(arrow, lbochs.getSurface().getPointerIcon());

        // exit, called from the engine thread, finishes the activity once the main looper runs.
        Engine.get().runOnEngineThread(SDLActivityExtItf::exit).get();
        TestApp.idle();
        assertTrue(lbochs.isFinishing());
    }

    @Test
    public void getDnsGivesTheNetworksFirstServer() throws Exception {
        Lbochs lbochs = TestApp.start();
        ConnectivityManager manager = lbochs.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Arrays.asList(InetAddress.getByName("10.0.0.53"), InetAddress.getByName("10.0.0.54")));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        // The first of the link's DNS servers is returned.
        assertEquals("10.0.0.53", dns());

        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), new LinkProperties());
        assertEquals("8.8.8.8", dns());

        shadowOf(manager).addNetwork(manager.getActiveNetwork(), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // When the active network is disconnected, null comes back.
        assertNull(dns());
    }

    /** getDNS as the engine's thread calls it. */
    private static String dns() throws Exception {
        // The result is passed out of the engine thread through the AtomicReference, and get()
        // waits for the call before it is read.
        AtomicReference<String> result = new AtomicReference<>();
        Engine.get().runOnEngineThread(() -> result.set(JavaInterfaceLbochs.getDNS())).get();
        return result.get();
    }
}
