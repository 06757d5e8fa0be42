/*
 * Handles every button of the hard-disk dialog. OK validates the path and format, refuses an image
 * already used by the other disk, saves through the primary or second-disk setter and marks the
 * configuration changed. The format buttons turn the geometry button on or off. The search and
 * geometry buttons open child dialogs that write back into the owner's path and geometry.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.util.LinkedHashMap;

import app.myapp.ChoiceDialog;
import app.myapp.FilePickerDialog;
import app.myapp.MapEditDialog;

class HardDiskDialogListener implements ChoiceDialog.ButtonListener
{
	final HardDiskDialog owner;
	final ChoiceDialog dialog;
	/**
	 * Decides which configuration slot counts as the other disk and which setter stores the
	 * result.
	 */
	final boolean primary;

	HardDiskDialogListener(HardDiskDialog owner, ChoiceDialog dialog, boolean primary)
	{
		this.owner = owner;
		this.dialog = dialog;
		this.primary = primary;
	}

	public boolean onButtonSelected(int id)
	{
		switch (id)
		{
		case R.id.dialogOk:
			String newPath = ((EditText) dialog.findViewById(R.id.hdPath)).getText().toString();
			int status = ((RadioGroup) dialog.findViewById(R.id.hdStatus)).getCheckedRadioButtonId();
			boolean newStatus = owner.isEnabled(status);

			// Existence is checked only for an enabled disk, so a disabled disk may be saved with
			// any path, including an empty one.
			if (newStatus)
			{
				if (newPath.length() > 0)
				{
					newPath = owner.app.toAbsolutePath(newPath);
					File file = new File(newPath);
					if (!file.exists())
					{
						owner.app.getNoticeDisplay().showError("File does not exist:\n" + newPath);
						return false;
					}
				}
				if (newPath.length() == 0)
				{
					owner.app.getNoticeDisplay().showError("File name is null");
					return false;
				}
			}

			int type = ((RadioGroup) dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
			if (type == -1)
			{
				owner.app.getNoticeDisplay().showError("Disk format not specified");
				return false;
			}
			// refuse an image that is already attached to the other disk
			StringBuffer buf = new StringBuffer();
			// Only the other disk's path is compared, so null is passed for its type and geometry.
			if (primary && owner.app.config.hasSecondHardDisk())
				owner.app.config.getSecondHardDisk(buf, null, null);
			else if (!primary && owner.app.config.hasHardDisk())
				owner.app.config.getHardDisk(buf, null, null);
			// Both sides are compared as absolute File objects, so "disk.img" and its absolute
			// form count as the same image. When the other slot holds no disk, the buffer stays
			// empty and the check is skipped.
			if (buf.length() > 0 && new File(newPath).equals(new File(owner.app.toAbsolutePath(buf.toString()))))
			{
				owner.app.getNoticeDisplay().showError("Disk already mounted:\n" + newPath);
				return false;
			}
			String newType = owner.typeForId(type);
			if (primary)
				owner.app.config.setHardDisk(owner.app.toRelativePath(newPath), newType, owner.geometry, newStatus);
			else
				owner.app.config.setSecondHardDisk(owner.app.toRelativePath(newPath), newType, owner.geometry, newStatus);
			owner.app.configChanged = true;
			owner.app.openHardDisksMenu();
			return true;
		case R.id.hdDialogClearPath:
			((EditText) dialog.findViewById(R.id.hdPath)).setText("");
			return false;
		case R.id.hdDialogSearch:
			FilePickerDialog fileDialog = new FilePickerDialog(owner.app, new File(owner.app.toAbsolutePath(owner.path)));
			fileDialog.setFileIcon(owner.app.getResources().getDrawable(R.drawable.disk));
			fileDialog.setExtensions(new String[]{".hd", ".img", ".grw", ".vmdk", ".vdi", ".vhd"});
			fileDialog.setSelectListener(new HardDiskFileListener(this));
			fileDialog.showDialog();
			return false;
		case R.id.hdFlat:
			dialog.findViewById(R.id.hdGeometry).setEnabled(true);
			return false;
		case R.id.hdGrowing:
		case R.id.hdVmdk:
		case R.id.hdVdi:
		case R.id.hdVpc:
			// Choosing any non-flat format drops edited geometry at once, so switching back to
			// flat starts with empty values.
			owner.geometry.clear();
			dialog.findViewById(R.id.hdGeometry).setEnabled(false);
			return false;
		case R.id.hdGeometry:
			// Insertion order fixes the rows as cylinders, heads and spt; a key missing from the
			// geometry map appears with a null value.
			final LinkedHashMap values = new LinkedHashMap();
			values.put("cylinders", owner.geometry.get("cylinders"));
			values.put("heads", owner.geometry.get("heads"));
			values.put("spt", owner.geometry.get("spt"));
			MapEditDialog mapDialog = new HardDiskGeometryDialog(this, owner.app, values);
			mapDialog.setEntries(values);
			mapDialog.setTitle("Hard Disk Geometry");
			mapDialog.setIcon(R.drawable.disk);
			mapDialog.show();
		}
		return false;
	}
}
