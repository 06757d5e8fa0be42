/*
 * Input dialog for one keyboard delay that applies the value to the emulator at once and records
 * it in the owner's map and in the config.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.myapp.InputDialog;

class KeyboardDelayInputDialog extends InputDialog {
    /**
     * Lets "0" skip the range check, so it can stand for the default.
     */
    protected String validate(String text) { if (text.equals("0")) return null; else return super.validate(text); }
    public void onInputSubmitted(String inputText) {
        String val;
        if (key.equals("Serial Delay")) {
            // 0 is sent to the emulator as 250 (serial) or 100000 (paste), while the config keeps
            // the raw "0" and the map shows the substituted value.
            if (inputText.equals("0")) val = "250"; else val = inputText;
            JavaInterfaceLbochs.setParamNum("keyboard_mouse.keyboard.serial_delay", Integer.parseInt(val));
            owner.lbochs.config.setSerialDelay(inputText);
        } else {
            if (inputText.equals("0")) val = "100000"; else val = inputText;
            JavaInterfaceLbochs.setParamNum("keyboard_mouse.keyboard.paste_delay", Integer.parseInt(val));
            owner.lbochs.config.setPasteDelay(inputText);
        }
        owner.updateEntry(key, val);
        owner.lbochs.configChanged = true;
    }
    final KeyboardDelayEditDialog owner; final String key;
    KeyboardDelayInputDialog(KeyboardDelayEditDialog owner, Context ctx, String initialText, String key) {
        super(ctx, initialText);
        this.owner = owner; this.key = key;
    }
}
