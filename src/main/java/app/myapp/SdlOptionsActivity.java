/*
 * Runs an SDL activity whose display and input options are read from a PropertyStore in onCreate,
 * sent to native code through SDLActivityExtItf in onCreateGoOn, and changed later through a
 * DialogMenu; each change updates the field, the native side and the store together. Startup order
 * matters: settings load first, optional native initialisation runs on a worker thread, then
 * onCreateGoOn runs once and creates optionsMenu near its end, and the back, menu and MENU-key
 * handlers open that menu. Three flags steer which list buildMenu shows. The inner surface class
 * adds pointer capture, mouse-button remapping and an optional automatic key release.
 */
package app.myapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import lb.myapp.lbochs.R;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity with an application menu.
 *
 * Main activity features:
 * - different modes to adapt screen to native resolution
 * - virtual mouse pad
 * - virtual keyboard
 * - misc settings (keeps screen on, lock orientation)
 */
public class SdlOptionsActivity extends SDLActivity implements DialogMenu.Callback {
    /**
     * Prefix handed to PropertyStore, taken from getSettingsName() in onCreate; settingsFileName
     * is always the fixed default name, whatever the prefix is.
     */
    private String settingsPrefix;
    private String settingsFileName;

    /**
     * Current window size in pixels after dpToPx, refreshed on every configuration change, so it
     * shrinks in multi-window; pixelWidth and pixelHeight hold the whole display and are read only
     * in onCreateGoOn.
     */
    private int windowWidth;
    private int windowHeight;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * diagonalInches follows the window and feeds the tablet test in onCreateGoOn;
     * fullDiagonalInches follows the whole display.
     */
    private float diagonalInches;
    private float fullDiagonalInches;

    /**
     * Requested orientation captured right after super.onCreate; applyOrientation restores it on
     * unlock and does nothing at all when it is a fixed portrait or landscape value.
     */
    protected int originalOrientation;
    protected MessageHelper noticeDisplay;
    protected PropertyStore settingsStore;

    /**
     * When non-null the main menu is built without its Quit item.
     */
    protected String startupError;
    /**
     * Set at the end of onCreateGoOn so that any later call returns at once.
     */
    protected boolean goOnDone;

    protected static float phoneScreenInches = 5.f;
    /**
     * Compared with the window diagonal in onCreateGoOn to produce the last argument of
     * setMousePadPlugged.
     */
    protected static float tabletScreenInches = 7.f;

    protected DialogMenu optionsMenu;

    /**
     * Saved zoom factors; null means none is stored. They are read back from native after each
     * zoom in or out, and dropped whenever the fitting mode, mouse pad or key pad changes or zoom
     * is switched off.
     */
    protected Float zoomFactorV;
    protected Float zoomFactorH;

    /**
     * Fitting mode sent to native, matching the menu: 0 Original, 1 Shrink Only, 2 Full Screen, 3
     * Smart, the default.
     */
    protected int fittingType = 3;
    /**
     * 1 when Quality Zoom is checked, otherwise 0.
     */
    protected int zoomQuality = 0;
    protected boolean rotationEnabled = true;
    protected boolean screenOnEnabled = false;
    protected boolean mousePadEnabled = false;
    protected boolean keyPadEnabled = false;
    protected boolean clickOnScreenEnabled = false;
    /**
     * Overlay alpha from 0 to 255, set in steps of 32 and clamped at 255 by the alpha dialog.
     */
    protected int alphaDisplay = 0;
    protected boolean mousePadBackColor = true;
    /**
     * Reported to SDLActivity through isRunInBackground; whenever it becomes true, detectPause is
     * forced to false.
     */
    protected boolean runInBackground = false;
    /**
     * Lets a focus loss reach SDLActivity in multi-window mode; see onWindowFocusChanged.
     */
    protected boolean detectPause = false;
    protected boolean pointerVisible = true;

    /**
     * Defaults to true; the store only ever holds "false" for it or nothing.
     */
    protected boolean pipEnabled = true;

    /**
     * buildMenu checks these in the order screen options, screen fitting, misc, and builds the
     * main list when none is set.
     */
    protected boolean screenFittingMenuOpen = false;
    protected boolean screenMenuOpen = false;
    protected boolean miscMenuOpen = false;

    /**
     * Created on the calling thread's looper when delayed release is turned on and set to null
     * when it is off; CaptureSurface.onKey posts the timed key-up to it.
     */
    public Handler keyHandler;
    public boolean delayedKeyRelease = false;
    // key waiting for its automatic release, -1 if none
    private int pendingKeyCode = -1;

    /**
     * Prefix for the settings store, by default the same text as the file name; onCreate reads it
     * before super.onCreate, so an override cannot rely on state that SDLActivity sets up.
     */
    protected String getSettingsName()
    {
        return defaultSettingsFileName();
    }

    private String defaultSettingsFileName()
    {
        return "settings.dat";
    }

    /**
     * Scales by densityDpi / 160 and truncates toward zero: 100 dp at 480 dpi gives 300 px, and 10
     * dp at 420 dpi gives 26 px (26.25 cut).
     */
    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.densityDpi / 160f));
        return px;
    }

    /**
     * Casts the SDL singleton, so it assumes the running SDLActivity is this class or a subclass.
     */
    public static SdlOptionsActivity getInstance()
    {
        return (SdlOptionsActivity)mSingleton;
    }

    /**
     * Picture-in-picture counts as windowed only on O and later; below N the result is always
     * false.
     */
    public boolean isInWindowedMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return isInMultiWindowMode() || isInPictureInPictureMode();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return isInMultiWindowMode();
        else return false;
    }

    /**
     * true reads the full display size into pixelWidth, pixelHeight and fullDiagonalInches. false
     * converts the current configuration's dp size to pixels for windowWidth, windowHeight and
     * diagonalInches, which shrink in multi-window.
     */
    protected void updateScreenMetrics(boolean originalSize) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        if (originalSize) {
            this.pixelWidth = displayMetrics.widthPixels;
            this.pixelHeight = displayMetrics.heightPixels;

            // Each side in inches is pixels divided by dpi, e.g. 1080 px at 480 dpi is 2.25 in and
            // 1920 px is 4 in, so the diagonal is sqrt(5.0625 + 16), about 4.59 in.
            double x = Math.pow(this.pixelWidth / displayMetrics.xdpi, 2);
            double y = Math.pow(this.pixelHeight / displayMetrics.ydpi, 2);
            this.fullDiagonalInches = (float)Math.sqrt(x + y);
        } else {
            // windowWidth and windowHeight end up in pixels, converted with the system density.
            this.windowWidth = dpToPx(getResources().getConfiguration().screenWidthDp);
            this.windowHeight = dpToPx(getResources().getConfiguration().screenHeightDp);

            // Same Pythagoras step on the window, so in a split screen this diagonal is smaller
            // than fullDiagonalInches.
            double x = Math.pow(this.windowWidth / displayMetrics.xdpi, 2);
            double y = Math.pow(this.windowHeight / displayMetrics.ydpi, 2);
            this.diagonalInches = (float)Math.sqrt(x + y);
        }
    }

    /**
     * Refreshes only the window fields; the stored sizes are in pixels after dpToPx.
     */
    protected void updateScreenSizeDp() {
        updateScreenMetrics(false);
    }

    /**
     * Tests the current window rather than the whole display.
     */
    public boolean isStandardAspectDp() {
        return isStandardAspect(false);
    }

    /**
     * Puts the longer side in x, then returns true when x / y is nearer 4:3 than 16:9. Example:
     * 1920x1080 gives 1.78, 0.01 from 16:9 and 0.44 from 4:3, so false; 1024x768 gives 1.33, so
     * true; a square gives 1.0, nearer 4:3, so true. With both sides still 0 the ratio is NaN and
     * the result is false.
     */
    public boolean isStandardAspect(boolean originalSize) {
        int x;
        int y;
        if (originalSize) {
            if (pixelWidth > pixelHeight) {
                x = pixelWidth;
                y = pixelHeight;
            } else {
                y = pixelWidth;
                x = pixelHeight;
            }
        } else if (windowWidth > windowHeight) {
            x = windowWidth;
            y = windowHeight;
        } else {
            y = windowWidth;
            x = windowHeight;
        }
        double aspect = 1.f * x / y;
        return Math.abs(aspect - 16.0/9) > Math.abs(aspect - 4.0/3);
    }

    /* Setup the SDL surface and create our layout */
    @Override
    protected void createLayout() {
        // Inflates the main layout and puts the SDL surface into the sdlview container, which is
        // kept in mLayout.
        setContentView(R.layout.main);

        mLayout = (ViewGroup) findViewById(R.id.sdlview);

        // Add the SDLSurface to our layout view
        mLayout.addView(getSurface());
    }

    /**
     * Deletes the store's own file, then every internal file named settings_*.dat, e.g.
     * settings_game.dat; a plain settings.dat does not match the loop's pattern. onCreate calls
     * this before any setting is read.
     */
    protected void clearSettingsFiles()
    {
        settingsStore.deleteFile();
        for(File f: this.getFilesDir().listFiles()) {
            String name = f.getName();
            if(name.startsWith("settings_") && name.endsWith(".dat")) {
                f.delete();
            }
        }
    }

    /**
     * Hides the soft keyboard through the sdlview window token before finishing; used by the Quit
     * confirmation.
     */
    public void finishWithHideKeyboard() {
        View view = findViewById(R.id.sdlview);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        finish();
    }

    /**
     * Stores the flag and, on N and later, applies the matching icon to the surface at once; on
     * older versions only the field changes.
     */
    public void setPointerVisible(boolean pointerVisible)
    {
        this.pointerVisible = pointerVisible;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSurface().setPointerIcon(getSDLPointerIcon());
        }
    }

    /**
     * On N and later returns either a 1x1 bitmap filled black with its hotspot at 0,0, built anew
     * on each call, or the system arrow; older versions get the SDLActivity default.
     */
    @Override
    public PointerIcon getSDLPointerIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!pointerVisible) {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);
                return PointerIcon.create(bitmap, 0f, 0f); // hide pointer
            } else {
                return PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW);
            }
        } else {
            return super.getSDLPointerIcon();
        }
    }

    /**
     * onMultiWindowModeChanged passes the inverse of the multi-window state, so the flag is
     * cleared in a split screen and set again on leaving it.
     */
    void setFullscreenFlag(boolean fullscreen) {
        if (fullscreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // redraw the layout after the flag change
        findViewById(android.R.id.content).requestLayout();
    }

    /**
     * true gives the whole display's diagonal, false the window's; fullDiagonalInches stays 0
     * until onCreateGoOn has measured it.
     */
    public float getDiagonalInches(boolean fullSize) {
        if(fullSize) return fullDiagonalInches;
        return diagonalInches;
    }

    public float getDiagonalInchesFull() {
        return getDiagonalInches(true);
    }

    /**
     * runInBackground can only become true when hasRunInBackground() lets onCreate load it or lets
     * the misc menu show its item.
     */
    @Override
    protected boolean isRunInBackground() {
        return runInBackground;
    }

    /**
     * Uses the window size, so a square window, or both sides still 0, counts as not portrait.
     */
    public boolean isPortrait() {
        return windowWidth < windowHeight;
    }

    protected void showCpuAbi() {
        noticeDisplay.showToast(Build.CPU_ABI + " Target CPU", false);
    }

    /**
     * Only the window metrics are refreshed here; the display size and its diagonal keep the
     * values read in onCreateGoOn.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateScreenSizeDp();
    }

    /**
     * Feature switches that subclasses override, read during startup and menu building. When this
     * one is true, onCreate deletes the stored settings files before reading any setting.
     */
    protected boolean usesSettingsFile()
    {
        return false;
    }

    /**
     * When true, onCreate locks the orientation, shows a progress dialog and runs initNative on a
     * worker thread before onCreateGoOn.
     */
    protected boolean usesExtraInit()
    {
        return false;
    }

    /**
     * When true, onCreateGoOn sends the external storage, public pictures and app external files
     * paths to JavaInterface; the internal files path is sent in every case.
     */
    protected boolean usesStorageDirs()
    {
        return false;
    }

    /**
     * Gates every mouse pad option; with false, the pad fields are still loaded but onCreateGoOn
     * sends none of them to native.
     */
    protected boolean hasMousePad()
    {
        return false;
    }

    protected boolean mousePadPlugged()
    {
        return true;
    }

    /**
     * Returns 3 when mousePadPlugged() is true and 0 otherwise; onCreateGoOn passes the value to
     * native unchanged.
     */
    protected int getMousePadMode()
    {
        return mousePadPlugged() ? 3 : 0;
    }

    /**
     * The Key Pad item appears only when this, hasMousePad() and mousePadEnabled are all true.
     */
    protected boolean hasKeyPad()
    {
        return false;
    }

    protected boolean hasMiscSettings()
    {
        return true;
    }

    /**
     * When false the stored zoomQuality is not read and its item is hidden, but onCreateGoOn still
     * sends the default 0 to native.
     */
    protected boolean hasQualityZoom()
    {
        return true;
    }

    protected boolean hasKeyboardOption()
    {
        return true;
    }

    /**
     * When false the stored runInBackground is not read, so it stays false, and its menu item is
     * hidden.
     */
    protected boolean hasRunInBackground()
    {
        return false;
    }

    /**
     * Builds the message helper and settings store, optionally wipes stored settings, runs
     * SDLActivity setup, then loads each option, where a missing key keeps the field default.
     * Integer.parseInt and Float.parseFloat throw NumberFormatException on malformed text, while
     * Boolean.parseBoolean yields false for anything but "true" in any case. The rest of startup
     * then runs in onCreateGoOn, either directly or after native initialisation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noticeDisplay = new MessageHelper(this);

        settingsFileName = defaultSettingsFileName();
        settingsPrefix = getSettingsName();
        settingsStore = new PropertyStore(this, settingsPrefix, settingsFileName);

        if(usesSettingsFile())
        {
            clearSettingsFiles();
        }

        super.onCreate(savedInstanceState);

        // Read before any applyOrientation call, so it holds the request in force before this
        // class locks anything.
        originalOrientation = getRequestedOrientation();

        String s;

        if(hasQualityZoom()) {
            s = settingsStore.getProperty("zoomQuality");
            if (s != null) zoomQuality = Integer.parseInt(s);
        }
        s = settingsStore.getProperty("fittingType");
        if(s != null) fittingType = Integer.parseInt(s);
        s = settingsStore.getProperty("mousePadEnabled");
        if(s != null) mousePadEnabled = Boolean.parseBoolean(s);
        s = settingsStore.getProperty("keyPadEnabled");
        if(s != null) keyPadEnabled = Boolean.parseBoolean(s);
        // Left null when absent, which onCreateGoOn reads as no saved zoom.
        s = settingsStore.getProperty("zoomFactorV");
        if(s != null) zoomFactorV = Float.parseFloat(s);
        s = settingsStore.getProperty("zoomFactorH");
        if(s != null) zoomFactorH = Float.parseFloat(s);
        s = settingsStore.getProperty("alphaDisplay");
        if(s != null) alphaDisplay = Integer.parseInt(s);
        s = settingsStore.getProperty("mousePadBackColor");
        if(s != null) mousePadBackColor = Boolean.parseBoolean(s);
        s = settingsStore.getProperty("clickOnScreenEnabled");
        if(s != null) clickOnScreenEnabled = Boolean.parseBoolean(s);
        s = settingsStore.getProperty("screenOnEnabled");
        if(s != null) screenOnEnabled = Boolean.parseBoolean(s);
        s = settingsStore.getProperty("rotationEnabled");
        if(s != null) rotationEnabled = Boolean.parseBoolean(s);
        s = settingsStore.getProperty("detectPause");
        if(s != null) detectPause = Boolean.parseBoolean(s);

        if(hasRunInBackground()) {
            s = settingsStore.getProperty("runInBackground");
            if (s != null) runInBackground = Boolean.parseBoolean(s);
            // A stored detectPause of true is overridden whenever running in background is on,
            // matching the greyed Detect Pause item.
            if (runInBackground) detectPause = false;
        }

        // Enabling writes null and disabling writes "false", so a missing value here keeps the
        // default true.
        s = settingsStore.getProperty("pipEnabled");
        if(s != null) pipEnabled = Boolean.parseBoolean(s);

        // native initialisation runs on a worker thread with the current orientation locked,
        // the rest of the startup continues on the UI thread
        if(usesExtraInit())
        {
            applyOrientation(true);

            // The Handler is built on the UI thread, so both posted runnables run there while the
            // worker thread only calls initNative.
            final Handler handler = new Handler();
            final ProgressDialog progress = ProgressDialog.show(this, getTitle(), getStartupMessage());
            new Thread() {
                @Override
                public void run() {
                    try {
                        initNative();
                    } catch(final Exception e) {
                        // On failure the dialog closes, the message is shown and the orientation
                        // is unlocked; onCreateGoOn is not run, so the rest of startup does not
                        // happen.
                        handler.post(new Runnable() {
                            public void run() {
                                progress.dismiss();
                                noticeDisplay.showFatalError(e.getMessage());
                                applyOrientation(false);
                            }});
                        return;
                    }

                    // On success onCreateGoOn runs first, then the dialog closes and
                    // applyOrientation(false) sets the requested orientation back to
                    // originalOrientation.
                    handler.post(new Runnable() {
                        public void run() {
                            onCreateGoOn();
                            progress.dismiss();
                            applyOrientation(false);
                        }});
                }
            }.start();
        }
        else
        {
            onCreateGoOn();
        }
    }

    /**
     * Does nothing here; when usesExtraInit() is true it runs on the worker thread, and any
     * Exception it throws ends startup with a fatal error message.
     */
    protected void initNative() throws Exception
    { //stub
    }

    /**
     * Text of the progress dialog shown while initNative runs.
     */
    protected String getStartupMessage()
    {
        return "Initial Settings...Please wait";
    }

    /**
     * Sends paths, screen metrics and each loaded option to native through SDLActivityExtItf, then
     * calls super.onCreateGoOn, shows the back-button hint and creates optionsMenu near the end;
     * onBackPressed, onCreateOptionsMenu, openOptionsMenu and the surface's MENU key all call
     * optionsMenu.show, so they need startup to have got that far.
     */
    @Override
    protected void onCreateGoOn() {
        if(goOnDone) return;

        if(usesStorageDirs()) {
            // These three paths are sent only when usesStorageDirs() is true.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            JavaInterface.setStoragePath(path);

            //Pictures path
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            JavaInterface.setStoragePathPictures(path);

            path = getExternalFilesDir(null).getAbsolutePath();
            JavaInterface.setFilesPathSD(path);
        }

        //internal path
        String path = getFilesDir().getAbsolutePath();
        JavaInterface.setFilesPath(path);

        // Display size first, then window size; diagonalInches must be set before the
        // setMousePadPlugged call below reads it.
        updateScreenMetrics(true);
        updateScreenMetrics(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            SDLActivityExtItf.setMultiWindowMode(isInMultiWindowMode());

        // The last argument is true when the window diagonal is at least tabletScreenInches, 7 in:
        // a 10.1 in tablet window gives true, a 6 in phone gives false.
        SDLActivityExtItf.setMousePadPlugged(hasMousePad(), mousePadPlugged(), getMousePadMode(), diagonalInches >= tabletScreenInches);

        SDLActivityExtItf.setZoomQuality(zoomQuality);
        SDLActivityExtItf.setScreenFitting(fittingType);

        // Sent only when at least one factor was stored, with a missing one passed as 0, e.g. a
        // stored H of 1.5 and no V gives setZoomFactor(1.5, 0).
        if(zoomFactorV != null || zoomFactorH != null) {
            SDLActivityExtItf.setZoomFactor(zoomFactorH == null ? 0.f: zoomFactorH, zoomFactorV == null ? 0.f: zoomFactorV);
        }

        if(hasMousePad()) {
            SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
            SDLActivityExtItf.setMousePadKeyPadEnabled(keyPadEnabled);
            SDLActivityExtItf.setMousePadClickOnScreenEnabled(clickOnScreenEnabled);
            SDLActivityExtItf.setAlphaDisplay(alphaDisplay);
            SDLActivityExtItf.setMousePadUseBackgroundColor(mousePadBackColor);
        }

        // Only added here; clearing it happens through the Keep Screen On toggle.
        if(screenOnEnabled) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A disabled rotation pins whatever orientation the device is in at this moment.
        if(!rotationEnabled) applyOrientation(true);

        super.onCreateGoOn();

        //helper which tells that back button opens menu
        String key = "backButtonMessageCount";
        // The hint shows while the stored count is below 3: counts 0, 1 and 2 are written back as
        // 1, 2 and 3, so it appears the first three times startup gets here.
        String s = settingsStore.getProperty(key);
        int c = 0;
        if(s != null) c = Integer.parseInt(s);
        if(c < 3) {
            settingsStore.setProperty(key, Integer.toString(c+1));

            String text;
            // Wording depends on whether the device reports a permanent menu key.
            if(ViewConfiguration.get(this).hasPermanentMenuKey()) {
                text = "You can also use BACK button for application menu";
            } else {
                text = "Use BACK button for application menu";
            }

            noticeDisplay.showColoredToast(text, true, Color.BLUE, Color.WHITE);
        }

        //application menu
        optionsMenu = new DialogMenu(this);
        // Marked only after the menu exists; every later onCreateGoOn call returns at its first
        // line.
        goOnDone = true;
    }

    /**
     * BACK never finishes the activity here; it opens the application menu, and quitting goes
     * through the Quit item.
     */
    @Override
    public void onBackPressed() {
        optionsMenu.show();
    }

    /**
     * Opens optionsMenu instead, and returning false keeps the platform from showing its own
     * options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        optionsMenu.show();
        return false;
    }

    /**
     * Consuming the event stops it from reaching onBackPressed and opening the menu; buttons of a
     * captured mouse reach native code through CaptureSurface.onCapturedPointerEvent.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
        // BACK coming from a captured (relative) mouse is swallowed
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (e.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) != 0
                && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Called while building the main list, after Quit and before Misc. Settings; ids added here
     * must differ from the MENU_ constants that onItemSelected switches on.
     */
    protected void addExtraMenuItems(DialogMenu menu)
    {
        //stub
    }

    /**
     * Called at the end of the Mouse Pad toggle with the new state, after native, store and zoom
     * have been updated.
     */
    protected void onMousePadChanged(boolean enabled)
    {
        //stub
    }

    /**
     * Clears all three submenu flags and the menu's reopen-pending flag, so the next build without
     * a newly set flag gives the main list.
     */
    protected void resetMenuState() {
        screenFittingMenuOpen = false;
        screenMenuOpen = false;
        miscMenuOpen = false;
        optionsMenu.setReopenPending(false);
    }

    //dialog menu overridden method
    @Override
    public boolean onMenuOpening(DialogMenu menu) {
        // Every opening starts as a multi-choice list; buildMenu switches to single choice only
        // for the screen fitting list.
        menu.setSingleChoice(false);
        buildMenu(menu);
        return true;
    }

    //dialog menu overridden method
    @Override
    public void onMenuClosed(DialogMenu menu, boolean doSubtree) {
        // With doSubtree false all navigation state is cleared, so the next opening shows the main
        // list.
        if(!doSubtree) resetMenuState();
    }

    public boolean isDelayedKeyRelease()
    {
        return delayedKeyRelease;
    }

    /**
     * Enabling creates a fresh Handler on the calling thread and disabling sets it to null; onKey
     * touches keyHandler only while the flag is true. The value is not written to the settings
     * store.
     */
    public void setDelayedKeyRelease(boolean delayedKeyRelease)
    {
        this.delayedKeyRelease = delayedKeyRelease;
        this.keyHandler = delayedKeyRelease ? new android.os.Handler() : null;
    }

    /**
     * A forced toggle shows the soft keyboard when hidden and hides it when shown.
     */
    public void toggleKeyboard() {
        //show or hide keyboard
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Gates the Keys Auto-Up item and the tweaked Keyboard icon.
     */
    protected boolean hasAutoKeyUp()
    {
        return false;
    }

    /**
     * Item ids share the 9999xx range; onItemSelected switches on them.
     */
    protected static final int MENU_KEYBOARD = 999900;
    protected static final int MENU_QUIT = 999901;
    protected static final int MENU_NORMAL = 999902;
    protected static final int MENU_FULL = 999903;
    protected static final int MENU_SHRINK = 999904;
    protected static final int MENU_SCREEN_OPTIONS = 999905;
    protected static final int MENU_SMART = 999906;
    protected static final int MENU_MISC_OPTIONS = 999907;
    protected static final int MENU_KEEP_SCREEN_ON = 999908;
    protected static final int MENU_RUN_IN_BACKGROUND = 999909;
    protected static final int MENU_ENABLE_ROTATION = 999910;
    protected static final int MENU_SCREEN_FITTING = 999911;
    protected static final int MENU_DELAYED_KEY_RELEASE = 999912;
    protected static final int MENU_MOUSE_PAD_PLUGGED = 999913;
    protected static final int MENU_ALPHA_DISPLAY = 999914;
    protected static final int MENU_KEY_PAD = 999916;
    protected static final int MENU_CLICK_ON_SCREEN = 999917;
    protected static final int MENU_ZOOM_IN = 999918;
    protected static final int MENU_ZOOM_OUT = 999919;
    protected static final int MENU_ZOOM_OFF = 999920;
    protected static final int MENU_ZOOM_QUALITY = 999921;
    protected static final int MENU_MOUSE_PAD_BK_COLOR = 999922;
    protected static final int MENU_DETECT_PAUSE = 999923;
    protected static final int MENU_PICTURE_IN_PICTURE = 999924;

    public MessageHelper getNoticeDisplay()
    {
        return noticeDisplay;
    }

    /* building of application menu */
    protected void buildMenu(DialogMenu menu)
    {
            // Builds one of four lists, chosen by the flags checked in this order: screen options,
            // screen fitting, misc, else main. Each submenu branch calls resetMenuState and then
            // sets the flag of its parent, so the build after a back step shows the parent: screen
            // options goes to misc, screen fitting to screen options, misc to main because no flag
            // is set there. The main list leaves out Quit when startupError is set.
            if(screenMenuOpen) {
                DialogMenu.Item item;

                resetMenuState();
                miscMenuOpen = true; //return here when back
                menu.setReopenPending(true);

                item = menu.addItem(0, MENU_SCREEN_FITTING, 0, "Screen Fitting");
                item.markAsSubmenu();

                // Icon mirrors fittingType; any value outside 0 to 3 leaves the item without one.
                switch(fittingType) {
                    case 0:
                        item.setIcon(R.drawable.sdl_screen_orig);
                        break;
                    case 1:
                        item.setIcon(R.drawable.sdl_screen_shrink);
                        break;
                    case 2:
                        item.setIcon(R.drawable.sdl_screen_full);
                        break;
                    case 3:
                        item.setIcon(R.drawable.sdl_screen_smart);
                        break;
                }

                if(hasQualityZoom()) {
                    item = menu.addItem(0, MENU_ZOOM_QUALITY, 0, "Quality Zoom");
                    item.setIcon(R.drawable.sdl_zoom_quality);
                    item.setCheckable(true);
                    item.setChecked(zoomQuality == 1);
                }

                // Overlay alpha and key background are listed only while the mouse pad exists and
                // is on.
                if(hasMousePad() && mousePadEnabled) {
                    item = menu.addItem(0, MENU_ALPHA_DISPLAY, 0, "Controls Overlay");
                    item.setIcon(R.drawable.sdl_alpha);

                    item = menu.addItem(0, MENU_MOUSE_PAD_BK_COLOR, 0, "Keys Background");
                    item.setIcon(R.drawable.sdl_keypad);
                    item.setCheckable(true);
                    item.setChecked(mousePadBackColor);
                }

                // Zoom controls are hidden in Original mode, fittingType 0.
                if(fittingType != 0) {
                    menu.addItem(0, MENU_ZOOM_IN, 0, "Zoom In").setIcon(R.drawable.sdl_zoomin);
                    menu.addItem(0, MENU_ZOOM_OUT, 0, "Zoom Out").setIcon(R.drawable.sdl_zoomout);
                    item = menu.addItem(0, MENU_ZOOM_OFF, 0, "Zoom Off");
                    item.setIcon(R.drawable.sdl_zoomoff);
                }

                return;
            }

            if(screenFittingMenuOpen) {
                DialogMenu.Item item;

                resetMenuState();
                screenMenuOpen = true; //return here when back
                menu.setReopenPending(true);
                // Single-choice mode is set for this list only; onMenuOpening resets it to false
                // on the next opening.
                menu.setSingleChoice(true);

                item = menu.addItem(0, MENU_SMART, 0, "Smart");
                item.setCheckable(true);
                item.setChecked(fittingType == 3);
                item.setIcon(R.drawable.sdl_screen_smart);

                item = menu.addItem(0, MENU_SHRINK, 0, "Shrink Only");
                item.setCheckable(true);
                item.setChecked(fittingType == 1);
                item.setIcon(R.drawable.sdl_screen_shrink);

                item = menu.addItem(0, MENU_FULL, 0, "Full Screen");
                item.setCheckable(true);
                item.setChecked(fittingType == 2);
                item.setIcon(R.drawable.sdl_screen_full);

                item = menu.addItem(0, MENU_NORMAL, 0, "Original");
                item.setCheckable(true);
                item.setChecked(fittingType == 0);
                item.setIcon(R.drawable.sdl_screen_orig);
                return;
            }

            if(miscMenuOpen) {
                DialogMenu.Item item;

                resetMenuState();
                // No flag is set here, so a back step from misc rebuilds the main list.
                menu.setReopenPending(true);

                item = menu.addItem(0, MENU_SCREEN_OPTIONS, 0, "Screen Options");
                item.setIcon(R.drawable.sdl_screen);
                item.markAsSubmenu();

                if(hasRunInBackground()) {
                    item = menu.addItem(0, MENU_RUN_IN_BACKGROUND, 0, "Run In Background");
                    item.setCheckable(true);
                    item.setChecked(runInBackground);
                    item.setTextColor(Color.RED);
                    item.setIcon(R.drawable.sdl_run_background);
                }

                item = menu.addItem(0, MENU_KEEP_SCREEN_ON, 0, "Keep Screen On");
                item.setCheckable(true);
                item.setChecked(screenOnEnabled);
                item.setIcon(R.drawable.sdl_lighton);

                item = menu.addItem(0, MENU_ENABLE_ROTATION, 0, "Screen Rotation");
                item.setCheckable(true);
                item.setChecked(rotationEnabled);
                item.setIcon(R.drawable.sdl_rotate);

                // Picture-in-picture needs O or later, the same check onUserLeaveHint makes.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    item = menu.addItem(0, MENU_PICTURE_IN_PICTURE, 0, "Picture-in-picture");
                    item.setCheckable(true);
                    item.setChecked(pipEnabled);
                    item.setIcon(R.drawable.sdl_pip);
                }

                if(hasAutoKeyUp()) {
                    item = menu.addItem(0, MENU_DELAYED_KEY_RELEASE, 0, "Keys Auto-Up");
                    item.setCheckable(true);
                    item.setChecked(isDelayedKeyRelease());
                    item.setIcon(R.drawable.sdl_keyrepeat);
                }

                // Mouse Pad needs both hasMousePad() and mousePadPlugged(); Tap On Screen is
                // listed under it only while the pad is on.
                if(hasMousePad() && mousePadPlugged()) {
                    item = menu.addItem(0, MENU_MOUSE_PAD_PLUGGED, 0, "Mouse Pad");

                    item.setCheckable(true);
                    item.setChecked(mousePadEnabled);
                    item.setIcon(R.drawable.sdl_mousepad);

                    // display only if mouse pad
                    if(mousePadEnabled) {
                        item = menu.addItem(0, MENU_CLICK_ON_SCREEN, 0, "Tap On Screen");
                        item.setCheckable(true);
                        item.setChecked(clickOnScreenEnabled);
                        item.setIcon(R.drawable.sdl_tap);
                    }
                }

                // display only if both mouse pad and key pad enabled
                if(hasMousePad() && hasKeyPad() && mousePadEnabled) {
                    item = menu.addItem(0, MENU_KEY_PAD, 0, "Key Pad");
                    item.setCheckable(true);
                    item.setChecked(keyPadEnabled);
                    item.setIcon(R.drawable.sdl_keypad);
                }

                item = menu.addItem(0, MENU_DETECT_PAUSE, 0, "Detect Pause");
                item.setCheckable(true);
                item.setChecked(detectPause);
                item.setIcon(R.drawable.sdl_pause);
                // Greyed out while running in background, since onCreate and the Run In Background
                // toggle both force detectPause to false then.
                if(runInBackground) {
                    item.setEnabled(false);
                }

                return;
            }

            //main menu
            if(startupError == null)
                menu.addItem(0, MENU_QUIT, 0, "Quit").setIcon(R.drawable.sdl_quit);

            addExtraMenuItems(menu); // gives the descendant a chance to add items at this point

            if(hasMiscSettings()) {
                DialogMenu.Item item = menu.addItem(0, MENU_MISC_OPTIONS, 0, "Misc. Settings");
                item.setIcon(R.drawable.sdl_settings);
                item.setItalic();
                item.markAsSubmenu();
            }

            if(hasKeyboardOption()) {
                DialogMenu.Item item = menu.addItem(0, MENU_KEYBOARD, 0, "Keyboard");
                // The tweaked icon shows only when auto key-up is offered and currently on.
                if(hasAutoKeyUp() && isDelayedKeyRelease()) item.setIcon(R.drawable.sdl_keyboardtweak); else
                    item.setIcon(R.drawable.sdl_keyboard);
            }
    }

    /* application menu implementation */
    @Override
    public boolean onItemSelected(DialogMenu menu, DialogMenu.Item item)
    {
        // Submenu items, and the toggles that change which items are listed (Run In Background,
        // Mouse Pad), set a flag plus reopen-pending and return true so the next build shows the
        // intended list; plain toggles return false. Ids not listed here fall through to the final
        // return true.
        switch(item.getItemId()) {
            case MENU_KEYBOARD:
                menu.setInvalidateOnDismiss(false);
                toggleKeyboard();
                return true;
            // Asks for confirmation; only Yes hides the keyboard and finishes, No does nothing.
            case MENU_QUIT:
                menu.setInvalidateOnDismiss(false);
                (new AlertDialog.Builder(this)).setTitle("Quit?").setIcon(R.drawable.sdl_quit)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finishWithHideKeyboard();
                            }
                        }).
                        setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                return true;
            // Navigation items only set state; buildMenu builds the matching list on the next
            // opening.
            case MENU_MISC_OPTIONS:
                resetMenuState();
                miscMenuOpen = true; //return here when back
                menu.setReopenPending(true);
                return true;
            case MENU_SCREEN_FITTING:
                resetMenuState();
                screenFittingMenuOpen = true; //return here when back
                menu.setReopenPending(true);
                return true;
            case MENU_SCREEN_OPTIONS:
                resetMenuState();
                screenMenuOpen = true; //return here when back
                menu.setReopenPending(true);
                return true;
            // Each fitting choice clears the screen, applies and stores the mode and drops any
            // saved zoom; storing null for both zoom keys makes the next start skip setZoomFactor.
            case MENU_NORMAL:
                fittingType = 0;
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitting(fittingType);
                noticeDisplay.showToast("Original Size", false);
                settingsStore.setProperty("fittingType", Integer.toString(fittingType));
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                return true;
            case MENU_FULL:
                fittingType = 2;
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitting(fittingType);
                noticeDisplay.showToast("Full Screen", false);
                settingsStore.setProperty("fittingType", Integer.toString(fittingType));
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                return true;
            case MENU_SHRINK:
                fittingType = 1;
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitting(fittingType);
                noticeDisplay.showToast("Shrink Only", false);
                settingsStore.setProperty("fittingType", Integer.toString(fittingType));
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                return true;
            case MENU_SMART:
                fittingType = 3;
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitting(fittingType);
                noticeDisplay.showToast("Smart Zoom", false);
                settingsStore.setProperty("fittingType", Integer.toString(fittingType));
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                return true;
            // Applied to the window at once and stored as "true" or "false".
            case MENU_KEEP_SCREEN_ON:
                screenOnEnabled = item.isChecked();
                if(screenOnEnabled) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else
                    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                settingsStore.setProperty("screenOnEnabled", Boolean.toString(screenOnEnabled));
                return false;
            case MENU_PICTURE_IN_PICTURE:
                pipEnabled = item.isChecked();
                // Enabled stores null, disabled stores "false"; onUserLeaveHint reads the field.
                settingsStore.setProperty("pipEnabled", pipEnabled ? null : "false");
                return false;
            case MENU_RUN_IN_BACKGROUND:
                // Enabling also clears and stores detectPause; miscMenuOpen is set directly so the
                // misc list is rebuilt with Detect Pause greyed out.
                runInBackground = item.isChecked();
                settingsStore.setProperty("runInBackground", Boolean.toString(runInBackground));
                if(runInBackground) {
                    detectPause = false;
                    settingsStore.setProperty("detectPause", Boolean.toString(detectPause));
                }
                miscMenuOpen = true;
                menu.setReopenPending(true);
                return true;
            case MENU_DETECT_PAUSE:
                detectPause = item.isChecked();
                settingsStore.setProperty("detectPause", Boolean.toString(detectPause));
                return false;
            case MENU_DELAYED_KEY_RELEASE:
                // Flips the current state instead of reading the item, shows a toast only when
                // turning on and stores nothing, so each new activity starts with it off.
                boolean enabled = !isDelayedKeyRelease();
                if(enabled)
                    noticeDisplay.showToast("Auto send key release delayed", false);
                setDelayedKeyRelease(enabled);
                return false;
            case MENU_ENABLE_ROTATION:
                // Unchecking locks the current orientation and checking restores
                // originalOrientation; neither happens when originalOrientation is fixed.
                rotationEnabled = item.isChecked();
                applyOrientation(!rotationEnabled);
                settingsStore.setProperty("rotationEnabled", Boolean.toString(rotationEnabled));
                return false;
            case MENU_MOUSE_PAD_PLUGGED:
                // Besides native and store, the zoom is reset to 0,0 and forgotten, and the misc
                // list is rebuilt so Tap On Screen and Key Pad appear or vanish; the subclass hook
                // runs last.
                mousePadEnabled = item.isChecked();
                SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
                noticeDisplay.showToast("Mouse Pad " + (mousePadEnabled ? "enabled" : "disabled"), false);
                settingsStore.setProperty("mousePadEnabled", Boolean.toString(mousePadEnabled));
                miscMenuOpen = true;
                SDLActivityExtItf.setZoomFactor(0, 0);
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                menu.setReopenPending(true);
                onMousePadChanged(mousePadEnabled);
                return true;
            case MENU_ALPHA_DISPLAY: {
                // the dialog works in steps of 32
                int alpha = alphaDisplay >= 255 ? 256 : alphaDisplay;
                SeekBarDialog dlg = new SeekBarDialog(this, 0, 8, alpha / 32) {
                    @Override
                    public void onValueSelected(int value) {
                        alphaDisplay = value * 32;
                        if(alphaDisplay > 255) alphaDisplay = 255;
                        SDLActivityExtItf.setAlphaDisplay(alphaDisplay);
                        settingsStore.setProperty("alphaDisplay", Integer.toString(alphaDisplay));
                    }};
                dlg.setTitle("Controls Overlay");
                dlg.setMessage("Alpha level");
                dlg.setIcon(R.drawable.sdl_alpha);
                dlg.show();
                }
                return false;
            case MENU_KEY_PAD:
                // Like Mouse Pad it resets and forgets the zoom, but returns false and does not
                // rebuild the list.
                keyPadEnabled = item.isChecked();
                SDLActivityExtItf.setMousePadKeyPadEnabled(keyPadEnabled);
                noticeDisplay.showToast("Key Pad " + (keyPadEnabled ? "enabled" : "disabled"), false);
                settingsStore.setProperty("keyPadEnabled", Boolean.toString(keyPadEnabled));
                SDLActivityExtItf.setZoomFactor(0, 0);
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                return false;
            case MENU_CLICK_ON_SCREEN:
                clickOnScreenEnabled = item.isChecked();
                SDLActivityExtItf.setMousePadClickOnScreenEnabled(clickOnScreenEnabled);
                settingsStore.setProperty("clickOnScreenEnabled", Boolean.toString(clickOnScreenEnabled));
                return false;
            // After native steps the zoom, the resulting factors are read back and stored as text,
            // which onCreate parses with Float.parseFloat on the next start.
            case MENU_ZOOM_IN:
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitZoomIn();
                zoomFactorV = SDLActivityExtItf.getZoomFactorV();
                zoomFactorH = SDLActivityExtItf.getZoomFactorH();
                settingsStore.setProperty("zoomFactorV", Float.toString(zoomFactorV));
                settingsStore.setProperty("zoomFactorH", Float.toString(zoomFactorH));
                return false;
            case MENU_ZOOM_OUT:
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitZoomOut();
                zoomFactorV = SDLActivityExtItf.getZoomFactorV();
                zoomFactorH = SDLActivityExtItf.getZoomFactorH();
                settingsStore.setProperty("zoomFactorV", Float.toString(zoomFactorV));
                settingsStore.setProperty("zoomFactorH", Float.toString(zoomFactorH));
                return false;
            // Native zoom is turned off and both stored factors are removed.
            case MENU_ZOOM_OFF:
                SDLActivityExtItf.clearScreen();
                SDLActivityExtItf.setScreenFitZoomOff();
                zoomFactorH = null;
                zoomFactorV = null;
                settingsStore.setProperty("zoomFactorV", null);
                settingsStore.setProperty("zoomFactorH", null);
                return false;
            case MENU_ZOOM_QUALITY:
                // Checked maps to 1 and unchecked to 0, the same values onCreate parses back.
                zoomQuality = item.isChecked() ? 1 : 0;
                SDLActivityExtItf.setZoomQuality(zoomQuality);
                settingsStore.setProperty("zoomQuality", Integer.toString(zoomQuality));
                return false;
            case MENU_MOUSE_PAD_BK_COLOR:
                mousePadBackColor = item.isChecked();
                SDLActivityExtItf.setMousePadUseBackgroundColor(mousePadBackColor);
                settingsStore.setProperty("mousePadBackColor", Boolean.toString(mousePadBackColor));
                return false;
        }
        return true;
    }

    /**
     * Native hears about the mode first; then entering multi-window clears FLAG_FULLSCREEN and
     * leaving it sets the flag again.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        SDLActivityExtItf.setMultiWindowMode(isInMultiWindowMode);
        setFullscreenFlag(!isInMultiWindowMode);
    }

    /**
     * Leaving picture-in-picture gives the mouse pad back the user's setting, undoing the disable
     * done in onUserLeaveHint; entering changes nothing here.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onPictureInPictureModeChanged(boolean isInPiPMode, Configuration newConfig) {
        if (!isInPiPMode)
            SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
        super.onPictureInPictureModeChanged(isInPiPMode, newConfig);
    }

    /**
     * On O and later, with picture-in-picture allowed and not already active, enters it at the SDL
     * screen's aspect ratio, e.g. 640x480 gives 4:3; -1 on either side skips entering. The mouse
     * pad is switched off in native code first.
     */
    @Override
    protected void onUserLeaveHint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if (pipEnabled && !isInPictureInPictureMode()) {
            int w = SDLActivityExtItf.getSdlScreenW();
            int h = SDLActivityExtItf.getSdlScreenH();
            if ((w != -1) && (h != -1)) {
                Rational aspectRatio = new Rational(w, h);
                PictureInPictureParams pictureInPictureParams = (new PictureInPictureParams.Builder()).setAspectRatio(aspectRatio).build();
                SDLActivityExtItf.setMousePadEnabled(false);
                enterPictureInPictureMode(pictureInPictureParams);
            }
        }
    }

    /**
     * Below N nothing is forwarded. On N and later a focus gain always reaches SDLActivity, while
     * a loss reaches it only in multi-window with detectPause on and outside picture-in-picture.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        boolean inPictureInPicture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? isInPictureInPictureMode() : false;
        // losing focus is ignored unless pause detection applies in multi-window mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (hasFocus || isInMultiWindowMode() && detectPause && !inPictureInPicture)) {
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Routes the platform request to optionsMenu, like BACK and MENU.
     */
    @Override
    public void openOptionsMenu() {
        optionsMenu.show();
    }

    /**
     * Surface returned by createSurface; adds pointer capture on O and later, the activity's
     * pointer icon, BACK-to-right-button mapping and a key path with optional delayed release.
     */
    protected class CaptureSurface extends org.libsdl.app.SDLSurface {
        public CaptureSurface(Context context) {
            super(context);
        }

        /**
         * Asks the SDL singleton for its icon, so the hidden or arrow choice from
         * setPointerVisible applies to this surface too.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
            return SDLActivity.getSingleton().getSDLPointerIcon();
        }

        @Override
        public void disableRelativeMouse() {
            // super.disableRelativeMouse() runs before the pointer capture is released.
            super.disableRelativeMouse();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                releasePointerCapture();
        }

        /**
         * Sets the current pointer icon on N and later and requests capture on O and later; below
         * N neither step runs, and the SDLSurface method is not called.
         */
        @Override
        public void enableRelativeMouse() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                setPointerIcon(SDLActivity.getSingleton().getSDLPointerIcon());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                requestPointerCapture();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch requests pointer capture on O and later, so a tap captures the mouse
            // again after disableRelativeMouse() released it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                requestPointerCapture();
            return super.onTouch(v, event);
        }

        /**
         * Captured events carry relative motion, so they go to native with the relative flag true,
         * and every event is consumed.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onCapturedPointerEvent(MotionEvent event) {
            int action = event.getActionMasked();
            int actionButton = event.getActionButton();
            int buttonState = event.getButtonState();
            // BACK is swapped for the secondary button, e.g. a state of BACK|PRIMARY (8|1) becomes
            // PRIMARY|SECONDARY (3).
            if ((buttonState & MotionEvent.BUTTON_BACK) != 0) {
                buttonState &= ~MotionEvent.BUTTON_BACK;
                buttonState |= MotionEvent.BUTTON_SECONDARY;
            }
            SDLActivity.onNativeMouse(buttonState, action, event.getX(), event.getY(), true);
            return true;
        }

        @Override
        public boolean onKey(View v, int key, KeyEvent event) {
            // May be null for an unknown device id; the ESCAPE check below tests for that.
            InputDevice device = InputDevice.getDevice(event.getDeviceId());
            // Mouse right-click arrives as BACK, pass it on as secondary button
            if ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0) {
                if (key == KeyEvent.KEYCODE_BACK) {
                    // Down sends the secondary button and up sends 0, with position -1,-1 and the
                    // current relative mode.
                    SDLActivity.onNativeMouse(event.getAction() == KeyEvent.ACTION_DOWN ? MotionEvent.BUTTON_SECONDARY : 0, event.getAction(),
                            -1, -1, SDLActivity.isRelativeMouse());
                    return true;
                }
            }

            // MENU key opens the application menu
            if (key == KeyEvent.KEYCODE_MENU) {
                // Consumed on both actions, and the menu opens only on ACTION_UP, so one press
                // opens it once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    SdlOptionsActivity.this.optionsMenu.show();
                }
                return true;
            }

            // volume keys are left to the system
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return false;
            }

            // Keyboard events and events with no source take the native key path below; other
            // sources fall through to SDLSurface.onKey.
            if((event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0 || event.getSource() == 0) {
                // BACK is sent as ESCAPE on devices that have an ESCAPE key
                if (device != null && device.hasKeys(KeyEvent.KEYCODE_ESCAPE)[0]) {
                    if (key == KeyEvent.KEYCODE_BACK) {
                        key = KeyEvent.KEYCODE_ESCAPE;
                    }
                } else if (key == KeyEvent.KEYCODE_BACK) {
                    // Without an ESCAPE key, BACK is not consumed here.
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // With delayed release on, each press sends key-down at once and key-up 250 ms
                    // later, and the real ACTION_UP is ignored below. A key still pending is
                    // always released first, and its timer dropped. Pressing that same key again
                    // before its timer runs only clears it, so it is not pressed a second time.
                    // keyHandler is non-null here because setDelayedKeyRelease creates it together
                    // with the flag.
                    if (delayedKeyRelease) {
                        if (pendingKeyCode != -1) {
                            SDLActivity.onNativeKeyUp(pendingKeyCode);
                            keyHandler.removeCallbacksAndMessages(null);
                        }
                        if (key != pendingKeyCode) {
                            SDLActivity.onNativeKeyDown(key);
                            pendingKeyCode = key;
                            // Runs on keyHandler's looper and releases whichever key is pending
                            // when it fires.
                            keyHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SDLActivity.onNativeKeyUp(pendingKeyCode);
                                    pendingKeyCode = -1;
                                }
                            }, 250);
                        } else {
                            pendingKeyCode = -1;
                        }
                    } else SDLActivity.onNativeKeyDown(key);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // With delayed release on, ACTION_UP is consumed without sending anything,
                    // since the timer sends the key-up.
                    if (!delayedKeyRelease) SDLActivity.onNativeKeyUp(key);
                    return true;
                }
            }

            // Reached by non-keyboard sources and by keyboard actions other than down or up.
            return super.onKey(v,key, event);
        }
    }

    /**
     * Returns this activity for callers that need it as an Activity.
     */
    @Override
    public Activity getActivity()
    {
        return this;
    }

    /**
     * Delegates to SDLActivity's handleNativeExit.
     */
    public void exitNative()
    {
        handleNativeExit();
    }

    /**
     * Empty, so orientation requests arriving through this method change nothing; orientation here
     * changes only through applyOrientation.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint)
    {
    }

    /**
     * Locking pins the current configuration orientation, and an undefined orientation leaves the
     * request unchanged; unlocking restores originalOrientation. When originalOrientation is fixed
     * portrait or landscape, neither happens.
     */
    public void applyOrientation(boolean rotationLocked)
    {
        if(originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
           originalOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) return; //can't do!

        if(rotationLocked)
        {
            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
        else setRequestedOrientation(originalOrientation);
    }


    /**
     * The surface is built with the application context rather than the activity.
     */
    @Override
    public org.libsdl.app.SDLSurface createSurface() {
        return new CaptureSurface(getApplication());
    }
}
