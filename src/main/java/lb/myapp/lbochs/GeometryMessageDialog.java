/*
 * Single-value input dialog for one geometry field: on submit it forwards its stored key and the
 * entered text to the owning geometry editor's updateEntry.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.myapp.InputDialog;

class GeometryMessageDialog extends InputDialog
{
	final HardDiskGeometryDialog owner;
	final String key;
	
	GeometryMessageDialog(HardDiskGeometryDialog _owner, Context context, String value, String key)
	{
		super(context, value);
		owner = _owner;
		this.key = key;
	}
	
	public void onInputSubmitted(String value)
	{
		owner.updateEntry(key, value);
	}
	
}
