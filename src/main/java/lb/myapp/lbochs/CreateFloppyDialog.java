/*
 * Shows a form for a new floppy image, prefilled with the name floppy.fd and the 1.44M size. On OK
 * it checks the path against the file system, then passes the size name of the checked radio
 * button to an external image-creation command that the app runs.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.ChoiceDialog;

public class CreateFloppyDialog
{
	Lbochs app;

	public CreateFloppyDialog(Lbochs _app)
	{
		app = _app;
		final ChoiceDialog dialog =
			new ChoiceDialog(app, R.layout.create_floppy, "Create Floppy",
					app.getResources().getDrawable(R.drawable.floppy), new int[]{R.id.dialogOk})
			{
				protected void setupContent()
				{
					((EditText) findViewById(R.id.floppyPath)).setText("floppy.fd");
					((RadioButton) findViewById(R.id.floppy144)).setChecked(true);
				}
			};
		dialog.showWithListener(new ChoiceDialog.ButtonListener()
		{
			public boolean onButtonSelected(int id)
			{
				switch (id)
				{
				case R.id.dialogOk:
					{
						String path = ((EditText) dialog.findViewById(R.id.floppyPath)).getText().toString();
						// An empty field is refused before toAbsolutePath, so the path conversion
						// never receives an empty name.
						if (path.length() == 0)
						{
							app.getNoticeDisplay().showError("Path name is empty");
							return false;
						}
						path = app.toAbsolutePath(path);
						File file = new File(path);
						// An existing directory is refused with no message, while an existing file
						// shows an error; in both cases nothing is overwritten.
						if (file.isDirectory())
							return false;
						else if (file.exists())
						{
							app.getNoticeDisplay().showError("File already exists:\n" + path);
							return false;
						}
						int type = ((RadioGroup) dialog.findViewById(R.id.floppyType)).getCheckedRadioButtonId();
						createFloppy(path, type);
					}
				}
				return false;
			}
		});
	}

	private void createFloppy(String path, int type)
	{
		String[] cmdline = new String[]{"bximage", "-mode=create", "-fd=" + floppySizeName(type), "-q", path};
		app.runCommand(cmdline, "Floppy created");
	}
	
	/**
	 * Maps the checked radio id to the size argument; for example R.id.floppy720 gives "720k" and
	 * so "-fd=720k". Any other id, including -1 for an unchecked group, yields null.
	 */
	String floppySizeName(int type)
	{
		switch(type) {
		case R.id.floppy144:
			return "1.44M";
		case R.id.floppy720:
			return "720k";
		case R.id.floppy288:
			return "2.88M";
		default:
			return null;
		}
	}
}
