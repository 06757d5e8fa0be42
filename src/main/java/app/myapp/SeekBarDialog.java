/*
 * Shows an AlertDialog with a SeekBar and a bold label for picking an integer from min to max
 * inclusive, and passes the chosen value to onValueSelected when Ok is pressed. The SeekBar itself
 * runs from zero, so positions are shifted by min in both directions.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class SeekBarDialog extends AlertDialog.Builder {

	private final String padding = "   ";
	private int min;
	private int max;
	private int value;

	protected abstract void onValueSelected(int result);

	public SeekBarDialog(Context context, int min, int max, int value) {
		super(context);
		this.min = min;
		this.max = max;
		this.value = value;
		SeekBar seek = new SeekBar(context);
		// With min 10, max 50 and value 25, the bar runs from 0 to 40 and starts at progress 15.
		seek.setMax(max - min);
		seek.setProgress(value - min);
		final TextView label = new TextView(context);
		label.setTextAppearance(android.R.style.TextAppearance_Large);
		label.setTypeface(null, Typeface.BOLD);
		label.setText(padding + value);
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(seek);
		l.addView(label);
		setView(l);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// Only user drags update the value; progress changes made in code are ignored.
				if (!fromUser)
					return;
				SeekBarDialog.this.value = value + SeekBarDialog.this.min;
				label.setText(padding + SeekBarDialog.this.value);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

		});
		setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// If the bar was never moved, the constructor's initial value is reported.
				onValueSelected(SeekBarDialog.this.value);
			}
		});
	}
}
