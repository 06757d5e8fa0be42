/*
 * Activity with two modes chosen by the "viewType" extra. "config" loads the file named by
 * "cfgFilePath" into an editor whose Save button overwrites it. "help" shows the file named by
 * "helpCfgFilePath" as read-only text. Both modes share readConfig and configPath, so configPath
 * must be set before readConfig runs. When paused other than by Back, the Activity can start
 * ActivityKeepAlive, which onResume and onDestroy stop again.
 */
package lb.myapp.lbochs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class EditConfig extends Activity{

    private boolean backPressed;
    private boolean serviceRunning;
    private String configPath;
    /**
     * Reports the message and finishes the Activity on Ok, so any read or write error here ends
     * the screen.
     */
    private void showMessage(String msg) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.iconsmall)
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditConfig.this.finish();
                    }
                })
                .show();
    }
    /**
     * Shared emulator state: saveConfig sets its configChanged flag, and onPause reads its
     * notification settings.
     */
    private Lbochs lbochs = Lbochs.getInstance();

    private void showConfigView() {
        setContentView(R.layout.edit_config);

        setTitle(getTitle() + " - Current Config.");

        Intent intent = getIntent();
        configPath = intent.getStringExtra("cfgFilePath");

        TextView v = (TextView)findViewById(R.id.editCfgFileName);
        v.setText(configPath);

        Button b = (Button)findViewById(R.id.editCfgSave);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveConfig();
            }
        });
        try {
            File file = new File(configPath);
            // A missing config file is created empty, so the editor opens blank instead of failing
            // in readConfig.
            if (!file.exists()) file.createNewFile();
            String text = readConfig();
            if (null != text) {
                EditText editor = (EditText)findViewById(R.id.editCfgContent);
                editor.setText(text);
                editor.bringPointIntoView(0);
            }
        } catch (IOException e) {
            showMessage(e.getMessage());
        }
    }

    private void showHelpView() {
        setContentView(R.layout.help_config);

        setTitle(getTitle() + " - Config. Help");

        Intent intent = getIntent();
        // The help file is not created when missing; FileReader then throws and the error dialog
        // ends the Activity.
        configPath = intent.getStringExtra("helpCfgFilePath");
        try {
            String text = readConfig();
            if (null != text) {
                TextView helpView = (TextView)findViewById(R.id.helpCfgContent);
                helpView.setText(text);
                helpView.bringPointIntoView(0);
            }
        } catch (IOException e) {
            showMessage(e.getMessage());
        }
    }

    private void saveConfig() {
        String text = "";
        FileWriter out = null;
        try {
            text = ((EditText)findViewById(R.id.editCfgContent)).getText().toString();
            File file = new File(configPath);
            // FileWriter truncates the file, so the editor text replaces the whole content.
            out = new FileWriter(file);
            out.write(text);
            Toast.makeText(getApplicationContext(), "File Saved", Toast.LENGTH_SHORT).show();
            // Set only when the write did not throw, which marks the config as changed for the
            // emulator.
            lbochs.configChanged = true;
        } catch (IOException e) {
            showMessage(e.getMessage());
        } finally {
            if (null != out) try { out.close(); } catch (Exception ignore) {}
        }
    }
    String readConfig() throws IOException {
        FileReader in = null;
        String s;
        try {
            File file = new File(configPath);
            in = new FileReader(file);
            // Reads the whole file in 1024-char chunks until read returns -1, with FileReader's
            // platform default charset; an empty file gives an empty string.
            char[] buf = new char[1024];
            int count;
            StringBuffer sb = new StringBuffer();
            do {
                count = in.read(buf, 0, buf.length);
                if (-1 != count) sb.append(buf, 0, count);
            } while (-1 != count);
            s = sb.toString();
        } finally {
            if (null != in) try { in.close(); } catch (Exception ignore) {}
        }
        return s;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Marks an exit by Back, so onPause does not start the keep-alive service.
        backPressed = true;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressed = false;
        Intent intent = getIntent();
        String viewType = intent.getStringExtra("viewType");
        if (viewType.equals("config")) showConfigView();
        else if (viewType.equals("help")) showHelpView();
    }

    protected void onDestroy() {
        if (serviceRunning) {
            stopService(new Intent(this, ActivityKeepAlive.class));
            serviceRunning = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (backPressed) return;
        // configure is called before startService because the service builds its notification from
        // the values stored there.
        if (!lbochs.useNotification) return;
        ActivityKeepAlive.configure(this, lbochs.getNotificationBitmap(), R.drawable.iconsmall, lbochs.getAppName(), "System paused - management");
        startService(new Intent(this, ActivityKeepAlive.class));
        serviceRunning = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Back in the foreground, the keep-alive service and its notification are stopped.
        if (serviceRunning) {
            stopService(new Intent(this, ActivityKeepAlive.class));
            serviceRunning = false;
        }
    }
}
