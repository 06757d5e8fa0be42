/*
 * Runs the CD-ROM dialog for the first CD-ROM the emulator reports. The dialog shows the current
 * image path and the inserted/ejected state, and lets the user browse for an .iso or .cue image.
 * On Ok it writes the path and status back to the emulator parameters and to the saved config. The
 * whole flow starts from the constructor, and cdromPath carries the last chosen path between
 * button presses.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.ChoiceDialog;
import app.myapp.FilePickerDialog;

public class CdromSettings {

    Lbochs emulator;
    String cdromName, cdromPath;

    /**
     * Maps the status enum (0 ejected, 1 inserted) to its radio button id; radioIdToStatus maps
     * back. Any other value gives -1.
     */
    int statusToRadioId(int status) {
        switch (status) {
            case 0: return R.id.cdromEjected;
            case 1: return R.id.cdromInserted;
            default: return -1;
        }
    }

    int radioIdToStatus(int id) {
        switch (id) {
            case R.id.cdromEjected: return 0;
            case R.id.cdromInserted: return 1;
            default: return -1;
        }
    }

    public CdromSettings(final Lbochs emulator) {

        this.emulator = emulator;
        cdromName = JavaInterfaceLbochs.getFirstCdrom();
        // With no CD-ROM configured, only an error is shown and no dialog is built.
        if (cdromName==null) {
            this.emulator.getNoticeDisplay().showError("No CDROM configured");
            return;
        }
        // Both parameters are addressed by the device name plus a suffix, for example
        // "<name>.path" and "<name>.status".
        cdromPath = JavaInterfaceLbochs.getParamString(cdromName+".path");
        final int status = JavaInterfaceLbochs.getParamEnum(cdromName+".status");

        final ChoiceDialog dialog = new ChoiceDialog(
        emulator, R.layout.cdrom, "CD ROM",
        this.emulator.getResources().getDrawable(R.drawable.cdrom),
        new int[] { R.id.dialogOk, R.id.cdromDialogSearch, R.id.cdromDialogClearPath } ) {
            // Shows the path relative to the emulator's base and checks the radio button for the
            // current status.
            protected void setupContent() {
                ((EditText)findViewById(R.id.cdromPath)).setText(CdromSettings.this.emulator.toRelativePath(cdromPath));
                ((RadioButton)findViewById(statusToRadioId(status))).setChecked(true);
            }
        };
        dialog.showWithListener(new ChoiceDialog.ButtonListener() {
            public boolean onButtonSelected(int buttonId) {
                switch (buttonId) {
                    case R.id.cdromDialogClearPath:
                        ((EditText)dialog.findViewById(R.id.cdromPath)).setText("");
                        break;
                    case R.id.cdromDialogSearch: {
                        // The picker opens at the current path made absolute and lists only .iso
                        // and .cue files; a pick stores the absolute path but displays it
                        // relative.
                        FilePickerDialog d = new FilePickerDialog(CdromSettings.this.emulator, new File(CdromSettings.this.emulator.toAbsolutePath(cdromPath)));
                        d.setFileIcon(CdromSettings.this.emulator.getResources().getDrawable(R.drawable.cdrom));
                        d.setExtensions(new String[] { ".iso", ".cue" });
                        d.setSelectListener(new FilePickerDialog.FileSelectListener() {
                            public void onFileSelected(File file) {
                                cdromPath = file.getAbsolutePath();
                                ((EditText)dialog.findViewById(R.id.cdromPath)).setText(CdromSettings.this.emulator.toRelativePath(cdromPath));
                            }
                        });
                        d.showDialog();
                        break;
                    }
                    case R.id.dialogOk: {
                        String s = ((EditText)dialog.findViewById(R.id.cdromPath)).getText().toString();
                        int newStatus = radioIdToStatus(((RadioGroup)dialog.findViewById(R.id.cdromStatus)).getCheckedRadioButtonId());
                        // Only an inserted disc needs a path. A non-empty text is made absolute
                        // and must exist, and empty text is refused. An ejected drive is saved
                        // with whatever the box holds, including empty text.
                        if (newStatus==1) { // inserted
                            if (s.length()>0) {
                                s = emulator.toAbsolutePath(s);
                                File f = new File(s);
                                if (!f.exists()) {
                                    emulator.getNoticeDisplay().showError("File does not exist:\n"+s);
                                    return false;
                                }
                            }
                            if (s.length()==0) {
                                emulator.getNoticeDisplay().showError("File name is null");
                                return false;
                            }
                        }
                        // The path is stored relative in both the parameters and the config; both
                        // parameters are written before updateRuntimeOptions is called.
                        JavaInterfaceLbochs.setParamString(cdromName+".path", emulator.toRelativePath(s));
                        JavaInterfaceLbochs.setParamEnum(cdromName+".status", newStatus);
                        JavaInterfaceLbochs.updateRuntimeOptions();
                        emulator.config.setCdrom(emulator.toRelativePath(s),newStatus==1);
                        CdromSettings.this.emulator.openDrivesMenu();
                        // Returns true only after the settings are applied; validation errors and
                        // the other buttons return false.
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
