/*
 * Robolectric tests for the Settings branch of the menu. They use the helpers imported statically
 * from TestApp and DrivesTest to start or relaunch the activity, walk menu paths, pick files and
 * read back results. Most checks compare a whole line returned by line(a, key) with a full
 * expected string, so key order and formatting matter; others read engine parameters by dotted
 * path or fields of the activity. The helpers here fill input dialogs, move seek bars and read
 * check state. restart only tears the activity down, and each test calls launch itself with the
 * intent it needs.
 */
package lb.myapp.lbochs;

import static lb.myapp.lbochs.DrivesTest.*;
import static lb.myapp.lbochs.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import standin.engine.Engine;

/** Options, Configuration, PC Hardware, "...", Create Shortcut, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Types text into the latest input dialog and presses Ok. */
    static void enter(String text) {
        ((EditText) shadowOf(latestAlert()).getView()).setText(text);
        // The latest alert's custom view must itself be an EditText. A value that is refused
        // leaves the dialog open, as sendUserKeyChecksTheSequence shows, so enter can be called
        // again on the same dialog.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Drags the latest seek bar dialog's bar to position, as the user does, and presses Ok. */
    static void slide(int position) {
        // The bar must be the first child of the dialog's custom view group. The listener is
        // called with fromUser true, as a drag would call it.
        SeekBar bar = (SeekBar) ((ViewGroup) shadowOf(latestAlert()).getView()).getChildAt(0);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether the latest list shows the row titled title checked. */
    static boolean isChecked(String title) {
        ListView list = latestAlert().getListView();
        int i = items().indexOf(title);
        // Checks both the list's own check state and the row view built by the adapter, so rows
        // marked either way count. The adapter view is built only when the list check is false,
        // and it must be a CheckedTextView.
        return list.isItemChecked(i) || ((CheckedTextView) list.getAdapter().getView(i, null, list)).isChecked();
    }

    /** Back on the menu: it goes up one level. */
    static void back() {
        // The down and up events are both needed, and idle lets the change of level finish before
        // the caller looks at the list.
        latestAlert().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        latestAlert().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void restart() {
        // Does not relaunch, so callers can choose the intent extras for the next start.
        controller.pause().stop().destroy();
    }

    @Test
    public void optionsAreAppliedAndSaved() throws Exception {
        Lbochs a = start();
        Engine e = Engine.get();
        menu(a, "Settings", "Options", "PC Keyboard");
        // Turning PC Keyboard off shows a toast and hides pcKeyboard at once. Full Keypad sets
        // defaultKeypad.
        assertTrue(toasts().contains("PC Keyboard disabled"));
        assertFalse(a.pcKeyboard.isVisible());
        click("Full Keypad");
        assertTrue(e.defaultKeypad);
        click("Mixer Volume");
        // Slider position 5 gives a mixer volume of 80.
        slide(5);
        assertEquals(80, e.mixerVolume);
        item("...");
        for (String option : new String[]{"Use Notification", "Show Statusbar", "Show IPS", "Show IPS %"}) click(option);
        assertFalse(e.showStatusBar);
        assertFalse(e.showIps);
        assertTrue(e.showIpsPerc);
        // Show IPS % appears in the display_library line as ipsperc=1.
        assertEquals("display_library: sdl2, ipsperc=1, gui_thread=0", line(a, "display_library"));

        restart();
        a = launch(null);
        // After a new launch, the saved options are read back into the activity's fields.
        assertFalse(a.useQwerty);
        assertTrue(a.fullKeypad);
        assertEquals(80, a.mixerVolume);
        assertFalse(a.useNotification);
        assertFalse(e.showStatusBar);
        assertFalse(e.showIps);
    }

    @Test
    public void pcKeyboardHasItsOwnWindowedSetting() throws Exception {
        Lbochs a = start();
        // In multi-window mode, the PC Keyboard row shows and changes useQwertyWindow, leaves
        // useQwerty as it was and shows no toast.
        shadowOf(a).setInMultiWindowMode(true);
        menu(a, "Settings", "Options");
        assertTrue(isChecked("PC Keyboard"));
        click("PC Keyboard");
        assertFalse(a.useQwertyWindow);
        assertTrue(a.useQwerty);
        assertFalse(toasts().contains("PC Keyboard disabled"));
    }

    @Test
    public void fastKeyboardOpenTogglesWithBackInLandscape() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Options", "Fast Keyb. Open");
        assertTrue(toasts().contains("Long Press Back for Menu"));
        latestAlert().dismiss();
        // Switches to landscape and applies the configuration change. The PC keyboard is not shown
        // at first in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertFalse(a.pcKeyboard.isVisible());
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With Fast Keyb. Open on, a short Back is handled and opens the keyboard, the next Back
        // release closes it, and a long press opens the main menu.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, down) && a.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertTrue(a.pcKeyboard.isVisible());
        a.onKeyUp(KeyEvent.KEYCODE_BACK, up);
        assertFalse(a.pcKeyboard.isVisible());
        a.onKeyLongPress(KeyEvent.KEYCODE_BACK, down);
        idle();
        assertEquals("Quit", items().get(0));
    }

    @Test
    public void sendUserKeyChecksTheSequence() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Options", "...", "Send User Key");
        enter("ctrl-x");
        // The toast names the part of the sequence that was refused, and the dialog stays open for
        // another try.
        assertTrue(toasts().contains("Key Sequence Invalid: x"));
        assertTrue(latestAlert().isShowing());
        enter("alt-f4");
        assertTrue(line(a, "keyboard").endsWith(", user_shortcut=alt-f4"));
        // An accepted sequence is saved as user_shortcut and also sent to the engine: keys go down
        // in order and come up in reverse order.
        assertEquals(Arrays.asList("down:alt", "down:f4", "up:f4", "up:alt"), Engine.get().getKeyLog());
    }

    @Test
    public void configurationMenuWritesTheMachine() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Configuration", "GUI Thread");
        click("CPU IPS");
        // CPU IPS is entered in millions: 100 becomes ips=100000000.
        enter("100");
        item("RAM");
        // The RAM value sets both the guest and the host memory.
        enter("512");
        item("Clock Sync");
        click("slowdown");
        assertEquals("display_library: sdl2, ipsperc=0, gui_thread=1", line(a, "display_library"));
        assertTrue(line(a, "cpu").startsWith("cpu: count=1, ips=100000000,"));
        assertEquals("memory: guest=512, host=512", line(a, "memory"));
        assertEquals("clock: sync=slowdown, time0=local, rtc_sync=0", line(a, "clock"));
    }

    @Test
    public void ramStaysInRangeAndClockSyncLabelsRoundTrip() throws Exception {
        Lbochs a = start();
        String abi = app.myapp.ValidityItf.getCurrentABI();
        // The RAM limit is 4096 on the two named 64-bit ABIs and 2048 on every other ABI.
        int max = abi.equals("X86-64") || abi.equals("ARM-64") ? 4096 : 2048;
        menu(a, "Settings", "Configuration", "RAM");
        // One above the limit is refused, and the toast gives the range, for example <=2048 on a
        // 32-bit ABI.
        enter("" + (max + 1));
        assertTrue(toasts().contains("Value must be >=1 and <=" + max));
        enter("" + max);
        assertEquals("memory: guest=" + max + ", host=" + max + "", line(a, "memory"));
        // For every sync method label, choosing it and reopening the list shows that same label
        // checked.
        for (String label : a.syncMethods) {
            item("Clock Sync");
            click(label);
            item("Clock Sync");
            assertTrue(label, isChecked(label));
            latestAlert().dismiss();
        }
    }

    @Test
    public void cpuLevelIsSavedForTheNextStartAndTheModelFollowsIt() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Configuration", "PC Hardware", "CPU", "CPU Level");
        assertTrue(isChecked("686"));
        click("586");
        // A change of level takes effect only at the next start, and the model switches to one
        // that fits the new level.
        assertEquals("CPU will be a 586 on next app start.", message(latestAlert()));
        assertTrue(line(a, "cpu").contains(", model=pentium,"));
        item("CPU Model");
        assertEquals(Arrays.asList("pentium", "pentium_mmx", "amd_k6_2_chomper"), items());
        click("pentium_mmx");
        item("Limit CPUID=2");
        // Limit CPUID=2 shows in the cpu line as cpuid_limit_winnt=1.
        assertEquals("cpu: count=1, ips=50000000, model=pentium_mmx, reset_on_triple_fault=1, cpuid_limit_winnt=1",
                line(a, "cpu"));
        item("CPU Level");
        click("486");
        // At 486 the model key is left out of the cpu line, and CPU Model shows the next-start
        // message instead of a list.
        assertEquals("cpu: count=1, ips=50000000, reset_on_triple_fault=1, cpuid_limit_winnt=1", line(a, "cpu"));
        item("CPU Model");
        assertEquals("CPU will be a 486 on next app start.", message(latestAlert()));

        restart();
        launch(null);
        // After restarting, the engine's second library name follows the saved level.
        assertEquals("lbochs486", Engine.get().getLibraries()[1]);
    }

    @Test
    public void biosFromTheListOrAFileOfOnesOwn() throws Exception {
        Lbochs a = start();
        image(a, "my.rom", 16);
        menu(a, "Settings", "Configuration", "PC Hardware", "BIOS", "BIOS");
        assertEquals(Arrays.asList("BIOS-bochs-latest", "BIOS-bochs-legacy", "CUSTOM (...)"), items());
        assertTrue(isChecked("BIOS-bochs-latest"));
        click("BIOS-bochs-legacy");
        // A BIOS chosen from the list is written with the $BXSHARE prefix, and a custom file by
        // its bare name.
        assertEquals("romimage: file=$BXSHARE/BIOS-bochs-legacy", line(a, "romimage"));
        item("BIOS (Video)");
        click("CUSTOM (...)");
        pick("my.rom");
        assertEquals("vgaromimage: file=my.rom", line(a, "vgaromimage"));
        item("BIOS (Video)");
        assertEquals(Arrays.asList("VGABIOS-lgpl-latest", "VGABIOS-lgpl-latest-cirrus", "CUSTOM (my.rom)"), items());
        // The custom row is relabelled with the chosen file name and shown checked.
        assertTrue(isChecked("CUSTOM (my.rom)"));
    }

    @Test
    public void videoCardsMoveOnAndOffThePciSlots() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Configuration", "PC Hardware", "Video", "Video Card");
        assertEquals(Arrays.asList("VGA Simple", "Cirrus CL5446", "VESA VBE", "Voodoo Banshee"), items());
        click("VESA VBE");
        // VESA VBE puts pcivga in PCI slot 1, and turning PCI Connected off removes it again.
        assertEquals("pci: enabled=1, chipset=i440fx, slot1=pcivga", line(a, "pci"));
        click("PCI Connected");
        assertEquals("pci: enabled=1, chipset=i440fx", line(a, "pci"));
        click("Voodoo 3D Accel.");
        assertEquals("voodoo: enabled=1, model=voodoo1", line(a, "voodoo"));
        // Enabling Voodoo moves the voodoo device into slot 1.
        assertEquals("pci: enabled=1, chipset=i440fx, slot1=voodoo", line(a, "pci"));
        click("Voodoo Model");
        click("voodoo2");
        item("Vga Freq Realtime");
        item("Vga Update Freq");
        // Slider position 15 gives an update frequency of 20, and realtime is now off.
        slide(15);
        assertEquals("voodoo: enabled=1, model=voodoo2", line(a, "voodoo"));
        assertEquals("vga: extension=vbe, update_freq=20, realtime=0", line(a, "vga"));
        assertEquals(20, Engine.get().getParamNum("display.vga_update_frequency"));
        item("Video Card");
        // With Voodoo on, the Video Card list offers only two cards.
        assertEquals(Arrays.asList("VGA Simple", "Cirrus CL5430"), items());
    }

    @Test
    public void soundAndNetworkCards() throws Exception {
        Lbochs a = start();
        Engine e = Engine.get();
        menu(a, "Settings", "Configuration", "PC Hardware", "Sound", "DMA Timer");
        slide(11);
        item("Dynamic Timer");
        item("Speaker Enabled");
        // Slider position 11 gives a DMA timer of 1200000, which the sb16 line writes as 1200K.
        assertEquals(1200000, e.getParamNum("sound.sb16.dmatimer"));
        assertTrue(e.getParamBool("sound.sb16.dmadyn"));
        item("Sound Card");
        click("AudioPCI ES1370");
        assertEquals("sb16: enabled=0, wavemode=1, dmatimer=1200K, dmadyn=1", line(a, "sb16"));
        assertEquals("es1370: enabled=1", line(a, "es1370"));
        // Choosing ES1370 disables sb16 and puts es1370 in slot 2. The toggled speaker is off.
        assertEquals("pci: enabled=1, chipset=i440fx, slot1=cirrus, slot2=es1370", line(a, "pci"));
        assertEquals("speaker: enabled=0, mode=sound", line(a, "speaker"));
        assertEquals(Arrays.asList("Sound Card", "Speaker Enabled"), items());

        // Goes back from Sound to the level above, where Network is listed.
        back();
        click("Network");
        assertTrue(isChecked("Host Network (internet)"));
        click("Host Network (internet)");
        click("Network Card");
        click("E1000 (PCI)");
        assertEquals("ne2k: enabled=0, ioaddr=0x300, irq=9, mac=52:54:00:12:34:56, ethmod=null", line(a, "ne2k"));
        // Switching to E1000 disables ne2k, turns e1000 on with slirp and puts it in slot 3.
        assertEquals("e1000: enabled=1, mac=52:54:00:12:34:57, ethmod=slirp", line(a, "e1000"));
        assertTrue(line(a, "pci").endsWith(", slot3=e1000"));
        click("Network Card");
        click("NONE");
        // NONE disables e1000 and frees its PCI slot. The level's first row is Network Card again.
        assertEquals("e1000: enabled=0, mac=52:54:00:12:34:57, ethmod=slirp", line(a, "e1000"));
        assertFalse(line(a, "pci").contains("e1000"));
        assertEquals("Network Card", items().get(0));
    }

    @Test
    public void mouseTypeAndKeyboardParams() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Configuration", "PC Hardware", "...", "Mouse Type");
        click("Serial Wheel");
        item("Keyboard Params");
        click("Serial Delay = 250");
        enter("2");
        // 2 is below the minimum of 5, so it is refused and the dialog stays open for 500.
        assertTrue(toasts().contains("Value must be >=5 and <=1000"));
        enter("500");
        assertEquals(500, Engine.get().getParamNum("keyboard_mouse.keyboard.serial_delay"));
        click("Paste Delay = 100000");
        enter("0");
        assertEquals(Arrays.asList("Serial Delay = 500", "Paste Delay = 100000"), items());
        assertEquals("mouse: enabled=1, type=serial_wheel", line(a, "mouse"));
        assertEquals("keyboard: type=mf, serial_delay=500, paste_delay=0, user_shortcut=ctrl-alt-del", line(a, "keyboard"));
    }

    @Test
    public void bootDateTimeLocalUtcOrPicked() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "Configuration", "...", "Boot Date/Time");
        assertEquals(Arrays.asList("local", "utc", "CUSTOM (...)"), items());
        assertTrue(isChecked("local"));
        click("utc");
        assertEquals("clock: sync=realtime, time0=utc, rtc_sync=1", line(a, "clock"));
        item("Boot Date/Time");
        click("CUSTOM (...)");
        ((DatePickerDialog) latestDialog()).updateDate(2023, 0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) latestDialog()).updateTime(10, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasts().contains("Config boot time set to Mon Jan 02 10:30:00 2023"));
        assertEquals("clock: sync=realtime, time0=\"Mon Jan 02 10:30:00 2023\", rtc_sync=1", line(a, "clock"));
        item("Boot Date/Time");
        // The chosen time becomes the label of the custom row, and that row is shown checked.
        assertTrue(isChecked("Mon Jan 02 10:30:00 2023"));
    }

    @Test
    public void userGuideAndManualConfig() throws Exception {
        Lbochs a = start();
        // Makes a second config file in the config directory so that Change Config. has another
        // file to pick.
        Files.copy(new File(a.configPath).toPath(), new File(a.configDir, "other.bxrc").toPath());
        menu(a, "Settings", "Configuration", "...", "Bochs User Guide");
        WebView web = (WebView) shadowOf(latestAlert()).getView();
        assertEquals("http://bochs.sourceforge.net/doc/docbook/user/index.html", shadowOf(web).getLastLoadedUrl());
        item("Manual Config.");
        click("Edit Config.");
        // Edit Config. starts the EditConfig activity with the view type and the current config
        // path as extras.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditConfig.class.getName(), edit.getComponent().getClassName());
        assertEquals("config", edit.getStringExtra("viewType"));
        assertEquals(a.configPath, edit.getStringExtra("cfgFilePath"));
        click("Help Config.");
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals("help", help.getStringExtra("viewType"));
        assertEquals(a.getFilesDir() + "/bxrc.txt", help.getStringExtra("helpCfgFilePath"));
        click("Change Config.");
        pick("other.bxrc");
        // Change Config. leaves configPath as it is while the app runs. The new file is used after
        // a restart, and the engine gets the same path.
        assertTrue(a.configPath.endsWith("/lbochs.bxrc"));
        restart();
        a = launch(null);
        assertEquals(a.configDir + "other.bxrc", a.configPath);
        assertEquals(a.configPath, Engine.get().configPath);
    }

    @Test
    public void setWorkingDirectoryWhenLaunched() throws Exception {
        prepareHost(3072);
        // The launched extra makes the ... level offer Set Working Directory.
        Intent launched = new Intent().putExtra("launched", true);
        Lbochs a = launch(launched);
        new File(a.workingDir, "work").mkdir();
        menu(a, "Settings", "Configuration", "...");
        assertEquals(Arrays.asList("Boot Date/Time", "Set Working Directory"), items());
        click("Set Working Directory");
        pick("work/");
        // Picking the folder and pressing Ok sets workingDir, and a later launch with the same
        // extra reads it back.
        press(DialogInterface.BUTTON_POSITIVE);
        String work = a.configDir + "work/";
        assertEquals(work, a.workingDir);
        restart();
        assertEquals(work, launch(launched).workingDir);
    }

    @Test
    public void createShortcutCopiesTheConfigAndPinsTheLaunch() throws Exception {
        Lbochs a = start();
        new File(a.workingDir, "pcs").mkdir();
        menu(a, "Settings", "Create Shortcut");
        Dialog d = latestDialog();
        type(d, R.id.diagScName, "Retro");
        // The X64 choice disables the 386 option.
        tap(d, R.id.diagScX64);
        assertFalse(d.findViewById(R.id.rb386).isEnabled());
        tap(d, R.id.diagScSearch);
        press(DialogInterface.BUTTON_NEUTRAL);
        pick("pcs/");
        // The search copies the config into the chosen pcs folder, and the dialog's config field
        // shows the copy's path.
        press(DialogInterface.BUTTON_POSITIVE);
        String copy = a.workingDir + "pcs/lbochs.bxrc";
        assertEquals(copy, text(d, R.id.diagScConfigFile));
        File icon = new File(a.workingDir, "pcs/retro.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A 256 by 128 icon file that is later chosen as the shortcut icon.
            Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        tap(d, R.id.diagScImageSearch);
        pick("retro.png");
        tap(d, R.id.diagScButCreateSC);
        // The copied config differs from the original only in its CPU model, which the X64 choice
        // changed.
        assertEquals(config(a).replace("model=p2_klamath", "model=athlon64_clawhammer"),
                new String(Files.readAllBytes(new File(copy).toPath())));
        ShortcutInfo pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        // The shortcut id is the prefix followed by the name typed in the dialog. Its intent
        // carries the CPU, config path, name and icon path as extras.
        assertEquals("lBochsRetro", pinned.getId());
        Intent launch = pinned.getIntent();
        assertEquals("686X64", launch.getStringExtra("CPU"));
        assertEquals(copy, launch.getStringExtra("cfgFilePath"));
        assertEquals("Retro", launch.getStringExtra("appName"));
        assertTrue(launch.getBooleanExtra("shortcut", false));
        assertEquals(icon.getPath(), launch.getStringExtra("shortcutIconPath"));
        // The pinned icon is 128 pixels wide, half the width of the file.
        assertEquals(128, pinned.getIcon().getBitmap().getWidth());

        menu(a, "Settings", "Create Shortcut");
        d = latestDialog();
        type(d, R.id.diagScConfigFile, copy);
        ((CheckBox) d.findViewById(R.id.diagScCheckCopy)).setChecked(true);
        tap(d, R.id.diagScButCreateSC);
        // Copying onto a file that already exists is refused with a message.
        assertEquals("File already exists!\nCopy Aborted", message(latestAlert()));
    }

    @Test
    public void aboutShowsVersionHostAndLaunchText() throws Exception {
        Lbochs a = start();
        menu(a, "Settings", "About");
        String host = "Host CPU type: " + app.myapp.ValidityItf.getCurrentABI() + "\n\nThanks to:";
        assertEquals("Lbochs 1.0", shadowOf(latestAlert()).getTitle().toString());
        assertTrue(message(latestAlert()).startsWith(host));
        restart();
        // The appName and about extras add a suffix to the About title and text to the end of the
        // message.
        a = launch(new Intent().putExtra("launched", true).putExtra("appName", "Retro").putExtra("about", "A 486 PC"));
        menu(a, "Settings", "About");
        assertEquals("Lbochs 1.0 - Retro", shadowOf(latestAlert()).getTitle().toString());
        assertTrue(message(latestAlert()).startsWith(host));
        assertTrue(message(latestAlert()).endsWith("\nA 486 PC\n\nPorting by Paolo N."));
    }
}
