/*
 * Android activity that runs a native PC emulator on top of an SDL-based options activity. It
 * works out which machine config file, working directory, CPU build and checkpoint to use, then
 * gives the base class the start arguments and native library names. Intents from other apps or
 * pinned shortcuts can override the config path, CPU, app name and icon, and values in the
 * settings store override the field defaults. A tree of dialog menus runs on private open-flags:
 * onItemSelected sets one flag and asks for a reopen, and onMenuOpening rebuilds the menu for
 * whichever flag is set. Native events reach handleCommand, which ends checkpoint progress, sets
 * up the keyboard once the machine runs, and saves screenshots.
 */
package lb.myapp.lbochs;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.myapp.AssetInstaller;
import app.myapp.ChoiceDialog;
import app.myapp.DateTimePicker;
import app.myapp.DialogMenu;
import app.myapp.FilePickerDialog;
import app.myapp.InputDialog;
import app.myapp.JavaInterface;
import app.myapp.LicenseDialogs;
import app.myapp.MapEditDialog;
import app.myapp.MultiChoiceDialog;
import app.myapp.MapChoiceDialog;
import app.myapp.SDLActivityExtItf;
import app.myapp.SdlOptionsActivity;
import app.myapp.SeekBarDialog;
import app.myapp.SingleChoiceDialog;
import app.myapp.ValidityItf;
import app.myapp.WebDialog;
import lb.myapp.pckeyboard.MetaKeyController;

import org.libsdl.app.SDLActivity;

public class Lbochs extends SdlOptionsActivity {

	// Menu item ids
	static final int MENU_SETTINGS = 999100;
	/**
	 * Each id must appear in two places: onMenuOpening, which adds the item, and the switch in
	 * onItemSelected, which acts on it. An id the switch does not list is passed to the base
	 * class's onItemSelected.
	 */
	static final int MENU_STATUSBAR = 999101;
	static final int MENU_SHOW_IPS = 999102;
	static final int MENU_SHOW_IPS_PERC = 999103;
	static final int MENU_QWERTY = 999104;
	static final int MENU_KEYPAD = 999105;
	static final int MENU_FAST_KEYBOARD = 999106;
	static final int MENU_DRIVES = 999107;
	static final int MENU_HARD_DISKS = 999108;
	static final int MENU_FLOPPY_SELECT = 999109;
	static final int MENU_CDROM_SELECT = 999110;
	static final int MENU_HARD_DISK_SELECT = 999111;
	static final int MENU_SECOND_HARD_DISK_SELECT = 999112;
	static final int MENU_CREATE_FLOPPY = 999113;
	static final int MENU_CREATE_HARD_DISK = 999114;
	static final int MENU_CONVERT_HARD_DISK = 999115;
	static final int MENU_SHARED_DISK_SELECT = 999116;
	static final int MENU_CONFIG = 999117;
	static final int MENU_BOOT = 999118;
	static final int MENU_CONFIG_FILE = 999119;
	static final int MENU_ABOUT = 999120;
	static final int MENU_RUN = 999121;
	static final int MENU_SUSPEND = 999122;
	static final int MENU_RESET_HW = 999123;
	static final int MENU_RESET_SW = 999124;
	static final int MENU_SCREENSHOT = 999125;
	static final int MENU_SET_IPS = 999127;
	static final int MENU_CLOCK_SYNC = 999128;
	static final int MENU_BOOT_TIME = 999129;
	static final int MENU_RAM = 999130;
	static final int MENU_BOOT_SEQUENCE = 999131;
	static final int MENU_MULTI_THREADING = 999132;
	static final int MENU_USE_NOTIFICATION = 999133;
	static final int MENU_HARDWARE = 999134;
	static final int MENU_MORE_HARDWARE = 999135;
	static final int MENU_CPU = 999136;
	static final int MENU_BIOS = 999137;
	static final int MENU_CPU_LEVEL = 999138;
	static final int MENU_CPU_MODEL = 999139;
	static final int MENU_CPUID_LIMIT = 999140;
	static final int MENU_SELECT_BIOS = 999141;
	static final int MENU_SELECT_VIDEO_BIOS = 999142;
	static final int MENU_MOUSE_TYPE = 999143;
	static final int MENU_KEYBOARD_PARAMS = 999144;
	static final int MENU_VIDEO = 999145;
	static final int MENU_VIDEO_CARD = 999146;
	static final int MENU_VGA_UPDATE_FREQ = 999147;
	static final int MENU_VGA_REALTIME = 999148;
	static final int MENU_PCI_CONNECTED = 999149;
	static final int MENU_SOUND = 999150;
	static final int MENU_SOUND_CARD = 999151;
	static final int MENU_DMA_TIMER = 999152;
	static final int MENU_SPEAKER_ENABLED = 999153;
	static final int MENU_EDIT_CONFIG = 999154;
	static final int MENU_CHANGE_CONFIG = 999155;
	static final int MENU_HELP_CONFIG = 999156;
	static final int MENU_USER_GUIDE = 999157;
	static final int MENU_USER_KEY = 999158;
	static final int MENU_CREATE_SHORTCUT = 999159;
	static final int MENU_SET_WORKING_DIR = 999160;
	static final int MENU_NETWORK = 999161;
	static final int MENU_NET_CARD = 999162;
	static final int MENU_HOST_NETWORK = 999163;
	static final int MENU_OPTIONS = 999164;
	static final int MENU_DISPLAY = 999165;
	static final int MENU_DYNAMIC_TIMER = 999166;
	static final int MENU_VOODOO = 999167;
	static final int MENU_VOODOO_MODEL = 999168;
	static final int MENU_MIXER_VOLUME = 999170;

	/**
	 * mSingleton is held by the base class; the cast fails with ClassCastException if the running
	 * instance is not this activity.
	 */
	public static Lbochs getInstance(){
		return (Lbochs) mSingleton;
	}

	/**
	 * Set once in onCreate to lbochs.bxrc in the app's external files directory. checkConfigExists
	 * falls back to it, and onCreateGoOn compares it with configPath to decide whether the config
	 * must be loaded a second time.
	 */
	String defaultConfigPath;

	protected String appVersion;
	protected AssetInstaller assetManager;
	/**
	 * A directory, not a file: workingDir followed by appTitle. While it exists, getArguments adds
	 * the restore switch and onCreateGoOn shows the "Restoring checkpoint" dialog.
	 */
	String checkpointPath;

	/**
	 * Stays null until onCreateGoOn creates it. That is why onConfigurationChanged does nothing
	 * before emulatorStarted is set, and why setPointerVisible is first called only after the
	 * controller exists.
	 */
	MetaKeyController pcKeyboard;
	/**
	 * Records whether this class last showed the PC keyboard. onConfigurationChanged uses it to
	 * decide between rescheduling the keyboard and opening it automatically.
	 */
	boolean keyboardVisible;

	boolean fullKeypad;

	boolean ipsSupported;
	/**
	 * Saved under "showIPS". The native display is only toggled when this is false, at
	 * CMD_KEYBOARD_REFRESH and from the menu.
	 */
	boolean showIps = true;

	/**
	 * useQwerty applies to full screen. Windowed mode needs useQwerty and useQwertyWindow both
	 * true, as usesPcKeyboard shows. Each is saved under its own settings key.
	 */
	boolean useQwerty = true;
	boolean useQwertyWindow = true;
	boolean showStatusbar = true;
	/**
	 * SDL mixer volume from 0 to 128. The menu slider works in steps of 16 (0..8), so the stored
	 * value is always a multiple of 16 unless the settings file says otherwise.
	 */
	int mixerVolume = 128;
	/**
	 * Set by usesExtraInit on first install or a major version change. It makes initNative install
	 * the bundled disk images and the template config, and size the RAM.
	 */
	protected boolean bootSetupDone = false;

	boolean useNotification = true;
	boolean configRenamed;
	/**
	 * When true, a short Back press toggles the keyboard and a long press opens the menu, as the
	 * onKeyDown/onKeyUp/onKeyLongPress trio shows. This applies unless the PC keyboard already
	 * opens by itself in portrait.
	 */
	boolean fastKeyboardLandscape;
	/**
	 * Becomes true on the first CMD_KEYBOARD_REFRESH from native code. Keyboard rotation handling
	 * and the native pause calls in onStop wait for it.
	 */
	boolean emulatorStarted;
	/**
	 * Filled lazily by getNotificationBitmap and then reused for the life of the activity.
	 */
	Bitmap notificationIcon;
	/**
	 * Set by menu actions whose effect needs a restart. onMenuClosed shows one toast and clears
	 * it, so several changes in one menu session give a single warning.
	 */
	boolean configChanged;
	/**
	 * Set just before this activity starts its own EditConfig screen. The next onStop then skips
	 * the notification once and clears the flag.
	 */
	boolean skipPause;
	boolean notificationShown;
	/**
	 * Device memory in MiB, worked out in onCreate. It sizes the default machine RAM in initNative
	 * and disables disk conversion on devices with 1024 MiB or less.
	 */
	long totalRamMb;

	/**
	 * Resolved in onCreateGoOn from the launch intent, then the stored pointer file, then the
	 * default path.
	 */
	public String configPath;
	/**
	 * Prefix of configPath up to and including the last '/'. The config picker starts here, and
	 * the shortcut dialog prefixes relative names with it.
	 */
	public String configDir;
	/**
	 * Base for every relative media path (toAbsolutePath, hasResource, BIOS pickers). The setters
	 * in this class always end it with '/', and it is also handed to native code in onCreateGoOn.
	 */
	public String workingDir;
	LbochsConfig config;
	public String appTitle;
	/**
	 * Both launch flags are read from the intent only on a fresh create. When the activity is
	 * recreated from saved state they are forced false, so intent extras are ignored on that path.
	 */
	boolean isShortcutLaunch;
	boolean isLaunched;

	/**
	 * Whether the native build supports a separate GUI thread. Without it the "GUI Thread" item is
	 * not offered and threadMode stays ST.
	 */
	boolean mtEnabled;
	ProgressDialog progressDialog;
	/**
	 * Created on the UI thread just before work starts on another thread. Background threads and
	 * native callbacks post UI changes through it.
	 */
	private Handler handler;
	/**
	 * Non-null while a save or restore progress dialog is up. showNotification stays quiet during
	 * that time unless the machine runs in the background.
	 */
	private ProgressDialog checkpointDialog;
	/**
	 * Set together with bootSetupDone on first install or a major version change. initNative then
	 * installs the helper disk tool before the other assets.
	 */
	boolean needsSetup = false;

	/**
	 * Unpacks the internal assets, copies the disk image tool built for this device's ABI into
	 * private storage, and points the stored config path back at the default config. Any ABI other
	 * than arm64, arm or x86 raises an exception, so initNative fails.
	 */
	private void installBximage() throws Exception {
		final String[] ASSETS = {"bios.zip", "bxrc.txt"};
		assetManager.installAssetsInternal(ASSETS);
		// arm64 must be tested before arm, because an "arm64..." ABI string also starts with "arm"
		// and would otherwise get the 32-bit binary.
		if(Build.CPU_ABI.toLowerCase().startsWith("arm64")){
			assetManager.copyAssetFile("arm64/bximage", "");
		}else if(Build.CPU_ABI.toLowerCase().startsWith("arm")){
			assetManager.copyAssetFile("arm/bximage", "");
		}else if(Build.CPU_ABI.toLowerCase().startsWith("x86")){
			assetManager.copyAssetFile("x86/bximage", "");
		}else{
			throw new Exception("Unsupported CPU");
		}
		//chmod+x bximage
		getFileStreamPath("bximage").setExecutable(true);
		// Rewrites config.cfg so that, after a (re)install, the next getConfigPath returns the
		// default config rather than an old stored path.
		saveConfig(defaultConfigPath);
	}

	/**
	 * When the app was launched with a CPU extra, only that CPU is offered, because the native
	 * library name in getLibraries is fixed by getCpu. Otherwise the five CPU builds are listed
	 * from lowest to highest, e.g. "686X64" for the 64-bit build.
	 */
	protected void addCpuTypes(List<String> choicesList){
		if(isLaunched || isShortcutLaunch){
			String launchCpu = getIntent().getStringExtra("CPU");
			if(launchCpu != null){
				choicesList.add(launchCpu);
				return;
			}
		}
		choicesList.add("386");
		choicesList.add("486");
		choicesList.add("586");
		choicesList.add("686");
		choicesList.add("686X64");
	}

	/**
	 * Runs after the base class has closed the menu. The restart warning appears only when some
	 * action in this menu session set configChanged.
	 */
	@Override
	public void onMenuClosed(DialogMenu menu, boolean backButton){
		super.onMenuClosed(menu, backButton);
		if(configChanged){
			noticeDisplay.showColoredToast("Config. param changed. Please restart app", false, Color.YELLOW, Color.BLACK);
			configChanged = false;
		}
	}


	//Runs command in an asynchronous thread
	public void runCommand(String[] cmdLine, final String welcomeMessage){
		// Shows "Please wait..." while the command runs and welcomeMessage as the success toast.
		runCommandWithStatus(cmdLine, welcomeMessage, "Please wait...");
	}


	/**
	 * cmdLine[0] names a program in the app's private files, e.g. "bximage" becomes
	 * <filesDir>/bximage, where installBximage puts it. The caller's array is changed in place. A
	 * progress dialog stays up until the worker thread ends. An exit status of 0 then shows
	 * statusMessage as a toast; any other status, or any thrown Error or Exception (exit status
	 * -1), shows the collected error text.
	 */
	public void runCommandWithStatus(final String[] cmdLine, final String statusMessage, final String progressMessage){
		try{
			// Done on the calling thread before the worker starts, so a failure here shows a
			// notice and no dialog or thread is created.
			cmdLine[0] = getFileStreamPath(cmdLine[0]).getAbsolutePath();
			handler = new Handler();
			progressDialog = ProgressDialog.show(this, appTitle, progressMessage);
			new Thread() {
				private final StringBuilder output = new StringBuilder();
				private int exitStatus;
				public void run() {
					BufferedReader reader = null;
					BufferedReader stderrReader = null;
					try{
						final Process process = Runtime.getRuntime().exec(cmdLine);
						stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						for(String line= reader.readLine(); line != null; line= reader.readLine()){
							// stdout is discarded
						}
						// Only standard error is kept, so the error dialog shows the tool's
						// complaints and not its normal output.
						for(String line= stderrReader.readLine(); line != null; line= stderrReader.readLine()){
							output.append(line + "\n");
						}
						process.waitFor();
						exitStatus = process.exitValue();
					}catch(Error e){
						exitStatus = -1;
						String message = e.getMessage();
						if(message == null)message=e.getClass().getName();
						output.append(message);
					}catch(Exception e){
						exitStatus = -1;
						String message = e.getMessage();
						if(message == null)message=e.getClass().getName();
						output.append(message);
					}
					finally{
						// The dialog is dismissed and the result shown through handler, because
						// views may only be touched on the UI thread. progressDialog is cleared
						// there too, so a later run starts fresh.
						if(progressDialog != null){
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									progressDialog = null;
									if(exitStatus != 0){
										noticeDisplay.showError(output.toString());
									}else{
										noticeDisplay.showToast(statusMessage, false);
									}
								}
							});
						}
						try{
							if(stderrReader != null)stderrReader.close();
							if(reader != null)reader.close();
						}catch(IOException ignore){}
					}
				}
			}.start();
		}catch(Exception e){
			noticeDisplay.showNotice(e.getMessage());
		}
	}

	/**
	 * Only the stored pointer in config.cfg changes. The running session keeps its loaded config
	 * until restart, which is why configChanged is raised so the menu-close toast asks for one.
	 */
	void changeConfig(){
		FilePickerDialog dialog = new FilePickerDialog(this, new File(configDir));
		dialog.setExtensions(new String[]{".bxrc"});
		dialog.setSelectListener(new FilePickerDialog.FileSelectListener() {
			@Override
			public void onFileSelected(File item) {
				String newConfigPath = item.getAbsolutePath();
				saveConfig(newConfigPath);
				configChanged = true;
			}
		});
		dialog.showDialog();
	}

	/**
	 * skipPause stops onStop from posting the keep-alive notification while this app's own editor
	 * covers the activity.
	 */
	void editConfig(){
		Intent customIntent =
		new Intent(this, EditConfig.class);
		customIntent.putExtra("viewType", "config");
		customIntent.putExtra("cfgFilePath", configPath);
		skipPause = true;
		startActivity(customIntent);
	}

	/**
	 * The help text is read from a file in private storage whose name comes from resources; it is
	 * opened in the same editor activity in "help" mode.
	 */
	void showHelpConfig(){
		Intent customIntent =
		new Intent(this, EditConfig.class);
		customIntent.putExtra("viewType", "help");
		customIntent.putExtra("helpCfgFilePath", getFilesDir().getAbsolutePath() + "/" +
							  getResources().getString(
								R.string.help_cfg_file_name));
		skipPause = true;
		startActivity(customIntent);
	}

	/**
	 * A malformed URL only shows a notice; no dialog opens.
	 */
	void showUserGuide(){
		try{
			URL guideUrl = new URL(
				"http://bochs.sourceforge.net/doc/docbook/user/index.html"
			);
			new WebDialog(this, "Bochs User Guide", guideUrl).show();
		}catch(MalformedURLException e){
			noticeDisplay.showNotice(e.getMessage());
		}
	}

	/**
	 * The picked date and time are formatted with US locale, so day and month names stay English
	 * whatever the device language. "kk" gives hours 1 to 24. The result replaces the config's RTC
	 * time string directly.
	 */
	void setBootTime(){
		final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.US);
		new DateTimePicker(this){
			@Override
			protected void onDateTimeSet(int year, int month, int day, int hour, int minute){
				Calendar calendar = new GregorianCalendar(year, month, day, hour, minute);
				String bootTime = format.format(calendar.getTime());
				config.setRtcTime(bootTime);
				noticeDisplay.showToast("Config boot time set to " + bootTime, false);
			}
		}.showPickers();
	}

	/**
	 * The whole content of the private file config.cfg becomes the given path, overwriting any
	 * earlier value. getConfigPath later reads its first line. A FileNotFoundException is
	 * swallowed, and then nothing is saved.
	 */
	protected void saveConfig(final String cfgFilePath){
		PrintWriter writer = null;
		try{
			FileOutputStream fout = openFileOutput("config.cfg",
			MODE_PRIVATE);
			writer = new PrintWriter(fout);
			writer.write(cfgFilePath);
		}catch(FileNotFoundException ignore){
		}finally{
			if(writer != null)
			writer.close();
		}
	}

	protected String getDefaultConfigPath(){
		return getExternalFilesDir(null).getAbsolutePath() + "/lbochs.bxrc";
	}

	protected boolean isLaunched(){
		return getIntent().getBooleanExtra("launched", false);
	}

	protected boolean isShortcut(){
		return getIntent().getBooleanExtra("shortcut", false);
	}

	/**
	 * Order of precedence: the intent's cfgFilePath when launched or started from a shortcut, then
	 * the first line of config.cfg, then the default path. For example, a missing or empty
	 * config.cfg gives <external files>/lbochs.bxrc.
	 */
	protected String getConfigPath(){
		if(isLaunched || isShortcutLaunch){
			String launchPath = getIntent().getStringExtra("cfgFilePath");
			if(launchPath != null)return launchPath;
		}
		String configPath = null;
		BufferedReader reader = null;
		try{
			FileInputStream fin = openFileInput("config.cfg");
			reader = new BufferedReader(new InputStreamReader(fin));
			configPath = reader.readLine();
		}catch(IOException ignore){
		}finally{
			try{
				if(reader != null)reader.close();
			}catch(IOException ignore){
			}
		}
		// Covers both a read failure (configPath stays null) and an empty first line.
		if(configPath == null || configPath.length() == 0){
			configPath = getDefaultConfigPath();
		}
		return configPath;
	}

	/**
	 * A stored path that no longer exists is replaced by the default, both in memory and in
	 * config.cfg, so the next start does not warn again.
	 */
	protected void checkConfigExists(){
		if(!(new File(configPath).exists())){
			noticeDisplay.showNotice("Config file " + configPath + " not found!");
			configPath = defaultConfigPath;
			saveConfig(configPath);
		}
	}

	/**
	 * Keeps everything up to and including the last slash, e.g. "/a/b/pc.bxrc" gives "/a/b/". A
	 * path with no slash gives "" because lastIndexOf returns -1.
	 */
	protected String getConfigDirFromPath(){
		return configPath.substring(0, configPath.lastIndexOf("/") + 1);
	}

 	/**
 	 * Precedence: a working directory saved in settings, then the launch intent's workingDirPath
 	 * (only for launched starts), then the config file's directory. Because of that last step,
 	 * configPath must be resolved before this is called.
 	 */
 	protected String getWorkingDir(){
		String customWorkingDir = settingsStore.getProperty("workingDir");
		if(customWorkingDir != null)return customWorkingDir;
		  if(isLaunched){
				customWorkingDir = getIntent().getStringExtra("workingDirPath");
				if(customWorkingDir != null)return customWorkingDir;
			}
		return getConfigDirFromPath();
	}

	/**
	 * Plain concatenation, so workingDir must end with '/': "/x/work/" plus "My PC" gives
	 * "/x/work/My PC".
	 */
	protected String getCheckpointPath(){
		return workingDir + appTitle;
	}

	/**
	 * On Android 6 and later, every permission in the list must already be granted; if any one is
	 * missing, all of them are requested with request code 1 and false is returned. onCreateGoOn
	 * then stops, and onRequestPermissionsResult resumes it.
	 */
	boolean checkPermissions(){
		Context context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			 (context.checkSelfPermission(
			 Manifest.permission.WRITE_EXTERNAL_STORAGE)
			 != PackageManager.PERMISSION_GRANTED
			 || context.checkSelfPermission(
			 Manifest.permission.READ_EXTERNAL_STORAGE)
			 != PackageManager.PERMISSION_GRANTED
			 || context.checkSelfPermission(
			 Manifest.permission.VIBRATE)
			 != PackageManager.PERMISSION_GRANTED
			 || context.checkSelfPermission(
			 Manifest.permission.WAKE_LOCK)
			 != PackageManager.PERMISSION_GRANTED
			 || context.checkSelfPermission(
			 Manifest.permission.ACCESS_NETWORK_STATE)
			 != PackageManager.PERMISSION_GRANTED
			 || context.checkSelfPermission(
			 Manifest.permission.INTERNET)
			 != PackageManager.PERMISSION_GRANTED
			 || context.checkSelfPermission(
			 "com.android.launcher.permission.INSTALL_SHORTCUT")
			 != PackageManager.PERMISSION_GRANTED)){
			requestPermissions(new String[]{
							   Manifest.permission.WRITE_EXTERNAL_STORAGE,
							   Manifest.permission.READ_EXTERNAL_STORAGE,
							   Manifest.permission.VIBRATE,
							   Manifest.permission.WAKE_LOCK,
							   Manifest.permission.ACCESS_NETWORK_STATE,
							   Manifest.permission.INTERNET,
							   "com.android.launcher.permission.INSTALL_SHORTCUT"
							   }, 1);
			return false;
		}
		return true;
	}

	/**
	 * For code 1, any denied result closes the activity. An empty result array counts as granted
	 * because the loop never runs. Any other request code goes straight on. In every surviving
	 * case onCreateGoOn is called again, and it checks the permissions once more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	 String permissions[], int[] grantResults){
		switch(requestCode){
			case 1: {
			 boolean granted = true;
			 for(int result : grantResults){
				 if(result != PackageManager.PERMISSION_GRANTED){
					 granted = false;
					 break;
				 }
			 }
			 if(!granted){
				 finish();
				 return;
			 }
			}
		}
		onCreateGoOn();
	}

	/**
	 * Does nothing when the user turned notifications off, or when a checkpoint dialog is up while
	 * the machine is paused. The only difference between the running and paused cases is the
	 * status icon and the text. The service is configured before it is started so it picks up this
	 * icon and text.
	 */
	void showNotification(){
		if(!useNotification)return;
		if(checkpointDialog != null && !runInBackground)return;
		Bitmap icon;
		int statusIcon;
		String displayText, contentText;
		if(runInBackground){
			icon = getNotificationBitmap();
			statusIcon = R.drawable.anim_notification_run;
			displayText = appTitle;
			contentText = "System running";
		}
		else{
			icon = getNotificationBitmap();
			statusIcon = R.drawable.back_paused;
			displayText = appTitle;
			contentText = "System paused";
		}
		ActivityKeepAlive.configure(this, icon, statusIcon, displayText, contentText);
		startService(new Intent(this, ActivityKeepAlive.class));
		notificationShown = true;
	}

	/**
	 * stopService is called only when this class started the service, so repeated onStart calls do
	 * not stop it again.
	 */
	void hideNotification(){
		if(notificationShown){
			stopService(new Intent(this, ActivityKeepAlive.class));
			notificationShown = false;
		}
	}

	//Retrieves the bitmap shown in the status bar notification
	Bitmap getNotificationBitmap(){
		// Cached after the first call. Launched starts use the icon bytes from the intent.
		// Shortcut starts use shortcutIconPath, which createShortcut stores either as a decimal
		// resource id or as a file path. All other starts use the app's small icon.
		if(notificationIcon == null){
			if(isLaunched && getIntent().hasExtra("notificationIcon")){
				byte[] iconArray = getIntent().getByteArrayExtra("notificationIcon");
				notificationIcon = BitmapFactory.decodeByteArray(iconArray, 0, iconArray.length);
			}else if(isShortcutLaunch && getIntent().hasExtra("shortcutIconPath")){
				String iconPathOrResId = getIntent().getStringExtra("shortcutIconPath");
				// An all-digit value is the resource id that createShortcut wrote with
				// ""+cpuIconId; anything else is treated as an image file path.
				if(iconPathOrResId.matches("(\\d)+")){
					//From built-in resources
					int resId = Integer.parseInt(iconPathOrResId);
					notificationIcon = BitmapFactory.decodeResource(getResources(), resId);
				}else{
					//Rescaling bitmap from file
					notificationIcon = BitmapFactory.decodeFile(iconPathOrResId);
					// File icons are scaled to the platform large-icon size; resource icons are
					// used as decoded. A file that is gone leaves no large icon.
					if(notificationIcon != null)
					notificationIcon = Bitmap.createScaledBitmap(notificationIcon, getResources()
							.getDimensionPixelSize(android.R.dimen.notification_large_icon_width), getResources()
							.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true);
				}
			}else{
				notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.iconsmall);
			}
		}
		return notificationIcon;
	}

	/**
	 * Precedence: the launch intent's CPU, then the "cpu" setting saved by setCpu, then "686". The
	 * result also picks the native library in getLibraries.
	 */
	protected String getCpu(){
		//Using Intent value if available
		if(isLaunched || isShortcutLaunch){
			String launchCpu = getIntent().getStringExtra("CPU");
			if(launchCpu != null)return launchCpu;
		}
		String savedCpu = settingsStore.getProperty("cpu");
		if(savedCpu != null)return savedCpu;
		return getDefaultCpu();
	}

	protected String getDefaultCpu(){
		return "686";
	}

	/**
	 * Clears every menu flag and marks the drives level, then asks the menu to dismiss and reopen
	 * so that onMenuOpening builds the drives submenu.
	 */
	public void openDrivesMenu(){
		resetMenuState();
		drivesMenuOpen = true;
		optionsMenu.dismissAndReopen(true);
	}

	/**
	 * Same as openDrivesMenu, but lands on the hard disk submenu.
	 */
	public void openHardDisksMenu(){
		resetMenuState();
		hardDisksMenuOpen = true;
		optionsMenu.dismissAndReopen(true);
	}

	protected String getAboutText(){
		// The beta line appears only when LicenseDialogs reports a non-empty expiry date; launched
		// starts add the intent's "about" text.
		String betaString = LicenseDialogs.getExpiryDate().length() > 0
		? "\nBeta version expires on " + LicenseDialogs.getExpiryDate()
		: "";
		String launchString = isLaunched
		? "\n" + getIntent().getStringExtra("about")
		: "";
		String thanks = "\n\nThanks to:\nSDL (libsdl.org)"
			+ "\nBochs (bochs.sourceforge.net)"
			+ "\nDosBox (dosbox.com)"
			+ "\nFreeDOS (freedos.org)"
			+ "\nFree icons authors (iconarchive.com)";
		return "Host CPU type: " + ValidityItf.getCurrentABI()
		+ betaString
		+ thanks + launchString + "\n\nPorting by Paolo N.";
	}

	void toggleScreen(){
		JavaInterfaceLbochs.toggleScreen();
	}

	@Override
	protected void addExtraMenuItems(DialogMenu menu){
		// The Run Options entry is offered only when the base class recorded no startup error,
		// since suspend, reset and screenshot all need a running machine.
		if(startupError == null){
			DialogMenu.Item runMenuItem = menu.addItem(0, MENU_RUN, 0, "Run Options");
			runMenuItem.setIcon(R.drawable.running);
			runMenuItem.markAsSubmenu();
		}
		DialogMenu.Item settingsMenuItem = menu.addItem(0, MENU_SETTINGS, 0, "Settings");
		settingsMenuItem.setIcon(R.drawable.iconsmall);
		settingsMenuItem.markAsSubmenu();
	}

	/**
	 * At most one open-flag is set at a time. Each branch clears all flags, sets the flag of the
	 * level above, marks the menu for reopen, and replaces its items. A reopen that happens
	 * without a new selection therefore shows the parent level. When no flag is set, the base
	 * class builds the top menu.
	 */
	@Override
	public boolean onMenuOpening(DialogMenu menu){
		if(settingsMenuOpen){
			resetMenuState();
			menu.setReopenPending(true);
			menu.clear();
			// The Drives entry only appears if the config has a floppy or CD drive, even though
			// the hard disk submenu is reached through it.
			if(config.hasFloppy() || config.hasCdrom()){
				DialogMenu.Item drivesMenuItem =  menu.addItem(
				0, MENU_DRIVES, 0, "Drives");
				drivesMenuItem.setIcon(R.drawable.drives_rem);
				drivesMenuItem.markAsSubmenu();
			}
			DialogMenu.Item options = menu.addItem(0, MENU_OPTIONS, 0, "Options");
			options.setIcon(R.drawable.options);
			options.markAsSubmenu();
			DialogMenu.Item configuration = menu.addItem(0, MENU_CONFIG, 0, "Configuration");
			configuration.setIcon(R.drawable.config);
			configuration.markAsSubmenu();
			// Shortcut creation is hidden when pinning is unsupported and when this instance was
			// itself started by a launch intent or a shortcut.
			if(createShortcutSupported && !isLaunched && !isShortcutLaunch){
				menu.addItem(0, MENU_CREATE_SHORTCUT, 0, "Create Shortcut").setIcon(R.drawable.create_shortcut);
			}
			menu.addItem(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.about);
		}
		else if(optionsMenuOpen){
			resetMenuState();
			settingsMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			// In windowed mode the item is shown only if the full-screen keyboard is enabled, and
			// its tick shows the windowed flag. In full screen the tick shows useQwerty.
			if(!isInWindowedMode() || useQwerty){
				DialogMenu.Item keyboard = menu.addItem(0, MENU_QWERTY, 0, "PC Keyboard");
				keyboard.setCheckable(true);
				keyboard.setChecked(isInWindowedMode() ? useQwertyWindow : useQwerty);
				keyboard.setIcon(R.drawable.qwerty);
			}
			DialogMenu.Item quickKeyboard = menu.addItem(0, MENU_FAST_KEYBOARD, 0, "Fast Keyb. Open");
			quickKeyboard.setCheckable(true);
			quickKeyboard.setChecked(fastKeyboardLandscape);
			quickKeyboard.setIcon(R.drawable.qwerty);
			// Both the mouse pad and the key pad must be enabled; onCreate turns both on.
			if(mousePadEnabled && keyPadEnabled){
				DialogMenu.Item keypad = menu.addItem(0, MENU_KEYPAD, 0, "Full Keypad");
				keypad.setCheckable(true);
				keypad.setChecked(fullKeypad);
				keypad.setIcon(R.drawable.sdl_keypad);
			}
			//Mixer menu
			menu.addItem(0, MENU_MIXER_VOLUME, 0, "Mixer Volume").setIcon(R.drawable.sound);
			DialogMenu.Item displayMenuItem =  menu.addItem(
			0, MENU_DISPLAY, 0, "...");
			displayMenuItem.markAsSubmenu();
		}
		else if(displayMenuOpen){
			resetMenuState();
			optionsMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			// Launched starts never get this item. It is greyed out while the machine runs in the
			// background.
			if(!isLaunched){
				DialogMenu.Item useNoti = menu.addItem(0, MENU_USE_NOTIFICATION, 0, "Use Notification");
				useNoti.setCheckable(true);
				useNoti.setChecked(useNotification);
				useNoti.setIcon(R.drawable.notification);
				if(runInBackground){
					useNoti.setEnabled(false);
				}
			}
			DialogMenu.Item statusbar = menu.addItem(0, MENU_STATUSBAR, 0, "Show Statusbar");
			statusbar.setCheckable(true);
			statusbar.setChecked(showStatusbar);
			statusbar.setIcon(R.drawable.statusbar);
			// Both IPS items depend on the config supporting IPS; the percentage tick is read from
			// the config flag "ipsperc".
			if(ipsSupported){
				DialogMenu.Item ips = menu.addItem(0, MENU_SHOW_IPS, 0, "Show IPS");
				ips.setCheckable(true);
				ips.setChecked(showIps);
				ips.setIcon(R.drawable.ips_show);
				DialogMenu.Item ipsperc = menu.addItem(0, MENU_SHOW_IPS_PERC, 0, "Show IPS %");
				ipsperc.setCheckable(true);
				ipsperc.setChecked(config.getFlag("ipsperc"));
				ipsperc.setIcon(R.drawable.ips_show);
			}
			// "Send User Key" appears only once the config holds a user key sequence.
			if(config.getUserKey() != null){
				menu.addItem(0, MENU_USER_KEY, 0, "Send User Key").setIcon(R.drawable.userkey);
			}
		}
		else if(hardwareMenuOpen){
			// This level's parent is the configuration menu, so configMenuOpen is set. The Network
			// entry is offered only when the config has a network section.
			resetMenuState();
			configMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			DialogMenu.Item cpuMenuItem =  menu.addItem(
			0, MENU_CPU, 0, "CPU");
			cpuMenuItem.setIcon(R.drawable.cpu);
			cpuMenuItem.markAsSubmenu();
			DialogMenu.Item biosMenuItem =  menu.addItem(
			0, MENU_BIOS, 0, "BIOS");
			biosMenuItem.setIcon(R.drawable.chip);
			biosMenuItem.markAsSubmenu();
			DialogMenu.Item videoMenuItem =  menu.addItem(
			0, MENU_VIDEO, 0, "Video");
			videoMenuItem.setIcon(R.drawable.vga);
			videoMenuItem.markAsSubmenu();
			DialogMenu.Item soundMenuItem =  menu.addItem(
			0, MENU_SOUND, 0, "Sound");
			soundMenuItem.setIcon(R.drawable.sound);
			soundMenuItem.markAsSubmenu();
			if(config.hasNetwork()){
				DialogMenu.Item networkMenuItem =  menu.addItem(
				0, MENU_NETWORK, 0, "Network");
				networkMenuItem.setIcon(R.drawable.network);
				networkMenuItem.markAsSubmenu();
			}
			DialogMenu.Item moreHardwareMenuItem =  menu.addItem(
			0, MENU_MORE_HARDWARE, 0, "...");
			moreHardwareMenuItem.markAsSubmenu();
		}

		else if(videoMenuOpen){
			resetMenuState();
			hardwareMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			// The video card is read once so the PCI and accelerator items below agree with each
			// other.
			final String videoCard = config.getVideoCard();
			menu.addItem(0, MENU_VIDEO_CARD, 0, "Video Card").setIcon(R.drawable.device_card);
			menu.addItem(0, MENU_VGA_UPDATE_FREQ, 0, "Vga Update Freq").setIcon(R.drawable.vga_freq);
			DialogMenu.Item realtime = menu.addItem(0, MENU_VGA_REALTIME, 0, "Vga Freq Realtime");
			realtime.setIcon(R.drawable.vga_freq);
			realtime.setCheckable(true);
			realtime.setChecked(config.isVgaRealtime());
			if(config.isPciSupported()){
					//If PCI devices supported...
					DialogMenu.Item pciConnected = menu.addItem(0, MENU_PCI_CONNECTED, 0, "PCI Connected");
					pciConnected.setIcon(R.drawable.device_card);
					pciConnected.setCheckable(true);
					pciConnected.setChecked(config.isPciConnected(videoCard));
					// Launched machines cannot change PCI wiring, and the card name compared here
					// is treated as PCI-only with its own 3D engine, so both toggles are locked
					// for it.
					if(isLaunched || videoCard.equals("Voodoo Banshee")){
						pciConnected.setEnabled(false);
					}
					boolean voodooEnabled = config.isVoodooEnabled();
					DialogMenu.Item voodooCard = menu.addItem(0, MENU_VOODOO, 0, "Voodoo 3D Accel.");
					voodooCard.setIcon(R.drawable.voodoo);
					voodooCard.setCheckable(true);
					voodooCard.setChecked(voodooEnabled || videoCard.equals("Voodoo Banshee"));
					if(isLaunched || videoCard.equals("Voodoo Banshee")){
						voodooCard.setEnabled(false);
					}
					// The model choice is shown only for a separately enabled accelerator, not
					// when the card itself supplies 3D.
					if(voodooEnabled && !videoCard.equals("Voodoo Banshee")){
						menu.addItem(0, MENU_VOODOO_MODEL, 0, "Voodoo Model").setIcon(R.drawable.voodoo);
					}
			}
		}
		else if(soundMenuOpen){
			resetMenuState();
			hardwareMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			final String soundCard = config.getSoundCard();
			menu.addItem(0, MENU_SOUND_CARD, 0, "Sound Card").setIcon(R.drawable.device_card);
			// DMA timer and dynamic timer only apply to this one card name. The dynamic tick is
			// read live from the native parameter, not from the config.
			if(soundCard.equals("Sound Blaster 16")){
				menu.addItem(0, MENU_DMA_TIMER, 0, "DMA Timer").setIcon(R.drawable.device_card);
				DialogMenu.Item dynamicTimer = menu.addItem(0, MENU_DYNAMIC_TIMER, 0, "Dynamic Timer");
				dynamicTimer.setIcon(R.drawable.device_card);
				dynamicTimer.setCheckable(true);
				dynamicTimer.setChecked(JavaInterfaceLbochs.getParamBool("sound.sb16.dmadyn"));
			}
			DialogMenu.Item enabled = menu.addItem(0, MENU_SPEAKER_ENABLED, 0, "Speaker Enabled");
			enabled.setIcon(R.drawable.sound);
			enabled.setCheckable(true);
			enabled.setChecked(config.isSpeakerEnabled());
		}

		else if(moreHardwareMenuOpen){
			resetMenuState();
			hardwareMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			menu.addItem(0, MENU_MOUSE_TYPE, 0, "Mouse Type").setIcon(R.drawable.mouse);
			menu.addItem(0, MENU_KEYBOARD_PARAMS, 0, "Keyboard Params").setIcon(R.drawable.keyboard);
		}

		else if(cpuMenuOpen){
			resetMenuState();
			hardwareMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			menu.addItem(0, MENU_CPU_LEVEL, 0, "CPU Level").setIcon(R.drawable.cpu);
			menu.addItem(0, MENU_CPU_MODEL, 0, "CPU Model").setIcon(R.drawable.cpu);
			DialogMenu.Item cpuidLimit = menu.addItem(0, MENU_CPUID_LIMIT, 0, "Limit CPUID=2");
			cpuidLimit.setCheckable(true);
			cpuidLimit.setChecked(config.isCpuidLimited());
		}

		else if(biosMenuOpen){
			resetMenuState();
			hardwareMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			menu.addItem(0, MENU_SELECT_BIOS, 0, "BIOS").setIcon(R.drawable.chip);
			menu.addItem(0, MENU_SELECT_VIDEO_BIOS, 0, "BIOS (Video)").setIcon(R.drawable.chip);
		}

		else if(configMenuOpen){
			resetMenuState();
			settingsMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			// The tick reflects the mode saved in the config, which only takes effect after a
			// restart.
			if(mtEnabled){
				DialogMenu.Item threading = menu.addItem(0, MENU_MULTI_THREADING, 0, "GUI Thread");
				threading.setIcon(R.drawable.multithread);
				threading.setBold();
				threading.setCheckable(true);
				threading.setChecked(config.getThreadMode() == ThreadMode.MT);
			}
			menu.addItem(0, MENU_SET_IPS, 0, "CPU IPS").setIcon(R.drawable.ips_set);
			menu.addItem(0, MENU_RAM, 0, "RAM").setIcon(R.drawable.ram);
			menu.addItem(0, MENU_CLOCK_SYNC, 0, "Clock Sync").setIcon(R.drawable.sync_set);
			DialogMenu.Item hardwareMenuItem =  menu.addItem(
			0, MENU_HARDWARE, 0, "PC Hardware");
			hardwareMenuItem.setIcon(R.drawable.hardware_edit);
			hardwareMenuItem.setBold();
			hardwareMenuItem.markAsSubmenu();
			DialogMenu.Item bootMenuItem =  menu.addItem(
			0, MENU_BOOT, 0, "...");
			bootMenuItem.markAsSubmenu();
		}

		else if(bootMenuOpen){
			resetMenuState();
			configMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			menu.addItem(0, MENU_BOOT_TIME, 0, "Boot Date/Time").setIcon(R.drawable.calendar);
			// Launched machines may change their working directory but are not offered the manual
			// config editor or the online guide.
			if(isLaunched){
				menu.addItem(0, MENU_SET_WORKING_DIR, 0, "Set Working Directory").setIcon(R.drawable.work_dir);
			}else{
				menu.addItem(0, MENU_USER_GUIDE, 0, "Bochs User Guide").setIcon(R.drawable.user_manual);
				DialogMenu.Item manualConfigItem =  menu.addItem(
				0, MENU_CONFIG_FILE, 0, "Manual Config.");
				manualConfigItem.setIcon(R.drawable.config_manual);
				manualConfigItem.markAsSubmenu();
			}
		}

		else if(configFileMenuOpen){
			resetMenuState();
			configMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			// Shortcut starts are tied to one config file, so switching config is hidden for them.
			if(!isShortcutLaunch){
				menu.addItem(0, MENU_CHANGE_CONFIG, 0, "Change Config.").setIcon(R.drawable.config_new);
			}
			menu.addItem(0, MENU_EDIT_CONFIG, 0, "Edit Config.").setIcon(R.drawable.config_edit);
			menu.addItem(0, MENU_HELP_CONFIG, 0, "Help Config.").setIcon(R.drawable.config_help);
		}

		else if(networkMenuOpen){
			resetMenuState();
			hardwareMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			if(config.hasNetwork()){
				menu.addItem(0, MENU_NET_CARD, 0, "Network Card").setIcon(R.drawable.device_card);
				DialogMenu.Item inetConfig = menu.addItem(0, MENU_HOST_NETWORK, 0, "Host Network (internet)");
				inetConfig.setIcon(R.drawable.network_inet);
				inetConfig.setCheckable(true);
				inetConfig.setChecked(
					config.isHostNetwork(config.getNetworkCard())
				);
			}
		}

		else if(runMenuOpen){
			// No parent flag is set here, so a reopen without a selection returns to the top menu.
			resetMenuState();
			menu.setReopenPending(true);
			menu.clear();
			menu.addItem(0, MENU_SUSPEND, 0, "Suspend").setIcon(R.drawable.suspend);
			menu.addItem(0, MENU_RESET_SW, 0, "Reset (Soft)").setIcon(R.drawable.resetsw);
			menu.addItem(0, MENU_RESET_HW, 0, "Reset (Hard)").setIcon(R.drawable.resethw);
			menu.addItem(0, MENU_SCREENSHOT, 0, "Screenshot").setIcon(R.drawable.screenshot);
		}

		else if(drivesMenuOpen){
			resetMenuState();
			settingsMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			final boolean floppyEnabled = config.hasFloppy();
			final boolean cdEnabled = config.hasCdrom();
			// Passing null asks only whether media is inserted, without copying out the path.
			final boolean floppyInserted = config.getFloppy(null);
			final boolean cdInserted = config.getCdrom(null);
			menu.addItem(0, MENU_BOOT_SEQUENCE, 0, "Boot Sequence").setIcon(R.drawable.boot_order);
			DialogMenu.Item floppyDrive = menu.addItem(0, MENU_FLOPPY_SELECT, 0, "Floppy");
			floppyDrive.setIcon(floppyInserted ? R.drawable.floppy_inserted : R.drawable.floppy);
			floppyDrive.setEnabled(floppyEnabled);
			DialogMenu.Item cdDrive = menu.addItem(0, MENU_CDROM_SELECT, 0, "CD Rom");
			cdDrive.setIcon(cdInserted ? R.drawable.cdrom_inserted : R.drawable.cdrom);
			cdDrive.setEnabled(cdEnabled);
			DialogMenu.Item hdMenuItem =  menu.addItem(
			0, MENU_HARD_DISKS, 0, "Hard Disk");
			hdMenuItem.setIcon(R.drawable.drives_disk);
			hdMenuItem.markAsSubmenu();
			if(floppyEnabled){
				menu.addItem(0, MENU_CREATE_FLOPPY, 0, "Create Floppy").setIcon(R.drawable.create_floppy);
			}
		}

		else if(hardDisksMenuOpen){
			resetMenuState();
			drivesMenuOpen = true;
			menu.setReopenPending(true);
			menu.clear();
			// Each entry is enabled only when its drive is configured. The icon shows "inserted"
			// only when the drive is configured and media is present.
			final boolean havingDisk1 = config.hasHardDisk();
			final boolean havingDisk2 = config.hasSecondHardDisk();
			final boolean havingShDisk = config.hasSharedDisk();
			DialogMenu.Item hdDrive = menu.addItem(0, MENU_HARD_DISK_SELECT, 0, "Hard Disk");
			hdDrive.setIcon(havingDisk1 && config.getHardDisk(null, null, null)
			 ? R.drawable.disk_inserted : R.drawable.disk);
			hdDrive.setEnabled(havingDisk1);
			DialogMenu.Item secondaryHdDrive = menu.addItem(0, MENU_SECOND_HARD_DISK_SELECT, 0, "2nd Hard Disk");
			secondaryHdDrive.setIcon(
			 !havingDisk2 || !config.getSecondHardDisk(null, null, null) ? R.drawable.disk : R.drawable.disk_inserted);
			secondaryHdDrive.setEnabled(havingDisk2);
			DialogMenu.Item shareDiskMenuItem = menu.addItem(0, MENU_SHARED_DISK_SELECT, 0, "Shared Disk (Host Dir.)");
			shareDiskMenuItem.setIcon(havingShDisk && config.getSharedDisk(null)
			 ? R.drawable.shared_disk_enabled : R.drawable.shared_disk);
			shareDiskMenuItem.setEnabled(havingShDisk);
			if(havingDisk1 || havingDisk2){
				menu.addItem(0, MENU_CREATE_HARD_DISK, 0, "Create Hard Disk").setIcon(R.drawable.create_disk);
				DialogMenu.Item convertMenuItem = menu.addItem(0, MENU_CONVERT_HARD_DISK, 0, "Convert Hard Disk");
				convertMenuItem.setIcon(R.drawable.convert_disk);
				// Disk conversion is disabled on devices with 1024 MiB of RAM or less, as measured
				// in onCreate.
				if(totalRamMb <= 1024)
				convertMenuItem.setEnabled(false);
			}
		}else{
			return super.onMenuOpening(menu);
		}
		return true;
	}

	@Override
	public boolean onItemSelected(final DialogMenu menu, DialogMenu.Item item){
		switch(item.getItemId()){
			case MENU_SETTINGS:
				resetMenuState();
				settingsMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_STATUSBAR:
				toggleScreen();
				// toggleScreen flips the native status bar first; the saved value then comes from
				// the item's tick.
				showStatusbar = item.isChecked();
				settingsStore.setProperty("showSB", Boolean.toString(showStatusbar));
				return false;
			case MENU_SHOW_IPS:
				JavaInterfaceLbochs.toggleShowIps();
				showIps = item.isChecked();
				settingsStore.setProperty("showIPS", Boolean.toString(showIps));
				return false;
			case MENU_SHOW_IPS_PERC:
				JavaInterfaceLbochs.toggleShowIpsPerc();
				// The flag is flipped from its stored value rather than read from the item, so it
				// stays in step with the native toggle called just before.
				config.setFlag("ipsperc", !config.getFlag("ipsperc"));
				return false;
			case MENU_QWERTY: {
				// The windowed and full-screen preferences are kept apart; turning either off also
				// hides a visible PC keyboard. Both paths end by applying the keyboard settings
				// again.
				if(isInWindowedMode()){
					useQwertyWindow = item.isChecked();
					if(!useQwertyWindow){
						pcKeyboard.hide();
						keyboardVisible = false;
					}
					settingsStore.setProperty("useQwertyWindow", Boolean.toString(useQwertyWindow));
				}else{
					useQwerty = item.isChecked();
					noticeDisplay.showToast("PC Keyboard " + (useQwerty ? "enabled" : "disabled"), false);
					if(!useQwerty){
						pcKeyboard.hide();
						keyboardVisible = false;
					}
					settingsStore.setProperty("useQwerty", Boolean.toString(useQwerty));
				}
				applyKeyboardSettings(false);
				return false;
			}
			case MENU_KEYPAD:
				// Flipped with ^= because keypad items have no tick of their own to read. The zoom
				// is reset and the screen repainted so the layout fits the other keypad size.
				fullKeypad ^= true;
				JavaInterfaceLbochs.setDefaultKeypad(fullKeypad);
				settingsStore.setProperty("fullKeypad", Boolean.toString(fullKeypad));
				SDLActivityExtItf.setZoomFactor(0.0F, 0.0F);
				SDLActivityExtItf.repaintScreen();
				return false;
			case MENU_FAST_KEYBOARD:
				fastKeyboardLandscape ^= true;
				settingsStore.setProperty("fastKeybLand", Boolean.toString(fastKeyboardLandscape));
				if(fastKeyboardLandscape){
					noticeDisplay.showToast("Long Press Back for Menu", false);
				}
				return false;
			case MENU_DRIVES:
				resetMenuState();
				drivesMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_HARD_DISKS:
				resetMenuState();
				hardDisksMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_FLOPPY_SELECT:
				new FloppyDialog(this);
				return false;
			case MENU_CDROM_SELECT:
				new CdromSettings(this);
				return false;
			case MENU_HARD_DISK_SELECT:
				new HardDiskDialog(this, true);
				return false;
			case MENU_SECOND_HARD_DISK_SELECT:
				new HardDiskDialog(this, false);
				return false;
			case MENU_CREATE_FLOPPY:
				new CreateFloppyDialog(this);
				return false;
			case MENU_CREATE_HARD_DISK:
				new CreateHardDiskDialog(this);
				return false;
			case MENU_CONVERT_HARD_DISK:
				new HdConvertDialog(this);
				return false;
			case MENU_SHARED_DISK_SELECT:
				new SharedDiskDialog(this);
				return false;
			case MENU_CONFIG:
				resetMenuState();
				configMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_BOOT:
				resetMenuState();
				bootMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_CONFIG_FILE:
				resetMenuState();
				configFileMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_ABOUT: {
				String title = getResources().getString(R.string.app_name) + " " + appVersion;
				if(LicenseDialogs.getExpiryDate().length() > 0){
					title = title + " (Beta)";
				}
				String fullTitle = isLaunched ? title + " - " + appTitle : title;
				new AlertDialog.Builder(this).setTitle(fullTitle).setIcon(R.drawable.iconsmall)
					.setMessage(getAboutText()).show();
				return false;
			}
			case MENU_RUN:
				resetMenuState();
				runMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_SUSPEND:
				// Writes the machine state into the checkpoint directory; the next start restores
				// it because getArguments sees that directory.
				saveCheckpoint();
				resetMenuState();
				menu.setReopenPending(false);
				return true;
			case MENU_RESET_HW:
				resetMenuState();
				menu.setReopenPending(false);
				JavaInterfaceLbochs.reset(true);
				return true;
			case MENU_RESET_SW:
				resetMenuState();
				menu.setReopenPending(false);
				JavaInterfaceLbochs.reset(false);
				return true;
			case MENU_SCREENSHOT:
				resetMenuState();
				menu.setReopenPending(false);
				// The same whitespace rule is applied when handleCommand looks for the file under
				// CMD_SCREENSHOT.
				JavaInterfaceLbochs.saveScreenshot(appTitle.replaceAll("(\\s+)", "_"));
				return true;
			case MENU_SET_IPS: {
				// The value is in MIPS. The dialog accepts digits only, so Integer.parseInt sees a
				// numeric string, though a very long one can still exceed int range.
				int ips = config.getIps();
				InputDialog dialog = new InputDialog(this, "" + ips){
					@Override
					public void onInputSubmitted(String value){
						config.setIps(Integer.parseInt(value));
						configChanged = true;
					}
				};
				dialog.setNumeric(true, false);
				dialog.setTitle("CPU IPS");
				dialog.setMessage("MIPS");
				dialog.setIcon(R.drawable.ips_set);
				dialog.show();
				return false;
			}
			case MENU_CLOCK_SYNC: {
				// Picking the same method again changes nothing and raises no restart warning.
				final String currentSync = config.getClockSync();
				MapChoiceDialog dialog = new MapChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.equals(currentSync))return;
						config.setClockSync(choice);
						configChanged = true;
					}
				};
				dialog.setChoices(syncMethods, currentSync);
				dialog.setTitle("Clock Sync Method");
				dialog.setIcon(R.drawable.sync_set);
				dialog.show();
				return false;
			}
			case MENU_BOOT_TIME: {
				// A custom boot time saved earlier becomes the third choice; otherwise a "CUSTOM
				// (...)" placeholder takes that place.
				String bootTime = config.getRtcTime();
				if(bootTime != null){
					bootTime = bootTime.trim();
				}
				List<String> choices = new ArrayList<>();
				choices.add("local");
				choices.add("utc");
				if(bootTime != null && !bootTime.equals("local") && !bootTime.equals("utc")){
					choices.add(bootTime);
				}else{
					choices.add("CUSTOM (...)");
				}
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						// Any choice other than "local" or "utc" (the saved custom time or the
						// placeholder) opens the date and time pickers, which write the config
						// themselves.
						if(!choice.equals("local") && !choice.equals("utc")){
							setBootTime();
						}else{
							config.setRtcTime(choice);
						}
					}
				};
				dialog.setChoices(choices.toArray(new String[0]), bootTime);
				dialog.setTitle("Boot Date/Time");
				dialog.setIcon(R.drawable.calendar);
				dialog.show();
				return false;
			}
			case MENU_RAM: {
				String ram = config.getRam();
				InputDialog dialog = new InputDialog(this, ram){
					@Override
					public void onInputSubmitted(String value){
						config.setRam(value);
						configChanged = true;
					}
				};
				// The upper limit is 4096 MB on 64-bit ARM or x86 hosts and 2048 MB on all others;
				// the lower limit is 1.
				dialog.setRange(1, !ValidityItf.getCurrentABI().equals("ARM-64")
					&& !ValidityItf.getCurrentABI().equals("X86-64") ? 2048 : 4096);
				dialog.setTitle("RAM");
				dialog.setMessage("MB");
				dialog.setIcon(R.drawable.ram);
				dialog.show();
				return false;
			}
			case MENU_BOOT_SEQUENCE: {
				// The current sequence is tested by substring, so "cdrom, disk" seeds
				// floppy=false, cdrom=true, disk=true. Confirming that rebuilds it in fixed order
				// as "cdrom,disk". Unticking all three writes an empty sequence.
				String bootSequence = config.getBootSequence();
				String sequence = (bootSequence == null ? "" : bootSequence).trim();
				final Map<String, Boolean> devices = new LinkedHashMap<>();
				devices.put("floppy", sequence.contains("floppy"));
				devices.put("cdrom", sequence.contains("cdrom"));
				devices.put("disk", sequence.contains("disk"));
				MultiChoiceDialog dialog = new MultiChoiceDialog(this){
					@Override
					protected void onItemChecked(String name, boolean checked){}

					@Override
					public void onConfirmed(Map<String, Boolean> choices){
						for(String key : choices.keySet()){
							devices.put(key, choices.get(key));
						}
						String newSequence = "";
						// Each key was seeded above, so get() never returns null here and unboxing
						// is sound.
						if(devices.get("floppy")){
							newSequence = "floppy";
						}
						if(devices.get("cdrom")){
							newSequence = newSequence + (newSequence.length() > 0 ? "," : "") + "cdrom";
						}
						if(devices.get("disk")){
							newSequence = newSequence + (newSequence.length() > 0 ? "," : "") + "disk";
						}
						config.setBootSequence(newSequence);
					}
				};
				dialog.setChoices(devices);
				dialog.setTitle("Boot Sequence");
				dialog.setIcon(R.drawable.boot_order);
				dialog.show();
				return false;
			}
			case MENU_MULTI_THREADING:
				// The tick is saved as MT or ST in the config; the running machine keeps its
				// thread mode until restart.
				config.setThreadMode(item.isChecked() ? ThreadMode.MT : ThreadMode.ST);
				configChanged = true;
				return false;
			case MENU_USE_NOTIFICATION:
				useNotification = item.isChecked();
				settingsStore.setProperty("useNotification", Boolean.toString(useNotification));
				return false;
			case MENU_HARDWARE:
				resetMenuState();
				hardwareMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_MORE_HARDWARE:
				resetMenuState();
				moreHardwareMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_CPU:
				resetMenuState();
				cpuMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_BIOS:
				resetMenuState();
				biosMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_CPU_LEVEL: {
				// The list comes from addCpuTypes and the current choice from getCpu. setCpu
				// ignores the current CPU and otherwise stores the new one for the next start.
				String cpu = getCpu();
				List<String> cpuTypes = new ArrayList<>();
				addCpuTypes(cpuTypes);
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						setCpu(choice);
					}
				};
				dialog.setChoices(cpuTypes.toArray(new String[0]), cpu);
				dialog.setTitle("CPU Level");
				dialog.setIcon(R.drawable.cpu);
				dialog.show();
				return false;
			}
			case MENU_CPU_MODEL: {
				String cpu = getCpu();
				// Models are listed for the active CPU level. With none, no dialog is shown. The
				// model is written for the current CPU, which setCpuModel receives as null.
				String[] models = config.getCpuModels(cpu);
				if(models.length == 0){
					return false;
				}
				final String currentModel = config.getCpuModel();
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.equals(currentModel))return;
						config.setCpuModel(null, choice);
						configChanged = true;
					}
				};
				dialog.setChoices(models, currentModel);
				dialog.setTitle("CPU Model");
				dialog.setIcon(R.drawable.cpu);
				dialog.show();
				return false;
			}
			case MENU_CPUID_LIMIT:
				config.setCpuidLimit(item.isChecked());
				configChanged = true;
				return false;
			case MENU_SELECT_BIOS: {
				final Map<String, String> biosMap = new LinkedHashMap<>();
				// getBiosList fills the map with label-to-path entries and returns the current
				// label. Choosing a "CUSTOM" label opens a picker in the working directory, and
				// the path the picker gives relative to it is stored.
				final String currentBios = config.getBiosList(biosMap, false);
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.startsWith("CUSTOM")){
							final FilePickerDialog picker = new FilePickerDialog(Lbochs.this, new File(workingDir));
							picker.setSelectListener(new FilePickerDialog.FileSelectListener() {
								@Override
								public void onFileSelected(File file) {
									String biosPath = picker.relativePath(file);
									config.setBios(biosPath);
									configChanged = true;
								}
							});
							picker.showDialog();
						}else{
							if(choice.equals(currentBios))return;
							config.setBios(biosMap.get(choice));
							configChanged = true;
						}
					}
				};
				dialog.setChoices(biosMap.keySet().toArray(new String[0]), currentBios);
				dialog.setTitle("BIOS");
				dialog.setIcon(R.drawable.chip);
				dialog.show();
				return false;
			}
			case MENU_SELECT_VIDEO_BIOS: {
				final Map<String, String> biosMap = new LinkedHashMap<>();
				// Same flow as the system BIOS item, but the video BIOS list is requested and
				// setVgaBios is written.
				final String currentBios = config.getBiosList(biosMap, true);
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.startsWith("CUSTOM")){
							final FilePickerDialog picker = new FilePickerDialog(Lbochs.this, new File(workingDir));
							picker.setSelectListener(new FilePickerDialog.FileSelectListener() {
								@Override
								public void onFileSelected(File file) {
									String biosPath = picker.relativePath(file);
									config.setVgaBios(biosPath);
									configChanged = true;
								}
							});
							picker.showDialog();
						}else{
							if(choice.equals(currentBios))return;
							config.setVgaBios(biosMap.get(choice));
							configChanged = true;
						}
					}
				};
				dialog.setChoices(biosMap.keySet().toArray(new String[0]), currentBios);
				dialog.setTitle("BIOS (Video)");
				dialog.setIcon(R.drawable.chip);
				dialog.show();
				return false;
			}
			case MENU_MOUSE_TYPE: {
				String mouseType = config.getMouseType();
				// All five types are always offered; the config stores the chosen label.
				String[] mouseTypes = {"PS/2", "PS/2 Wheel", "Serial", "Serial Wheel", "Serial Msys"};
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						config.setMouseType(choice);
						configChanged = true;
					}
				};
				dialog.setChoices(mouseTypes, mouseType);
				dialog.setTitle("Mouse Type");
				dialog.setIcon(R.drawable.mouse);
				dialog.show();
				return false;
			}
			case MENU_KEYBOARD_PARAMS: {
				// Both delays are read live from native parameters; the edit dialog class receives
				// this activity twice, as context and as owner.
				LinkedHashMap<String, String> params = new LinkedHashMap<>();
				params.put("Serial Delay",
					"" + JavaInterfaceLbochs.getParamNum("keyboard_mouse.keyboard.serial_delay"));
				params.put("Paste Delay", "" + JavaInterfaceLbochs.getParamNum("keyboard_mouse.keyboard.paste_delay"));
				MapEditDialog dialog = new KeyboardDelayEditDialog(this, this);
				dialog.setEntries(params);
				dialog.setTitle("Keyboard Params");
				dialog.setIcon(R.drawable.keyboard);
				dialog.show();
				return false;
			}
			case MENU_VIDEO:
				resetMenuState();
				videoMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_VIDEO_CARD: {
				final String videoCard = config.getVideoCard();
				// The Cirrus label depends on PCI wiring, giving CL5446 when connected and CL5430
				// otherwise. Launched machines see only their current card. Without PCI, only the
				// two ISA cards are offered.
				final boolean pciConnected = config.isPciConnected(videoCard);
				String cirrusLabel = "Cirrus" + (pciConnected ? " CL5446" : " CL5430");
				String[] cards;
				String[] labels;
				if(isLaunched){
					cards = new String[]{videoCard};
					labels = new String[]{!videoCard.equals("Cirrus") ? videoCard : cirrusLabel};
				}else if(pciConnected){
					cards = new String[]{"VGA Simple", "Cirrus", "VESA VBE", "Voodoo Banshee"};
					labels = new String[]{"VGA Simple", cirrusLabel, "VESA VBE", "Voodoo Banshee"};
				}else{
					cards = new String[]{"VGA Simple", "Cirrus"};
					labels = new String[]{"VGA Simple", cirrusLabel};
				}
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.equals(videoCard))return;
						config.setVideoCard(choice, pciConnected);
						configChanged = true;
						// The video submenu is rebuilt at once, because the PCI and accelerator
						// items depend on the new card.
						resetMenuState();
						videoMenuOpen = true;
						menu.dismissAndReopen(true);
					}
				};
				dialog.setChoices(cards, labels, videoCard);
				dialog.setTitle("Video Card");
				dialog.setIcon(R.drawable.device_card);
				dialog.show();
				return false;
			}
			case MENU_VGA_UPDATE_FREQ: {
				// The slider allows 5 to 50 updates per second. Each value goes to the running
				// machine and into the config, so no restart is needed.
				int frequency = JavaInterfaceLbochs.getParamNum("display.vga_update_frequency");
				SeekBarDialog dialog = new SeekBarDialog(this, 5, 50, frequency){
					@Override
					public void onValueSelected(int value){
						JavaInterfaceLbochs.setParamNum("display.vga_update_frequency", value);
						config.setVgaUpdateFreq("" + value);
					}
				};
				dialog.setTitle("VGA Update Freq.");
				dialog.setMessage("Display updates per second");
				dialog.setIcon(R.drawable.vga_freq);
				dialog.show();
				return false;
			}
			case MENU_VGA_REALTIME:
				config.setVgaRealtime(item.isChecked());
				configChanged = true;
				return false;
			case MENU_PCI_CONNECTED:
				config.setPciConnected(config.getVideoCard(), item.isChecked());
				configChanged = true;
				return false;
			case MENU_SOUND:
				resetMenuState();
				soundMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_SOUND_CARD: {
				final String soundCard = config.getSoundCard();
				// Launched machines can only switch between NONE and their current card; the PCI
				// card is offered only when the config supports PCI.
				String[] cards = isLaunched ? new String[]{"NONE", soundCard}
					: !config.isPciSupported() ? new String[]{"NONE", "Sound Blaster 16"}
					: new String[]{"NONE", "Sound Blaster 16", "AudioPCI ES1370"};
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.equals(soundCard))return;
						config.setSoundCard(choice);
						configChanged = true;
						// The sound submenu is reopened because the DMA items depend on the card
						// chosen.
						resetMenuState();
						soundMenuOpen = true;
						menu.dismissAndReopen(true);
					}
				};
				dialog.setChoices(cards, soundCard);
				dialog.setTitle("Sound Card");
				dialog.setIcon(R.drawable.device_card);
				dialog.show();
				return false;
			}
			case MENU_DMA_TIMER: {
				// A guard in case the card changed since the menu was built; the native parameter
				// only exists for this card.
				if(!config.getSoundCard().equals("Sound Blaster 16")){
					return false;
				}
				int dmaTimer = JavaInterfaceLbochs.getParamNum("sound.sb16.dmatimer");
				// The native value is in microseconds, and 0 is shown as 1000000. The slider unit
				// is 100 K, so 1000000/100/1000 = 10. Picking 7 sends 700*1000 = 700000 and writes
				// "700K" to the config.
				int timerValue = dmaTimer == 0 ? 1000000 : dmaTimer;
				SeekBarDialog dialog = new SeekBarDialog(this, 1, 20, timerValue / 100 / 1000){
					@Override
					public void onValueSelected(int value){
						int kiloValue = value * 100;
						JavaInterfaceLbochs.setParamNum("sound.sb16.dmatimer", kiloValue * 1000);
						config.setDmaTimer(kiloValue + "K");
					}
				};
				dialog.setTitle("DMA Timer");
				dialog.setMessage("usec per sec for a DMA cycle (*100K).");
				dialog.setIcon(R.drawable.device_card);
				dialog.show();
				return false;
			}
			case MENU_SPEAKER_ENABLED:
				config.setSpeakerEnabled(item.isChecked());
				configChanged = true;
				return false;
			case MENU_EDIT_CONFIG:
				editConfig();
				return false;
			case MENU_CHANGE_CONFIG:
				changeConfig();
				return false;
			case MENU_HELP_CONFIG:
				showHelpConfig();
				return false;
			case MENU_USER_GUIDE:
				showUserGuide();
				return false;
			case MENU_USER_KEY: {
				// The dialog starts from the live native shortcut. A valid submission is saved to
				// config and native code, and then sent at once.
				String userKey = JavaInterfaceLbochs.getParamString("keyboard_mouse.keyboard.user_shortcut");
				InputDialog dialog = new InputDialog(this, userKey){
					@Override
					public void onInputSubmitted(String value){
						config.setUserKey(value);
						JavaInterfaceLbochs.setParamString("keyboard_mouse.keyboard.user_shortcut", value);
						JavaInterfaceLbochs.sendUserKey();
					}

					@Override
					protected String validate(String value){
						// The value is split on '-' and every part must be in the key list:
						// "ctrl-alt-del" passes, while "ctrl-x" returns "Key Sequence Invalid: x".
						// A null or empty value fails, with the literal word "null" as the named
						// key.
						String[] keys = {"alt", "bksl", "bksp", "ctrl", "del", "down", "end", "enter", "esc", "f1",
								"f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12", "home", "ins",
								"left", "menu", "minus", "pgdwn", "pgup", "plus", "power", "print", "right",
								"scrlck", "shift", "space", "tab", "up", "win"};
						String invalidKey = "null";
						boolean valid = false;
						if(value != null && value.length() != 0){
							List<String> keyList = Arrays.asList(keys);
							valid = true;
							for(String key : value.split("-")){
								if(!keyList.contains(key)){
									invalidKey = key;
									valid = false;
									break;
								}
							}
						}
						if(!valid){
							return "Key Sequence Invalid: " + invalidKey;
						}
						return null;
					}
				};
				dialog.setTitle("User Spec. Key");
				dialog.setMessage("Key Sequence");
				dialog.setIcon(R.drawable.about);
				dialog.show();
				// The menu closes without reopening, so the key goes to the machine, not to the
				// menu.
				resetMenuState();
				menu.setReopenPending(false);
				return true;
			}
			case MENU_CREATE_SHORTCUT:
				menu.setReopenPending(false);
				showCreateShortcutDialog();
				return true;
			// Only a directory can be picked. It is saved with a trailing '/' so that
			// concatenations such as getCheckpointPath and toAbsolutePath keep working.
			case MENU_SET_WORKING_DIR: {
				resetMenuState();
				FilePickerDialog picker = new FilePickerDialog(this, new File(workingDir));
				picker.setDirectoriesOnly();
				picker.setSelectListener(new FilePickerDialog.FileSelectListener() {
					@Override
					public void onFileSelected(File file) {
						workingDir = file.getAbsolutePath();
						if(!workingDir.endsWith("/"))workingDir += "/";
						settingsStore.setProperty("workingDir", workingDir);
						configChanged = true;
					}
				});
				picker.showDialog();
				return false;
			}
			case MENU_NETWORK:
				resetMenuState();
				networkMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_NET_CARD: {
				final String netCard = config.getNetworkCard();
				// Launched machines see only their current card; the PCI cards are offered only
				// when the config supports PCI.
				String[] cards = isLaunched ? new String[]{netCard}
					: config.isPciSupported() ? new String[]{"NONE", "NE2000 ISA", "NE2000 PCI", "E1000 (PCI)"}
					: new String[]{"NONE", "NE2000 ISA"};
				SingleChoiceDialog dialog = new SingleChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.equals(netCard))return;
						config.setNetworkCard(choice);
						configChanged = true;
						resetMenuState();
						networkMenuOpen = true;
						menu.dismissAndReopen(true);
					}
				};
				dialog.setChoices(cards, netCard);
				dialog.setTitle("Network Card");
				dialog.setIcon(R.drawable.device_card);
				dialog.show();
				return false;
			}
			case MENU_HOST_NETWORK:
				// Host networking is stored per card, so it applies to the card configured at this
				// moment.
				config.setHostNetwork(config.getNetworkCard(), item.isChecked());
				configChanged = true;
				return false;
			case MENU_OPTIONS:
				resetMenuState();
				optionsMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_DISPLAY:
				resetMenuState();
				displayMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_DYNAMIC_TIMER:
				// The dynamic DMA flag goes to both the running machine and the config, so no
				// restart warning is raised.
				JavaInterfaceLbochs.setParamBool("sound.sb16.dmadyn", item.isChecked());
				config.setDmaDynamic(item.isChecked());
				return false;
			// The video submenu reopens so the model item appears or disappears with the new tick.
			case MENU_VOODOO:
				config.setVoodooEnabled(item.isChecked());
				configChanged = true;
				resetMenuState();
				videoMenuOpen = true;
				menu.setReopenPending(true);
				return true;
			case MENU_VOODOO_MODEL: {
				// "voodoo1" is the fallback when the config has no model option; launched machines
				// can only keep their own model.
				final String model = config.getVoodooOption("model", "voodoo1");
				String[] models = isLaunched ? new String[]{model} : new String[]{"voodoo1", "voodoo2"};
				MapChoiceDialog dialog = new MapChoiceDialog(this){
					@Override
					public void onChoiceSelected(String choice){
						if(choice.equals(model))return;
						config.setVoodooOption("model", choice);
						configChanged = true;
					}
				};
				dialog.setChoices(models, model);
				dialog.setTitle("Voodoo Card Model");
				dialog.setIcon(R.drawable.voodoo);
				dialog.show();
				return false;
			}
			case MENU_MIXER_VOLUME: {
				// The slider shows volume in sixteenths: 128/16 gives position 8. Choosing 5
				// stores and applies 5*16 = 80.
				SeekBarDialog dialog = new SeekBarDialog(this, 0, 8, mixerVolume / 16){
					@Override
					public void onValueSelected(int value){
						mixerVolume = value * 16;
						JavaInterfaceLbochs.setSdlMixerVolume(mixerVolume);
						settingsStore.setProperty("sdlMixerVolume", "" + mixerVolume);
					}
				};
				dialog.setTitle("Mixer Audio Volume");
				dialog.setMessage("SDL Mixer Audio Volume.");
				dialog.setIcon(R.drawable.sound);
				dialog.show();
				return false;
			}
			default:
				return super.onItemSelected(menu, item);
		}
	}

	/**
	 * Launched and shortcut starts can rename the app through the "appName" extra; the name is
	 * used for titles and the per-app settings file.
	 */
	public String getAppName(){
		if(isLaunched || isShortcutLaunch){
			String appName = getIntent().getStringExtra("appName");
			if(appName != null)return appName;
		}
		return getResources().getString(R.string.app_name);
	}

	/**
	 * Warns when the host RAM from the config is bigger than the native host_size parameter. A
	 * host RAM value that is not numeric is silently skipped.
	 */
	private void checkHostRam(){
		int hostSize;
		try{
			hostSize = Integer.parseInt(config.getHostRam());
			if(JavaInterfaceLbochs.getParamNum("memory.standard.ram.host_size") < hostSize){
				noticeDisplay.showColoredToast("Host RAM too large, application swapping enabled", true,
					Color.YELLOW, Color.BLACK);
			}
		}catch(NumberFormatException ignore){ }
	}

	// Disables configured drives whose image files are missing or not accessible
	void disableInvalidDrives(String mediaName){
		// Hard disks must be writable, floppies and CDs readable. The file named mediaName is
		// exempt for the first disk, floppy and CD, which hasResource may resolve later; a null
		// mediaName exempts nothing. The second disk and the shared disk are checked without the
		// exemption.
		if(config.hasHardDisk()){
			StringBuffer buf = new StringBuffer();
			if(config.getHardDisk(buf, null, null)){
				File file = new File(buf.toString());
				if(!file.getName().equals(mediaName) && (!file.exists() || !file.canWrite())){
					config.setHardDisk(null, null, null, false);
					noticeDisplay.showColoredToast("Invalid disk - disabled", false, Color.RED, Color.WHITE);
				}
			}
		}
		if(config.hasSecondHardDisk()){
			StringBuffer buf = new StringBuffer();
			if(config.getSecondHardDisk(buf, null, null)){
				File file = new File(buf.toString());
				if(!file.exists() || !file.canWrite()){
					config.setSecondHardDisk(null, null, null, false);
					noticeDisplay.showColoredToast("Invalid disk - disabled", false, Color.RED, Color.WHITE);
				}
			}
		}
		if(config.hasFloppy()){
			StringBuffer buf = new StringBuffer();
			if(config.getFloppy(buf)){
				File file = new File(buf.toString());
				if(!file.getName().equals(mediaName) && (!file.exists() || !file.canRead())){
					config.setFloppy(null, null, false, false);
					noticeDisplay.showColoredToast("Invalid floppy - disabled", false, Color.RED, Color.WHITE);
				}
			}
		}
		if(config.hasCdrom()){
			StringBuffer buf = new StringBuffer();
			if(config.getCdrom(buf)){
				File file = new File(buf.toString());
				if(!file.getName().equals(mediaName) && (!file.exists() || !file.canRead())){
					config.setCdrom(null, false);
					noticeDisplay.showColoredToast("Invalid CD - disabled", false, Color.RED, Color.WHITE);
				}
			}
		}
		if(config.hasSharedDisk()){
			StringBuffer buf = new StringBuffer();
			if(config.getSharedDisk(buf)){
				File file = new File(buf.toString());
				if(!file.exists() || !file.canWrite()){
					config.setSharedDisk(null, false);
					noticeDisplay.showColoredToast("Invalid shared disk - disabled", false, Color.RED, Color.WHITE);
				}
			}
		}
	}

	/**
	 * Builds a dialog where the user picks a config file, app name, CPU build, icon and whether to
	 * copy the config, then calls createShortcut. Clicks on the listed button ids come back
	 * through one listener.
	 */
	private void showCreateShortcutDialog(){
		class ShortcutDialog extends ChoiceDialog {
			/**
			 * configFile starts as the current config and follows the file picker. The picker for
			 * icons also uses it as its start location.
			 */
			String configFile;
			Bitmap customIcon;
			String customIconPath;
			RadioGroup cpuRadios;
			RadioButton rb386, rb486, rb586, rb686;
			CheckBox x64Check;
			ImageButton iconButton;
			public ShortcutDialog(Activity activity, int layoutId, String title, int[] buttons){
				super(activity, layoutId, title, Lbochs.this.getResources().getDrawable(R.drawable.iconsmall), buttons);
				configFile = configPath;
			}
			@Override
			protected void setupContent(){
				((TextView) findViewById(R.id.diagScConfigFile)).setText(configPath);
				((TextView) findViewById(R.id.diagScName)).setText(appTitle);
				x64Check = (CheckBox) findViewById(R.id.diagScX64);
				iconButton = (ImageButton) findViewById(R.id.diagScImageSearch);
				cpuRadios = (RadioGroup) findViewById(R.id.cpuRadios);
				// 686 is ticked first, matching the fallback in the create handler.
				cpuRadios.check(R.id.rb686);
				rb386 = (RadioButton) findViewById(R.id.rb386);
				rb486 = (RadioButton) findViewById(R.id.rb486);
				rb586 = (RadioButton) findViewById(R.id.rb586);
				rb686 = (RadioButton) findViewById(R.id.rb686);
				// Each CPU choice gets a black background with its own border colour; the 64-bit
				// box gets the fifth colour.
				GradientDrawable shape1 = new GradientDrawable();
				shape1.setShape(GradientDrawable.RECTANGLE);
				shape1.setColor(Color.BLACK);
				shape1.setStroke(4, Color.YELLOW);
				rb386.setBackground(shape1);
				GradientDrawable shape2 = new GradientDrawable();
				shape2.setShape(GradientDrawable.RECTANGLE);
				shape2.setColor(Color.BLACK);
				shape2.setStroke(4, Color.CYAN);
				rb486.setBackground(shape2);
				GradientDrawable shape3 = new GradientDrawable();
				shape3.setShape(GradientDrawable.RECTANGLE);
				shape3.setColor(Color.BLACK);
				shape3.setStroke(4, Color.GREEN);
				rb586.setBackground(shape3);
				GradientDrawable shape4 = new GradientDrawable();
				shape4.setShape(GradientDrawable.RECTANGLE);
				shape4.setColor(Color.BLACK);
				shape4.setStroke(4, Color.BLUE);
				rb686.setBackground(shape4);	
				GradientDrawable shape5 = new GradientDrawable();
				shape5.setShape(GradientDrawable.RECTANGLE);
				shape5.setColor(Color.BLACK);
				shape5.setStroke(4, Color.MAGENTA);
				x64Check.setBackground(shape5);
			}
		}
		// Only these ids are reported to the listener below, including the radio buttons, so icon
		// previews can follow the CPU choice.
		final ShortcutDialog dialog = new ShortcutDialog(this, R.layout.dialog_shortcut, "Create Shortcut",
		new int[]{
		R.id.diagScButCreateSC, R.id.diagScSearch, R.id.diagScImageSearch,
		R.id.rb386, R.id.rb486, R.id.rb586, R.id.rb686, R.id.diagScX64
		});
		dialog.showWithListener(new ChoiceDialog.ButtonListener(){
			@Override
			public boolean onButtonSelected(int btId){
				switch(btId){
					case R.id.diagScButCreateSC: {
						//Shortcuts creation
						final String selectedPath = ((TextView) dialog.findViewById(
						R.id.diagScConfigFile)).getText().toString();
						final String appName = ((TextView) dialog.findViewById(
						R.id.diagScName)).getText().toString();
						final boolean copyImages = ((CheckBox) dialog.findViewById(
						R.id.diagScCheckCopy)).isChecked();
						// The 64-bit box overrides the radio group. Otherwise the checked radio
						// button picks the build, and 686 stays if none matches.
						String chosenCpu = "686";
						if(dialog.x64Check.isChecked()){
							chosenCpu = "686X64";
						}else{
							switch(((RadioGroup) dialog.findViewById(
							R.id.cpuRadios)).getCheckedRadioButtonId()){
							case R.id.rb386: chosenCpu = "386";break;
							case R.id.rb486: chosenCpu = "486";break;
							case R.id.rb586: chosenCpu = "586";break;
							case R.id.rb686: chosenCpu = "686";break;
							}
						}
						String configFilePath = selectedPath;
						// A name without a leading '/' is placed in the current config directory.
						if(!configFilePath.startsWith("/")){
								configFilePath = configDir + "/" + configFilePath;
						}
						return createShortcut(appName, chosenCpu, configFilePath, copyImages,
							dialog.customIconPath, dialog.customIcon);
					}
					case R.id.diagScSearch: {
						FilePickerDialog d = new FilePickerDialog(mSingleton,
						 new File(dialog.configFile));
						d.setExtensions(new String[]{".bxrc"});
						d.setToggleEnabled();
						d.setSelectListener(new FilePickerDialog.FileSelectListener() {
							@Override
							public void onFileSelected(File file){
								// When a directory is picked, the current config file name is
								// added to it and "copy" is ticked, so the config is copied into
								// that directory under the same name.
								boolean isDir = file.isDirectory();
								String[] paths = { file.getAbsolutePath(), "" };
								if(isDir){
									String configFileName = new File(((TextView) dialog.findViewById(
									R.id.diagScConfigFile)).getText().toString()).getName();
									paths[0] = paths[0] + "/" + configFileName;
								}
								((CheckBox) dialog.findViewById(R.id.diagScCheckCopy)).setChecked(isDir);
								dialog.configFile = paths[0];
								((TextView) dialog.findViewById(
								R.id.diagScConfigFile)).setText(dialog.configFile);
							}
						});
						d.showDialog();
						return false;
					}
					case R.id.diagScImageSearch: {
						FilePickerDialog d = new FilePickerDialog(mSingleton,
						 new File(dialog.configFile));
						d.setExtensions(new String[]{".png", ".jpg"});
						d.setSelectListener(new FilePickerDialog.FileSelectListener() {
							@Override
							public void onFileSelected(File file) {
								dialog.customIconPath = file.getAbsolutePath();
								// The picked image is fitted, centred and aspect-kept, into a
								// 128x128 bitmap: a 256x128 image becomes 128x64 with empty bands
								// above and below. An image that cannot be decoded leaves
								// customIcon null, so the CPU icons keep working.
								dialog.customIcon = BitmapFactory.decodeFile(dialog.customIconPath);
								if(dialog.customIcon != null){
									Bitmap oldIcon = dialog.customIcon;
									Matrix matrix = new Matrix();
									matrix.setRectToRect(new RectF(0, 0, oldIcon.getWidth(),
										oldIcon.getHeight()),
										new RectF(0, 0, 128, 128), Matrix.ScaleToFit.CENTER);
									dialog.customIcon = Bitmap.createBitmap(128, 128,
										oldIcon.getConfig());
									final Canvas canvas = new Canvas(dialog.customIcon);
									canvas.drawBitmap(oldIcon, matrix, null);
									((ImageButton) dialog.findViewById(R.id.diagScImageSearch))
										.setImageBitmap(dialog.customIcon);
								}
							}
						});
						d.showDialog();
						return false;
					}
					case R.id.rb386: {
						// The CPU icon preview changes only while no custom image has been chosen.
						if(dialog.customIcon == null){
							dialog.iconButton.setImageResource(R.drawable.icon386);
						}
						return false;
					}
					case R.id.rb486: {
						if(dialog.customIcon == null){
							dialog.iconButton.setImageResource(R.drawable.icon486);
						}
						return false;
					}
					case R.id.rb586: {
						if(dialog.customIcon == null){
							dialog.iconButton.setImageResource(R.drawable.icon586);
						}
						return false;
					}
					case R.id.rb686: {
						if(dialog.customIcon == null){
							if(dialog.x64Check.isChecked()){
								dialog.iconButton.setImageResource(R.drawable.icon686x64);
							}else{
								dialog.iconButton.setImageResource(R.drawable.icon686);
							}
						}
						return false;
					}
					case R.id.diagScX64: {
						// Ticking 64-bit locks the radios to 686 and shows the 64-bit icon;
						// unticking frees the radios and shows the plain 686 icon.
						if(dialog.x64Check.isChecked()){
							dialog.rb386.setEnabled(false);
							dialog.rb486.setEnabled(false);
							dialog.rb586.setEnabled(false);
							dialog.cpuRadios.check(R.id.rb686);
							if(dialog.customIcon == null)
							dialog.iconButton.setImageResource(R.drawable.icon686x64);
						}else{
							dialog.rb386.setEnabled(true);
							dialog.rb486.setEnabled(true);
							dialog.rb586.setEnabled(true);
							if(dialog.customIcon == null)
							dialog.iconButton.setImageResource(R.drawable.icon686);
						}
						return false;
					}
				}
				return false;
			}
		});
	}

	/**
	 * With copyConfig, the current config is copied to targetConfigPath first, and the method
	 * gives up if that file exists. The target config then gets a CPU model valid for the chosen
	 * CPU. The shortcut intent carries the extras that onCreate, getConfigPath, getCpu and
	 * getAppName read. Returns true once the shortcut work is posted; the outcome of pinning is
	 * not reported back.
	 */
	protected boolean createShortcut(final String appName, final String cpu, final String targetConfigPath,
	 final boolean copyConfig, final String imagePath, final Bitmap imageBitmap){
		if(copyConfig){
			try{
				File targetConf = new File(targetConfigPath);
				// An existing target is never overwritten; the user gets an error and no shortcut
				// is made.
				if(targetConf.exists()){
					noticeDisplay.showError("File already exists!\nCopy Aborted");
					return false;
				}
				targetConf.createNewFile();
				FileReader in = new FileReader(configPath);
				FileWriter out = new FileWriter(targetConf);
				char[] buffer = new char[1024];
				int len;
				for(len= in.read(buffer, 0, buffer.length); len != -1; len= in.read(buffer, 0, buffer.length)){
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}catch(IOException e){
				noticeDisplay.showError(e.getMessage());
				return false;
			}
		}
		// The saved CPU model is kept only if it is in the model list of the chosen CPU;
		// otherwise, or when none is set, that CPU's default model is written.
		final LbochsConfig shortcutConf = new LbochsConfig(this, targetConfigPath);
		String cpuModel = shortcutConf.getCpuModel();
		if(cpuModel != null){
			String[] cpuModels = shortcutConf.getCpuModels(cpu);
			boolean found = false;
			for(String model : cpuModels){
				if(model.equals(cpuModel)){
					found = true;
					break;
				}
			}
			if(!found)cpuModel = shortcutConf.getDefaultCpuModel(cpu);
		}
		else cpuModel = shortcutConf.getDefaultCpuModel(cpu);
		shortcutConf.setCpuModel(cpu, cpuModel);
		// The intent is built and handed to the system on a later pass of the UI thread's message
		// loop.
		Handler h = new Handler();
		h.post(new Runnable(){ public void run(){ 
			Intent resultIntent = new Intent(getApplicationContext(), mSingleton.getClass());
			resultIntent.setAction(Intent.ACTION_MAIN);
			resultIntent.putExtra("CPU", cpu);
			resultIntent.putExtra("cfgFilePath", targetConfigPath);
			resultIntent.putExtra("appName", appName);
			resultIntent.putExtra("shortcut", true);
			// On Android 8 and later a pinned shortcut is requested, and only if the launcher
			// supports it. Older versions use the launcher install broadcast.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				 ShortcutManager sm = getApplicationContext().getSystemService(ShortcutManager.class);
				if(sm.isRequestPinShortcutSupported()){
					Icon icon;
					if(imageBitmap == null){
						// The ternary sets the 386 icon or the generic one, and the chain then
						// overrides it for the other four CPU strings, so an unknown string keeps
						// the generic icon.
						int cpuIconId = cpu.equals("386") ? R.drawable.icon386 : R.drawable.icon;
						if(cpu.equals("486"))
						cpuIconId = R.drawable.icon486;
						if(cpu.equals("586"))
						cpuIconId = R.drawable.icon586;
						if(cpu.equals("686"))
						cpuIconId = R.drawable.icon686;
						if(cpu.equals("686X64"))
						cpuIconId = R.drawable.icon686x64;
						// The resource id is saved as a decimal string, which
						// getNotificationBitmap recognises as all digits.
						resultIntent.putExtra("shortcutIconPath", "" + cpuIconId);
						icon = Icon.createWithResource(getApplicationContext(), cpuIconId);
					}else{
						icon = Icon.createWithBitmap(imageBitmap);
						resultIntent.putExtra("shortcutIconPath", imagePath);
					}
					// The id is "lBochs" plus the app name, so two shortcuts with the same name
					// share one id.
					ShortcutInfo shortcut = new ShortcutInfo.Builder(getApplicationContext(),
						"lBochs" + appName)
						.setIntent(resultIntent).setShortLabel(appName).setIcon(icon).build();
					sm.requestPinShortcut(shortcut, null);
				}
			}else{
				final Intent shortcutIntent = new Intent();
				if(imageBitmap == null){
					int cpuIconId = cpu.equals("386") ? R.drawable.icon386 : R.drawable.icon;
					if(cpu.equals("486"))
					cpuIconId = R.drawable.icon486;
					if(cpu.equals("586"))
					cpuIconId = R.drawable.icon586;
					if(cpu.equals("686"))
					cpuIconId = R.drawable.icon686;
					if(cpu.equals("686X64"))
					cpuIconId = R.drawable.icon686x64;
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(getApplicationContext(), cpuIconId));
					resultIntent.putExtra("shortcutIconPath", "" + cpuIconId);
				}else{
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, imageBitmap);
					resultIntent.putExtra("shortcutIconPath", imagePath);
				}
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, resultIntent);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
				shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				getApplicationContext().sendBroadcast(shortcutIntent);
			}
		}});
		return true;
	}

	/**
	 * Turns the native BMP dump into a timestamped PNG in the public Pictures directory, e.g.
	 * ".../My_PC.bmp" becomes "My_PC_yyyyMMddHHmmss.png". The source file is deleted only after
	 * the PNG write is reached. Returns false if the source is missing or cannot be decoded, or on
	 * any write error.
	 */
	public static boolean saveScreenshot(String inPath){
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		File file = new File(inPath);
		if(!file.exists())return false;
		String fileStem = file.getName();
		fileStem = fileStem.substring(0, fileStem.lastIndexOf('.'));
		fileStem = fileStem + "_" + format.format(new Date());
		String fileName  = fileStem + ".png";
		Bitmap bitmap = BitmapFactory.decodeFile(inPath);
		if(bitmap == null)return false;
		FileOutputStream out = null;
		try{
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			path.mkdirs();
			file = new File(path, fileName);
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 0 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			file = new File(inPath);
			file.delete();
		}catch(Exception ignore){
			 return false;
		}finally{
			try{ if(out != null)out.close();}catch(Exception ignore){}
		}
		return true;
	}

	/**
	 * Choosing the current CPU does nothing. A new choice is saved, and the config's CPU model is
	 * reset to that CPU's default so it matches the native library loaded at the next start.
	 */
	protected void setCpu(String cpu){
		if(getCpu().equals(cpu))return;
		settingsStore.setProperty("cpu", cpu);
		config.setCpuModel(cpu, config.getDefaultCpuModel(cpu));
		noticeDisplay.showNotice("CPU will be a " + cpu + " on next app start.");
		configChanged = true;
	}

	/**
	 * The dialog and busy state are cleared in handleCommand on CMD_PROGRESS_DISMISSED or
	 * CMD_PROGRESS_FAILED. The directory is created before the native save, which writes into it.
	 */
	void saveCheckpoint(){
		setBusy(true);
		handler = new Handler();
		checkpointDialog = ProgressDialog.show(
		this, appTitle, "Saving checkpoint...");
		File checkpointDir = new File(checkpointPath);
		if(!checkpointDir.exists())checkpointDir.mkdirs();
		// Native code writes the state into checkpointPath. Once that directory exists, later
		// starts pass it back with "-r" in getArguments.
		JavaInterfaceLbochs.saveSimState(checkpointPath);
	}

	/**
	 * Empty or null gives workingDir itself; a relative path is appended, e.g. "/w/" plus
	 * "disk.img" gives "/w/disk.img"; a path starting with '/' is returned unchanged.
	 */
	public String toAbsolutePath(final String relPath){
		if(relPath == null || relPath.length() == 0)return workingDir;
		if(!relPath.startsWith("/")){
			return workingDir + relPath;
		}
		return relPath;
	}

	/**
	 * Every occurrence of workingDir is removed, e.g. "/w/" from "/w/disk.img" gives "disk.img"; a
	 * path outside workingDir comes back unchanged.
	 */
	public String toRelativePath(final String absPath){
		if(absPath == null || absPath.length() == 0){
			return "";
		}
		return absPath.replace(workingDir, "");
	}

	/**
	 * Returns true if relPath exists in the working directory. If the CD drive holds a different
	 * file, the CD is pointed at relPath, unless the first hard disk already uses that name.
	 * Otherwise a picker asks the user to locate the file, saves its folder as the new working
	 * directory, and closes the activity after the message; cancelling also closes it. That path
	 * returns false.
	 */
	boolean hasResource(final String relPath){
		String absPath = workingDir + relPath;
		if((new File(absPath)).exists()){
			if(config.hasHardDisk()){
				StringBuffer buf = new StringBuffer();
				if(config.getHardDisk(buf, null, null)){
					if((new File(buf.toString())).getName().equals(relPath)){
						return true;
					}
				}
			}
			if(config.hasCdrom()){
				StringBuffer buf = new StringBuffer();
				if(config.getCdrom(buf)){
					if(!(new File(buf.toString())).getName().equals(relPath)){
						config.setCdrom(relPath, true);
					}
				}
			}
			return true;
		}
		final FilePickerDialog filePicker = new FilePickerDialog(this, new File(workingDir));
		filePicker.setFileIcon(getResources().getDrawable(R.drawable.disk));
		filePicker.setFileName(relPath);
		filePicker.setSelectListener(new FilePickerDialog.FileSelectListener() {
			@Override
			public void onFileSelected(File file) {
				if(!file.getName().equals(relPath)){
					noticeDisplay.showFatalError("Cannot locate essential resource");
				}
				// The folder of the picked file becomes the working directory, stored with a
				// trailing '/' so it takes effect on restart.
				workingDir = file.getParent();
				if(!workingDir.endsWith("/"))workingDir += "/";
				settingsStore.setProperty("workingDir", workingDir);
				noticeDisplay.showMessage("New Working Directory: " + workingDir + "\n\nPlease restart",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, final int choice){
						Lbochs.this.finish();
					}
				});
			}
		});
		filePicker.setCancelListener(new FilePickerDialog.CancelListener() {
			@Override
			public void onCancel() {
				Lbochs.this.finish();
			}
		});
		filePicker.showDialog();
		return false;
	}

	/**
	 * Returns the first DNS server of the active, connected network. A connected network with no
	 * DNS list gives a fixed fallback address. No active network, no connection or no connectivity
	 * service gives null, and any exception is shown and also gives null.
	 */
	public String getDnsServer(){
		 String dns = null;
		 try{
				ConnectivityManager manager = (ConnectivityManager) 
					getSystemService(CONNECTIVITY_SERVICE);
				if(manager != null){
					Network currentNet = manager.getActiveNetwork();
					if(currentNet != null){
						final NetworkInfo activeNetwork = manager.getNetworkInfo(currentNet);
						boolean isConnected = activeNetwork.isConnectedOrConnecting();
						if(isConnected){
							LinkProperties properties = manager.getLinkProperties(currentNet);
							List<InetAddress> dnsServers = properties.getDnsServers();
							if(dnsServers.size() > 0){
								dns = dnsServers.get(0).getHostAddress();
								}
							else dns = "8.8.8.8";
						}
					}
				}
		}catch(Exception e){
			 noticeDisplay.showError(e.getMessage());
		 }
		return dns;
	}

	@Override
	public void toggleKeyboard(){
		// Without the PC keyboard, the base class toggles the system keyboard. Otherwise the PC
		// keyboard is hidden, or its lock lights are synced and it is shown, and keyboardVisible
		// follows.
		if(!usesPcKeyboard()){
			super.toggleKeyboard();
		}
		else if(pcKeyboard.isVisible()){
			pcKeyboard.hide();
			keyboardVisible = false;
		}
		else{
			syncKeyboardLocks();
			keyboardVisible = true;
		}
	}

	/**
	 * The Caps, Num and Scroll lock states are copied from the emulated keyboard before showing,
	 * so the on-screen keys match the guest.
	 */
	protected void syncKeyboardLocks(){
			pcKeyboard.setCapsLock(JavaInterfaceLbochs.getCapsLock());
			pcKeyboard.setNumLock(JavaInterfaceLbochs.getNumLock());
			pcKeyboard.setScrollLock(JavaInterfaceLbochs.getScrollLock());
			pcKeyboard.show();
	}

	@Override
	public void setPointerVisible(boolean visible){
		super.setPointerVisible(visible);
		// The PC keyboard controller is told too, so it can follow the pointer visibility;
		// pcKeyboard must already exist.
		pcKeyboard.setCustomPointer(visible);
	}

	boolean usesPcKeyboard(){
		// In windowed mode the PC keyboard needs both flags and a screen diagonal of at least the
		// base class's phone size; in full screen only useQwerty counts.
		return isInWindowedMode()
			? (useQwerty && useQwertyWindow && getDiagonalInchesFull() >= phoneScreenInches)
			: useQwerty;
	}

	/**
	 * The keyboard opens by itself in portrait; in landscape Fast Keyb. Open applies instead.
	 */
	boolean isKeyboardAutoOpen(){
		// Fast Keyb. Open applies only when this returns false or the PC keyboard is not in use,
		// as the key handlers below check.
		return isPortrait();
	}

	/**
	 * "-q" and "-f <config>" are always passed; "-r <checkpoint dir>" is added only while the
	 * checkpoint directory exists.
	 */
	@Override
	protected String[] getArguments(){
		return new File(checkpointPath).exists()
			? new String[]{"-q", "-f", configPath, "-r", checkpointPath}
			: new String[]{"-q", "-f", configPath};
	}

	/**
	 * Launched and shortcut starts keep settings in a file named after the app name, so each
	 * machine keeps its own preferences.
	 */
	@Override
	protected String getSettingsName(){
		return isShortcutLaunch || isLaunched
		? ("settings_" + getAppName().replaceAll("\b+", "_") + ".dat")
		: super.getSettingsName();
	}

	/**
	 * The second library name follows getCpu, e.g. "lbochs686X64" for the 64-bit build.
	 */
	@Override
	protected String[] getLibraries(){
		//First lib always SDL
		return new String[] {"SDL2", "lbochs" + getCpu()};
	}

	/**
	 * A launch with "resetConfig" deletes the stored settings and returns false. Otherwise true is
	 * returned only on a major version change.
	 */
	@Override
	protected boolean usesSettingsFile(){
		if(this.isLaunched && getIntent().getBooleanExtra("resetConfig", false)){
			this.settingsStore.deleteFile();
			return false;
		}
		if(assetManager.hasMajorVersionChange()){
			return true;
		}
		return false;
	}

	@Override
	protected boolean usesStorageDirs(){
		return true;
	}

	@Override
	protected boolean hasMousePad(){
		return true;
	}

	@Override
	protected boolean hasKeyPad(){
		return true;
	}

	/**
	 * First install or a major version change raises needsSetup and bootSetupDone, which drive
	 * initNative. A plain version change returns true without them, so only the source archive is
	 * installed. Any exception is logged, shown as fatal, and gives false.
	 */
	@Override
	protected boolean usesExtraInit(){
		try{
			if(this.assetManager.hasMajorVersionChange()
			|| this.assetManager.isFirstInstall()){
				needsSetup = true;
				bootSetupDone = true;
				return true;
			}
			if(assetManager.hasVersionChange()) return true;
		}catch(Exception e){
			Log.e(this.getClass().getSimpleName(),
			"ERROR ", e);
			noticeDisplay.showFatalError(e.getMessage());
		}
		return false;
	}

	/**
	 * msg.arg1 carries the command. Returns false for commands this class does not handle.
	 */
	@Override
	protected boolean handleCommand(Message msg){
		boolean ret = true;
		switch(msg.arg1){
		case CMD_PROGRESS_DISMISSED:
		case CMD_PROGRESS_FAILED:
			 // The dialog was created with handler on the UI thread, so it is dismissed through
			 // that handler; the busy state is cleared right away.
			 handler.post(new Runnable(){ public void run(){
			 checkpointDialog.dismiss();
			 checkpointDialog = null;}});
			 setBusy(false);
			 break;
		case CMD_KEYBOARD_REFRESH:
			// The first refresh marks the machine as started. The keyboard opens by itself only in
			// portrait, as the PC keyboard or the system keyboard (outside windowed mode).
			emulatorStarted = true;
			if(usesPcKeyboard() && isKeyboardAutoOpen()){
				syncKeyboardLocks();
			}else if(isKeyboardAutoOpen() && !isInWindowedMode()){
				((InputMethodManager) Lbochs.this.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(getCurrentFocus(), 0);
			}
			// toggleScreen and toggleShowIps flip native state, so they are only called when the
			// saved choice is off.
			if(!showStatusbar)toggleScreen();
			if(ipsSupported && !showIps)JavaInterfaceLbochs.toggleShowIps();
			checkHostRam();
			break;
		case CMD_SCREENSHOT:
			// Builds the same file name as MENU_SCREENSHOT, with runs of whitespace in the title
			// replaced by '_'.
			String inPath = Lbochs.this.getExternalFilesDir(null).getAbsolutePath()
				+ "/" + appTitle.replaceAll("(\\s+)", "_") + ".bmp";
			if(saveScreenshot(inPath)){
				noticeDisplay.showToast("Screenshot saved", false);
			}
			break;
		default:
			ret = false;
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Before the emulator has started, pcKeyboard may not exist, so only the base class
		// reacts.
		super.onConfigurationChanged(newConfig);
		if(!emulatorStarted)return;
		// The keyboard is hidden and laid out again for the new orientation. It is then
		// rescheduled if it was visible, or opened by itself in portrait.
		pcKeyboard.hide();
		pcKeyboard.updateKeyboardLayout();
		if(usesPcKeyboard()){
			if(!keyboardVisible){
				if(isKeyboardAutoOpen()){
					syncKeyboardLocks();
				}
			}else{
				pcKeyboard.scheduleShow();
			}
		}else if(isKeyboardAutoOpen() && !isInWindowedMode()){
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(getCurrentFocus(), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		try{
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			appVersion = "1.0";
		}
		// Launch flags are read only on a fresh start; they must be set before getAppName, which
		// reads them for appTitle.
		if(savedInstanceState == null){
			isShortcutLaunch = isShortcut();
			isLaunched = isLaunched();
		} else{
			isLaunched = false;
			isShortcutLaunch = false;
		}
		this.mousePadEnabled = true;
		this.keyPadEnabled = true;
		// The default config is loaded first; onCreateGoOn reloads from the resolved path if that
		// path differs.
		this.configPath = this.defaultConfigPath = getDefaultConfigPath();
		appTitle = getAppName();
		config = new LbochsConfig(this, configPath);
		FilePickerDialog.setFolderIcon(getResources().getDrawable(R.drawable.filedialog_dir));
		try{
			assetManager = new AssetInstaller(this, appVersion);
		}catch(IOException e){
			noticeDisplay.showError(e.getMessage());
		}
		// On Android 8 and later, pin support replaces the default true; older versions keep true
		// and use the install broadcast.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createShortcutSupported = getApplicationContext()
			.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
		}
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Bytes to MiB, e.g. 4294967296 / 1048576 = 4096.
		totalRamMb = mi.totalMem / 1048576L;
		super.onCreate(savedInstanceState);
	}

	/**
	 * ST runs the GUI on one thread with the emulator; MT uses a separate GUI thread when the
	 * native build allows it.
	 */
	enum ThreadMode { ST, MT }
	ThreadMode threadMode = ThreadMode.ST;
	/**
	 * The clock sync choices, in menu order. onCreateGoOn also uses this list to replace any
	 * unknown saved value.
	 */
	String[] syncMethods = { "slowdown", "realtime", "realtime & rtcsync", "both", "both & rtcsync" };
	boolean createShortcutSupported = true;
	/**
	 * Values of msg.arg1 that handleCommand acts on.
	 */
	static final int CMD_PROGRESS_DISMISSED = 110;
	static final int CMD_PROGRESS_FAILED = 111;
	static final int CMD_KEYBOARD_REFRESH = 101;
	static final int CMD_SCREENSHOT = 102;

	/**
	 * Goes on only when permissions are granted. The order matters: the config path, then its
	 * directory, then the working directory (which may depend on that directory), then the
	 * settings, and the checkpoint path after the working directory and the title are known.
	 * pcKeyboard must exist before setPointerVisible and disableInvalidDrives run.
	 */
	@Override
	protected void onCreateGoOn(){
		if(!checkPermissions()){
			return;
		}
		configPath = getConfigPath();
		checkConfigExists();
		configDir = getConfigDirFromPath();
		workingDir = getWorkingDir();
		// The config is loaded again only when the resolved path differs from the one onCreate
		// loaded.
		if(!defaultConfigPath.equals(configPath)){
			config = new LbochsConfig(this, configPath);
		}
		String keyboard = settingsStore.getProperty("useQwerty");
		if(keyboard != null){
			useQwerty = Boolean.parseBoolean(keyboard);
		}
		String keyboardWin = settingsStore.getProperty("useQwertyWindow");
		if(keyboardWin != null){
			useQwertyWindow = Boolean.parseBoolean(keyboardWin);
		}
		String keyPad = settingsStore.getProperty("fullKeypad");
		if(keyPad != null){
			fullKeypad = Boolean.parseBoolean(keyPad);
		}
		String statusbarString = settingsStore.getProperty("showSB");
		if(statusbarString != null){
			showStatusbar = Boolean.parseBoolean(statusbarString);
		}
		String ipsString = settingsStore.getProperty("showIPS");
		if(ipsString != null){
			showIps = Boolean.parseBoolean(ipsString);
		}
		String notificationString = settingsStore.getProperty("useNotification");
		if(notificationString != null){
			useNotification = Boolean.parseBoolean(notificationString);
		}
		String keybLandString = settingsStore.getProperty("fastKeybLand");
		if(keybLandString != null){
			fastKeyboardLandscape = Boolean.parseBoolean(keybLandString);
		}
		String mixerVolumeString = settingsStore.getProperty("sdlMixerVolume");
		if(mixerVolumeString != null){
			mixerVolume = Integer.parseInt(mixerVolumeString);
		}
		// When no fitting type is stored, the base class field is set to 3.
		String fitting = settingsStore.getProperty("fittingType");
		if(fitting == null){
			fittingType = 3;
		}
		mtEnabled = JavaInterfaceLbochs.mtEnabled();
		LicenseDialogs.setAppContext(this, getPackageManager());
		String vMediaName = null;
		String mote = null;
		int imageSize = 0;
		int vmpaiPck = 0;
		boolean verifVmpaiFields = false;
		// For launched starts, the named media must be found through hasResource. "vMediaChecks"
		// is then split on commas into two integers and a string for LicenseDialogs. If fewer than
		// three fields are given, split leaves the array short and indexing fails.
		if(this.isLaunched){
			vMediaName = getIntent().getStringExtra("vMedia");
			String mediaChecks;
			if(vMediaName != null && hasResource(vMediaName)
					&& (mediaChecks = getIntent().getStringExtra("vMediaChecks")) != null){
				String[] params = mediaChecks.split(",");
				vmpaiPck = Integer.parseInt(params[0]);
				imageSize = Integer.parseInt(params[1]);
				mote = params[2];
				verifVmpaiFields = true;
			}
		}
		if(verifVmpaiFields){
			LicenseDialogs.setMachineInfo(vMediaName, vmpaiPck, imageSize, mote);
		}
		String syncMethod = config.getClockSync();
		// Any clock sync value not in syncMethods, including a missing one, is replaced with
		// "realtime & rtcsync".
		if(!Arrays.asList(syncMethods).contains(syncMethod)){
			config.setClockSync("realtime & rtcsync");
		}
		if(mixerVolume == 0){
			noticeDisplay.showColoredToast("Warning: Audio Mixer Volume is 0", false, Color.YELLOW, Color.BLACK);
		}
		// The mixer volume is applied before the base class starts anything, and a value of 0 is
		// warned about first.
		JavaInterfaceLbochs.setSdlMixerVolume(mixerVolume);
		super.onCreateGoOn();
		if(this.assetManager.hasMajorVersionChange() ||
		   this.assetManager.hasVersionChange()){
			ValidityItf.resD();
		}
		LicenseDialogs.showExpiryDialog(this, getAppName());
		LicenseDialogs.showInstallError(this, getAppName());
		checkpointPath = getCheckpointPath();
		// This dialog and the busy state are cleared when the native side reports
		// CMD_PROGRESS_DISMISSED or CMD_PROGRESS_FAILED (see handleCommand).
		if((new File(checkpointPath)).exists()){
			setBusy(true);
			handler = new Handler();
			checkpointDialog = ProgressDialog.show(
			this, appTitle, "Restoring checkpoint...");
		}
		// Created only after the base class setup; every later use of pcKeyboard depends on this
		// line.
		pcKeyboard = new MetaKeyController(this);
		setPointerVisible(false);
		JavaInterface.setAppWorkDir(workingDir);
		if(this.isLaunched && verifVmpaiFields){
			LicenseDialogs.showInternalError(this, getAppName());
		}
		// vMediaName is exempt from the drive checks, because hasResource may have just pointed
		// the CD drive at it.
		disableInvalidDrives(vMediaName);
		ipsSupported = config.supportsIps();
		if(this.assetManager.isFirstInstall()){
			this.showCpuAbi();
		}
		if(this.configRenamed){
			noticeDisplay.showColoredToast("Old config file renamed", false, Color.YELLOW, Color.BLACK);
		}
		JavaInterfaceLbochs.setDefaultKeypad(fullKeypad);
		if(mtEnabled){
			this.threadMode = config.getThreadMode();
		}
	}

	/**
	 * The disk tool is installed only when setup is needed; the source archive on every call. When
	 * bootSetupDone is set, the boot floppy and CD images are installed with overwriting, then
	 * disk images without overwriting, then the template config with a backup of any existing one.
	 */
	@Override
	protected void initNative() throws Exception{
		if(needsSetup){
			installBximage();
		}
		final String[] SOURCE_ARCHIVES = {"bochs_src.tgz"};
		assetManager.installAssetsExternal(SOURCE_ARCHIVES);
		if(bootSetupDone){
			final String[] ASSETS = {"FREEDOS.FD", "CDROM.ISO"};
			final String[] DISK_IMAGES = {"LBOCHS.HD",
			"DISKFAT"};
			assetManager.installAssetsExternal(ASSETS);
			// Switched off before the disk images, so existing user disks with these names are
			// kept.
			assetManager.setOverwriteExisting(false);
			assetManager.installAssetsExternal(DISK_IMAGES);
			// Checked before the template is installed, so it records whether a config already
			// existed; onCreateGoOn reports that as a renamed old config.
			configRenamed = assetManager.existsInExternal("lbochs.bxrc");
			assetManager.setKeepBackup(true);
			assetManager.installAssetsExternal(new String[]{"lbochs.bxrc"}); //Template config
			// Default guest RAM follows device memory: 3000 MiB gives "256", 1500 gives "128", and
			// 1024 or less gives "64".
			String ramSize = totalRamMb > 2048 ? "256"
				: totalRamMb > 1024 ? "128" : "64";
			//Resize machine according Physical RAM (main swap avoidance)
			config.setRam(ramSize);
		}
	}

	@Override
	protected void onDestroy(){
		// The notification service is stopped first. A multi-threaded machine paused in the
		// foreground is resumed before the base class destroys the activity.
		hideNotification();
		if(mCurrentNativeState == SDLActivity.NativeState.PAUSED
		&& threadMode == ThreadMode.MT && !runInBackground){
			JavaInterfaceLbochs.handleResume();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event){
		// Back is only captured when Fast Keyb. Open is on and the PC keyboard does not open by
		// itself. startTracking lets the platform report a long press later.
		if(keyCode == KeyEvent.KEYCODE_BACK && fastKeyboardLandscape &&
		 (!isKeyboardAutoOpen() || !usesPcKeyboard())){
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, KeyEvent event){
		// A long Back runs the normal back action, which the toast for this option calls the menu.
		if(fastKeyboardLandscape && keyCode == KeyEvent.KEYCODE_BACK){
			onBackPressed();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event){
		// The release that ends a long press is swallowed, so it does not also toggle the
		// keyboard.
		if((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0){
		  return true;
		}
		// A short Back release toggles the keyboard under the same condition as onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK && fastKeyboardLandscape &&
		 (!isKeyboardAutoOpen() || !usesPcKeyboard())){
			toggleKeyboard();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Returning to the foreground removes the notification and resumes native code.
		hideNotification();
		JavaInterfaceLbochs.handleResume();
	}

	@Override
	protected void onStop(){
		// Skipped when finishing. Otherwise the notification is shown unless skipPause is set, and
		// native code is paused only after it has started; runInBackground tells it whether to
		// keep running.
		if(!this.isFinishing()){
			if(skipPause){
				skipPause = false;
			}else showNotification();
			if(emulatorStarted){
				JavaInterfaceLbochs.handlePause(runInBackground);
			}
		}
		super.onStop();
	}

	@Override
	protected void resetMenuState(){
		super.resetMenuState();
		settingsMenuOpen = false;
		optionsMenuOpen = false;
		displayMenuOpen = false;
		drivesMenuOpen = false;
		hardDisksMenuOpen = false;
		videoMenuOpen = false;
		soundMenuOpen = false;
		configMenuOpen = false;
		bootMenuOpen = false;
		configFileMenuOpen = false;
		hardwareMenuOpen = false;
		moreHardwareMenuOpen = false;
		runMenuOpen = false;
		networkMenuOpen = false;
		cpuMenuOpen = false;
		biosMenuOpen = false;
	}

	@Override
	protected boolean hasRunInBackground(){
		return true;
	}

	@Override
	protected boolean onLayoutChanged(){
		// The base class gets false while the PC keyboard is in use.
		return !usesPcKeyboard();
	}

	/**
	 * Menu level flags. At most one is true after resetMenuState plus a single assignment;
	 * onMenuOpening picks the first true flag in its if-chain.
	 */
	private boolean settingsMenuOpen = false;
	private boolean optionsMenuOpen = false;
	private boolean displayMenuOpen = false;
	private boolean drivesMenuOpen = false;
	private boolean hardDisksMenuOpen = false;
	private boolean videoMenuOpen = false;
	private boolean soundMenuOpen = false;
	private boolean configMenuOpen = false;
	private boolean bootMenuOpen = false;
	private boolean configFileMenuOpen = false;
	private boolean hardwareMenuOpen = false;
	private boolean moreHardwareMenuOpen = false;
	private boolean runMenuOpen = false;
	private boolean networkMenuOpen = false;
	private boolean cpuMenuOpen = false;
	private boolean biosMenuOpen = false;
}
