/*
 * Chains a date dialog and then a 24-hour time dialog, both starting from the current date and
 * time, and passes the combined choice to the subclass's onDateTimeSet. The fields keep the last
 * choice, so showing the pickers again starts from it. The month is zero-based, as Calendar gives
 * it.
 */
package app.myapp;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public abstract class DateTimePicker implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
	private int year, month, dayOfMonth, hour, minute;
	private Context context;

	public DateTimePicker(Context _context) {
		this.context  = _context;
		Calendar cal = Calendar.getInstance();
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH);
		this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		this.hour = cal.get(Calendar.HOUR_OF_DAY);
		this.minute = cal.get(Calendar.MINUTE);
	}// ctor

	public void showPickers() {
		new DatePickerDialog(context, this, year, month, dayOfMonth).show();
	}

    protected abstract void onDateTimeSet(int year, int month, int dayOfMonth, int hour, int minute);

	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
		this.year = year;
		this.month = monthOfYear;
		this.dayOfMonth = dayOfMonth;
		// The time dialog opens only from this callback, so cancelling the date dialog ends the
		// chain without calling onDateTimeSet.
		new TimePickerDialog(context, this, this.hour, this.minute, true).show();
	}// onDateSet

	@Override
	public void onTimeSet(TimePicker tp, int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
        this.onDateTimeSet(year, month, dayOfMonth, hour, minute);
	}// onTimeSet

}
