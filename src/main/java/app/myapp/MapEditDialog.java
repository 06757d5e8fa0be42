/*
 * Lists a map's entries as tappable key = value rows in insertion order. A tap hands that key and
 * its value to onEntryChanged, and the Ok button calls onOk. An edit made by the subclass comes
 * back through updateEntry, which dismisses the dialog, applies the change to the map, rebuilds
 * the rows and shows the dialog again. setEntries must run before show, and show before
 * updateEntry.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class MapEditDialog extends AlertDialog.Builder {

    /**
     * Set by show, so updateEntry can dismiss the dialog currently on screen.
     */
    AlertDialog dialog;
    /**
     * Held by reference, so updateEntry changes the caller's map.
     */
    protected LinkedHashMap<String, String> entries;

    public MapEditDialog(Context context) {
        super(context);
    }

    /**
     * Maps a row position back to its key. The LinkedHashMap keeps the insertion order the rows
     * were built in.
     */
    private CharSequence keyAt(int i) {
        return entries.keySet().toArray(new CharSequence[]{})[i];
    }

    public AlertDialog.Builder setEntries(LinkedHashMap<String, String> entries) {
        this.entries = entries;
        List<String> lines = new ArrayList<>();
        for (CharSequence key : entries.keySet()) {
            String value = entries.get(key);
            // A null value shows as an empty right side, as in "name = ".
            lines.add(key + " = " + (value == null ? "" : value));
        }
        setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk();
            }

        });
        return setItems(lines.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String key = keyAt(which).toString();
                String value = entries.get(key);
                onEntryChanged(key, value);
            }

        });
    }

    protected abstract void onOk();

    protected abstract void onEntryChanged(String name, String value);

    /**
     * Requires show() to have been called first, since `dialog` must be set. A non-null value
     * stores the entry and a null value removes the key; either rebuilds the rows. A null key only
     * reshows the dialog.
     */
    public void updateEntry(String key, String value) {
        dialog.dismiss();
        if (key != null) {
            if (value != null) {
                entries.put(key, value);
                setEntries(entries);
            } else {
                entries.remove(key);
                setEntries(entries);
            }
        }
        show();
    }

    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

}
