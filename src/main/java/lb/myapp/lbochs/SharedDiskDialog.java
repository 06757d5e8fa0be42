/*
 * Edits the shared host directory. The constructor loads its path and enabled flag from the
 * configuration and shows them as a path field and an enabled/disabled radio pair. On OK an
 * enabled path must be an existing directory; the path is then saved in relative form, the
 * configuration is flagged as changed and the hard-disks menu reopens. A directories-only picker
 * can fill the path field.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.ChoiceDialog;
import app.myapp.FilePickerDialog;

public class SharedDiskDialog
{
	Lbochs app;
	/**
	 * Last known directory. The picker overwrites it, so the next search opens at the previous
	 * choice rather than at typed text.
	 */
	String path;

	public SharedDiskDialog(Lbochs _app)
	{
		app = _app;
		StringBuffer pathBuf = new StringBuffer();
		final boolean enabled = app.config.getSharedDisk(pathBuf);
		if (pathBuf.length() > 0)
			path = pathBuf.toString();
		else
			path = "";
		final ChoiceDialog dialog = new ChoiceDialog(
			app, 
			R.layout.shared_disk,
			"SHARED DISK (Host Dir.)", 
			app.getResources().getDrawable(R.drawable.shared_disk),
			new int[]{R.id.dialogOk, R.id.dirDialogSearch, R.id.dirDialogClearPath})
		{
			protected void setupContent()
			{
				((EditText) findViewById(R.id.dirPath)).setText(app.toRelativePath(path));
				((RadioButton) findViewById(enabledToId(enabled))).setChecked(true);
			}
		};
		
		dialog.showWithListener(new ChoiceDialog.ButtonListener()
		{
			public boolean onButtonSelected(int id)
			{
				switch (id)
				{
				case R.id.dialogOk:
					String newPath = ((EditText) dialog.findViewById(R.id.dirPath)).getText().toString();
					int status = ((RadioGroup) dialog.findViewById(R.id.dirStatus)).getCheckedRadioButtonId();
					// This local shadows the constructor's enabled flag, which only presets the
					// radio buttons.
					boolean enabled = idToEnabled(status);

					if (enabled)
					{
						// A missing path gives "Directory does not exist", and an existing regular
						// file gives "Not a directory".
						if (newPath.length() > 0)
						{
							newPath = app.toAbsolutePath(newPath);
							File file = new File(newPath);
							if (!file.exists())
							{
								app.getNoticeDisplay().showError("Directory does not exist:\n" + newPath);
								return false;
							}
							else if (!file.isDirectory())
							{
								app.getNoticeDisplay().showError("Not a directory:\n" + newPath);
								return false;
							}
						}
						if (newPath.length() == 0)
						{
							app.getNoticeDisplay().showError("Directory name is null");
							return false;
						}
					}
					// A disabled entry is saved with whatever path was typed, even an empty one.
					app.config.setSharedDisk(app.toRelativePath(newPath), enabled);
					app.configChanged = true;
					app.openHardDisksMenu();
					return true;
				case R.id.dirDialogClearPath:
					((EditText) dialog.findViewById(R.id.dirPath)).setText("");
					return false;
				case R.id.dirDialogSearch:
					FilePickerDialog fileDialog = new FilePickerDialog(app, new File(app.toAbsolutePath(path)));
					fileDialog.setDirectoriesOnly();
					fileDialog.setSelectListener(new FilePickerDialog.FileSelectListener()
					{
						public void onFileSelected(File file)
						{
							path = file.getAbsolutePath();
							((EditText) dialog.findViewById(R.id.dirPath)).setText(app.toRelativePath(path));							
						}
					});
					fileDialog.showDialog();
					return false;
				}
				return false;
			}
		});
	}

	int enabledToId(boolean enabled)
	{
		return enabled ? R.id.dirEnabled : R.id.dirDisabled;
	}
	
	/**
	 * Any id other than the enabled button, including -1 for no selection, counts as disabled.
	 */
	boolean idToEnabled(int viewId)
	{
		switch(viewId)
		{
		case R.id.dirEnabled:
			return true;
		case R.id.dirDisabled:
			return false;
		default:
			return false;
		}
	}
}
