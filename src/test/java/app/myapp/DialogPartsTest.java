/*
 * Robolectric tests for the app's dialog classes, each shown over a bare Activity made fresh in
 * setUp. Anonymous subclasses and listeners push every callback result into got, so each test
 * asserts both what was reported and in what order. press, clickRow and rows drive the current
 * AlertDialog and then idle the main looper, so posted dismissals and replacement dialogs exist
 * before the next assertion. latest fetches the newest dialog, which matters wherever a part
 * closes one dialog and opens another.
 */
package app.myapp;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.*;

import java.io.File;
import java.net.URL;
import java.util.*;

import lb.myapp.lbochs.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The dialog parts, each in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class DialogPartsTest {
    private Activity act;
    /**
     * JUnit makes a new instance for each test, so got starts empty every time.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() { act = Robolectric.buildActivity(Activity.class).setup().get(); }

    /**
     * Runs the tasks queued on the main looper, where dialog clicks leave their follow-up work.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static void clickRow(AlertDialog d, int i) {
        ListView lv = d.getListView();
        // Builds the row view from the adapter and clicks it with position and id both i, which
        // fires the dialog's item listener.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    private static List<String> rows(AlertDialog d) {
        ListView lv = d.getListView();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            r.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        return r;
    }

    /**
     * Finds the row by its label, so tests don't depend on where sorting puts it.
     */
    private static void clickRow(AlertDialog d, String row) { clickRow(d, rows(d).indexOf(row)); }

    private InputDialog input(String text) {
        return new InputDialog(act, text) { public void onInputSubmitted(String v) { got.add(v); } };
    }

    @Test
    public void inputDialogShowsErrorsAndReshowsWithTheTextKept() {
        InputDialog in = input("5");
        // A range turns the field into an integer field. An entry outside 1..10 or not an integer
        // raises a toast and leaves the dialog open with the text as typed.
        in.setRange(1, 10);
        AlertDialog d = in.show();
        EditText text = (EditText) shadowOf(d).getView();
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
        text.setText("11");
        press(d, BUTTON_POSITIVE);
        assertEquals("Value must be >=1 and <=10", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals("11", text.getText().toString());
        text.setText("1.5");
        press(d, BUTTON_POSITIVE);
        assertEquals("Number format error", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        text.setText("10");
        press(d, BUTTON_POSITIVE);
        // Only the accepted entry reaches onInputSubmitted, and accepting it closes the dialog.
        assertEquals(List.of("10"), got);
        assertFalse(d.isShowing());

        in = input(null);
        in.setRange(1, 10);
        in.setNumeric(true, true); // drops the range; the text goes on as typed
        d = in.show();
        text = (EditText) shadowOf(d).getView();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED, text.getInputType());
        text.setText("-11,5");
        press(d, BUTTON_POSITIVE);
        assertEquals(List.of("10", "-11,5"), got);
    }

    @Test
    public void seekBarDialogOffsetsByMinAndReportsOnlyUserMoves() {
        // With min 10, max 50 and start 25, the bar runs 0..40 and starts at 15, both offset by
        // min.
        SeekBarDialog sb = new SeekBarDialog(act, 10, 50, 25) {
            protected void onValueSelected(int v) { got.add(v); }
        };
        AlertDialog d = sb.show();
        LinearLayout l = (LinearLayout) shadowOf(d).getView();
        SeekBar bar = (SeekBar) l.getChildAt(0);
        assertEquals(40, bar.getMax());
        assertEquals(15, bar.getProgress());
        // A user move to 5 stands for 5 + 10 = 15, shown right-aligned in the label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        bar.setProgress(30); // not from the user
        // The label still reads 15 because a change not made by the user is ignored.
        assertEquals("   15", ((TextView) l.getChildAt(1)).getText().toString());
        press(d, BUTTON_POSITIVE);
        // OK reports the last user value, 15, not the bar's 30 + 10.
        assertEquals(List.of(15), got);
    }

    @Test
    public void singleAndMapChoiceReturnTheChoiceNotTheLabel() {
        SingleChoiceDialog sc = new SingleChoiceDialog(act) {
            protected void onChoiceSelected(String r) { got.add(r); }
        };
        // Values come first and labels second; "cirrus" preselects row 1.
        sc.setChoices(new CharSequence[]{"vga", "cirrus"}, new CharSequence[]{"VGA Simple", "Cirrus"}, "cirrus");
        AlertDialog d = sc.show();
        assertEquals(1, d.getListView().getCheckedItemPosition());
        assertEquals("VGA Simple", d.getListView().getAdapter().getItem(0).toString());
        // Clicking a row closes the dialog and reports the value "vga" rather than the label.
        clickRow(d, 0);
        assertFalse(d.isShowing());

        MapChoiceDialog mc = new MapChoiceDialog(act) {
            protected void onChoiceSelected(String r) { got.add(r); }
        };
        // One array serves as both the labels and the reported values, with "slowdown" checked.
        mc.setChoices(new CharSequence[]{"none", "slowdown", "realtime"}, "slowdown");
        d = mc.show();
        assertEquals(List.of("none", "slowdown", "realtime"), rows(d));
        ListView lv = d.getListView();
        assertFalse(((CheckedTextView) lv.getAdapter().getView(0, null, lv)).isChecked());
        assertTrue(((CheckedTextView) lv.getAdapter().getView(1, null, lv)).isChecked());
        clickRow(d, 2);
        assertFalse(d.isShowing());
        assertEquals(List.of("vga", "realtime"), got);
    }

    @Test
    public void multiChoiceReportsEveryToggleButConfirmsOnlyChangedItems() {
        // A one-slot array lets the anonymous subclass store the map it is handed.
        final Map<String, Boolean>[] confirmed = new Map[1];
        MultiChoiceDialog mc = new MultiChoiceDialog(act) {
            protected void onItemChecked(String key, boolean checked) { got.add(key + "=" + checked); }
            protected void onConfirmed(Map<String, Boolean> items) { confirmed[0] = items; }
        };
        Map<String, Boolean> choices = new LinkedHashMap<>();
        choices.put("Speaker", true);
        choices.put("PCI", false);
        choices.put("Voodoo", false);
        AlertDialog d = mc.setChoices(choices).show();
        clickRow(d, 0);
        clickRow(d, 1);
        clickRow(d, 1);
        // Each click reports at once with the new state.
        assertEquals(List.of("Speaker=false", "PCI=true", "PCI=false"), got);
        press(d, BUTTON_POSITIVE);
        // PCI was toggled on and back off, ending at its starting value. Only Speaker, whose state
        // changed, is confirmed.
        assertEquals(Map.of("Speaker", false), confirmed[0]);
    }

    @Test
    public void mapEditDialogPassesTheTappedEntryAndShowsUpdates() {
        int[] oks = {0};
        MapEditDialog me = new MapEditDialog(act) {
            protected void onOk() { oks[0]++; }
            protected void onEntryChanged(String name, String value) { got.add(name + "=" + value); }
        };
        LinkedHashMap<String, String> e = new LinkedHashMap<>();
        e.put("Serial Delay", "250");
        e.put("Paste Delay", null);
        me.setEntries(e);
        AlertDialog d = me.show();
        // A null value shows as nothing after "= ".
        assertArrayEquals(new CharSequence[]{"Serial Delay = 250", "Paste Delay = "}, shadowOf(d).getItems());
        clickRow(d, 1);
        // The tapped entry's name and raw value, null included, go to onEntryChanged.
        assertEquals(List.of("Paste Delay=null"), got);
        me.updateEntry("Paste Delay", "100000");
        idle();
        // The updated list appears in the newest dialog, which is read through latest.
        AlertDialog d2 = latest();
        assertArrayEquals(new CharSequence[]{"Serial Delay = 250", "Paste Delay = 100000"}, shadowOf(d2).getItems());
        // A null value removes the entry from the list instead of showing it blank.
        me.updateEntry("Serial Delay", null);
        idle();
        assertArrayEquals(new CharSequence[]{"Paste Delay = 100000"}, shadowOf(latest()).getItems());
        clickRow(latest(), 0);
        assertEquals(List.of("Paste Delay=null", "Paste Delay=100000"), got);
        press(latest(), BUTTON_POSITIVE);
        // OK calls onOk exactly once.
        assertEquals(1, oks[0]);
    }

    @Test
    public void dialogMenuListsTheVisibleItemsAndAsksAgainAfterARefusal() {
        boolean[] open = {false};
        DialogMenu menu = new DialogMenu(new DialogMenu.Callback() {
            public Activity getActivity() { return act; }
            public void onMenuClosed(DialogMenu m, boolean reopen) { }
            public boolean onMenuOpening(DialogMenu m) {
                m.addItem("Run Options");
                // Hidden items are left out of the listed rows.
                m.addItem("Keys Auto-Up").setVisible(false);
                m.addItem("Quit");
                return open[0];
            }
            // add returns true, so every selection counts as handled.
            public boolean onItemSelected(DialogMenu m, DialogMenu.Item item) { return got.add(item.getTitle()); }
        });
        menu.show();
        // onMenuOpening returned false, so no dialog was shown.
        assertNull(latest());
        open[0] = true;
        menu.show();
        // Only the items from this opening are listed, none left over from the refused one.
        assertEquals(List.of("Run Options", "Quit"), rows(latest()));
        clickRow(latest(), 1);
        assertEquals(List.of("Quit"), got);
    }

    @Test
    public void dateTimePickerAsksDateThenTimeAndStartsFromTheLastChoice() {
        DateTimePicker p = new DateTimePicker(act) {
            protected void onDateTimeSet(int y, int m, int d, int h, int min) { got.addAll(List.of(y, m, d, h, min)); }
        };
        p.showPickers();
        DatePickerDialog dd = (DatePickerDialog) latest();
        // The first showing starts at the current date.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), dd.getDatePicker().getYear());
        // Month 1 is February in the zero-based DatePicker month, and 2020 is a leap year, so day
        // 29 is valid.
        dd.updateDate(2020, 1, 29);
        press(dd, BUTTON_POSITIVE);
        // Confirming the date alone reports nothing; the time picker comes next.
        assertEquals(Collections.emptyList(), got);
        TimePickerDialog td = (TimePickerDialog) latest();
        assertTrue(shadowOf(td).getIs24HourView());
        td.updateTime(13, 45);
        press(td, BUTTON_POSITIVE);
        // One callback carries date and time together, with the month still zero-based.
        assertEquals(List.of(2020, 1, 29, 13, 45), got);
        p.showPickers();
        // Reopening starts from the last confirmed date instead of today.
        assertEquals(29, ((DatePickerDialog) latest()).getDatePicker().getDayOfMonth());
    }

    @Test
    public void webDialogLoadsAtOnceKeepsLinksInsideAndBackStepsHistory() throws Exception {
        String url = "http://bochs.sourceforge.net/doc/index.html";
        WebDialog w = new WebDialog(act, "Bochs User Guide", new URL(url));
        ShadowWebView sw = shadowOf(w.webView);
        // The constructor has already loaded the address before show.
        assertEquals(url, sw.getLastLoadedUrl());
        AlertDialog d = w.show();
        // Returning true keeps the link in this WebView, which loads it itself.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w.webView, "file:///android_asset/cpu.html"));
        assertEquals("file:///android_asset/cpu.html", sw.getLastLoadedUrl());
        sw.setCanGoBack(true);
        // A full press, down then up, is sent the way a real back key arrives.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // With history available, back steps the WebView back once and leaves the dialog open.
        assertEquals(1, sw.getGoBackInvocations());
        assertTrue(d.isShowing());
        // The negative button is what closes it.
        press(d, BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
    }

    /**
     * Minimal ChoiceDialog over the cdrom layout. The id list names the OK button followed by two
     * radio buttons, and setupContent has nothing to fill.
     */
    private class Cd extends ChoiceDialog {
        Cd() { super(act, R.layout.cdrom, "CD Rom", null, new int[]{R.id.dialogOk, R.id.cdromInserted, R.id.cdromEjected}); }

        protected void setupContent() { }
    }

    @Test
    public void choiceDialogReportsButtonsLocksOrientationAndReportsCancel() {
        int before = act.getRequestedOrientation();
        Cd cd = new Cd();
        // The listener records each id and returns true only for OK, the one that closes the
        // dialog.
        cd.showWithListener(b -> got.add(b) && b == R.id.dialogOk);
        // Showing locks the activity to portrait until the dialog goes away.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        ((RadioButton) cd.findViewById(R.id.cdromInserted)).setChecked(true);
        ((RadioButton) cd.findViewById(R.id.cdromEjected)).setChecked(true); // unchecks Inserted
        // When Ejected takes the check from Inserted, only the newly checked button is reported,
        // not the uncheck.
        assertEquals(List.of(R.id.cdromInserted, R.id.cdromEjected), got);
        assertTrue(cd.isShowing());
        cd.findViewById(R.id.dialogOk).performClick();
        idle();
        assertFalse(cd.isShowing());
        // After OK, the dialog's dismissal adds -2 to the record.
        assertEquals(List.of(R.id.cdromInserted, R.id.cdromEjected, R.id.dialogOk, -2), got);
        // Dismissal puts back the orientation that was requested before.
        assertEquals(before, act.getRequestedOrientation());
        got.clear();
        Cd c2 = new Cd();
        c2.showWithListener(b -> got.add(b));
        c2.cancel();
        idle();
        // Cancel reports -1, then the dismissal that follows reports -2.
        assertEquals(List.of(-1, -2), got);
    }

    private File dir(String name) {
        // Test directories live under the app's files dir; mkdirs does no harm when they already
        // exist.
        File f = new File(act.getFilesDir(), name);
        f.mkdirs();
        return f;
    }

    private FilePickerDialog picker(File start) {
        FilePickerDialog p = new FilePickerDialog(act, start);
        // Every selected File lands in got.
        p.setSelectListener(got::add);
        return p;
    }

    @Test
    public void filePickerListsFiltersAndNavigates() throws Exception {
        File pick = dir("pick"), sub = dir("pick/sub");
        for (String n : new String[]{"Disk.IMG", "b.txt", "c.img"}) new File(pick, n).createNewFile();
        FilePickerDialog p = picker(new File(pick, "c.img")); // a file starts in its directory
        // The filter ignores case: ".IMG" matches c.img and Disk.IMG, while b.txt is hidden.
        // Directories stay listed.
        p.setExtensions(new String[]{".IMG"});
        p.showDialog();
        AlertDialog d = latest();
        assertEquals(pick.getPath(), shadowOf(d).getTitle().toString());
        // Rows are "../", then directories with a trailing slash, then files.
        assertEquals(List.of("../", "sub/", "Disk.IMG", "c.img"), rows(d));
        clickRow(d, "sub/");
        AlertDialog d2 = latest();
        // Opening a directory closes the current dialog and shows a new one for that directory.
        assertFalse(d.isShowing());
        assertEquals(sub.getPath(), shadowOf(d2).getTitle().toString());
        assertEquals(List.of("../"), rows(d2));
        clickRow(d2, "../");
        clickRow(latest(), "Disk.IMG");
        // Going up and picking a file reports the File for it.
        assertEquals(List.of(new File(pick, "Disk.IMG")), got);

        FilePickerDialog named = picker(pick);
        // A set name lists only that file, beside "../" and directories, and goes into the title.
        named.setFileName("b.txt");
        named.showDialog();
        assertEquals("Please select file: b.txt", shadowOf(latest()).getTitle().toString());
        assertEquals(List.of("../", "sub/", "b.txt"), rows(latest()));

        boolean[] cancelled = {false};
        FilePickerDialog missing = picker(new File(pick, "gone/x.img")); // falls back to external files
        missing.setCancelListener(() -> cancelled[0] = true);
        missing.showDialog();
        d = latest();
        assertEquals(act.getExternalFilesDir(null).getPath(), shadowOf(d).getTitle().toString());
        d.cancel();
        idle();
        // Cancelling calls the cancel listener and closes the dialog.
        assertTrue(cancelled[0]);
        assertFalse(d.isShowing());
    }

    @Test
    public void filePickerDirectoriesToggleAndRoots() throws Exception {
        File pick = dir("pick");
        dir("pick/sub");
        new File(pick, "a.img").createNewFile();
        FilePickerDialog p = picker(pick);
        // Directories-only hides a.img; the toggle adds a neutral button that shows files again.
        p.setDirectoriesOnly();
        p.setToggleEnabled();
        p.showDialog();
        assertEquals(List.of("../", "sub/"), rows(latest()));
        clickRow(latest(), "sub/");
        // In this mode the positive button selects the directory being shown.
        press(latest(), BUTTON_POSITIVE);
        assertEquals(List.of(new File(pick, "sub")), got);
        p.showDialog(); // stays where it was
        clickRow(latest(), "../");
        // The neutral button brings files back into the list.
        press(latest(), BUTTON_NEUTRAL);
        assertEquals(List.of("../", "sub/", "a.img"), rows(latest()));
        // The negative button here jumps to the external storage root.
        assertEquals("Stor./", latest().getButton(BUTTON_NEGATIVE).getText().toString());
        press(latest(), BUTTON_NEGATIVE);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), shadowOf(latest()).getTitle().toString());
    }

    /**
     * The first positive press asks for a name, and the second submits it.
     */
    private void createNew(FilePickerDialog p, String name) {
        p.showDialog();
        press(latest(), BUTTON_POSITIVE);
        ((EditText) shadowOf(latest()).getView()).setText(name);
        press(latest(), BUTTON_POSITIVE);
    }

    @Test
    public void filePickerCreateNewFixesTheExtensionAndConfirmsOverwrite() throws Exception {
        File pick = dir("pick"), notes = new File(pick, "notes.txt"), c = new File(pick, "c.img");
        c.createNewFile();
        FilePickerDialog p = picker(pick);
        p.setExtensions(new String[]{".txt", ".img"});
        // nothing in the app sets these two; the picker has the paths
        ReflectionHelpers.setField(p, "creatable", true);
        ReflectionHelpers.setField(p, "confirmOverwrite", true);
        createNew(p, "notes.md"); // unknown extension replaced by the first one, file created
        assertEquals(List.of(notes), got);
        assertTrue(notes.isFile());
        // An empty name creates nothing and reports nothing.
        createNew(p, "");
        assertEquals(1, got.size());
        createNew(p, "notes"); // extension added; exists: asks
        assertEquals("File already exists. Confirm?", shadowOf(latest()).getMessage().toString());
        press(latest(), BUTTON_NEGATIVE); // No: back to the picker
        assertEquals(pick.getPath(), shadowOf(latest()).getTitle().toString());
        createNew(p, "c.img"); // known extension kept
        // Yes to the overwrite prompt reports the existing file.
        press(latest(), BUTTON_POSITIVE);
        assertEquals(List.of(notes, c), got);

        p.showDialog();
        clickRow(latest(), "c.img"); // a listed file asks too
        // Cancelling the prompt reports nothing.
        latest().cancel();
        idle();
        clickRow(latest(), "c.img"); // the picker is back
        press(latest(), BUTTON_POSITIVE);
        assertEquals(List.of(notes, c, c), got);
    }

    @Test
    public void messageHelperBlocksTheCallerUntilOkAndStylesToasts() throws Exception {
        MessageHelper mh = new MessageHelper(act);
        // showAndWait runs on a worker thread because it blocks its caller until OK. The dialog
        // itself appears through the main looper.
        Thread engine = new Thread(() -> mh.showAndWait("Disk image not found"));
        engine.start();
        // Polls up to 500 times at 10 ms, about 5 s, idling each time so the dialog gets shown.
        for (int i = 0; i < 500 && latest() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        AlertDialog d = latest();
        assertEquals("Disk image not found", shadowOf(d).getMessage().toString());
        // The dialog is not cancelable, so only OK can release the waiting thread.
        assertFalse(shadowOf(d).isCancelable());
        Thread.sleep(100);
        // 100 ms later the caller is still blocked.
        assertTrue(engine.isAlive());
        press(d, BUTTON_POSITIVE);
        // join waits at most 2 s, so a thread still stuck fails the next assertion instead of
        // hanging the test.
        engine.join(2000);
        assertFalse(engine.isAlive());

        for (int style = 0; style < 4; style++) mh.showStyledToast("t" + style, style);
        idle();
        List<Toast> toasts = shadowOf(act.getApplication()).getShownToasts();
        // Four style values give three toasts. One style shows none, and the shown ones are plain,
        // then yellow with black text, then red.
        assertEquals(3, toasts.size());
        assertNull(toasts.get(0).getView().getBackground());
        TextView yellow = (TextView) toasts.get(1).getView();
        assertEquals(Color.YELLOW, ((ColorDrawable) yellow.getBackground()).getColor());
        assertEquals(Color.BLACK, yellow.getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) toasts.get(2).getView().getBackground()).getColor());
    }
}
