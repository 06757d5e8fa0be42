/*
 * Converts a hard-disk image to another format by running the bximage command with -mode=convert.
 * The constructor first records the paths of the mounted first and second disks, so the file
 * picker can refuse them as a source. Choosing a format radio button rewrites the extension of the
 * destination name. Ok validates the source, the destination and the format before runConvert
 * starts the command through the emulator.
 */
package lb.myapp.lbochs;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import app.myapp.ChoiceDialog;
import app.myapp.FilePickerDialog;

public class HdConvertDialog {
    Lbochs emulator;
    /**
     * Absolute paths of the mounted disks, or null when none is reported; they are compared as
     * plain strings with picked files.
     */
    String firstDiskPath, secondDiskPath;
    /**
     * Replaces the text after the last dot with the format's extension, or appends one when there
     * is no dot. Example: "new_win.img" with hdVmdk gives "new_win.vmdk", and "disk" gives
     * "disk.vmdk". Null, empty text and unknown ids return the name unchanged.
     */
    private String withExtension(String name, int id) { // hdFlat,hdGrowing,hdVmdk,hdVpc
        String ext;
        switch (id) {
            case R.id.hdFlat: ext = "img"; break;
            case R.id.hdGrowing: ext = "hd"; break;
            case R.id.hdVmdk: ext = "vmdk"; break;
            case R.id.hdVpc: ext = "vhd"; break;
            default: return name;
        }
        int p;
        if (name == null || name.length() == 0)
            return name;
        else if ((p = name.lastIndexOf(".")) == -1)
            return name + "." + ext;
        else
            return name.substring(0, p) + "." + ext;
    }
    private void runConvert(String src, String dst, int id) { // imgmode (flat,growing,vmware4,vpc)
        // For hdVpc this builds: bximage -mode=convert -imgmode=vpc -q src dst; from Ok, both
        // paths are already absolute.
        String[] cline = {
                "bximage", "-mode=convert", "-imgmode="+diskTypeName(id), "-q",
                src, dst
        };
        emulator.runCommandWithStatus(cline, "Conversion terminated", "Conversion is progress...\n(may be long)");
    }
    public HdConvertDialog(final Lbochs emulator) {
        this.emulator = emulator;
        // get mounted disks .. cannot "convert" that (always use full path name)
        StringBuffer firstDrive = new StringBuffer();
        // getHardDisk fills the buffer with the disk's name when it returns true; an empty name
        // leaves the path null.
        if (emulator.config.getHardDisk(firstDrive,null,null))
            if (firstDrive.length()>0) firstDiskPath=emulator.toAbsolutePath(firstDrive.toString());
        StringBuffer secondDrive = new StringBuffer();
        if (emulator.config.getSecondHardDisk(secondDrive,null,null))
            if (secondDrive.length()>0) secondDiskPath=emulator.toAbsolutePath(secondDrive.toString());

        final ChoiceDialog dialog = new ChoiceDialog(
        emulator, R.layout.hd_conv, "Convert Hard Disk",
        this.emulator.getResources().getDrawable(R.drawable.disk),
        new int[] { R.id.hdFlat,R.id.hdGrowing,R.id.hdVmdk,R.id.hdVpc,R.id.sourceHdDialogSearch,R.id.dialogOk } ) {
            protected void setupContent() {
            }
        };
        dialog.showWithListener(new ChoiceDialog.ButtonListener() {
            public boolean onButtonSelected(int buttonId) {
                switch (buttonId) {
                    case R.id.hdFlat:
                    case R.id.hdGrowing:
                    case R.id.hdVmdk:
                    case R.id.hdVpc: {
                        EditText dstName = ((EditText) dialog.findViewById(R.id.destHdName));
                        String name = dstName.getText().toString();
                        dstName.setText(withExtension(name, buttonId));
                        break;
                    }
                    case R.id.dialogOk: {
                        String src = ((EditText)dialog.findViewById(R.id.sourceHdPath)).getText().toString();
                        if (src.length()==0) { emulator.getNoticeDisplay().showError("Source path name is empty"); return false; }
                        String dst = ((EditText)dialog.findViewById(R.id.destHdName)).getText().toString();
                        if (dst.length()==0) { emulator.getNoticeDisplay().showError("Destination name is empty"); return false; }
                        src = emulator.toAbsolutePath(src);
                        File file = new File(src);
                        boolean ok;
                        // The source must be an existing file that is not a directory, and the
                        // destination must not exist, so a conversion never writes over a file.
                        ok = !file.isDirectory() && file.exists();
                        if (!ok) { emulator.getNoticeDisplay().showError("Source file does not exist:\n"+src); return false; }
                        dst = emulator.toAbsolutePath(dst);
                        file = new File(dst);
                        ok = !file.isDirectory() && !file.exists();
                        if (!ok) { emulator.getNoticeDisplay().showError("Destination file is invalid or already exists:\n"+dst); return false; }
                        // -1 means no format radio button is checked.
                        int id = ((RadioGroup)dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
                        if (id != -1)
                            runConvert(src,dst,id);
                        else
                            emulator.getNoticeDisplay().showError("Disk format not specified");
                        break;
                    }
                    case R.id.sourceHdDialogSearch: {
                        // The picker starts in the working directory and lists only the disk image
                        // extensions given below.
                        FilePickerDialog d = new FilePickerDialog(HdConvertDialog.this.emulator, new File(HdConvertDialog.this.emulator.getWorkingDir()));
                        d.setFileIcon(HdConvertDialog.this.emulator.getResources().getDrawable(R.drawable.disk));
                        d.setExtensions(new String[]{".hd", ".img", ".grw", ".vmdk", ".vdi", ".vhd" });
                        d.setSelectListener(new FilePickerDialog.FileSelectListener() {
                            public void onFileSelected(File file) {
                                String fileNameRel, fileNameAbs = file.getAbsolutePath();
                                // A mounted disk is rejected here. Otherwise the source box gets
                                // the relative path and the destination gets a suggested name; for
                                // example, picking win.img suggests new_win.img.
                                if (fileNameAbs.equals(firstDiskPath) || fileNameAbs.equals(secondDiskPath))
                                    emulator.getNoticeDisplay().showError("Sorry, disk is mounted:\n"+fileNameAbs);
                                else {
                                    fileNameRel = HdConvertDialog.this.emulator.toRelativePath(fileNameAbs);
                                    ((EditText)dialog.findViewById(R.id.sourceHdPath)).setText(fileNameRel);
                                    String destHdName = "new_" + file.getName();
                                    ((EditText)dialog.findViewById(R.id.destHdName)).setText(destHdName);
                                }
                            }
                        });
                        d.showDialog();
                        break;
                    }
                }
                // Every button, Ok included, returns false, even after a conversion has started.
                return false;
            }
        });
    }
    /**
     * Maps a format radio id to bximage's -imgmode value, for example hdVmdk to vmware4; unknown
     * ids give null.
     */
    String diskTypeName(int id) {
        switch (id) {
            case R.id.hdFlat: return "flat";
            case R.id.hdGrowing: return "growing";
            case R.id.hdVmdk: return "vmware4";
            case R.id.hdVpc: return "vpc";
            default: return null;
        }
    }
}
