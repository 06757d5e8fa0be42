/*
 * Covers EditConfig, which edits a config file or shows help text. It opens from an intent
 * carrying viewType and cfgFilePath extras. Robolectric only records activities that an activity
 * starts, so the tests take the intent that the Lbochs menu started, or build one by hand, and
 * build the activity from it. They check saving, creating a missing file, the alert for a path
 * that cannot be created, the help text, and the keep-alive service that runs only while the
 * editor sits in the background.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** EditConfig, the config editor and help view, started from Settings > Configuration. */
@RunWith(RobolectricTestRunner.class)
public class EditConfigTest {

    private static Intent openFromMenu(Lbochs a, String title) {
        // "..." is a menu row leading to further entries, the last of which is the given title.
        TestApp.menu(a, "Settings", "Configuration", "...", "Manual Config.", title);
        // The start is only recorded, so the intent is returned for the test to build the activity
        // itself.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EditConfig.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String read(File f) throws Exception {
        // Decoded as UTF-8 so the comparison matches the editor's text exactly.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void editAndSaveTheConfig() throws Exception {
        Lbochs a = TestApp.start();
        Intent intent = openFromMenu(a, "Edit Config.");
        // The menu dialog stays up after the editor is started, so it is cancelled before the
        // editor is built.
        TestApp.latestDialog().cancel();
        TestApp.idle();
        File config = new File(a.configPath);
        EditConfig editor = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        assertEquals(a.configPath, ((TextView) editor.findViewById(R.id.editCfgFileName)).getText().toString());
        EditText text = editor.findViewById(R.id.editCfgContent);
        assertEquals(read(config), text.getText().toString());

        String edited = "memory: guest=64, host=64\n";
        text.setText(edited);
        editor.findViewById(R.id.editCfgSave).performClick();
        // Save writes the field's text verbatim.
        assertEquals(edited, read(config));
        assertTrue(TestApp.toasts().contains("File Saved"));
        // the change is flagged: closing the menu asks for a restart
        TestApp.menu(a);
        TestApp.latestDialog().cancel();
        TestApp.idle();
        assertTrue(TestApp.toasts().contains("Config. param changed. Please restart app"));
    }

    @Test
    public void missingConfigIsCreatedEmpty_unwritableOneShowsTheError() throws Exception {
        Lbochs a = TestApp.start();
        File missing = new File(a.getExternalFilesDir(null), "new.bxrc");
        Intent intent = new Intent(a, EditConfig.class).putExtra("viewType", "config")
                .putExtra("cfgFilePath", missing.getAbsolutePath());
        EditConfig editor = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        // Opening a path that does not exist creates it as an empty file and shows nothing.
        assertTrue(missing.isFile());
        assertEquals("", ((EditText) editor.findViewById(R.id.editCfgContent)).getText().toString());

        // The new path runs through an existing regular file, so it cannot be created and an alert
        // appears instead.
        intent.putExtra("cfgFilePath", new File(missing, "no/such.bxrc").getAbsolutePath());
        editor = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        assertTrue(TestApp.message(TestApp.latestAlert()).length() > 0);
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        // OK on that alert finishes the editor, and the main activity's configChanged stays false.
        assertTrue(editor.isFinishing());
        assertFalse(a.configChanged);
    }

    @Test
    public void helpView() throws Exception {
        Lbochs a = TestApp.start();
        Intent intent = openFromMenu(a, "Help Config.");
        EditConfig help = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        String text = ((TextView) help.findViewById(R.id.helpCfgContent)).getText().toString();
        // The help view shows bxrc.txt from the app's files dir unchanged.
        assertEquals(read(new File(a.getFilesDir(), "bxrc.txt")), text);
        assertTrue(text.length() > 0);
        assertTrue(help.getTitle().toString().endsWith(" - Config. Help"));
    }

    @Test
    public void keepAliveNotificationWhileInBackground() throws Exception {
        Lbochs a = TestApp.start();
        Intent intent = openFromMenu(a, "Edit Config.");
        // Stopping Lbochs to open the editor starts no keep-alive service.
        TestApp.controller.pause().stop();
        assertNull(shadowOf(a).getNextStartedService()); // leaving for the editor shows none

        ActivityController<EditConfig> editor = Robolectric.buildActivity(EditConfig.class, intent).setup();
        editor.pause();
        // Pausing the editor itself starts ActivityKeepAlive.
        Intent service = shadowOf(editor.get()).getNextStartedService();
        assertEquals(ActivityKeepAlive.class.getName(), service.getComponent().getClassName());
        ActivityKeepAlive keepAlive = Robolectric.buildService(ActivityKeepAlive.class, service).create().get();
        // The builder only creates the service, so onStartCommand is called by hand to make it
        // post its foreground notification.
        keepAlive.onStartCommand(service, 0, 1);
        Notification n = shadowOf(keepAlive).getLastForegroundNotification();
        assertEquals("System paused - management", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(a.getAppName(), n.extras.getString(Notification.EXTRA_TITLE));

        editor.resume();
        // Resuming the editor stops the service, and the stop is recorded on the application.
        assertEquals(ActivityKeepAlive.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // leaving by Back shows none
        editor.get().onBackPressed();
        editor.pause();
        assertNull(shadowOf(editor.get()).getNextStartedService());
    }
}
