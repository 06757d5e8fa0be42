/*
 * Wraps an Android Dialog whose layout, title, optional left icon and clickable view ids are fixed
 * at construction, while the callback is given only at show time. The constructor saves the
 * activity's requested orientation and sizes the window from the display. showWithListener runs
 * setupDialog, which calls the subclass's setupContent, and then routes cancel, dismiss and each
 * button id to one ButtonListener. It then locks the orientation and shows the dialog. Dismissal
 * reports -2 and restores the saved orientation, so the lock lasts only while the dialog is open.
 */
package app.myapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/*
 * Separates dialogs from activities and listeners. Listeners are specified at Method call time.
 * Child sets callback method at show time
 */
public abstract class ChoiceDialog extends Dialog
{
	public interface ButtonListener {
		/*
		 * pushedButton: the button id, (-1) when cancelled, (-2) when dismissed
		 */
		boolean onButtonSelected(int pushedButton); //if true, dialog is closed
	}

	/**
	 * Read once in the constructor, not at show time, so dismissing restores the orientation
	 * requested when the dialog was built.
	 */
	private int savedOrientation;
	protected int[] buttonIds;
	protected String title;
	protected Activity activity;
	protected ButtonListener listener;

	public ChoiceDialog(Activity _activity, int contentViewId, String _title, Drawable icon, int[] _buttonIds) {
		super(_activity);
		this.activity = _activity;

		// requestWindowFeature must run before setContentView, which is why the icon is handled in
		// two steps around the content view.
		if (icon != null)
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(contentViewId);

		if (icon != null)
			setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);

		buttonIds = _buttonIds;
		title = _title;

		savedOrientation = _activity.getRequestedOrientation();    // save current screen orientation
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.DKGRAY));// dark gray dialog background
		// Sized once here, so the width reflects the orientation at construction; computeWidth may
		// return MATCH_PARENT rather than a pixel count.
		this.getWindow().setLayout(computeWidth(), computeHeight());
	}// ctor

	private void setOrientationLocked(boolean locked) {
		if (locked) {
			// Maps the current orientation to a fixed requested orientation, so the screen does
			// not rotate while the dialog is shown.
			switch (activity.getResources().getConfiguration().orientation)   // lock the current orientation
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:// unknown orientation, leave as is
					break;
			}
		} else
			activity.setRequestedOrientation(savedOrientation);// original orientation
	}// to setOrientationLocked()

	/*
	 * Compute the dialog's window width in pixels from the display and orientation
	 */
	private int computeWidth() {
		int width = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = this.getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		// Example: landscape, 1280 pixels wide, on an 8-inch diagonal gives 896; on a 6-inch one
		// it gives 1152. Any other orientation value gives the width minus 40 pixels.
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE: {
				if (getScreenDiagonalInches() > 7) {
					width = metrics.widthPixels * 7 / 10;// width = 70%
				} else {
					width = metrics.widthPixels * 9 / 10;    // width = 90%
				}
			}
			break;

			case Configuration.ORIENTATION_PORTRAIT: {
				if (getScreenDiagonalInches() > 7) {
					width = metrics.widthPixels * 7 / 10;// width = 70%
				} else if (getScreenDiagonalInches() > 5) {
					width = metrics.widthPixels * 9 / 10;// width = 90%
				} else// small screen
				{
					width = LayoutParams.MATCH_PARENT;
				}
			}
			break;

			default:
				width = metrics.widthPixels - 40;
				break;
		}// switch device orientation

		return width;
	}// to computeWidth()

	private int computeHeight() {
		return LayoutParams.WRAP_CONTENT;
	}// computeHeight()

	public void showWithListener(ButtonListener _listener) {
		listener = _listener;
		setupDialog();
		// Back key and touches outside both cancel, as set in setupDialog; a cancel is followed by
		// dismissal, so the listener sees -1 and then -2.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onButtonSelected(-1);
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onButtonSelected(-2);

				setOrientationLocked(false);
			}
		});

		// Button listeners are attached only when a listener is given; the cancel and dismiss
		// handlers check for null themselves.
		if (_listener != null) {
			if (buttonIds != null) {
				View v;
				for (final int buttonId : buttonIds) {
					if ((v = this.findViewById(buttonId)) instanceof CompoundButton) {
						((CompoundButton) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// A RadioButton also fires when it is unchecked because another in
								// its group was checked; only the checked change is reported, so
								// one choice gives one callback.
								if (buttonView instanceof RadioButton) {
									if (!isChecked)
										return;
								}

								// Returning true dismisses the dialog, which then reports -2 and
								// unlocks the orientation.
								if (listener.onButtonSelected(buttonId))
									ChoiceDialog.this.dismiss();
							}
						});
					} else {
						v.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener.onButtonSelected(buttonId))
									ChoiceDialog.this.dismiss();
							}
						});
					}
				}
			}
		}

		// Locked after the listeners are in place and just before showing; the dismiss handler
		// undoes it.
		setOrientationLocked(true);
		show();
	}// showWithListener()

	protected abstract void setupContent();

	protected void setupDialog() {
		// init
		setTitle(title);

		setCanceledOnTouchOutside(true);
		setCancelable(true);

		// Runs on every showWithListener call, after the title and cancel flags are set.
		setupContent();
	}// setupDialog()

	/**
	 * Example: 1080 by 1920 pixels at 480 dpi is 2.25 by 4 inches, about 4.59 inches diagonal, so
	 * portrait width becomes MATCH_PARENT.
	 */
	private double getScreenDiagonalInches() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = this.getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		int horizontalPixels = metrics.widthPixels;
		int verticalPixels = metrics.heightPixels;
		double densityPixelsPerInch = metrics.densityDpi;

		double horizontalInches = horizontalPixels / densityPixelsPerInch;
		double verticalInches = verticalPixels / densityPixelsPerInch;

		return Math.sqrt(Math.pow(horizontalInches, 2) + Math.pow(verticalInches, 2));
	}
}
