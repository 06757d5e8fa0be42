/*
 * Builds the settings dialog for either the primary or the second hard disk. The constructor loads
 * the path, image format and geometry from the app configuration into buffers and the shared
 * geometry map, then hands button handling to HardDiskDialogListener. That listener reads and
 * writes this object's path and geometry. idForType and typeForId convert between format names and
 * radio-button ids.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Map;

import app.myapp.ChoiceDialog;

public class HardDiskDialog
{
	Lbochs app;
	String path;
	/**
	 * Keyed by "cylinders", "heads" and "spt". The config getter fills it, the geometry editor
	 * rewrites it, and choosing a non-flat format clears it.
	 */
	Map<String, String> geometry = new HashMap<String, String>();

	public HardDiskDialog(Lbochs _app, boolean primary)
	{
		app = _app;
		StringBuffer pathBuf = new StringBuffer();
		StringBuffer typeBuf = new StringBuffer();
		final boolean enabled =
			primary ? app.config.getHardDisk(pathBuf, typeBuf, geometry) : app.config.getSecondHardDisk(pathBuf, typeBuf, geometry);
		final String type;
		// An empty path also discards the stored type, so a disk without an image opens with no
		// format preselected.
		if (pathBuf.length() > 0)
		{
			path = pathBuf.toString();
			type = typeBuf.toString();
		}
		else
		{
			path = "";
			type = null;
		}

		final ChoiceDialog dialog =
			new ChoiceDialog(app, R.layout.hd, "Hard Disk", app.getResources().getDrawable(R.drawable.disk), new int[]
				{R.id.dialogOk, R.id.hdDialogSearch, R.id.hdDialogClearPath, R.id.hdFlat, R.id.hdGrowing, R.id.hdVmdk,
						R.id.hdVdi, R.id.hdVpc, R.id.hdGeometry})
			{
				protected void setupContent()
				{
					((EditText) findViewById(R.id.hdPath)).setText(app.toRelativePath(path));
					if (!enabled)
						((RadioGroup) findViewById(R.id.hdStatus)).check(R.id.hdDisabled);

					if (type != null)
						((RadioGroup) findViewById(R.id.hdType)).check(idForType(type));

					// Geometry editing is offered only for the flat format; "flat".equals also
					// handles a null type.
					if ("flat".equals(type))
						findViewById(R.id.hdGeometry).setEnabled(true);
					else
						findViewById(R.id.hdGeometry).setEnabled(false);

					// While app.isLaunched is set, OK is disabled, so nothing from this dialog can
					// be saved.
					if (app.isLaunched)
						findViewById(R.id.dialogOk).setEnabled(false);
				}
			};

		dialog.showWithListener(new HardDiskDialogListener(this, dialog, primary));
	}

	/**
	 * Unknown names give -1, and RadioGroup.check(-1) clears the selection.
	 */
	int idForType(String type)
	{
		if (type.equals("flat"))
			return R.id.hdFlat;
		else if (type.equals("growing"))
			return R.id.hdGrowing;
		else if (type.equals("vmware4"))
			return R.id.hdVmdk;
		else if (type.equals("vbox"))
			return R.id.hdVdi;
		else if (type.equals("vpc"))
			return R.id.hdVpc;

		return -1;
	}

	String typeForId(int id)
	{
		switch (id)
		{
		case R.id.hdFlat:
			return "flat";
		case R.id.hdGrowing:
			return "growing";
		case R.id.hdVmdk:
			return "vmware4";
		case R.id.hdVdi:
			return "vbox";
		case R.id.hdVpc:
			return "vpc";
		}

		return null;
	}

	boolean isEnabled(int viewId)
	{
		return viewId == R.id.hdEnabled;
	}
}
