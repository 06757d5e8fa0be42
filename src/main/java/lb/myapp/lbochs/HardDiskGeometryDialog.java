/*
 * Key-value editor for disk geometry. Tapping an entry opens a GeometryMessageDialog whose result
 * comes back through updateEntry. On OK the non-empty values in the shared map are copied into the
 * owning HardDiskDialog's geometry.
 */
package lb.myapp.lbochs;

import android.content.Context;

import java.util.LinkedHashMap;

import app.myapp.InputDialog;
import app.myapp.MapEditDialog;

class HardDiskGeometryDialog extends MapEditDialog
{
	final LinkedHashMap values;
	final HardDiskDialogListener listener;

	HardDiskGeometryDialog(HardDiskDialogListener owner, Context context, LinkedHashMap values)
	{
		super(context);
		this.values = values;
		listener = owner;
	}

	protected void onOk()
	{
		// Clearing first means a field left blank or null removes that key instead of keeping an
		// older value.
		listener.owner.geometry.clear();
		String key = "cylinders";
		String val = (String) values.get(key);
		if (val != null && val.length() > 0)
			listener.owner.geometry.put(key, val);

		key = "heads";
		val = (String) values.get(key);
		if (val != null && val.length() > 0)
			listener.owner.geometry.put(key, val);

		key = "spt";
		val = (String) values.get(key);
		if (val != null && val.length() > 0)
			listener.owner.geometry.put(key, val);
	}

	/**
	 * Each tapped entry opens an input dialog prefilled with its current value, with the key name
	 * shown as the message.
	 */
	protected void onEntryChanged(String key, String value)
	{
		show();
		InputDialog dialog = new GeometryMessageDialog(this, listener.owner.app, value, key);
		dialog.setNumeric(false, false);
		dialog.setTitle("Hard Disk Geometry");
		dialog.setMessage(key);
		dialog.setIcon(R.drawable.disk);
		dialog.show();
	}
}
