/*
 * Checks the app's start-up in Robolectric across repeated launches: what a first start installs
 * into the private and external files directories, what later starts keep, and how intents,
 * permissions, drive files and licence state change the outcome. Each test builds Lbochs through
 * TestApp, which holds the current ActivityController, so a test must pause, stop and destroy it
 * before launching again. Files written between launches play the part of the user's earlier
 * session. Small helpers read and write those files, find shown alerts by text, and click their
 * buttons or list rows.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import standin.engine.Engine;

/** The start, later starts, permissions, launch intents, invalid drives, licence. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Resolves name under the app's external files directory, where the tests expect the .bxrc
     * config and the drive images.
     */
    private static File ext(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    /**
     * Resolves name under the app's internal files directory, which holds the BIOS, the settings
     * files, the version markers and config.cfg.
     */
    private static File priv(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static String read(File f) throws IOException {
        // Uses the platform default charset, the same one write encodes with.
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static void write(File f, String text) throws IOException {
        // Creates missing parent folders, so files can go into subfolders such as pc/cd/ before
        // the app has made them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** Ends the running activity and launches Lbochs again. */
    private static Lbochs restart(Intent extras) {
        // The old activity is torn down first; launch then replaces TestApp.controller with the
        // new one.
        TestApp.controller.pause().stop().destroy();
        return TestApp.launch(extras);
    }

    /** Adds keys to a saved settings file, as the menus save them. */
    private static void saveSettings(String file, String... keyValues) throws IOException {
        Properties p = new Properties();
        // Existing keys are loaded first so that earlier saved values survive; a missing file
        // starts empty.
        if (priv(file).exists()) try (FileReader in = new FileReader(priv(file))) { p.load(in); }
        // keyValues alternate key and value, so its length must be even.
        for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
        try (FileWriter out = new FileWriter(priv(file))) { p.store(out, null); }
    }

    /** The latest shown alert whose message or title holds text, or null. */
    private static AlertDialog alert(String text) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Title and message are joined, so text may match either; String.valueOf turns a null
            // message into "null" instead of failing. Later matches overwrite earlier ones, so the
            // last shown wins.
            if (d instanceof AlertDialog && d.isShowing() && (String.valueOf(shadowOf((AlertDialog) d).getMessage())
                    + shadowOf((AlertDialog) d).getTitle()).contains(text)) found = (AlertDialog) d;
        }
        return found;
    }

    private static void ok(AlertDialog dialog) {
        // performClick runs the button's listener, and idle then lets the work it posts, such as
        // finishing, run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Clicks the picker row that shows label ("name/" for a folder). */
    private static void pick(AlertDialog picker, String label) {
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView and compared exactly, so a folder label must
            // include its trailing slash.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(label)) {
                list.performItemClick(row, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static Intent launched(String appName, String workingDir, String vMedia) {
        // An external launch: the launched flag, the app name (which also names the settings file,
        // e.g. settings_MyPC.dat), the working directory with its trailing slash, and the medium
        // to run.
        return new Intent().putExtra("launched", true).putExtra("appName", appName)
                .putExtra("workingDirPath", workingDir).putExtra("vMedia", vMedia);
    }

    @Test
    public void firstStartInstallsTheMachineAndStartsTheEngine() throws Exception {
        TestApp.start();
        String config = ext("lbochs.bxrc").getAbsolutePath();
        assertTrue(priv("bios/BIOS-bochs-latest").exists());
        assertTrue(priv("bxrc.txt").exists());
        assertTrue(priv("bximage").canExecute());
        for (String media : new String[] {"FREEDOS.FD", "CDROM.ISO", "LBOCHS.HD", "DISKFAT"}) {
            assertTrue(media, ext(media).exists());
        }
        assertTrue(ext("bochs_src.tgz").isFile());
        // config.cfg holds just the absolute path of the active .bxrc.
        assertEquals(config, read(priv("config.cfg")));
        // A host of 3072 MiB gives 256 MiB of guest RAM; the launches below give 128 for 2048 and
        // 64 for 1024.
        assertTrue(read(ext("lbochs.bxrc")).contains("memory: guest=256, host=256"));
        assertArrayEquals(new String[] {"-q", "-f", config}, Engine.get().getArguments());
        // With no CPU extra the engine loads lbochs686; the launches below pick 486 and 586
        // through the CPU extra.
        assertArrayEquals(new String[] {"SDL2", "lbochs686"}, Engine.get().getLibraries());
        // Order matters: the Back hint is shown before the CPU ABI toast.
        assertEquals(Arrays.asList("You can also use BACK button for application menu",
                Build.CPU_ABI + " Target CPU"), TestApp.toasts());
    }

    @Test
    public void laterStartKeepsTheSettingsAndReinstallsNothing() throws Exception {
        TestApp.start();
        // Both the medium and the config are changed by hand, so the next start must overwrite
        // neither.
        write(ext("FREEDOS.FD"), "mine");
        String config = read(ext("lbochs.bxrc")).replace("guest=256, host=256", "guest=32, host=32");
        write(ext("lbochs.bxrc"), config);
        TestApp.controller.pause().stop().destroy();
        // The settings are written while no activity runs, so the next launch reads them at its
        // start.
        saveSettings("settings.dat", "fittingType", "1", "zoomFactorH", "2.0", "zoomFactorV", "2.0",
                "useQwerty", "false", "sdlMixerVolume", "80");
        Lbochs lbochs = TestApp.launch(null);

        assertEquals("mine", read(ext("FREEDOS.FD")));
        assertEquals(config, read(ext("lbochs.bxrc")));
        Engine engine = Engine.get();
        assertEquals(1, engine.screenFitting);
        assertEquals(2f, engine.zoomH, 0);
        assertEquals(80, engine.mixerVolume);
        assertFalse(lbochs.useQwerty);
        // The toasts accumulate over both launches, so a count of 1 shows the ABI toast came only
        // on the first start.
        assertEquals(1, Collections.frequency(TestApp.toasts(), Build.CPU_ABI + " Target CPU"));
    }

    @Test
    public void missingConfigFallsBackToTheDefault() throws Exception {
        TestApp.start();
        TestApp.controller.pause().stop().destroy();
        // config.cfg now points at a config that does not exist.
        write(priv("config.cfg"), "/gone/pc.bxrc");
        Lbochs lbochs = TestApp.launch(null);

        String config = ext("lbochs.bxrc").getAbsolutePath();
        assertNotNull(alert("Config file /gone/pc.bxrc not found!"));
        assertEquals(config, read(priv("config.cfg")));
        assertEquals(config, Engine.get().configPath);
        // After the alert, config.cfg, the engine and workingDir all fall back to the default
        // external config and directory, with a trailing slash on the directory.
        assertEquals(ext("").getAbsolutePath() + "/", lbochs.workingDir);

        // a shortcut whose config is gone runs the default machine, with its drives
        lbochs = restart(new Intent().putExtra("shortcut", true).putExtra("appName", "Trip")
                .putExtra("cfgFilePath", ext("trip/trip.bxrc").getAbsolutePath()));
        assertEquals(config, Engine.get().configPath);
        assertEquals(ext("").getAbsolutePath() + "/", lbochs.workingDir);
        // The default drives exist, so the floppy stays enabled and no Invalid toast is shown.
        assertTrue(lbochs.config.getFloppy(null));
        assertFalse(TestApp.toasts().toString().contains("Invalid"));
    }

    @Test
    public void onlyAMajorVersionChangeClearsTheSettings() throws Exception {
        TestApp.start();
        TestApp.controller.pause().stop().destroy();
        saveSettings("settings.dat", "fittingType", "1");
        // Version markers are empty files named app_version_ plus a version; swapping the 1.0
        // marker for 1.0.5 keeps the same major part, so the saved fittingType survives.
        priv("app_version_1.0").delete();
        write(priv("app_version_1.0.5"), "");
        TestApp.launch(null);
        assertEquals(1, Engine.get().screenFitting);

        TestApp.controller.pause().stop().destroy();
        priv("app_version_1.0").delete();
        // A 0.9 marker differs in the major part, so settings of every app name are dropped and
        // screenFitting returns to 3.
        write(priv("app_version_0.9"), "");
        write(priv("settings_Other.dat"), "fittingType=1\n");
        write(ext("LBOCHS.HD"), "mine");
        TestApp.launch(null);
        assertEquals(3, Engine.get().screenFitting);
        assertFalse(priv("settings_Other.dat").exists());
        // the machine is installed again, but the disk image is kept and the old config backed up
        assertEquals("mine", read(ext("LBOCHS.HD")));
        assertTrue(ext("lbochs.1.bxrc").exists());
        assertTrue(TestApp.toasts().contains("Old config file renamed"));
    }

    /** The user's answer to the permission request, as the system hands it back. */
    private static void answer(Lbochs activity, String[] permissions, int[] results) {
        // The names and results travel in the extras that Activity reads when it handles a
        // permission answer.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" key makes Activity route this result to
        // onRequestPermissionsResult with request code 1.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }

    @Test
    public void refusedPermissionsFinishAndGrantedOnesGoOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Lbochs refused = Robolectric.buildActivity(Lbochs.class, intent).setup().get();
        // The request is made after setup, so the looper is idled until one is recorded.
        TestApp.await(() -> shadowOf(refused).getLastRequestedPermission() != null);
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the third permission is refused; the zeros elsewhere are PERMISSION_GRANTED. At
        // least three permissions must be requested.
        results[2] = PackageManager.PERMISSION_DENIED;
        Object request = shadowOf(refused).getLastRequestedPermission();
        answer(refused, asked, results);
        assertTrue(refused.isFinishing());
        assertSame(request, shadowOf(refused).getLastRequestedPermission()); // not asked again
        TestApp.idle();
        // A refused start never gets the engine running.
        assertFalse(Engine.get().running);

        Lbochs granted = Robolectric.buildActivity(Lbochs.class, intent).setup().get();
        assertNotNull(shadowOf(granted).getLastRequestedPermission());
        // The shadow grants as well, so later permission checks agree with the answer.
        shadowOf(app).grantPermissions(asked);
        answer(granted, asked, new int[asked.length]);
        TestApp.idle();
        assertFalse(granted.isFinishing());
        assertTrue(Engine.get().running);
    }

    @Test
    public void launchIntentRunsItsOwnMachine() throws Exception {
        String dir = ext("pc").getAbsolutePath() + "/";
        // pc.bxrc names CDROM.ISO for the CD, but the vMedia extra replaces that path with
        // GAME.ISO in the engine's parameters.
        write(new File(dir, "pc.bxrc"), "ata0-slave: type=cdrom, path=CDROM.ISO, status=inserted\n");
        write(new File(dir, "GAME.ISO"), "iso");
        TestApp.prepareHost(2048);
        Lbochs lbochs = TestApp.launch(launched("MyPC", dir, "GAME.ISO")
                .putExtra("CPU", "486").putExtra("cfgFilePath", dir + "pc.bxrc"));

        Engine engine = Engine.get();
        assertArrayEquals(new String[] {"SDL2", "lbochs486"}, engine.getLibraries());
        assertArrayEquals(new String[] {"-q", "-f", dir + "pc.bxrc"}, engine.getArguments());
        assertEquals(dir, engine.appWorkDir);
        assertEquals("GAME.ISO", engine.getParams().get("ata.0.slave.path"));
        assertEquals("MyPC", lbochs.appTitle);
        // Settings are kept per app name: settings_MyPC.dat is created, and the plain settings.dat
        // is not.
        assertTrue(priv("settings_MyPC.dat").exists());
        assertFalse(priv("settings.dat").exists());
        // the first start's guest RAM follows the host's: 2048 MiB gives 128
        assertTrue(read(ext("lbochs.bxrc")).contains("memory: guest=128, host=128"));
    }

    @Test
    public void shortcutKeepsItsSettingsUntilAResetConfigLaunch() throws Exception {
        TestApp.prepareHost(1024);
        // CPU 586 selects lbochs586, and a 1024 MiB host gives 64 MiB of guest RAM.
        TestApp.launch(new Intent().putExtra("shortcut", true).putExtra("appName", "Box").putExtra("CPU", "586"));
        assertArrayEquals(new String[] {"SDL2", "lbochs586"}, Engine.get().getLibraries());
        assertTrue(read(ext("lbochs.bxrc")).contains("memory: guest=64, host=64"));
        TestApp.controller.pause().stop().destroy();
        saveSettings("settings_Box.dat", "fittingType", "1");

        // A second shortcut launch keeps fittingType 1, while a launched intent with resetConfig
        // set drops it back to the default 3.
        TestApp.launch(new Intent().putExtra("shortcut", true).putExtra("appName", "Box"));
        assertEquals(1, Engine.get().screenFitting);
        restart(new Intent().putExtra("launched", true).putExtra("appName", "Box").putExtra("resetConfig", true));
        assertEquals(3, Engine.get().screenFitting);
    }

    @Test
    public void unknownLaunchMediaOpensAPicker() throws Exception {
        String dir = ext("pc").getAbsolutePath() + "/";
        // NONE.FD does not exist, and GAME.ISO lies in the cd subfolder instead of the working
        // directory, so the app cannot find it there.
        write(new File(dir, "pc.bxrc"), "floppya: 1_44=NONE.FD, status=inserted\n"
                + "ata0-slave: type=cdrom, path=GAME.ISO, status=inserted\n");
        write(new File(dir, "cd/GAME.ISO"), "iso");
        TestApp.prepareHost(3072);
        Intent intent = launched("MyPC", dir, "GAME.ISO").putExtra("cfgFilePath", dir + "pc.bxrc");
        Lbochs lbochs = TestApp.launch(intent);
        // the launch medium is exempt from the drive checks, the others are not
        assertEquals(Collections.singletonList("Invalid floppy - disabled"), invalid());

        // The picker first opens the cd/ folder and then the file. A file from another folder asks
        // to confirm the new working directory, and OK saves workingDir for MyPC and finishes the
        // activity.
        pick(alert("Please select file: GAME.ISO"), "cd/");
        pick(alert("Please select file: GAME.ISO"), "GAME.ISO");
        ok(alert("New Working Directory: " + dir + "cd/"));
        assertTrue(lbochs.isFinishing());
        assertTrue(read(priv("settings_MyPC.dat")).contains("workingDir"));

        lbochs = restart(launched("Other", dir, "GAME.ISO").putExtra("cfgFilePath", dir + "pc.bxrc"));
        // Cancelling the picker, here under another app name, also finishes the activity.
        alert("Please select file: GAME.ISO").cancel();
        TestApp.idle();
        assertTrue(lbochs.isFinishing());
    }

    private static List<String> invalid() {
        List<String> found = new java.util.ArrayList<>();
        // Keeps the toasts that start with Invalid, in the order they were shown.
        for (String toast : TestApp.toasts()) if (toast.startsWith("Invalid")) found.add(toast);
        return found;
    }

    @Test
    public void drivesWithMissingFilesAreDisabled() throws Exception {
        Lbochs lbochs = TestApp.start();
        assertTrue(invalid().isEmpty());
        TestApp.controller.pause().stop().destroy();
        for (String media : new String[] {"FREEDOS.FD", "CDROM.ISO", "LBOCHS.HD", "DISKFAT"}) ext(media).delete();
        write(ext("lbochs.bxrc"), read(ext("lbochs.bxrc"))
                .replace("ata1-slave: type=none", "ata1-slave: type=disk, path=SECOND.HD, mode=flat"));
        lbochs = TestApp.launch(null);

        // Order: both hard disks, then the floppy, the CD and the shared disk.
        assertEquals(Arrays.asList("Invalid disk - disabled", "Invalid disk - disabled", "Invalid floppy - disabled",
                "Invalid CD - disabled", "Invalid shared disk - disabled"), invalid());
        assertFalse(lbochs.config.getFloppy(null));
        assertFalse(lbochs.config.getCdrom(null));
        assertFalse(lbochs.config.getHardDisk(null, null, null));
        assertFalse(lbochs.config.getSecondHardDisk(null, null, null));
        assertFalse(lbochs.config.getSharedDisk(null));
        // Disabled drives are also marked EJECTED in the engine's parameters.
        assertEquals(Engine.EJECTED, Engine.get().getParamNum("floppy.0.status"));
        assertEquals(Engine.EJECTED, Engine.get().getParamNum("ata.0.slave.status"));
    }

    @Test
    public void licenceDialogsFinishOnOk() throws Exception {
        Lbochs lbochs = TestApp.start();
        assertNull(alert("Internal Error"));
        AlertDialog expired = alert("Application expired on .");
        // The expiry alert cannot be cancelled, so only OK ends it, and OK finishes the activity.
        assertFalse(shadowOf(expired).isCancelable());
        ok(expired);
        assertTrue(lbochs.isFinishing());

        lbochs = restart(null);
        // A restart after the expiry shows an installation error instead, which OK also finishes.
        ok(alert("Installation Error\nApplication can't start"));
        assertTrue(lbochs.isFinishing());

        lbochs = restart(new Intent().putExtra("launched", true).putExtra("vMedia", "FREEDOS.FD")
                .putExtra("vMediaChecks", "7,1474560,x"));
        ok(alert("Application Internal Error\nApplication can't start"));
        assertTrue(lbochs.isFinishing());
    }
}
