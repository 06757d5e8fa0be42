/*
 * Reads and edits the emulator's machine configuration file through PropertyFile's getValue and
 * upsertLine. Every getter goes through params, which parses one line into an ordered
 * name-to-value map. Every setter reads that map, changes it and writes the whole line back, so
 * the parameters it doesn't touch, and their order, are kept. Drives are found by content rather
 * than by a fixed key: ata scans the four ATA channels for a cdrom, shared vvfat or plain disk
 * line. PCI cards are tracked by the device names in slot1 to slot5 of the pci line, and parallel
 * label and value arrays are translated through pick.
 */
package lb.myapp.lbochs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.myapp.PropertyFile;

/**
 * The machine configuration file, in the emulator's bochsrc format: one "key: name=value, ..." line
 * per device. Getters never throw: a missing line, or a file that can't be read, reads as absent.
 * Paths come back made absolute with Lbochs.toAbsolutePath, and quotes around values are dropped.
 * Setters write the file at once; a null argument keeps what the file has, and a missing line is
 * appended.
 */
public class LbochsConfig extends PropertyFile
{
    /**
     * Channels are scanned in this order, so the first matching channel is device 0 for ata.
     */
    private static final String[] ATA = {"ata0-master", "ata0-slave", "ata1-master", "ata1-slave"};
    private static final String[] GEOMETRY = {"cylinders", "heads", "spt"};
    /**
     * CPU_MODELS[i] lists the models for CPU_LEVELS[i], and index 0 of each list is the level's
     * default; a level not listed here, such as 386, has no models.
     */
    private static final String[] CPU_LEVELS = {"586", "686", "686X64"};
    private static final String[][] CPU_MODELS = {
        {"pentium", "pentium_mmx", "amd_k6_2_chomper"},
        {"p2_klamath", "p3_katmai", "p4_willamette", "core_duo_t2400_yonah", "atom_n270"},
        {"athlon64_clawhammer", "turion64_tyler", "phenom_8650_toliman", "core2_penryn_t9600",
            "corei5_lynnfield_750", "corei7_sandy_bridge_2600k"}};
    /**
     * VIDEO_CARDS[i] pairs with VGA_EXTENSIONS[i] by position for pick, so reordering one array
     * without the other remaps the labels.
     */
    private static final String[] VIDEO_CARDS = {"VGA Simple", "Cirrus", "VESA VBE", "Voodoo Banshee"};
    private static final String[] VGA_EXTENSIONS = {"none", "cirrus", "vbe", "voodoo"};
    /**
     * MOUSE_LABELS[i] pairs with MOUSE_TYPES[i] by position, in the same way.
     */
    private static final String[] MOUSE_LABELS = {"PS/2", "PS/2 Wheel", "Serial", "Serial Wheel", "Serial Msys"};
    private static final String[] MOUSE_TYPES = {"ps2", "imps2", "serial", "serial_wheel", "serial_msys"};
    // the device behind each card label: its line's key and its name in a PCI slot
    private static final String[] CARDS = {"VGA Simple", "VESA VBE", "Cirrus", "Voodoo Banshee",
        "NE2000 ISA", "NE2000 PCI", "E1000 (PCI)", "Sound Blaster 16", "AudioPCI ES1370"};
    /**
     * DEVICES[i] pairs with CARDS[i]. VGA Simple and VESA VBE share pcivga, and both NE2000 labels
     * share ne2k, so switching between two labels that share a device never moves a PCI slot.
     */
    private static final String[] DEVICES = {"pcivga", "pcivga", "cirrus", "voodoo",
        "ne2k", "ne2k", "e1000", "sb16", "es1370"};

    /**
     * Supplies the files dir for the BIOS list and turns stored paths into absolute ones.
     */
    private final Lbochs app;

    public LbochsConfig(Lbochs app, String path) {
        super(new File(path), ":");
        this.app = app;
    }

    public boolean hasFloppy() {
        // A floppya line with any parameter counts as a floppy drive, whether a disk is inserted
        // or not.
        return !params("floppya").isEmpty();
    }

    /**
     * Fills buf (may be null) with the image path and returns whether the floppy is inserted.
     */
    public boolean getFloppy(StringBuffer buf) {
        Map<String, String> floppy = params("floppya");
        // The path is the value of whichever parameter names the drive type, so 1_44="a.img"
        // yields a.img.
        fill(buf, floppy.get(driveType(floppy)));
        return "inserted".equals(floppy.get("status"));
    }

    /**
     * driveType (1_44, 2_88, 720k) is the name of the parameter whose value is the path.
     */
    public void setFloppy(String driveType, String path, boolean inserted, boolean readonly) {
        Map<String, String> old = params("floppya");
        String oldType = driveType(old);
        // The old path parameter is taken out so the new one can be put first, with the rest of
        // the old parameters after it. For example, old "1_44=a.img, status=ejected" with
        // driveType 720k and a null path becomes "720k=a.img, status=..., write_protected=...".
        String oldPath = old.remove(oldType);
        Map<String, String> floppy = new LinkedHashMap<>();
        floppy.put(driveType != null ? driveType : oldType != null ? oldType : "1_44",
            path != null ? path : oldPath != null ? oldPath : "");
        floppy.putAll(old);
        floppy.put("status", inserted ? "inserted" : "ejected");
        floppy.put("write_protected", readonly ? "1" : "0");
        write("floppya", floppy);
    }

    public boolean hasCdrom() {
        // Only the first cdrom device found is used.
        return ata("cdrom", 0) != null;
    }

    public boolean getCdrom(StringBuffer buf) {
        // With no cdrom line, ata gives null and params(null) is empty, so buf is cleared and
        // false is returned.
        Map<String, String> cdrom = params(ata("cdrom", 0));
        fill(buf, cdrom.get("path"));
        return "inserted".equals(cdrom.get("status"));
    }

    public void setCdrom(String path, boolean inserted) {
        String key = ata("cdrom", 0);
        // Without a cdrom line nothing is written; this method never adds a cdrom.
        if (key == null)
            return;
        Map<String, String> cdrom = params(key);
        if (path != null)
            cdrom.put("path", path);
        cdrom.put("status", inserted ? "inserted" : "ejected");
        write(key, cdrom);
    }

    public boolean hasSharedDisk() {
        return ata("vvfat", 0) != null;
    }

    public boolean getSharedDisk(StringBuffer buf) {
        // Null typeBuf and geometry mean a shared disk reports only its path and whether it is
        // enabled.
        return getDisk(ata("vvfat", 0), buf, null, null);
    }

    public void setSharedDisk(String path, boolean enabled) {
        // With null type and geometry, setDisk leaves the line's mode and geometry as they are.
        setDisk(ata("vvfat", 0), path, null, null, enabled);
    }

    public boolean hasHardDisk() {
        return ata("disk", 0) != null;
    }

    public boolean hasSecondHardDisk() {
        // Asks for the second disk kind of device, skipping any cdrom and vvfat channels.
        return ata("disk", 1) != null;
    }

    /**
     * Fills pathBuf, typeBuf (the image mode) and geometry (cylinders, heads, spt), each may be null,
     * and returns whether the disk is enabled.
     */
    public boolean getHardDisk(StringBuffer pathBuf, StringBuffer typeBuf, Map<String, String> geometry) {
        return getDisk(ata("disk", 0), pathBuf, typeBuf, geometry);
    }

    public boolean getSecondHardDisk(StringBuffer pathBuf, StringBuffer typeBuf, Map<String, String> geometry) {
        return getDisk(ata("disk", 1), pathBuf, typeBuf, geometry);
    }

    /**
     * type is the image mode; geometry keys missing from the map are removed.
     */
    public void setHardDisk(String path, String type, Map<String, String> geometry, boolean enabled) {
        setDisk(ata("disk", 0), path, type, geometry, enabled);
    }

    public void setSecondHardDisk(String path, String type, Map<String, String> geometry, boolean enabled) {
        setDisk(ata("disk", 1), path, type, geometry, enabled);
    }

    /**
     * The boot line's value itself, e.g. "floppy, disk, cdrom".
     */
    public String getBootSequence() {
        try {
            // Returns the line's value with stripComment applied and spaces trimmed, without
            // splitting it into parameters.
            String value = getValue("boot");
            return value == null ? null : stripComment(value).trim();
        } catch (IOException e) {
            return null;
        }
    }

    public void setBootSequence(String seq) {
        if (seq != null)
            write("boot", seq);
    }

    /**
     * The sync method, with " & rtcsync" added when rtc_sync=1 (the labels of Lbochs.syncMethods).
     */
    public String getClockSync() {
        Map<String, String> clock = params("clock");
        String sync = clock.get("sync");
        // sync=realtime with rtc_sync=1 gives "realtime & rtcsync". With no sync parameter the
        // result is null, even when rtc_sync is set.
        return sync != null && "1".equals(clock.get("rtc_sync")) ? sync + " & rtcsync" : sync;
    }

    public void setClockSync(String label) {
        if (label == null)
            return;
        Map<String, String> clock = params("clock");
        // The text before & is the sync method, so "realtime & rtcsync" writes sync=realtime and
        // rtc_sync=1.
        clock.put("sync", label.split("&")[0].trim());
        clock.put("rtc_sync", label.contains("rtcsync") ? "1" : "0");
        write("clock", clock);
    }

    public String getRtcTime() {
        return params("clock").get("time0");
    }

    public void setRtcTime(String time) {
        set("clock", "time0", time);
    }

    /**
     * The cpu's ips in millions, 0 when it has none.
     */
    public int getIps() {
        try {
            // Long.parseLong(null) throws NumberFormatException too, so a cpu line without ips
            // gives 0; ips=50000000 gives 50.
            return (int) (Long.parseLong(params("cpu").get("ips")) / 1000000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setIps(int mips) {
        set("cpu", "ips", String.valueOf(mips * 1000000L));
    }

    public boolean supportsIps() {
        return params("cpu").get("ips") != null;
    }

    public String getCpuModel() {
        return params("cpu").get("model");
    }

    /**
     * A null model removes it. With a level, a model that level's emulator doesn't run becomes the
     * level's default.
     */
    public void setCpuModel(String level, String model) {
        // For example, level 586 with model p2_klamath stores pentium. Level 386 has no models, so
        // any model becomes null there and is removed.
        if (model != null && level != null && !Arrays.asList(getCpuModels(level)).contains(model))
            model = getDefaultCpuModel(level);
        Map<String, String> cpu = params("cpu");
        if (model == null)
            cpu.remove("model");
        else
            cpu.put("model", model);
        write("cpu", cpu);
    }

    /**
     * The models the emulator of a CPU level (386 ... 686X64) runs; none for 386 and 486.
     */
    public String[] getCpuModels(String level) {
        int i = Arrays.asList(CPU_LEVELS).indexOf(level);
        // A clone is returned, so callers can't change the shared table; a level not in CPU_LEVELS
        // gets an empty array.
        return i < 0 ? new String[0] : CPU_MODELS[i].clone();
    }

    public String getDefaultCpuModel(String level) {
        String[] models = getCpuModels(level);
        return models.length > 0 ? models[0] : null;
    }

    public boolean isCpuidLimited() {
        return flag("cpu", "cpuid_limit_winnt");
    }

    public void setCpuidLimit(boolean limited) {
        set("cpu", "cpuid_limit_winnt", limited);
    }

    public String getRam() {
        return params("memory").get("guest");
    }

    public String getHostRam() {
        return params("memory").get("host");
    }

    /**
     * Sets guest and host memory alike, so the guest's memory is not swapped.
     */
    public void setRam(String mb) {
        if (mb == null)
            return;
        Map<String, String> memory = params("memory");
        memory.put("guest", mb);
        memory.put("host", mb);
        write("memory", memory);
    }

    /**
     * Fills map with the BIOS images in the files dir's bios/ folder (the VGABIOS* ones when vga),
     * label (the file name) to path under $BXSHARE, then one CUSTOM label for a file of one's own,
     * which maps to the current file when that is custom. Returns the current file's label.
     */
    public String getBiosList(Map<String, String> map, boolean vga) {
        // current is the file as written in the config, and it is compared with the folder's files
        // by file name only.
        String current = params(vga ? "vgaromimage" : "romimage").get("file");
        String currentName = current == null ? null : new File(current).getName();
        String label = null;
        // listFiles gives null when the folder is missing; the map then holds only the CUSTOM
        // entry.
        File[] files = new File(app.getFilesDir(), "bios").listFiles();
        if (files != null) {
            // Sorting puts the labels in file name order.
            Arrays.sort(files);
            for (File file : files) {
                // A file belongs to the VGA list exactly when its name starts with VGABIOS, so
                // each file shows up in one list only.
                if (file.isFile() && file.getName().startsWith("VGABIOS") == vga) {
                    map.put(file.getName(), "$BXSHARE/" + file.getName());
                    if (file.getName().equals(currentName))
                        label = file.getName();
                }
            }
        }
        // If the current file is roms/my.bin and it is not in the folder, the label is "CUSTOM
        // (my.bin)", mapped to that path. When the current file is listed, "CUSTOM (...)" maps to
        // null instead.
        String custom = label == null && currentName != null ? "CUSTOM (" + currentName + ")" : "CUSTOM (...)";
        map.put(custom, label == null ? current : null);
        return label != null ? label : custom;
    }

    public void setBios(String path) {
        set("romimage", "file", path);
    }

    public void setVgaBios(String path) {
        set("vgaromimage", "file", path);
    }

    public String getVideoCard() {
        // An unknown or missing extension reads as VGA Simple.
        return pick(VGA_EXTENSIONS, VIDEO_CARDS, params("vga").get("extension"), "VGA Simple");
    }

    /**
     * pciConnected: the current card sits in a PCI slot, which the new card then takes.
     */
    public void setVideoCard(String label, boolean pciConnected) {
        if (label == null)
            return;
        // Both devices are resolved before the extension is rewritten, because getVideoCard reads
        // that extension.
        String oldDevice = device(getVideoCard()), newDevice = device(label);
        set("vga", "extension", pick(VIDEO_CARDS, VGA_EXTENSIONS, label, label));
        boolean banshee = newDevice.equals("voodoo");
        // The voodoo line is touched only when the Banshee is chosen or replaced. It is then
        // either enabled with model banshee, or disabled and set back to voodoo1.
        if (banshee || oldDevice.equals("voodoo")) {
            Map<String, String> voodoo = params("voodoo");
            voodoo.put("enabled", banshee ? "1" : "0");
            voodoo.put("model", banshee ? "banshee" : "voodoo1");
            write("voodoo", voodoo);
        }
        Map<String, String> pci = params("pci");
        // The first plug takes the new device out of any slot it held. The second puts it in the
        // old device's slot, or in the first free one.
        if (pciConnected && !pci.isEmpty() && !newDevice.equals(oldDevice)) {
            plug(pci, newDevice, null);
            plug(pci, oldDevice, newDevice);
            write("pci", pci);
        }
    }

    public boolean isPciSupported() {
        return flag("pci", "enabled");
    }

    public boolean isPciConnected(String card) {
        // A card with no slot, or a config with no pci line, counts as not connected.
        return slotOf(params("pci"), device(card)) != null;
    }

    /**
     * Puts the card into the first free PCI slot, or takes it out of its slot.
     */
    public void setPciConnected(String card, boolean connected) {
        Map<String, String> pci = params("pci");
        String device = device(card);
        // Does nothing without a pci line, or when the card is already in the requested state.
        if (pci.isEmpty() || connected == (slotOf(pci, device) != null))
            return;
        // With old null, plug finds the first free slot for the device. With the device as old and
        // a null device, it frees that device's slot. If all five slots are taken, connecting
        // changes nothing.
        plug(pci, connected ? null : device, connected ? device : null);
        write("pci", pci);
    }

    public boolean isVgaRealtime() {
        return flag("vga", "realtime");
    }

    public void setVgaRealtime(boolean realtime) {
        set("vga", "realtime", realtime);
    }

    public void setVgaUpdateFreq(String freq) {
        set("vga", "update_freq", freq);
    }

    public boolean isVoodooEnabled() {
        return flag("voodoo", "enabled");
    }

    /**
     * The Voodoo card sits in a PCI slot while enabled.
     */
    public void setVoodooEnabled(boolean enabled) {
        enable("voodoo", enabled);
        // The card is enabled or disabled first, then plugged into or taken out of PCI to match.
        setPciConnected("voodoo", enabled);
    }

    public String getVoodooOption(String name, String defaultValue) {
        String value = params("voodoo").get(name);
        return value != null ? value : defaultValue;
    }

    public void setVoodooOption(String name, String value) {
        set("voodoo", name, value);
    }

    public String getSoundCard() {
        // When both cards are enabled, Sound Blaster 16 is reported.
        return flag("sb16", "enabled") ? "Sound Blaster 16"
            : flag("es1370", "enabled") ? "AudioPCI ES1370" : "NONE";
    }

    public void setSoundCard(String label) {
        if (label == null)
            return;
        // Only one card stays enabled, or none for any other label. A disabled card's line is kept
        // with enabled=0 rather than removed.
        enable("sb16", label.equals("Sound Blaster 16"));
        enable("es1370", label.equals("AudioPCI ES1370"));
        // Only the ES1370 is given a PCI slot; sb16 never is.
        setPciConnected("es1370", label.equals("AudioPCI ES1370"));
    }

    public void setDmaTimer(String timer) {
        set("sb16", "dmatimer", timer);
    }

    public void setDmaDynamic(boolean dynamic) {
        set("sb16", "dmadyn", dynamic);
    }

    public boolean isSpeakerEnabled() {
        return flag("speaker", "enabled");
    }

    public void setSpeakerEnabled(boolean enabled) {
        enable("speaker", enabled);
    }

    public boolean hasNetwork() {
        return !params("ne2k").isEmpty() || !params("e1000").isEmpty();
    }

    public String getNetworkCard() {
        // ISA and PCI NE2000 are told apart only by whether ne2k holds a PCI slot.
        if (flag("ne2k", "enabled"))
            return isPciConnected("ne2k") ? "NE2000 PCI" : "NE2000 ISA";
        return flag("e1000", "enabled") ? "E1000 (PCI)" : "NONE";
    }

    public void setNetworkCard(String label) {
        if (label == null)
            return;
        enable("ne2k", label.startsWith("NE2000"));
        enable("e1000", label.equals("E1000 (PCI)"));
        // For "NE2000 ISA", ne2k stays enabled but gives up its PCI slot.
        setPciConnected("ne2k", label.equals("NE2000 PCI"));
        setPciConnected("e1000", label.equals("E1000 (PCI)"));
    }

    /**
     * Whether the card's network reaches the host's (ethmod=slirp).
     */
    public boolean isHostNetwork(String card) {
        return "slirp".equals(params(device(card)).get("ethmod"));
    }

    public void setHostNetwork(String card, boolean host) {
        String device = device(card);
        // ethmod is set only on a card that already has a line, so this never adds a network card.
        if (!params(device).isEmpty())
            set(device, "ethmod", host ? "slirp" : "null");
    }

    public String getMouseType() {
        // An unknown or missing type reads as PS/2.
        return pick(MOUSE_TYPES, MOUSE_LABELS, params("mouse").get("type"), "PS/2");
    }

    public void setMouseType(String label) {
        if (label != null)
            set("mouse", "type", pick(MOUSE_LABELS, MOUSE_TYPES, label, label));
    }

    public String getUserKey() {
        return params("keyboard").get("user_shortcut");
    }

    public void setUserKey(String keys) {
        set("keyboard", "user_shortcut", keys);
    }

    public void setSerialDelay(String delay) {
        set("keyboard", "serial_delay", delay);
    }

    public void setPasteDelay(String delay) {
        set("keyboard", "paste_delay", delay);
    }

    /**
     * The app's own 0|1 switches on the display_library line (ipsperc, gui_thread).
     */
    public boolean getFlag(String name) {
        return flag("display_library", name);
    }

    public void setFlag(String name, boolean on) {
        set("display_library", name, on);
    }

    public Lbochs.ThreadMode getThreadMode() {
        return getFlag("gui_thread") ? Lbochs.ThreadMode.MT : Lbochs.ThreadMode.ST;
    }

    public void setThreadMode(Lbochs.ThreadMode mode) {
        if (mode != null)
            setFlag("gui_thread", mode == Lbochs.ThreadMode.MT);
    }

    /*
     * The parameters of key's line in file order: names in lower case, values unquoted, a bare name
     * (as "sdl2") mapped to null. Empty when there is no such line or no file.
     */
    private Map<String, String> params(String key) {
        Map<String, String> params = new LinkedHashMap<>();
        String value = null;
        try {
            // A null key, as when ata finds nothing, reads the same as a missing line.
            if (key != null)
                value = getValue(key);
        } catch (IOException ignored) {}
        if (value == null)
            return params;

        // split at the commas outside quotes
        for (String param : stripComment(value).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = param.indexOf('=');
            // A part without = becomes a bare name mapped to null. Names are lower-cased, so
            // lookups must use lower case, and empty parts, such as one after a trailing comma,
            // are dropped.
            String name = (eq < 0 ? param : param.substring(0, eq)).trim().toLowerCase();
            String val = eq < 0 ? null : param.substring(eq + 1).trim();
            // Only a matching pair of quotes is stripped; a lone quote character is kept as it is.
            if (val != null && val.length() > 1 && val.startsWith("\"") && val.endsWith("\""))
                val = val.substring(1, val.length() - 1);
            if (name.length() > 0)
                params.put(name, val);
        }
        return params;
    }

    /*
     * Replaces key's line, or appends it. Errors are dropped: before the first start has installed
     * the file there is nothing to write to.
     */
    private void write(String key, String value) {
        try {
            upsertLine(key, " " + value, null);
        } catch (IOException ignored) {}
    }

    // a value holding a space or a comma is quoted
    private void write(String key, Map<String, String> params) {
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String val = param.getValue();
            if (value.length() > 0)
                value.append(", ");
            value.append(param.getKey());
            if (val != null)
                value.append('=').append(val.indexOf(' ') >= 0 || val.indexOf(',') >= 0 ? '"' + val + '"' : val);
        }
        write(key, value.toString());
    }

    // a null value keeps what the file has
    private void set(String key, String name, String value) {
        if (value == null)
            return;
        Map<String, String> params = params(key);
        // put keeps an existing name's place in the LinkedHashMap, so a changed parameter stays
        // where it was and a new one goes at the end.
        params.put(name, value);
        write(key, params);
    }

    private void set(String key, String name, boolean on) {
        set(key, name, on ? "1" : "0");
    }

    private boolean flag(String key, String name) {
        // Only the exact value 1 counts as on; a missing line or name reads as off.
        return "1".equals(params(key).get(name));
    }

    // sets enabled=0|1, adding the line only to enable it
    private void enable(String key, boolean on) {
        // Disabling a device that has no line writes nothing, so enable("es1370", false) never
        // adds an es1370 line.
        if (on || !params(key).isEmpty())
            set(key, "enabled", on);
    }

    // puts path, made absolute, into buf; an empty or missing path leaves buf empty
    private void fill(StringBuffer buf, String path) {
        if (buf == null)
            return;
        buf.setLength(0);
        if (path != null && path.length() > 0)
            buf.append(app.toAbsolutePath(path));
    }

    /*
     * The key of the n-th ata device of a kind: "cdrom" (type=cdrom), "vvfat" (mode=vvfat, the
     * shared disk) or "disk" for any other; null when there is none.
     */
    private String ata(String kind, int n) {
        for (String key : ATA) {
            Map<String, String> device = params(key);
            // Every non-empty line that is neither cdrom nor vvfat counts as a disk, even with
            // type=none, so a disabled disk is still found.
            String found = "cdrom".equals(device.get("type")) ? "cdrom"
                : "vvfat".equals(device.get("mode")) ? "vvfat" : "disk";
            // The empty check comes first, so a missing channel doesn't use up n. n counts down on
            // matches only, and the post-decrement makes n == 0 pick the first match and 1 the
            // second.
            if (!device.isEmpty() && found.equals(kind) && n-- == 0)
                return key;
        }
        return null;
    }

    // enabled: type is not none
    private boolean getDisk(String key, StringBuffer pathBuf, StringBuffer typeBuf, Map<String, String> geometry) {
        Map<String, String> disk = params(key);
        fill(pathBuf, disk.get("path"));
        if (typeBuf != null) {
            typeBuf.setLength(0);
            if (disk.get("mode") != null)
                typeBuf.append(disk.get("mode"));
        }
        if (geometry != null) {
            geometry.clear();
            for (String name : GEOMETRY)
                if (disk.get(name) != null)
                    geometry.put(name, disk.get(name));
        }
        // A null key, meaning no such disk, always reads as disabled; a disk that is present is
        // enabled unless its type is none.
        return key != null && !"none".equals(disk.get("type"));
    }

    private void setDisk(String key, String path, String type, Map<String, String> geometry, boolean enabled) {
        if (key == null)
            return;
        Map<String, String> disk = params(key);
        // type is always rewritten, to disk or none, so a disk can be disabled without losing its
        // path.
        disk.put("type", enabled ? "disk" : "none");
        if (path != null)
            disk.put("path", path);
        if (type != null)
            disk.put("mode", type);
        if (geometry != null) {
            for (String name : GEOMETRY) {
                if (geometry.get(name) != null)
                    disk.put(name, geometry.get(name));
                else
                    disk.remove(name);
            }
        }
        write(key, disk);
    }

    // the floppy's drive type parameter (1_44, ...), whose value is the image path
    private static String driveType(Map<String, String> floppy) {
        // The drive type is the first name other than type, status and write_protected. File order
        // is kept, and setFloppy puts the path parameter first, so it is found again.
        for (String name : floppy.keySet())
            if (!Arrays.asList("type", "status", "write_protected").contains(name))
                return name;
        return null;
    }

    private static String device(String card) {
        return pick(CARDS, DEVICES, card, card);
    }

    // the PCI slot (slot1..slot5) holding device; a null device asks for the first free slot
    private static String slotOf(Map<String, String> pci, String device) {
        for (int i = 1; i <= 5; i++) {
            String held = pci.get("slot" + i);
            // A slot with an empty value counts as free, the same as a missing slot.
            if (device == null ? held == null || held.length() == 0 : device.equals(held))
                return "slot" + i;
        }
        return null;
    }

    // puts device into old's slot, or else into the first free one; a null device frees old's slot
    private static void plug(Map<String, String> pci, String old, String device) {
        String slot = slotOf(pci, old);
        // When old holds no slot, a device being placed falls back to the first free slot.
        if (slot == null && device != null)
            slot = slotOf(pci, null);
        if (slot == null)
            return;
        if (device == null)
            pci.remove(slot);
        else
            pci.put(slot, device);
    }

    // the item of to at value's place in from, or fallback
    private static String pick(String[] from, String[] to, String value, String fallback) {
        int i = Arrays.asList(from).indexOf(value);
        // Lookup is exact and case-sensitive; pick(MOUSE_LABELS, MOUSE_TYPES, "Serial", x) gives
        // serial.
        return i < 0 ? fallback : to[i];
    }
}
