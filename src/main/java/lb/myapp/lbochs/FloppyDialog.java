/*
 * Edits the first floppy drive. The constructor reads the drive's path, type, read-only flag and
 * media status from the emulator parameter store and fills a dialog with them. On OK the four
 * values are written back and applied at runtime, then mirrored into the app's saved configuration
 * before the drives menu reopens. A file picker can fill the path and guesses the drive type from
 * the image size. viewIdForValue and valueForViewId convert between the stored integers and
 * radio-button ids in both directions.
 */
package lb.myapp.lbochs;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.ChoiceDialog;
import app.myapp.FilePickerDialog;

public class FloppyDialog
{
	Lbochs app;
	/**
	 * Path of the current image. The picker overwrites it with the chosen file's absolute path, so
	 * a later search starts from the last picked file.
	 */
	String path;

	public FloppyDialog(Lbochs _app)
	{
		app = _app;
		path = JavaInterfaceLbochs.getParamString("floppy.0.path");
		final int floppyType = JavaInterfaceLbochs.getParamEnum("floppy.0.type");
		final boolean readonly = JavaInterfaceLbochs.getParamBool("floppy.0.readonly");
		final int status = JavaInterfaceLbochs.getParamEnum("floppy.0.status");

		final ChoiceDialog dialog =
			new ChoiceDialog(app, R.layout.floppy, "Floppy", app.getResources().getDrawable(R.drawable.floppy),
					new int[]{R.id.dialogOk, R.id.floppyDialogSearch, R.id.floppyDialogClearPath})
			{
				protected void setupContent()
				{
					((EditText) findViewById(R.id.floppyPath)).setText(app.toRelativePath(path));

					// type value 10 leaves the type selection untouched
					if (floppyType != 10)
						((RadioButton) findViewById(viewIdForValue(floppyType))).setChecked(true);

					((CheckBox) findViewById(R.id.floppyReadonly)).setChecked(readonly);
					((RadioButton) findViewById(viewIdForValue(status))).setChecked(true);
				}
			};

		dialog.showWithListener(new ChoiceDialog.ButtonListener()
		{
			public boolean onButtonSelected(int id)
			{
				switch (id)
				{
				case R.id.floppyDialogClearPath:
					((EditText) dialog.findViewById(R.id.floppyPath)).setText("");
					return false;
				case R.id.floppyDialogSearch:
					// The picker starts at the last known path, not at the text now in the field,
					// so a hand-typed path does not change where it opens.
					FilePickerDialog fileDialog = new FilePickerDialog(app, new File(app.toAbsolutePath(path)));
					fileDialog.setFileIcon(app.getResources().getDrawable(R.drawable.floppy));
					fileDialog.setExtensions(new String[]{".ima", ".vfd", ".img", ".fd"});
					fileDialog.setSelectListener(new FilePickerDialog.FileSelectListener()
					{
						public void onFileSelected(File file)
						{
							path = file.getAbsolutePath();
							((EditText) dialog.findViewById(R.id.floppyPath)).setText(app.toRelativePath(path));
							// guess the floppy type from the image size
							int type;
							// The thresholds are in bytes. A 1,474,560-byte image is below 1.5 MiB
							// (1,572,864) but above 800 KiB (819,200), so it selects 12. Larger
							// images select 13, and images of 800 KiB or less select 14.
							if (file.length() > 1.5 * 1024 * 1024)
							{
								type = 13;
							}
							else if (file.length() > 800 * 1024)
							{
								type = 12;
							}
							else
							{
								type = 14;
							}
							((RadioButton) dialog.findViewById(viewIdForValue(type))).setChecked(true);
						}
					});
					fileDialog.showDialog();
					return false;
				case R.id.dialogOk:
					String newPath = ((EditText) dialog.findViewById(R.id.floppyPath)).getText().toString();
					int newStatus =
						valueForViewId(((RadioGroup) dialog.findViewById(R.id.floppyStatus)).getCheckedRadioButtonId());

					// Path checks apply only when the status is inserted (1), so an ejected drive
					// may keep an empty or missing path.
					if (newStatus == 1)
					{
						if (newPath.length() > 0)
						{
							newPath = app.toAbsolutePath(newPath);
							File file = new File(newPath);
							if (!file.exists())
							{
								app.getNoticeDisplay().showError("File does not exist:\n" + newPath);
								return false;
							}
						}
						// Only an empty field can reach this check: a non-empty path has either
						// passed the existence test or already returned.
						if (newPath.length() == 0)
						{
							app.getNoticeDisplay().showError("File name is null");
							return false;
						}
					}

					int type = ((RadioGroup) dialog.findViewById(R.id.floppyType)).getCheckedRadioButtonId();
					// -1 means no button in the type group is checked.
					if (type == -1)
					{
						app.getNoticeDisplay().showError("Floppy type not specified");
						return false;
					}

					int newFloppyType = valueForViewId(type);

					JavaInterfaceLbochs.setParamString("floppy.0.path", app.toRelativePath(newPath));
					JavaInterfaceLbochs.setParamEnum("floppy.0.type", newFloppyType);
					boolean newReadonly = ((CheckBox) dialog.findViewById(R.id.floppyReadonly)).isChecked();
					JavaInterfaceLbochs.setParamBool("floppy.0.readonly", newReadonly);
					JavaInterfaceLbochs.setParamEnum("floppy.0.status", newStatus);

					// updateRuntimeOptions is called only after all four parameters have been set.
					JavaInterfaceLbochs.updateRuntimeOptions();
					String driveType;
					// The saved configuration uses its own drive-type names: 13 becomes "2_88", 14
					// becomes "720k", and 12 or any other value falls back to "1_44".
					switch (newFloppyType)
					{
					case 13:
						driveType = "2_88";
						break;
					case 14:
						driveType = "720k";
						break;
					default:
						driveType = "1_44";
						break;
					}
					app.config.setFloppy(driveType, app.toRelativePath(newPath), newStatus == 1, newReadonly);
					app.openDrivesMenu();
					// This successful save is the only branch that returns true; every other path
					// returns false.
					return true;
				}
				return false;
			}
		});
	}

	// 0/1: ejected/inserted status; 12/13/14: 1.44M/2.88M/720k floppy type
	int viewIdForValue(int value)
	{
		switch (value)
		{
		case 12:
			return R.id.floppy144;
		case 13:
			return R.id.floppy288;
		case 14:
			return R.id.floppy720;
		case 0:
			return R.id.floppyEjected;
		case 1:
			return R.id.floppyInserted;
		default:
			return -1;
		}
	}

	/**
	 * Inverse of viewIdForValue. An unchecked group (-1) or an unknown id yields -1, which for the
	 * status counts as neither inserted nor ejected, so the path checks are skipped.
	 */
	int valueForViewId(int id)
	{
		switch (id)
		{
		case R.id.floppy144:
			return 12;
		case R.id.floppy288:
			return 13;
		case R.id.floppy720:
			return 14;
		case R.id.floppyEjected:
			return 0;
		case R.id.floppyInserted:
			return 1;
		default:
			return -1;
		}
	}
}
