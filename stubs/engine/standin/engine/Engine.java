/*
 * Stand-in for the app's native libraries (SDL2 and the emulator core `lbochs<cpu>`), which
 * implement every `native` method of SDLActivity, JavaInterface, JavaInterfaceLbochs,
 * SDLActivityExtItf and ValidityItf. Those libraries can't be had here; this class keeps the
 * state that the app's callers visibly rely on and the Robolectric
 * shadows in this package route the natives to it. It runs no guest: it reads the bochsrc lines
 * it needs, keeps the parameter table, the toggles and the lock keys, writes checkpoints and
 * screenshots, and reports 101, 102, 110 and 111 to the activity as the real engine does.
 *
 * Tests read its state through Engine.get(). Each test gets a fresh engine: the instance is tied
 * to Robolectric's application, which is new for every test (and reset() drops it).
 */
package standin.engine;

import android.util.Log;

import org.libsdl.app.SDLActivity;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;

public final class Engine {
    private static final String TAG = "Engine";

    /** The emulated screen. */
    public static final int SCREEN_W = 640, SCREEN_H = 480;
    /** Reports to the activity (SDLActivity.sendCommand). */
    public static final int CMD_KEYBOARD_REFRESH = 101, CMD_SCREENSHOT = 102,
            CMD_CHECKPOINT_DONE = 110, CMD_CHECKPOINT_FAILED = 111;
    /** Android key codes of the lock keys. */
    public static final int KEY_CAPS_LOCK = 115, KEY_NUM_LOCK = 143, KEY_SCROLL_LOCK = 116;
    /** Floppy types and media status as the parameters hold them. */
    public static final int FLOPPY_NONE = 10, FLOPPY_1_44 = 12, FLOPPY_2_88 = 13, FLOPPY_720K = 14;
    public static final int EJECTED = 0, INSERTED = 1;
    /** The file a checkpoint directory holds. */
    public static final String STATE_FILE = "engine.state";

    private static Engine current;
    private static Object currentKey;

    /** The engine of the running test. */
    public static synchronized Engine get() {
        Object key = RuntimeEnvironment.application;
        if (current != null && key != null && currentKey != null && key != currentKey) {
            current.stopMain();
            current = null;
        }
        if (current == null) current = new Engine();
        if (key != null) currentKey = key;
        return current;
    }

    /** Drops the engine (its main stops); the next get() gives a fresh one. */
    public static synchronized void reset() {
        if (current != null) current.stopMain();
        current = null;
        currentKey = null;
    }

    // ---- what the activity gave it ----
    private String[] libraries = new String[0];
    private String[] arguments = new String[0];
    private SDLActivity host;

    // ---- the machine ----
    private final Map<String, Object> params = new LinkedHashMap<>();
    private Map<String, Object> applied = new LinkedHashMap<>();
    private final List<String> keyLog = new ArrayList<>();
    private final Set<Integer> keysDown = new HashSet<>();
    private String firstCdrom;
    private Thread mainThread;
    private LinkedBlockingDeque<Runnable> tasks;
    private static final Runnable STOP = new Runnable() { public void run() { } };

    /** Read by tests; written by the engine only. */
    public volatile boolean running;
    public volatile String configPath, restoreDir;
    public volatile boolean restored;
    public volatile int runtimeUpdates;
    public volatile boolean capsLock, numLock, scrollLock;
    public volatile boolean showStatusBar = true, showIps = true, showIpsPerc;
    public volatile boolean mouseCaptureAtStart;
    public volatile boolean paused, runInBackground;
    public volatile int resets;
    public volatile boolean lastResetHard;
    public volatile int mixerVolume = 128;
    public volatile boolean defaultKeypad;
    public volatile String lastCheckpointDir, lastScreenshot;
    public volatile int mouseEvents, mouseButtons, mouseAction;
    public volatile float mouseX, mouseY;
    public volatile boolean mouseRelative;

    // SDL side (SDLActivityExtItf)
    public volatile boolean multiWindowMode;
    public volatile boolean mousePadBackColor, mousePadKeyPad, mousePadEnabled, mousePadClickOnScreen;
    public volatile boolean mousePadPluggedMouse, mousePadPluggedPad, mousePadUseHandle;
    public volatile int mousePadMode;
    public volatile int clearScreens, repaints;
    public volatile int alphaDisplay, zoomQuality, screenFitting;
    public volatile float zoomH = 1f, zoomV = 1f;

    // paths (JavaInterface)
    public volatile String appWorkDir, appHomeDir, filesPath, filesPathSD, storagePath, storagePathPictures;

    private Engine() {
    }

    // ================= life =================

    synchronized void loadLibraries(String[] names) {
        libraries = names == null ? new String[0] : names.clone();
        host = SDLActivity.getSingleton();
    }

    /**
     * The engine's main: boots the machine from `-f CONFIG` (restoring `-r DIR` when given),
     * reports 101 (then 110 or 111 for a restore), and goes on on a thread of its own.
     */
    void startMain(String[] args) {
        boolean capture;
        synchronized (this) {
            stopMain();
            arguments = args == null ? new String[0] : args.clone();
            configPath = null;
            restoreDir = null;
            for (int i = 0; i < arguments.length; i++) {
                if ("-f".equals(arguments[i]) && i + 1 < arguments.length) configPath = arguments[++i];
                else if ("-r".equals(arguments[i]) && i + 1 < arguments.length) restoreDir = arguments[++i];
            }
            boot();
            restored = restoreDir != null && restore(new File(restoreDir));
            applied = new LinkedHashMap<>(params);
            running = true;
            tasks = new LinkedBlockingDeque<>();
            final LinkedBlockingDeque<Runnable> queue = tasks;
            // This thread only takes and runs queued tasks and never emulates a CPU, unlike the
            // real core, whose main loop runs the guest.
            mainThread = new Thread(new Runnable() {
                public void run() {
                    loop(queue);
                }
            }, "lbochs-main");
            mainThread.setDaemon(true);
            mainThread.start();
            report(CMD_KEYBOARD_REFRESH);
            if (restoreDir != null) report(restored ? CMD_CHECKPOINT_DONE : CMD_CHECKPOINT_FAILED);
            capture = mouseCaptureAtStart;
        }
        // As SDL does for a new window: its orientation, and the captured mouse when asked.
        SDLActivity.setOrientation(SCREEN_W, SCREEN_H, false, "");
        if (capture) SDLActivity.setRelativeMouseEnabled(true);
    }

    synchronized void stopMain() {
        running = false;
        if (tasks != null) tasks.addFirst(STOP);
        tasks = null;
        mainThread = null;
    }

    private static void loop(LinkedBlockingDeque<Runnable> queue) {
        while (true) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) return;
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(TAG, "task failed", t);
            }
        }
    }

    /**
     * Runs a task on the engine's own thread, as the native side calls the app (for instance
     * JavaInterface.dialogMessage, which blocks that thread until Ok).
     */
    public synchronized FutureTask<Void> runOnEngineThread(Runnable task) {
        if (tasks == null) throw new IllegalStateException("the engine is not running");
        FutureTask<Void> future = new FutureTask<>(task, null);
        tasks.add(future);
        return future;
    }

    /** The engine's thread, null when not running. */
    public synchronized Thread getMainThread() {
        return mainThread;
    }

    private void report(int command) {
        SDLActivity activity = host;
        if (activity != null) activity.sendCommand(command, null);
    }

    // ================= the machine =================

    private void boot() {
        params.clear();
        firstCdrom = null;
        keysDown.clear();
        capsLock = numLock = scrollLock = false;
        showStatusBar = true;
        showIps = true;
        showIpsPerc = false;
        mouseCaptureAtStart = false;
        paused = false;
        params.put("floppy.0.path", "");
        params.put("floppy.0.type", FLOPPY_NONE);
        params.put("floppy.0.status", EJECTED);
        params.put("floppy.0.readonly", false);
        params.put("keyboard_mouse.keyboard.serial_delay", 250);
        params.put("keyboard_mouse.keyboard.paste_delay", 100000);
        params.put("keyboard_mouse.keyboard.user_shortcut", "none");
        params.put("display.vga_update_frequency", 5);
        params.put("sound.sb16.dmatimer", 1000000);
        params.put("sound.sb16.dmadyn", false);
        params.put("memory.standard.ram.host_size", 32);
        if (configPath != null) readConfig(new File(configPath));
    }

    /** Reads the bochsrc lines it needs; a file that can't be read leaves the defaults. */
    private void readConfig(File file) {
        Map<String, Map<String, String>> lines = new LinkedHashMap<>();
        // Only a few bochsrc directives are used here: floppya, the cdrom ata lines, keyboard,
        // vga, sb16, memory, display_library and mouse. Every other line is parsed and dropped,
        // whereas Bochs acts on every directive in its configuration file.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = stripComment(line).trim();
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                lines.put(line.substring(0, colon).trim(), parseParams(line.substring(colon + 1)));
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file + ": " + e.getMessage());
            return;
        }

        Map<String, String> p = lines.get("floppya");
        if (p != null) {
            String path = null;
            int type = FLOPPY_NONE;
            for (String size : new String[] { "1_44", "2_88", "720k" }) {
                if (p.containsKey(size)) {
                    path = p.get(size);
                    type = floppyType(size);
                }
            }
            if (path == null && p.containsKey("image")) {
                path = p.get("image");
                type = floppyType(p.get("type"));
            }
            if (path != null) {
                params.put("floppy.0.path", path);
                params.put("floppy.0.type", type);
                String status = p.get("status");
                params.put("floppy.0.status", status == null
                        ? (path.length() > 0 ? INSERTED : EJECTED)
                        : ("inserted".equals(status) ? INSERTED : EJECTED));
                params.put("floppy.0.readonly", isTrue(p.get("write_protected")));
            }
        }

        for (int channel = 0; channel < 4; channel++) {
            for (String role : new String[] { "master", "slave" }) {
                p = lines.get("ata" + channel + "-" + role);
                if (p == null || !"cdrom".equals(p.get("type"))) continue;
                String name = "ata." + channel + "." + role;
                params.put(name + ".path", p.containsKey("path") ? p.get("path") : "");
                params.put(name + ".status", "ejected".equals(p.get("status")) ? EJECTED : INSERTED);
                if (firstCdrom == null) firstCdrom = name;
            }
        }

        p = lines.get("keyboard");
        if (p != null) {
            putNum("keyboard_mouse.keyboard.serial_delay", p.get("serial_delay"));
            putNum("keyboard_mouse.keyboard.paste_delay", p.get("paste_delay"));
            if (p.containsKey("user_shortcut")) params.put("keyboard_mouse.keyboard.user_shortcut", p.get("user_shortcut"));
        }
        p = lines.get("vga");
        if (p != null) putNum("display.vga_update_frequency", p.get("update_freq"));
        p = lines.get("sb16");
        if (p != null) {
            putNum("sound.sb16.dmatimer", p.get("dmatimer"));
            if (p.containsKey("dmadyn")) params.put("sound.sb16.dmadyn", isTrue(p.get("dmadyn")));
        }
        p = lines.get("memory");
        if (p != null) {
            // The host memory in use can't exceed the guest's.
            int guest = toInt(p.get("guest"), 32);
            int host = toInt(p.get("host"), guest);
            params.put("memory.standard.ram.host_size", Math.min(host, guest));
        }
        p = lines.get("display_library");
        if (p != null) showIpsPerc = isTrue(p.get("ipsperc"));
        p = lines.get("mouse");
        if (p != null) mouseCaptureAtStart = isTrue(p.get("enabled"));
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == '#' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    /** "a=1, b="x, y"" gives {a=1, b=x, y}; items without '=' are left out. */
    private static Map<String, String> parseParams(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (c == ',' && !quoted) {
                items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        items.add(item.toString());
        for (String s : items) {
            int eq = s.indexOf('=');
            if (eq <= 0) continue;
            String value = s.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            result.put(s.substring(0, eq).trim(), value);
        }
        return result;
    }

    private static int floppyType(String size) {
        if ("1_44".equals(size)) return FLOPPY_1_44;
        if ("2_88".equals(size)) return FLOPPY_2_88;
        if ("720k".equals(size)) return FLOPPY_720K;
        return FLOPPY_NONE;
    }

    private static boolean isTrue(String s) {
        return s != null && (s.equals("1") || s.equalsIgnoreCase("true"));
    }

    private static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void putNum(String name, String value) {
        if (value != null) params.put(name, toInt(value, getParamNum(name)));
    }

    // ================= parameters =================

    synchronized void setParam(String name, Object value) {
        params.put(name, value);
    }

    public synchronized int getParamNum(String name) {
        Object v = params.get(name);
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        return v == null ? 0 : toInt(v.toString(), 0);
    }

    public synchronized boolean getParamBool(String name) {
        Object v = params.get(name);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Integer) return (Integer) v != 0;
        return v != null && isTrue(v.toString());
    }

    public synchronized String getParamString(String name) {
        Object v = params.get(name);
        return v == null ? "" : v.toString();
    }

    /** The parameter table (a copy). */
    public synchronized Map<String, Object> getParams() {
        return new LinkedHashMap<>(params);
    }

    /** The parameters as the machine last applied them (start, restore, updateRuntimeOptions). */
    public synchronized Map<String, Object> getAppliedParams() {
        return new LinkedHashMap<>(applied);
    }

    synchronized void updateRuntimeOptions() {
        applied = new LinkedHashMap<>(params);
        runtimeUpdates++;
    }

    public synchronized String getFirstCdrom() {
        return firstCdrom;
    }

    public synchronized String[] getLibraries() {
        return libraries.clone();
    }

    public synchronized String[] getArguments() {
        return arguments.clone();
    }

    // ================= keys and mouse =================

    synchronized void keyDown(int code) {
        keyLog.add("down:" + code);
        if (!keysDown.add(code)) return; // a repeat doesn't toggle again
        if (code == KEY_CAPS_LOCK) capsLock = !capsLock;
        else if (code == KEY_NUM_LOCK) numLock = !numLock;
        else if (code == KEY_SCROLL_LOCK) scrollLock = !scrollLock;
    }

    synchronized void keyUp(int code) {
        keyLog.add("up:" + code);
        keysDown.remove(code);
    }

    /** Presses user_shortcut's keys ("ctrl-alt-del": down in order, up in reverse). */
    synchronized void sendUserKey() {
        String shortcut = getParamString("keyboard_mouse.keyboard.user_shortcut").trim();
        if (shortcut.length() == 0 || shortcut.equals("none")) return;
        List<String> keys = Arrays.asList(shortcut.split("-"));
        for (String key : keys) {
            keyLog.add("down:" + key);
            if (key.equals("scrlck")) scrollLock = !scrollLock;
        }
        for (int i = keys.size() - 1; i >= 0; i--) keyLog.add("up:" + keys.get(i));
    }

    /** The keys the guest got, in order: "down:115", "up:115", "down:ctrl" (user key)... */
    public synchronized List<String> getKeyLog() {
        return new ArrayList<>(keyLog);
    }

    synchronized void mouse(int buttons, int action, float x, float y, boolean relative) {
        mouseEvents++;
        mouseButtons = buttons;
        mouseAction = action;
        mouseX = x;
        mouseY = y;
        mouseRelative = relative;
    }

    // ================= run control =================

    synchronized void reset(boolean hard) {
        resets++;
        lastResetHard = hard;
        // The machine restarts: its keyboard and its display toggles start over.
        keysDown.clear();
        capsLock = numLock = scrollLock = false;
        showStatusBar = true;
        showIps = true;
        if (running) report(CMD_KEYBOARD_REFRESH);
    }

    /**
     * While running, the size is always 640x480 here, whereas an emulated VGA screen changes size
     * with the guest's video mode.
     */
    public int getScreenWidth() {
        return running ? SCREEN_W : -1;
    }

    public int getScreenHeight() {
        return running ? SCREEN_H : -1;
    }

    // ================= zoom =================

    synchronized void setScreenFitting(int fitting) {
        screenFitting = fitting;
        zoomH = zoomV = 1f; // zooming starts over from the new fitting
    }

    synchronized void zoomStep(int steps) {
        zoomH = step(zoomH, steps);
        zoomV = step(zoomV, steps);
    }

    private static float step(float factor, int steps) {
        return Math.max(1, Math.round(factor * 10) + steps) / 10f;
    }

    synchronized void setZoomFactor(float h, float v) {
        zoomH = h <= 0 ? 1f : h; // 0: no zoom on that axis
        zoomV = v <= 0 ? 1f : v;
    }

    // ================= checkpoint and screenshot =================

    /** Writes the machine's state into dir, then reports 110 (111 when it can't). */
    synchronized void saveSimState(String dir) {
        boolean ok = running && dir != null && writeState(new File(dir));
        if (ok) lastCheckpointDir = dir;
        report(ok ? CMD_CHECKPOINT_DONE : CMD_CHECKPOINT_FAILED);
    }

    /**
     * The checkpoint written here is a single properties file of the parameter table, the first
     * cdrom and the three lock keys. A Bochs save state also stores the machine's memory and
     * device state.
     */
    private boolean writeState(File dir) {
        if (!dir.isDirectory()) return false;
        Properties state = new Properties();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            String type = v instanceof Integer ? "i" : v instanceof Boolean ? "b" : "s";
            state.setProperty("param." + e.getKey(), type + ":" + v);
        }
        if (firstCdrom != null) state.setProperty("firstCdrom", firstCdrom);
        state.setProperty("capsLock", Boolean.toString(capsLock));
        state.setProperty("numLock", Boolean.toString(numLock));
        state.setProperty("scrollLock", Boolean.toString(scrollLock));
        try (OutputStream out = new FileOutputStream(new File(dir, STATE_FILE))) {
            state.store(out, "lbochs engine stand-in checkpoint");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "cannot save the checkpoint: " + e.getMessage());
            return false;
        }
    }

    private boolean restore(File dir) {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, STATE_FILE))) {
            state.load(in);
        } catch (IOException e) {
            Log.w(TAG, "cannot restore the checkpoint: " + e.getMessage());
            return false;
        }
        for (String key : state.stringPropertyNames()) {
            if (!key.startsWith("param.")) continue;
            String v = state.getProperty(key);
            if (v.length() < 2 || v.charAt(1) != ':') continue;
            String value = v.substring(2);
            Object typed = v.charAt(0) == 'i' ? (Object) toInt(value, 0)
                    : v.charAt(0) == 'b' ? (Object) Boolean.parseBoolean(value) : value;
            params.put(key.substring("param.".length()), typed);
        }
        if (state.getProperty("firstCdrom") != null) firstCdrom = state.getProperty("firstCdrom");
        capsLock = Boolean.parseBoolean(state.getProperty("capsLock"));
        numLock = Boolean.parseBoolean(state.getProperty("numLock"));
        scrollLock = Boolean.parseBoolean(state.getProperty("scrollLock"));
        return true;
    }

    /** Writes the screen as <filesPathSD>/<name>.bmp, then reports 102. */
    synchronized void saveScreenshot(String name) {
        if (!running || filesPathSD == null || name == null) return;
        File file = new File(filesPathSD, name + ".bmp");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(screenBmp());
        } catch (IOException e) {
            Log.w(TAG, "cannot save the screenshot: " + e.getMessage());
            return;
        }
        lastScreenshot = file.getAbsolutePath();
        report(CMD_SCREENSHOT);
    }

    /** The screen as a 24-bit BMP: the guest's blue text-mode background. */
    static byte[] screenBmp() {
        // Every pixel byte gets the same constant, so the image never depends on what the guest
        // shows, unlike a screenshot of a real emulated display.
        int rowBytes = SCREEN_W * 3; // 1920, already a multiple of 4
        int pixelBytes = rowBytes * SCREEN_H;
        byte[] bmp = new byte[54 + pixelBytes];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);        // pixel data offset
        putInt(bmp, 14, 40);        // BITMAPINFOHEADER
        putInt(bmp, 18, SCREEN_W);
        putInt(bmp, 22, SCREEN_H);  // positive: bottom-up rows
        bmp[26] = 1;                // planes
        bmp[28] = 24;               // bits per pixel
        putInt(bmp, 34, pixelBytes);
        putInt(bmp, 38, 2835);      // 72 dpi
        putInt(bmp, 42, 2835);
        for (int i = 54; i < bmp.length; i += 3) {
            bmp[i] = (byte) 0xAA;   // blue, green, red
        }
        return bmp;
    }

    private static void putInt(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }
}
