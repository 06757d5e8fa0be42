package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * show choice dialog with single selection
 */
public abstract class SingleChoiceDialog extends AlertDialog.Builder {

	protected CharSequence[] items;
	protected CharSequence[] values;

	public SingleChoiceDialog(Context context) {
		super(context);
	}

	protected abstract void onChoiceSelected(String result);
	
	public AlertDialog.Builder setChoices(CharSequence[] choices, CharSequence sel) {
		return setChoices(choices, null, sel);
	}

	// choices - list to return and to match sel against
	// values - list to display, if null choices will be displayed
	// sel - selected item (direct value)
	public AlertDialog.Builder setChoices(CharSequence[] choices, CharSequence[] values, CharSequence sel) {
		this.items = choices;
		this.values = values;
		if (this.values == null)
			this.values = choices;
		int selIndex = -1;
		// If sel is null or not found, the index stays -1 and no row is preselected.
		for (int i = 0; sel != null && i < choices.length; i++) {
			if (choices[i].equals(sel)) {
				selIndex = i;
				break;
			}
		}
		AlertDialog.Builder builder = setSingleChoiceItems(this.values, selIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The clicked index looks up the choices, not the displayed values, so both arrays
				// must line up index by index.
				CharSequence choice = getItemText(item);
				onChoiceSelected(choice.toString());
				dialog.dismiss();
			}
		});
		return builder;
	}

	protected CharSequence getItemText(int item) {
		return items[item];
	}
}
