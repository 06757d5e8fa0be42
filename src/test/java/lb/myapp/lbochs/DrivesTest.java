/*
 * Drives the Settings > Drives and Hard Disk menus under Robolectric by filling dialog fields,
 * using the file picker and tapping OK. It then checks the line written to the config, the
 * parameters applied to the Engine and the error alerts. The static helpers wrap view lookups and
 * click-then-idle steps. Each test starts the app through TestApp, creates image files in its
 * working dir and reads results back by key with line. The error texts put a.workingDir directly
 * before the file name, so the assertions rely on it ending in a separator.
 */
package lb.myapp.lbochs;

import static lb.myapp.lbochs.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.engine.Engine;

/** Settings > Drives and the Hard Disk menu. */
@RunWith(RobolectricTestRunner.class)
public class DrivesTest {
    /**
     * Toast text expected after a drive change that needs a restart.
     */
    static final String CHANGED = "Config. param changed. Please restart app";

    static String config(Lbochs a) throws Exception {
        // Rereads the whole config on each call, so it reflects what the last OK wrote.
        return new String(Files.readAllBytes(new File(a.configPath).toPath()));
    }

    /** The config's line of key. */
    static String line(Lbochs a, String key) throws Exception {
        // Matches only a line starting with the key and a colon, unindented and in the same case.
        // The first such line wins, and null means the key is absent.
        for (String l : config(a).split("\n")) if (l.startsWith(key + ":")) return l;
        return null;
    }

    static File image(Lbochs a, String name, long size) throws Exception {
        File f = new File(a.workingDir, name);
        // setLength gives the file an exact size without writing data. The picker guesses the
        // floppy type from that size: 2949120 bytes checks the 2.88 button and 737280 the 720 one.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        return f;
    }

    static void tap(Dialog d, int id) {
        // idle runs the work the click posted to the main looper, so the dialog's reaction is
        // visible when this returns.
        d.findViewById(id).performClick();
        idle();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static String text(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    static boolean checked(Dialog d, int id) {
        return ((RadioButton) d.findViewById(id)).isChecked();
    }

    /** Taps OK and returns the error that the dialog shows. */
    static String okError(Dialog d) {
        // The error is read from the newest alert, so this relies on OK having opened one.
        tap(d, R.id.dialogOk);
        return message(latestAlert());
    }

    /** Taps the file picker's row named name ("dir/" for a directory). */
    static void pick(String name) {
        // Each row view is built from the adapter and compared by its text, so a directory must be
        // named with its trailing slash.
        ListView list = latestAlert().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Fails the test when no row has that text.
        fail("no " + name);
    }

    /** Clicks a row of the menu that is up, whatever dialogs were opened over it. */
    static void item(String title) {
        // Walks the shown dialogs from newest to oldest and skips closed ones and those without a
        // list. Drive dialogs and error alerts opened over the menu are therefore passed over.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int k = shown.size() - 1; k >= 0; k--) {
            Dialog d = shown.get(k);
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                ListView list = ((AlertDialog) d).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // Compares the adapter item, not the row view, so the title must equal the
                    // item's string form.
                    if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                        idle();
                        return;
                    }
                }
            }
        }
        fail("no " + title);
    }

    @Test
    public void drivesDialogsApplyToEngineAndConfig() throws Exception {
        Lbochs a = start();
        image(a, "big.img", 2949120);
        menu(a, "Settings", "Drives", "Floppy");
        Dialog d = latestDialog();
        tap(d, R.id.floppyDialogSearch);
        pick("big.img");
        // The 2949120-byte image makes the picker select the 2.88 type.
        assertTrue(checked(d, R.id.floppy288));
        ((CheckBox) d.findViewById(R.id.floppyReadonly)).setChecked(true);
        tap(d, R.id.dialogOk);
        // The picked options and write_protected=1 from the read-only box are written on one line.
        assertEquals("floppya: 2_88=big.img, status=inserted, write_protected=1", line(a, "floppya"));
        Map<String, Object> engine = Engine.get().getAppliedParams();
        assertEquals("big.img", engine.get("floppy.0.path"));
        // The engine receives the path, the type enum and the read-only flag directly, not only
        // through the config.
        assertEquals(13, engine.get("floppy.0.type"));
        assertEquals(true, engine.get("floppy.0.readonly"));

        click("CD Rom");
        d = latestDialog();
        tap(d, R.id.cdromEjected);
        tap(d, R.id.dialogOk);
        assertEquals("ata0-slave: type=cdrom, path=CDROM.ISO, status=ejected", line(a, "ata0-slave"));
        // The ejected state reaches the engine as 0 under ata.0.slave.status.
        assertEquals(0, Engine.get().getAppliedParams().get("ata.0.slave.status"));

        click("Boot Sequence");
        // Clicking floppy in the boot list and confirming leaves cdrom,disk as the order.
        click("floppy");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("boot: cdrom,disk", line(a, "boot"));
    }

    @Test
    public void floppyPickerGuessesTypeFromSize() throws Exception {
        Lbochs a = start();
        image(a, "dd.img", 737280);
        menu(a, "Settings", "Drives", "Floppy");
        Dialog d = latestDialog();
        tap(d, R.id.floppyDialogSearch);
        pick("dd.img");
        // 737280 bytes selects the 720 button.
        assertTrue(checked(d, R.id.floppy720));
        tap(d, R.id.floppyDialogSearch);
        // FREEDOS.FD, already present in the working dir, selects the 1.44 button.
        pick("FREEDOS.FD");
        assertTrue(checked(d, R.id.floppy144));
    }

    @Test
    public void driveDialogsRefuseBadInput() throws Exception {
        Lbochs a = start();
        String before = config(a);
        // With the engine's floppy type set to FLOPPY_NONE, the dialog opens with no type checked,
        // so once a valid path is typed the type check is the one left to fail.
        JavaInterfaceLbochs.setParamEnum("floppy.0.type", Engine.FLOPPY_NONE);
        menu(a, "Settings", "Drives", "Floppy");
        Dialog d = latestDialog();
        tap(d, R.id.floppyDialogClearPath);
        // The checks run in order: empty name, then a missing file, then the type.
        assertEquals("File name is null", okError(d));
        type(d, R.id.floppyPath, "none.img");
        assertEquals("File does not exist:\n" + a.workingDir + "none.img", okError(d));
        type(d, R.id.floppyPath, "FREEDOS.FD");
        assertEquals("Floppy type not specified", okError(d));

        // item rather than click, because the error alert is still above the menu.
        item("CD Rom");
        d = latestDialog();
        type(d, R.id.cdromPath, "none.iso");
        assertEquals("File does not exist:\n" + a.workingDir + "none.iso", okError(d));

        item("Create Floppy");
        d = latestDialog();
        // Create Floppy fills in a default path, so it is cleared first to reach the empty-name
        // error.
        type(d, R.id.floppyPath, "");
        assertEquals("Path name is empty", okError(d));
        type(d, R.id.floppyPath, "FREEDOS.FD");
        assertEquals("File already exists:\n" + a.workingDir + "FREEDOS.FD", okError(d));
        // None of the refused dialogs wrote to the config.
        assertEquals(before, config(a));
    }

    @Test
    public void createFloppyRunsBximage() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Drives", "Create Floppy");
        // OK with the dialog's defaults creates floppy.fd.
        tap(latestDialog(), R.id.dialogOk);
        // The image is made off the main thread, so the test waits for the toast before checking
        // the file.
        await(() -> toasts().contains("Floppy created"));
        assertEquals(1474560, new File(a.workingDir, "floppy.fd").length());
    }

    @Test
    public void hardDiskTakesPickedImageAndFormat() throws Exception {
        Lbochs a = start();
        image(a, "disk.vmdk", 65536);
        menu(a, "Settings", "Drives", "Hard Disk", "Hard Disk");
        Dialog d = latestDialog();
        // A new dialog starts in flat mode with the geometry button enabled.
        assertTrue(checked(d, R.id.hdFlat));
        assertTrue(d.findViewById(R.id.hdGeometry).isEnabled());
        tap(d, R.id.hdDialogSearch);
        pick("disk.vmdk");
        // The .vmdk name switches the format to vmware4 and disables geometry, so no cylinders or
        // heads are written.
        assertTrue(checked(d, R.id.hdVmdk));
        assertFalse(d.findViewById(R.id.hdGeometry).isEnabled());
        tap(d, R.id.dialogOk);
        assertEquals("ata0-master: type=disk, path=disk.vmdk, mode=vmware4", line(a, "ata0-master"));
        assertTrue(toasts().contains(CHANGED));
        // The Hard Disk submenu stays up after OK, with the second disk as its second row.
        assertEquals("2nd Hard Disk", items().get(1));
    }

    @Test
    public void hardDiskKeepsPathWhenReenabledAndDropsGeometryKeyLeftOut() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Drives", "Hard Disk", "Hard Disk");
        tap(latestDialog(), R.id.hdDisabled);
        tap(latestDialog(), R.id.dialogOk);
        // Disabling only changes type to none. Path, mode and geometry stay on the line, so
        // enabling again brings them back.
        assertEquals("ata0-master: type=none, path=LBOCHS.HD, mode=flat, cylinders=20, heads=16, spt=63",
                line(a, "ata0-master"));

        click("Hard Disk");
        Dialog d = latestDialog();
        assertTrue(checked(d, R.id.hdDisabled));
        tap(d, R.id.hdEnabled);
        tap(d, R.id.hdGeometry);
        // Geometry rows read "name = value". Emptying spt and confirming leaves the row as "spt =
        // ".
        click("spt = 63");
        ((EditText) shadowOf(latestAlert()).getView()).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("spt = ", items().get(2));
        // The second positive press closes the geometry list.
        press(DialogInterface.BUTTON_POSITIVE);
        tap(d, R.id.dialogOk);
        // A geometry key left empty is dropped from the line rather than written as spt=.
        assertEquals("ata0-master: type=disk, path=LBOCHS.HD, mode=flat, cylinders=20, heads=16", line(a, "ata0-master"));
    }

    @Test
    public void secondHardDiskRefusesBadInputAndTheFirstDisksImage() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Drives", "Hard Disk", "2nd Hard Disk");
        Dialog d = latestDialog();
        // The second disk starts disabled.
        assertTrue(checked(d, R.id.hdDisabled));
        tap(d, R.id.hdEnabled);
        // Enabling with no path reports a null name before any other check.
        assertEquals("File name is null", okError(d));
        type(d, R.id.hdPath, "none.img");
        assertEquals("File does not exist:\n" + a.workingDir + "none.img", okError(d));
        type(d, R.id.hdPath, "LBOCHS.HD");
        // A disk format must be chosen even when the file exists.
        assertEquals("Disk format not specified", okError(d));
        tap(d, R.id.hdFlat);
        // The first disk's image cannot be mounted twice, and the refused attempt leaves
        // ata1-slave as type=none.
        assertEquals("Disk already mounted:\n" + a.workingDir + "LBOCHS.HD", okError(d));
        assertEquals("ata1-slave: type=none", line(a, "ata1-slave"));
    }

    @Test
    public void sharedDiskTakesAHostDirectory() throws Exception {
        Lbochs a = start();
        new File(a.workingDir, "host").mkdir();
        menu(a, "Settings", "Drives", "Hard Disk", "Shared Disk (Host Dir.)");
        Dialog d = latestDialog();
        type(d, R.id.dirPath, "LBOCHS.HD");
        // An existing file is refused as not a directory, and a missing path as not existing.
        assertEquals("Not a directory:\n" + a.workingDir + "LBOCHS.HD", okError(d));
        type(d, R.id.dirPath, "none");
        assertEquals("Directory does not exist:\n" + a.workingDir + "none", okError(d));
        tap(d, R.id.dirDialogSearch);
        // The picker lists directories with a trailing slash and "../" for the parent. It is
        // stepped up once before entering host, and the positive button accepts the directory.
        pick("../");
        pick("host/");
        press(DialogInterface.BUTTON_POSITIVE);
        // The field receives the path relative to the working dir.
        assertEquals("host", text(d, R.id.dirPath));
        tap(d, R.id.dialogOk);
        // The shared directory is mounted as ata1-master in vvfat mode.
        assertEquals("ata1-master: type=disk, path=host, mode=vvfat", line(a, "ata1-master"));
        assertTrue(toasts().contains(CHANGED));
    }

    @Test
    public void createAndConvertHardDiskWithBximage() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Drives", "Hard Disk", "Create Hard Disk");
        Dialog d = latestDialog();
        // The size must be present and numeric before anything runs.
        assertEquals("No size specified", okError(d));
        type(d, R.id.hdSize, "ten");
        assertEquals("Value format error", okError(d));
        type(d, R.id.hdSize, "10");
        tap(d, R.id.dialogOk);
        await(() -> toasts().contains("Hard Disk created"));
        assertTrue(new File(a.workingDir, "disk.hd").exists());
        item("Convert Hard Disk");
        d = latestDialog();
        assertEquals("Source path name is empty", okError(d));
        tap(d, R.id.sourceHdDialogSearch);
        pick("LBOCHS.HD");
        // Picking the image in use is refused as soon as it is picked, before OK.
        assertEquals("Sorry, disk is mounted:\n" + a.workingDir + "LBOCHS.HD", message(latestAlert()));
        tap(d, R.id.sourceHdDialogSearch);
        pick("disk.hd");
        // Picking a source proposes new_ plus its name as the destination.
        assertEquals("new_disk.hd", text(d, R.id.destHdName));
        type(d, R.id.destHdName, "LBOCHS.HD");
        // A destination that already exists is refused.
        assertEquals("Destination file is invalid or already exists:\n" + a.workingDir + "LBOCHS.HD", okError(d));
        type(d, R.id.destHdName, "new_disk.hd");
        assertEquals("Disk format not specified", okError(d));
        tap(d, R.id.hdFlat);
        // Choosing flat switches the proposed destination to the .img extension.
        assertEquals("new_disk.img", text(d, R.id.destHdName));
        tap(d, R.id.dialogOk);
        await(() -> toasts().contains("Conversion terminated"));
        // 10321920 bytes is 20 × 16 × 63 = 20160 sectors of 512 bytes.
        assertEquals(10321920, new File(a.workingDir, "new_disk.img").length());
    }

    @Test
    public void convertHardDiskIsOffOnSmallHosts() throws Exception {
        // prepareHost runs before launch so that the app starts on the host it sets up. On that
        // host Convert Hard Disk is listed but disabled.
        prepareHost(1024);
        Lbochs a = launch(null);
        menu(a, "Settings", "Drives", "Hard Disk");
        ListView list = latestAlert().getListView();
        int i = items().indexOf("Convert Hard Disk");
        assertFalse(list.getAdapter().getView(i, null, list).isEnabled());
        click("Convert Hard Disk");
        // Clicking the disabled row opens nothing, so the same list is still the newest alert.
        assertEquals(list, latestAlert().getListView());
    }
}
