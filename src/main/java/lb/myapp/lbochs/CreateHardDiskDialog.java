/*
 * Collects a path, a size in megabytes and an image format for a new hard-disk image, then runs
 * the external creation command with "-hd" and "-imgmode" arguments. The format radio buttons are
 * also registered as dialog buttons, so tapping one only swaps the default file name to a matching
 * extension. On OK the path is validated first, then the size, before the command line is built.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.ChoiceDialog;

public class CreateHardDiskDialog
{
	Lbochs app;

	public CreateHardDiskDialog(Lbochs _app)
	{
		app = _app;
		final ChoiceDialog dialog =
			new ChoiceDialog(app, R.layout.create_hd, "Create Hard Disk", app.getResources().getDrawable(R.drawable.disk),
					new int[]{R.id.hdFlat, R.id.hdGrowing, R.id.hdVmdk, R.id.hdVpc, R.id.dialogOk})
			{
				protected void setupContent()
				{
					((EditText) findViewById(R.id.hdPath)).setText("disk.hd");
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
						String path = ((EditText) dialog.findViewById(R.id.hdPath)).getText().toString();
						if (path.length() == 0)
						{
							app.getNoticeDisplay().showError("Path name is empty");
							return false;
						}
						path = app.toAbsolutePath(path);
						File file = new File(path);
						if (file.isDirectory())
							return false;
						else if (file.exists())
						{
							app.getNoticeDisplay().showError("File already exists:\n" + path);
							return false;
						}
						String size = ((EditText) dialog.findViewById(R.id.hdSize)).getText().toString();
						int type = ((RadioGroup) dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
						// Only the size is tested here; the radio group was read just above, but
						// its value is not checked before use.
						if (size.length() == 0)
						{
							app.getNoticeDisplay().showError("No size specified");
							return false;
						}
						try
						{
							// The parsed number is discarded and only proves the text is a decimal
							// int, so "512" passes while "1.5" or "abc" show a format error. The
							// original string, not the parsed value, goes into the command.
							Integer.parseInt(size);
						}
						catch (NumberFormatException e)
						{
							app.getNoticeDisplay().showError("Value format error");
							return false;
						}
						createHardDisk(path, size, type);
						return false;
					}
				// Each format button replaces whatever path was typed with a default name; for
				// example VMDK sets "disk.vmdk".
				case R.id.hdFlat:
					((EditText) dialog.findViewById(R.id.hdPath)).setText("disk.img");
					return false;
				case R.id.hdGrowing:
					((EditText) dialog.findViewById(R.id.hdPath)).setText("disk.hd");
					return false;
				case R.id.hdVmdk:
					((EditText) dialog.findViewById(R.id.hdPath)).setText("disk.vmdk");
					return false;
				case R.id.hdVpc:
					((EditText) dialog.findViewById(R.id.hdPath)).setText("disk.vhd");
					return false;
				default:
					return false;
				}
			}
		});
	}

	private void createHardDisk(String path, String size, int type)
	{
		// With size "512" and the growing format checked, the arguments become -hd=512M and
		// -imgmode=growing, followed by quiet mode and the absolute path.
		String[] cmdline =
			new String[]{"bximage", "-mode=create", "-hd=" + size + "M", "-imgmode=" + hdTypeName(type), "-q", path};
		app.runCommand(cmdline, "Hard Disk created");
	}
	
	/**
	 * This form registers no VDI button, so there is no "vbox" case here as there is in
	 * HardDiskDialog.typeForId. Unknown ids give null.
	 */
	String hdTypeName(int type)
	{
		switch(type) {
		case R.id.hdFlat:
			return "flat";
		case R.id.hdGrowing:
			return "growing";
		case R.id.hdVmdk:
			return "vmware4";
		case R.id.hdVpc:
			return "vpc";
		default:
			return null;
		}
	}
}
