/*
 * Shows the app's expiry and error dialogs on top of a given Activity, each one driven by a
 * ValidityItf check. setAppContext and setMachineInfo only forward their arguments to ValidityItf.
 * The expired, install-error and internal-error dialogs cannot be cancelled, and their Ok finishes
 * the Activity. The early-warning dialog only dismisses itself.
 */
package app.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LicenseDialogs {
    /**
     * Returns ValidityItf.getD() unchanged; the expiry branches below read it as a yyyy/MM/dd
     * date, and the warning branch treats a zero-length result as having no date to warn about.
     */
    public static String getExpiryDate() { return ValidityItf.getD(); }
    public static void showExpiryDialog(Activity activity, String title) {
        final Activity act = activity;

        // A failed checkD leads to the expired message; since the dialog is not cancelable and Ok
        // calls finish, the user cannot continue past it.
        if (!ValidityItf.checkD()) {
            String expDate = getExpiryDate();
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setCancelable(false)
                    .setMessage("This is an obsolete and unsupported version.\nApplication expired on " + expDate + ".")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            act.finish();
                        }
                    })
                    .show();
        } else {
            String expDate = getExpiryDate();
            if (expDate.length() == 0) return;
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            // A date that fails to parse ends in the empty catch, so no warning is shown.
            try {
                Date dateExp = f.parse(expDate);
                Date currTime = new Date();
                // Days left are the millisecond gap to local midnight of the expiry date,
                // truncated toward zero by TimeUnit, plus one. Example: 9 days 20 hours ahead
                // gives 9 + 1 = 10, and 3 hours past that midnight still gives 0 + 1 = 1.
                long days = TimeUnit.DAYS.convert(dateExp.getTime() - currTime.getTime(), TimeUnit.MILLISECONDS) + 1;
                // The warning appears only when days is 1 to 30; for example, 30 days 2 hours
                // ahead gives 31 and shows nothing.
                if (days <= 0 || days > 30) return;
                new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setCancelable(false)
                        .setMessage("This is an obsolete and unsupported version.\nApplication will expire on " + expDate + ".\n(~" + days + " remaining days)")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (ParseException e) {

            }
        }
    }
    public static void setAppContext(Context appCtx, PackageManager pm) { ValidityItf.setAppCtx(appCtx,pm); }
    /**
     * Passes its four arguments unchanged to ValidityItf.setMI.
     */
    public static void setMachineInfo(String f, int key, int div, String caller) { ValidityItf.setMI(f, key, div, caller); }
    public static void showInstallError(Activity act, String title) {
        // Shown only when ValidityItf.checkS() returns false; Ok finishes the Activity.
        if (!ValidityItf.checkS()) {
            new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setCancelable(false)
                    .setMessage("Installation Error\nApplication can't start")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            act.finish();
                        }
                    })
                    .show();
        }
    }
    public static void showInternalError(Activity act, String title) {
        // Same pattern as showInstallError, gated on ValidityItf.checkM() instead.
        if (!ValidityItf.checkM()) {
            new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setCancelable(false)
                    .setMessage("Application Internal Error\nApplication can't start")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            act.finish();
                        }
                    })
                    .show();
        }
    }
}
