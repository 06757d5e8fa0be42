/*
 * Shows a checkbox list from a map of labels to initial states and reports each toggle to
 * onItemChecked as it happens. On OK it passes onConfirmed only the items whose state changed
 * since the list was built, mapped to their new state.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class MultiChoiceDialog extends AlertDialog.Builder {

    private CharSequence[] keys;
    /**
     * Holds only items whose current state differs from the initial one. An item that starts
     * unchecked and is ticked once maps to true; ticked twice, it is absent again.
     */
    private Map<String, Boolean> selections = new HashMap<>();

    public MultiChoiceDialog(Context context) {
        super(context);
    }

    protected CharSequence itemAt(int i) {
        return keys[i];
    }

    protected abstract void onItemChecked(String key, boolean checked);

    protected abstract void onConfirmed(Map<String, Boolean> items);

    public AlertDialog.Builder setChoices(final Map<String, Boolean> choices) {
        // Rows follow the map's key iteration order, which itemAt relies on to turn a position
        // back into its label.
        keys = choices.keySet().toArray(new CharSequence[]{});
        boolean[] checked = new boolean[choices.size()];
        int i = 0;
        for (CharSequence key : keys) {
            // A null state in the map throws NullPointerException when unboxed.
            checked[i++] = choices.get(key);
        }
        setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmed(selections);
                dialog.dismiss();
            }

        });
        return setMultiChoiceItems(keys, checked, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean checked) {
                String key = itemAt(which).toString();
                onItemChecked(key, checked);
                // a second toggle of the same item cancels the recorded change
                if (selections.remove(key) == null) {
                    selections.put(key, checked);
                }
            }

        });
    }

}
