/*
 * Exercises PropertyFile, which reads and rewrites a file of "key: name=value, ..." lines split on
 * a separator given to its constructor. It also exercises PropertyStore, which layers one
 * key=value settings file over a fallback. Each PropertyFile test first calls rc, which writes the
 * text to disk and records it in the shared file field. text and starred then reuse that field, so
 * rc must run first. The assertions fix the lookup rules (keys matched regardless of case,
 * parameters matched by whole name, quotes, # comments) and the exact text the file holds after
 * each write.
 */
package app.myapp;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PropertyFile (a bochsrc-like "key: name=value, ..." file) and PropertyStore. */
@RunWith(RobolectricTestRunner.class)
public class PropertyFileTest {

    /**
     * The sample holds a comment line, a quoted value with a comma in it, a trailing # comment, a
     * blank line and an indented key in mixed case, so one text covers every parsing case below.
     */
    private static final String RC = "# machine\n"
            + "ata0-master: type=disk, path=\"a,b.img\", mode=flat # main disk\n"
            + "boot: disk\n"
            + "\n"
            + "  Floppya: 1_44=floppy.img, status=inserted\n";

    private File file;

    /**
     * Writes the text as bochsrc.txt in the app's files dir, overwriting whatever an earlier test
     * left there, and opens it with ":" as the key separator.
     */
    private PropertyFile rc(String text) throws Exception {
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bochsrc.txt");
        Files.writeString(file.toPath(), text);
        return new PropertyFile(file, ":");
    }

    private String text() throws Exception {
        return Files.readString(file.toPath());
    }

    @Test
    public void readsValuesAndParametersWithQuotesCommentsAndCase() throws Exception {
        PropertyFile pf = rc(RC);
        // The value is everything after the separator, leading space included. "FLOPPYA" finding
        // the indented "Floppya" shows that keys match regardless of case and leading whitespace.
        assertEquals(" disk", pf.getValue("boot"));
        assertEquals(" 1_44=floppy.img, status=inserted", pf.getValue("FLOPPYA"));
        assertNull(pf.getValue("cpu"));
        // Quotes stay in the returned value, and the comma inside them does not split the list,
        // while the " # main disk" comment is cut from mode.
        assertEquals("\"a,b.img\"", pf.getParameter("ata0-master", "path"));
        assertEquals("flat", pf.getParameter("ata0-master", "mode"));
        // A parameter missing from an existing key gives null, whereas a missing key throws
        // ParameterNotFoundException.
        assertNull(pf.getParameter("ata0-master", "cylinders"));
        try { pf.getParameter("cpu", "count"); fail(); } catch (PropertyFile.ParameterNotFoundException expected) { }
        Map<String, String> p = pf.getParameters("ata0-master");
        // The map keeps parameters in file order.
        assertEquals("[type, path, mode]", p.keySet().toString());
        assertEquals("\"a,b.img\"", p.get("path"));
        assertEquals("inserted", pf.getParameters("floppya").get("status"));
        pf.setCommentsEnabled(false);
        // With comments disabled, the # text becomes part of the last parameter's value.
        assertEquals("flat # main disk", pf.getParameter("ata0-master", "mode"));
    }

    @Test
    public void setsInsertsAndRemovesParameters() throws Exception {
        PropertyFile pf = rc(RC);
        pf.setParameter("FloppyA", "status", "ejected");
        assertEquals("ejected", pf.getParameter("floppya", "status"));
        // The last argument names the parameter to insert before, so write_protected lands ahead
        // of status.
        pf.updateParameter("floppya", "write_protected", "1", "status");
        // A rewritten line loses the space after the colon. A newly added item is joined with a
        // bare "," while untouched items keep their ", ".
        assertEquals("1_44=floppy.img, write_protected=1,status=ejected", pf.getValue("floppya"));
        pf.setParameter("boot", "x", null);
        // A null value is written as an empty "x=".
        assertEquals("disk,x=", pf.getValue("boot"));
        Map<String, String> changes = new LinkedHashMap<>();
        // In updateParameters a null removes the parameter, an existing name is replaced in place
        // and an unknown one is appended. The LinkedHashMap fixes the order in which these are
        // applied.
        changes.put("mode", null);
        changes.put("path", "c.img");
        changes.put("cylinders", "20");
        pf.updateParameters("ata0-master", changes);
        // After the rewrites the blank line, the indentation, the spelling "Floppya" and the
        // trailing comment are all gone, while the comment line survives.
        assertEquals("# machine\nata0-master:type=disk, path=c.img,cylinders=20\nboot:disk,x=\n"
                + "floppya:1_44=floppy.img, write_protected=1,status=ejected\n", text());
        pf.removeParameter("ata0-master", "type");
        pf.removeParameter("ata0-master", "cylinders");
        // Removing the first and the last item leaves no stray comma.
        assertEquals("path=c.img", pf.getValue("ata0-master"));
        String before = text();
        // Set and update throw for a missing key, but remove quietly does nothing, and the file
        // stays byte for byte as it was.
        try { pf.setParameter("cpu", "count", "2"); fail(); } catch (PropertyFile.ParameterNotFoundException expected) { }
        try { pf.updateParameters("cpu", changes); fail(); } catch (PropertyFile.ParameterNotFoundException expected) { }
        pf.removeParameter("cpu", "count");
        assertEquals(before, text());
    }

    @Test
    public void parametersAreMatchedByTheirWholeName() throws Exception {
        PropertyFile pf = rc("clock: rtc_sync=1, sync=slowdown # host\n"
                + "display_library: sdl2, options=\"gui_debug=1\"\nboot:\n");
        // sync and rtc_sync are told apart, and the " # host" comment is not part of slowdown.
        assertEquals("{rtc_sync=1, sync=slowdown}", pf.getParameters("clock").toString());
        // A bare item such as sdl2 maps to null, and an "=" inside quotes does not split options.
        assertEquals("{sdl2=null, options=\"gui_debug=1\"}", pf.getParameters("display_library").toString());
        assertEquals("slowdown", pf.getParameter("clock", "sync"));
        pf.setParameter("clock", "sync", "realtime");
        assertEquals("rtc_sync=1, sync=realtime", pf.getValue("clock"));
        pf.removeParameter("clock", "sync");
        assertEquals("rtc_sync=1", pf.getValue("clock"));
        // On an empty value the first parameter is written without a leading comma.
        pf.setParameter("boot", "order", "disk");
        assertEquals("order=disk", pf.getValue("boot"));
    }

    @Test
    public void upsertsReplacesAndRemovesLines() throws Exception {
        PropertyFile pf = rc(RC);
        // replaceLine reports false for a missing key and leaves the file untouched, including its
        // blank line and spacing.
        assertFalse(pf.replaceLine("cpu", " count=1"));
        assertEquals(RC, text());
        // The third argument is the key to insert before, matched regardless of case. megs has no
        // display line to go before, so it ends up last. boot already exists and is replaced where
        // it stands.
        pf.upsertLine("cpu", " count=1", "BOOT");
        pf.upsertLine("megs", " 64", "display");
        pf.upsertLine("boot", " cdrom", null);
        // Once the file is rewritten, the indentation and the blank line are gone, but the key's
        // case and the comment line stay.
        assertEquals("# machine\nata0-master: type=disk, path=\"a,b.img\", mode=flat # main disk\n"
                + "cpu: count=1\nboot: cdrom\nFloppya: 1_44=floppy.img, status=inserted\nmegs: 64\n", text());
        assertTrue(pf.removeLine("boot"));
        assertNull(pf.getValue("boot"));
        // A second removal finds nothing and returns false.
        assertFalse(pf.removeLine("boot"));
        assertTrue(pf.replaceLine("floppya", " 2_88=x.img"));
        assertEquals(" 2_88=x.img", pf.getValue("floppya"));
    }

    /**
     * The subclass opens the shared file field, so rc must already have set it. unstar chooses
     * between stripping the leading "*" and the base class's transform.
     */
    private PropertyFile starred(boolean unstar) {
        return new PropertyFile(file, ":") {
            @Override protected boolean isMarkedLine(String l) { return l.startsWith("*"); }
            @Override protected String transformMarkedLine(String l) { return unstar ? l.substring(1) : super.transformMarkedLine(l); }
        };
    }

    @Test
    public void markedLinesAreTransformedOnlyWhenASubclassMarksThem() throws Exception {
        PropertyFile plain = rc("*boot: disk\n");
        // The base class marks no line, so even a starred line is left alone.
        assertFalse(plain.hasMarkedLine());
        assertFalse(plain.transformMarkedLines());
        assertTrue(starred(false).hasMarkedLine());
        assertTrue(starred(false).transformMarkedLines()); // the default transform drops the line
        // With its only line dropped, the file is empty.
        assertEquals("", text());
        Files.writeString(file.toPath(), "*boot: disk\nmegs: 64\n");
        // Each starred call builds a new instance over the same file, so one call sees another's
        // change only through the file on disk.
        assertTrue(starred(true).transformMarkedLines());
        assertEquals("boot: disk\nmegs: 64\n", text());
        // After unstarring, no marked line is left to find.
        assertFalse(starred(true).hasMarkedLine());
    }

    @Test
    public void propertyStoreLayersTheFallbackAndWritesOnlyItsOwnFile() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = act.getFilesDir();
        // settings_dos.dat is the store's own file and settings.dat the fallback. Both define
        // zoom, and only the fallback defines fit.
        Files.writeString(new File(dir, "settings.dat").toPath(), "zoom=2\nfit=smart\n");
        Files.writeString(new File(dir, "settings_dos.dat").toPath(), "zoom=3\n");
        PropertyStore store = new PropertyStore(act, "settings_dos.dat", "settings.dat");
        // zoom comes from the own file, fit from the fallback, and a key in neither gives null.
        assertEquals("3", store.getProperty("zoom"));
        assertEquals("smart", store.getProperty("fit"));
        assertNull(store.getProperty("ips"));
        store.setProperty("ips", "on");
        // Setting null removes the key, and the fallback's zoom does not show through this store
        // afterwards.
        store.setProperty("zoom", null);
        assertNull(store.getProperty("zoom"));
        // The fallback file is never written.
        assertEquals("zoom=2\nfit=smart\n", Files.readString(new File(dir, "settings.dat").toPath()));
        PropertyStore again = new PropertyStore(act, "settings_dos.dat", null);
        assertEquals("on", again.getProperty("ips"));
        assertEquals("smart", again.getProperty("fit")); // the fallback's keys were saved too
        assertNull(again.getProperty("zoom"));
        // A new store with the fallback sees zoom=2 again, because the own file no longer holds
        // zoom.
        assertEquals("2", new PropertyStore(act, "settings_dos.dat", "settings.dat").getProperty("zoom"));

        store.deleteFile();
        assertFalse(new File(dir, "settings_dos.dat").exists());
        assertEquals("on", store.getProperty("ips")); // kept in memory
        // The next write recreates the deleted file from memory, so a new store reads ips back.
        store.setProperty("keyb", "1");
        assertEquals("on", new PropertyStore(act, "settings_dos.dat", null).getProperty("ips"));
    }
}
