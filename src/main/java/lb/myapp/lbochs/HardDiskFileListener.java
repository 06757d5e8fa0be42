/*
 * Receives a file picked for the hard-disk dialog. It stores the file's absolute path on the
 * owning HardDiskDialog, shows the relative form in the path field and preselects the format from
 * the extension.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.FilePickerDialog;

class HardDiskFileListener implements FilePickerDialog.FileSelectListener
{
	final HardDiskDialogListener listener;

	HardDiskFileListener(HardDiskDialogListener owner)
	{
		listener = owner;
	}

	public void onFileSelected(File file)
	{
		listener.owner.path = file.getAbsolutePath();
		((EditText) listener.dialog.findViewById(R.id.hdPath)).setText(listener.owner.app.toRelativePath(listener.owner.path));
		
		// Lower-casing makes the match case-insensitive, so "DISK.VHD" selects vpc. Names ending
		// in ".hd" or ".grw" leave the current format unchanged.
		String name  = file.getName().toLowerCase();
		
		if(name.endsWith(".vmdk")) {
			((RadioGroup)listener.dialog.findViewById(R.id.hdType)).check(listener.owner.idForType("vmware4"));
		} else if(name.endsWith(".vdi")) {
			((RadioGroup)listener.dialog.findViewById(R.id.hdType)).check(listener.owner.idForType("vbox"));
		} else if(name.endsWith(".img")) {
			((RadioGroup)listener.dialog.findViewById(R.id.hdType)).check(listener.owner.idForType("flat"));
		} else if(name.endsWith(".vhd")) {
			((RadioGroup)listener.dialog.findViewById(R.id.hdType)).check(listener.owner.idForType("vpc"));
		}
	}
}
