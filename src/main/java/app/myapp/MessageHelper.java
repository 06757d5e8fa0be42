/*
 * Shows alerts and toasts for one Activity, and each constructor call stores itself as the
 * instance getInstance returns. Fatal errors cannot be cancelled and finish the activity on Ok.
 * Plain messages, notices, errors and plain or colored toasts are shown directly and so must be
 * called on the UI thread. Styled toasts and blocking messages post to the main looper and can be
 * called from other threads. showBlockingMessage, and showAndWait through it, also hold the
 * calling thread until the user presses Ok.
 */
package app.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

public final class MessageHelper {

    private Activity activity;
    /**
     * Null until the public constructor runs; a later construction replaces it.
     */
    private static MessageHelper instance;
    private Drawable errorIcon, fatalIcon, infoIcon;

    private MessageHelper() {
    }

    public MessageHelper(Activity activity) {
        instance = this;
        this.activity = activity;
        infoIcon = ContextCompat.getDrawable(activity.getApplicationContext(), android.R.drawable.ic_dialog_info);
        errorIcon = ContextCompat.getDrawable(activity.getApplicationContext(), android.R.drawable.ic_dialog_alert);
        // Fatal and error dialogs use the same platform alert icon.
        fatalIcon = ContextCompat.getDrawable(activity.getApplicationContext(), android.R.drawable.ic_dialog_alert);
    }

    public static MessageHelper getInstance() {
        return instance;
    }

    public void showFatalError(String message) {
        new AlertDialog.Builder(activity)
            .setTitle("FATAL ERROR")
            .setIcon(fatalIcon)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }

            }).show();
    }

    public void showMessage(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(activity)
            .setTitle("MESSAGE")
            .setIcon(infoIcon)
            .setMessage(message)
            .setPositiveButton("Ok", onClickListener == null ? new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        } : onClickListener).show();
    }

    public void showToast(String message, boolean longDuration) {
        // -1 for either color means leave the toast's default.
        showColoredToast(message, longDuration, -1, -1);
    }

    public void showColoredToast(String message, boolean longDuration, int backgroundColor, int textColor) {
        Toast toast = Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // A text toast has no view on platforms that draw it themselves; it is shown uncoloured.
        if (backgroundColor != -1 && toast.getView() != null) toast.getView().setBackgroundColor(backgroundColor);
        if (textColor != -1 && toast.getView() != null) ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(textColor);
        toast.show();
    }

    public void showStyledToast(final String message, final int style) {
        // Posting lets callers on any thread use this. A style other than 0, 1 or 2 shows nothing.
        new Handler(activity.getMainLooper()).post(new Runnable() {

            public void run() {
                // 0 = plain, 1 = yellow on black text, 2 = red with white text
                switch (style) {
                    case 0: {
                        showToast(message, false);
                        break;
                    }
                    case 1: {
                        showColoredToast(message, false, Color.YELLOW, Color.BLACK);
                        break;
                    }
                    case 2: {
                        showColoredToast(message, false, Color.RED, Color.WHITE);
                        break;
                    }
                }
            }

        });
    }

    public void showNotice(String message) {
        showMessage(message, null);
    }

    /**
     * Must not run on the main thread. The dialog is posted to the main looper and the caller then
     * waits on lock, so a main-thread caller would never let the post run.
     */
    public void showBlockingMessage(final String message, final int iconId) {
        Handler handler = new Handler(activity.getMainLooper());
        // new String() creates an object private to this call, unlike a literal, which is interned
        // and shared with any other code locking on it.
        final String lock = new String();
        // The caller holds the lock while posting, and wait releases it, so the Ok handler can
        // take it and notify.
        synchronized (lock) {
            handler.post(new Runnable() {

                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(activity.getTitle())
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }

                        });
                    if (iconId != 0) {
                        builder.setIcon(iconId);
                    }
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    // Back is passed to the activity and consumed, leaving the dialog open, so Ok
                    // is the only way to release the waiting thread.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                activity.onBackPressed();
                                return true;
                            }
                            return false;
                        }

                    });
                    dialog.show();
                }

            });
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and restores the interrupt flag, while the
                // dialog stays on screen.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * No button is set, so the dialog closes by back or an outside touch.
     */
    public void showError(String message) {
        new AlertDialog.Builder(activity)
            .setTitle("ERROR")
            .setIcon(errorIcon)
            .setMessage(message)
            .show();
    }

    /**
     * Icon id 0 means no icon is set.
     */
    public void showAndWait(String message) {
        showBlockingMessage(message, 0);
    }

}
