/*
 * Builds a text-entry AlertDialog around one EditText whose Ok button validates the text and
 * passes it to the subclass's onInputSubmitted. setRange and setNumeric turn on numeric handling.
 * create() applies the matching keyboard input type and installs a dismiss listener that shows the
 * dialog again when the last Ok press failed validation, so the user can correct the value.
 * Configuration must come before create(), since the input type is set only there.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public abstract class InputDialog extends AlertDialog.Builder {

	public abstract void onInputSubmitted(String value);

	private EditText input;
	AlertDialog dialog;
	private int minValue;
	private int maxValue;
	private boolean numericInput;
	private boolean rangeCheck;
	private boolean signedInput;
	private boolean decimalInput;
	private boolean errorPending;

	public InputDialog(Context context, String text) {
		this(context, text, true);
	}

	public InputDialog(Context context, String text, boolean hasSingleLine) {
		super(context);
		input = new EditText(context);
		if (text != null) {
			input.setText(text);
			// Puts the cursor after the preset text.
			input.setSelection(input.length());
		}
		if (hasSingleLine)
			input.setMaxLines(1);

		setView(input);

		setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {

				String val = input.getText().toString();
				if (val == null)
					val = "";
				String error = validate(val);
				if (error != null) {
					Toast toast = Toast.makeText(getContext(), error, Toast.LENGTH_LONG);
					// A text toast has no view on platforms that draw it themselves.
					if (toast.getView() != null) {
						toast.getView().setBackgroundColor(Color.RED);
						((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.WHITE);
					}
					toast.show();
					// The Ok press still dismisses the dialog; this flag makes the dismiss
					// listener from create() show it again.
					errorPending = true;
				} else
					onInputSubmitted(val);
			}
		});
	}

	/**
	 * Bounds are inclusive: with 1 and 10, "10" passes and "11" returns the range message.
	 */
	public AlertDialog.Builder setRange(int min, int max) {
		numericInput = true;
		rangeCheck = true;
		minValue = min;
		maxValue = max;
		return this;
	}

	public AlertDialog.Builder setNumeric(boolean decimal, boolean signed) {
		this.numericInput = true;
		this.decimalInput = decimal;
		this.signedInput = signed;
		// Calling setNumeric after setRange turns the range check off, so the order of the two
		// calls matters.
		rangeCheck = false;
		return this;
	}

	protected String validate(String newValue) {
		try {
			// Without a range check the text is never parsed, so any text passes and the keyboard
			// input type is the only restriction.
			if (numericInput) {
				if (decimalInput)
					newValue = newValue.replace(",", ".");
				if (rangeCheck) {
					int val = Integer.parseInt(newValue);
					if (val < minValue || val > maxValue) {
						String error = "Value must be >=" + minValue + " and <=" + maxValue;
						return error;
					}
				}
			}
		} catch (NumberFormatException e) {
			return "Number format error";
		}
		return null;
	}

	@Override
	public AlertDialog create() {
		if (numericInput) {
			int type = InputType.TYPE_CLASS_NUMBER;
			if (this.decimalInput)
				type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			if (this.signedInput)
				type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			input.setInputType(type);
		}
		dialog = super.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				if (errorPending) {
					errorPending = false;
					dialog.show();
				}
			}
		});
		return dialog;
	}
}
