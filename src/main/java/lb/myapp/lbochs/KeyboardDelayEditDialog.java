/*
 * Map editor for the keyboard delay entries; KeyboardDelayInputDialog applies each edit as soon as
 * it is submitted.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.myapp.InputDialog;
import app.myapp.MapEditDialog;

class KeyboardDelayEditDialog extends MapEditDialog {
    final Lbochs lbochs;
    protected void onEntryChanged(String k, String value) {
        show();
        InputDialog d = new KeyboardDelayInputDialog(this, getContext(), value, k);
        d.setNumeric(false, false);
        // Serial Delay accepts 5 to 1000 and any other key 1000 to 500000; the input dialog also
        // accepts 0.
        if (k.equals("Serial Delay")) d.setRange(5,1000);
        else d.setRange(1000,500000);
        d.setTitle("Keyboard "+k);
        d.setMessage("microseconds (0=default)");
        d.setIcon(R.drawable.keyboard);
        d.show();
    }
    protected void onOk() {} // dummy
    KeyboardDelayEditDialog(Lbochs lbochs, Context ctx) {
        super(ctx); this.lbochs = lbochs;
    }
}
