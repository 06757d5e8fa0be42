/*
 * Shows a single-choice list whose rows come from a custom ArrayAdapter, so each entry's enabled
 * state, text style and text color can be looked up in maps keyed by the entry text. setChoices
 * here only stores the entries and the selected one. show() builds the adapter, creates the dialog
 * and takes over list clicks: disabled entries are ignored, and an accepted click reports the text
 * through onChoiceSelected and dismisses.
 */
package app.myapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class MapChoiceDialog extends SingleChoiceDialog {

	private ListAdapter adapter;
	private Map<CharSequence, Integer> textStyles = new HashMap<CharSequence, Integer>();
	private Map<CharSequence, Integer> textColors = new HashMap<CharSequence, Integer>();
	private Map<CharSequence, Boolean> enabledStates = new HashMap<CharSequence, Boolean>();
	private CharSequence selected;

	public MapChoiceDialog(Context context) {
		super(context);
	}

	@Override
	public AlertDialog.Builder setChoices(CharSequence[] choices, CharSequence sel) {
		this.items = choices;
		selected = sel;
		return this;
	}

	@SuppressLint("InflateParams")
	@Override
	public AlertDialog show() {
		adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.select_dialog_singlechoice, android.R.id.text1, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = LayoutInflater.from(getContext()).inflate(android.R.layout.select_dialog_singlechoice, parent, false);
				CheckedTextView t = (CheckedTextView) v.findViewById(android.R.id.text1);
				CharSequence item = items[position];
				t.setText(item);

				// A missing map entry means enabled; only an explicit false disables a row.
				Boolean state = enabledStates.get(item);
				boolean enabled = state == null ? true : state.booleanValue();
				t.setEnabled(enabled);

				Integer val = textStyles.get(item);
				// Typeface.NORMAL and color 0 count as unset, so the layout defaults stay.
				if (val != null && val != Typeface.NORMAL)
					t.setTypeface(null, val);
				val = textColors.get(item);
				if (val != null && val != 0)
					t.setTextColor(val);
				t.setChecked(item.equals(selected));
				return v;
			}
		};
		setAdapter(adapter, null);
		final AlertDialog dialog = create();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CharSequence item = MapChoiceDialog.this.items[position];
				Boolean state = enabledStates.get(item);
				if (state != null && !state)
					return;
				// The selection is kept, so showing the same builder again checks this entry.
				selected = item;
				onChoiceSelected(selected.toString());
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

}
