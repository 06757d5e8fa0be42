/*
 * Drives a file and folder picker built from a chain of AlertDialogs. The first showDialog call
 * lists the start folder. After that, each folder tap, mode flip or root switch relists through
 * navigateTo and then calls showDialog, which builds a fresh dialog from the shared entries and
 * currentDir. The listing keeps readable entries only, filtered by mode: folders only, one exact
 * file name, or a set of lowercase extensions, with folders always kept in the last two modes so
 * the user can descend. A chosen, confirmed or newly named file or folder goes to the
 * FileSelectListener, which must be set before the user can pick anything. The setters are read
 * when the list is filtered and the dialog is built, so they take effect on the next showDialog.
 */
package app.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerDialog {

    private final Activity activity;
    /**
     * Current listing in display order. The adapter and the row click handler both index into it
     * by position, and each relisting here is followed by a rebuilt dialog.
     */
    private FileEntry[] entries;
    /**
     * The dialog on screen. buildDialog replaces it with the new one and dismisses the previous
     * one.
     */
    private Dialog dialog;
    private Drawable dialogIcon;
    private Drawable fileIcon;
    private boolean directoriesOnly;
    private boolean creatable;
    private boolean toggleEnabled;
    private String[] extensions;
    private FileSelectListener selectListener;
    private CancelListener cancelListener;
    /**
     * True until the first showDialog has listed root. Later calls keep currentDir, so reopening
     * the picker returns to the last folder visited.
     */
    private boolean rootPending = true;
    private ListAdapter adapter;
    /**
     * Start folder, fixed by the constructor and also the prefix that relativePath strips.
     */
    private File root;
    private File currentDir;
    private String fileName;
    /**
     * rootLabels and roots are parallel arrays indexed by rootIndex. The negative button steps to
     * the next index, wrapping at the end.
     */
    private String[] rootLabels;
    private File[] roots;
    /**
     * With the single entry the constructor sets, (0 + 1) % 1 is 0, so the button always shows
     * that label and goes to the external storage root.
     */
    private int rootIndex;
    private String defaultName;
    /**
     * Static, so one folder icon is shared by every picker in the process. Null leaves folder rows
     * without an icon.
     */
    private static Drawable folderIcon;
    private boolean confirmOverwrite;

    public static void setFolderIcon(Drawable icon) {
        folderIcon = icon;
    }

    /**
     * A start that is not a folder is replaced by its parent, so /sdcard/notes.txt starts in
     * /sdcard. A null or nonexistent start falls back to the app's external files folder. Nothing
     * is listed until showDialog.
     */
    public FilePickerDialog(Activity act, File start) {
        activity = act;
        if (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        root = start == null || !start.exists() ? act.getExternalFilesDir(null) : start;
        rootLabels = new String[]{"Stor./"};
        roots = new File[]{Environment.getExternalStorageDirectory()};
    }

    /**
     * Turns a row name into a File under currentDir. The ".." row maps to the parent folder, which
     * exists whenever that row is listed because navigateTo adds it only for folders with a
     * parent.
     */
    private File resolve(String fileName) {
        if (fileName.equals("..")) {
            return currentDir.getParentFile();
        }
        return new File(currentDir, fileName);
    }

    /**
     * Sets currentDir before listing, so even a missing target becomes the current folder and then
     * shows an empty list with no ".." row.
     */
    private void navigateTo(File target) {
        currentDir = target;
        List<FileEntry> list = new ArrayList<>();
        if (target.exists()) {
            if (target.getParentFile() != null) {
                list.add(new FileEntry("..", true));
            }
            // The filter runs per name at list time, so it sees the mode fields as they stand when
            // navigateTo runs.
            String[] names = target.list(new FilenameFilter() {

                // Checks run in order. Unreadable entries are dropped, and folders-only mode keeps
                // just folders. A set fileName keeps folders plus that exact, case-sensitive name
                // and ignores extensions. Otherwise a name matches when its lowercased form ends
                // with any extension, so Notes.TXT passes for .txt, and folders always pass.
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    if (!f.canRead())
                        return false;
                    if (directoriesOnly)
                        return f.isDirectory();
                    if (fileName != null)
                        return (f.isDirectory() || name.equals(fileName));
                    boolean match = false;
                    if (extensions != null) {
                        for (String ext : extensions) {
                            if (name.toLowerCase().endsWith(ext)) {
                                match = true;
                                break;
                            }
                        }
                    } else {
                        match = true;
                    }
                    return (match || f.isDirectory());
                }
            });
            // list returns null when the folder cannot be read, leaving only the ".." row.
            if (names != null)
                for (String name : names) {
                    // isDirectory is recorded once here and reused by the sort and by row
                    // rendering.
                    list.add(new FileEntry(name, new File(currentDir, name).isDirectory()));
                }
            // A null comparator sorts by FileEntry.compareTo: ".." first, then folders, then
            // files, each group by case-sensitive name.
            Collections.sort(list, null);
        }
        entries = list.toArray(new FileEntry[]{});
    }

    /**
     * Prompts for one line of text, prefilled with defaultName with the cursor at its end. Ok
     * passes the text to onConfirm, and dismissing by back or an outside touch calls onCancelled
     * instead.
     */
    private abstract class NameDialog extends AlertDialog.Builder {
        private EditText input;

        public NameDialog(Context context, String defaultName) {
            super(context);
            input = new EditText(context);
            if (defaultName != null) {
                input.setText(defaultName);
                input.setSelection(input.length());
            }
            input.setMaxLines(1);
            setView(input);
            setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String name = input.getText().toString();
                    onConfirm(name == null ? "" : name);
                }

            });
            setMessage("Enter name");
        }

        public abstract void onConfirm(String name);

        public abstract void onCancelled();

        /**
         * AlertDialog.Builder.show builds through create, so the cancel hook is attached whether
         * callers use create or show.
         */
        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    onCancelled();
                }

            });
            return dialog;
        }
    }

    /**
     * Yes/No prompt whose two buttons share one listener that reports true only for the positive
     * button. A back press or outside touch reaches onCancelled rather than onResult.
     */
    private abstract class ConfirmOverwriteDialog extends AlertDialog.Builder {

        public ConfirmOverwriteDialog(Context context) {
            super(context);
            android.content.DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onResult(which == DialogInterface.BUTTON_POSITIVE);
                        }

                    };
            setPositiveButton("Yes", listener);
            setNegativeButton("No", listener);
            setMessage("File already exists. Confirm?");
        }

        public abstract void onResult(boolean b);

        public abstract void onCancelled();

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    onCancelled();
                }

            });
            return dialog;
        }
    }

    /**
     * Builds and shows a new dialog from the current fields on every call. The adapter wraps the
     * entries array as it is now, which is why each relisting is followed by another call here.
     */
    private Dialog buildDialog() {
        adapter = new ArrayAdapter<FileEntry>(activity,
                android.R.layout.select_dialog_item, entries) {

            // Both branches set the typeface and icon explicitly because rows can be recycled
            // through convertView. Without that, a reused folder row would keep its italic style
            // and folder icon.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                FileEntry fe = entries[position];
                textView.setText(fe.name);
                //set icon
                if (fe.isDirectory) {
                    // Folders get a trailing slash and italics, so docs shows as docs/.
                    textView.setText(textView.getText() + "/");
                    textView.setTypeface(null, Typeface.ITALIC);
                    if (folderIcon == null) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
                    }
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                    if (fileIcon == null) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
                    }
                }
                // Icon gap of 10 dp converted to pixels: a density of 1.5 gives 15.5, truncated to
                // 15.
                textView.setCompoundDrawablePadding((int) (10 * activity.getResources().getDisplayMetrics().density + 0.5f));
                return view;
            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            // A folder row relists and rebuilds in place. A file row goes to the listener, through
            // the overwrite prompt when confirmOverwrite is set, where No or cancel brings the
            // picker back.
            public void onClick(DialogInterface dialog, int which) {
                FileEntry fe = entries[which];
                final File file = resolve(fe.name);
                if (file.isDirectory()) {
                    navigateTo(file);
                    showDialog();
                } else {
                    if (confirmOverwrite) {
                        new ConfirmOverwriteDialog(activity) {

                            @Override
                            public void onResult(boolean b) {
                                if (b) {
                                    selectListener.onFileSelected(file);
                                } else {
                                    showDialog();
                                }
                            }

                            @Override
                            public void onCancelled() {
                                showDialog();
                            }

                        }.show();
                    } else {
                        selectListener.onFileSelected(file);
                    }
                }
            }
        });
        // In exact-name mode the title names the file sought; otherwise it shows the current
        // folder path.
        builder.setTitle(fileName != null ? "Please select file: " + fileName : currentDir.getPath());
        if (dialogIcon != null) {
            builder.setIcon(dialogIcon);
        }
        android.content.DialogInterface.OnClickListener listener;
        String label;
        // Folders-only mode returns the folder being viewed, not a row, as the choice.
        if (directoriesOnly) {
            label = "Choose Current";
            listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    selectListener.onFileSelected(currentDir);
                }
            };
            builder.setPositiveButton(label, listener);
        } else {
            // Create New appears only in file mode with creatable set. It asks for a name and
            // resolves it inside currentDir.
            if (creatable) {
                label = "Create New";
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        new NameDialog(activity, defaultName) {

                            @Override
                            public void onConfirm(String name) {
                                // An empty name does nothing, and the picker is not shown again.
                                if (name == null || name.length() == 0) {
                                    return;
                                }
                                try {
                                    // With extensions set, a name must end in one of them exactly.
                                    // Any other suffix after the last dot, or none, is replaced by
                                    // the first allowed one. With .txt and .csv, report.doc and
                                    // report both become report.txt and report.csv is kept. a.TXT
                                    // becomes a.txt because the comparison is case-sensitive
                                    // against the lowercased list.
                                    if (extensions != null) {
                                        int dot = name.lastIndexOf('.');
                                        String ext = null;
                                        String matched = null;
                                        if (dot != -1) {
                                            ext = name.substring(dot);
                                        }
                                        if (ext != null) {
                                            for (String s : extensions) {
                                                if (s.equals(ext)) {
                                                    matched = ext;
                                                    break;
                                                }
                                            }
                                        }
                                        // unknown extension: replace it with the first allowed one
                                        if (matched == null) {
                                            ext = extensions[0];
                                            if (dot != -1) {
                                                dot = name.lastIndexOf('.');
                                                name = name.substring(0, dot);
                                            }
                                            name += ext;
                                        }
                                    }
                                    final File file = new File(currentDir, name);
                                    // An existing name needs confirmation before it is reported.
                                    // No or cancel reopens the picker in the same folder.
                                    if (file.exists()) {
                                        new ConfirmOverwriteDialog(activity) {

                                            @Override
                                            public void onResult(boolean b) {
                                                if (b) {
                                                    selectListener.onFileSelected(file);
                                                } else {
                                                    showDialog();
                                                }
                                            }

                                            @Override
                                            public void onCancelled() {
                                                showDialog();
                                            }

                                        }.show();
                                    } else {
                                        // A new name is created on disk, as an empty file or a
                                        // folder by mode, before the listener is called.
                                        if (directoriesOnly) {
                                            file.mkdir();
                                        } else {
                                            file.createNewFile();
                                        }
                                        selectListener.onFileSelected(file);
                                    }
                                } catch (IOException e) {
                                }
                            }

                            @Override
                            public void onCancelled() {
                                showDialog();
                            }

                        }.show();
                    }

                };
                builder.setPositiveButton(label, listener);
            }
        }
        // Flipping the mode relists the same folder under the other filter and rebuilds. The
        // buttons and this label, which names the mode to switch to, then follow the new mode.
        if (toggleEnabled) {
            builder.setNeutralButton(directoriesOnly ? "Select Files" : "Select Directories", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    directoriesOnly = !directoriesOnly;
                    navigateTo(currentDir);
                    showDialog();
                }

            });
        }
        // The label names the root the button will switch to, not the current one.
        builder.setNegativeButton(rootLabels[(rootIndex + 1) % rootLabels.length], new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                rootIndex = (rootIndex + 1) % rootLabels.length;
                File f = roots[rootIndex];
                // A null root slot falls back to the external storage root.
                if (f == null) {
                    f = Environment.getExternalStorageDirectory();
                }
                navigateTo(f);
                showDialog();
            }

        });
        // The new dialog is shown before the previous one is dismissed, and the field points at
        // the new one from here on.
        Dialog oldDialog = dialog;
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Cancel is hooked only when a CancelListener is set. Dismissal goes through the outer
        // dialog field, which by then holds this dialog.
        if (cancelListener != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    cancelListener.onCancel();
                    FilePickerDialog.this.dialog.dismiss();
                }

            });
        }
        dialog.show();
        if (oldDialog != null) {
            oldDialog.dismiss();
        }
        return dialog;
    }

    /**
     * Row model for one listed name. Its natural order keeps ".." first and folders ahead of
     * files, and otherwise sorts by String.compareTo, so uppercase sorts before lowercase (B
     * before a).
     */
    private class FileEntry implements Comparable {

        String name;
        boolean isDirectory;

        FileEntry(String name, boolean isDir) {
            this.name = name;
            this.isDirectory = isDir;
        }

        public int compareTo(Object o) {
            if (!(o instanceof FileEntry)) {
                // Any object that is not an entry compares as equal.
                return 0;
            }
            FileEntry e = (FileEntry) o;
            if (e.name.equals("..") && e.isDirectory) {
                return 1;
            }
            if (name.equals("..") && isDirectory) {
                return -1;
            }
            if (isDirectory) {
                if (!e.isDirectory) {
                    return -1;
                }
            } else {
                if (e.isDirectory) {
                    return 1;
                }
            }
            return name.compareTo(e.name);
        }

    }

    public static interface FileSelectListener {

        public void onFileSelected(File f);

    }

    public static interface CancelListener {

        public void onCancel();
    }

    /**
     * Strips root plus a slash from an absolute path: with root /sdcard, /sdcard/docs/a.txt gives
     * docs/a.txt. Paths outside root come back absolute, and so does root itself, since its path
     * lacks the trailing slash.
     */
    public String relativePath(File f) {
        String prefix = root.getAbsolutePath();
        if (!prefix.endsWith("/")) prefix += "/";
        String path = f.getAbsolutePath();
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    public void setDirectoriesOnly() {
        directoriesOnly = true;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setSelectListener(FileSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Lowercases the caller's array in place. Entries should include the dot, like .txt, because
     * creation compares them with the suffix taken from the last dot.
     */
    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
        if (extensions != null) {
            for (int i = 0; i < extensions.length; i++) {
                extensions[i] = extensions[i].toLowerCase();
            }
        }
    }

    public void setToggleEnabled() {
        toggleEnabled = true;
    }

    public void setFileIcon(Drawable fileIcon) {
        this.fileIcon = fileIcon;
    }

    /**
     * Lists root only on the first call, then builds and shows a dialog for the current folder.
     */
    public void showDialog() {
        if (rootPending) {
            rootPending = false;
            navigateTo(root);
        }
        buildDialog();
    }

}
