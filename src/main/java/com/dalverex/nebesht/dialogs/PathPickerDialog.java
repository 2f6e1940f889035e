/*
 * Lets the user browse folders below a root path and pick one, with a fade between folder
 * listings. onCreate resolves the starting folder, then changeDirectory fades the list out, calls
 * listDirectory to rebuild the entries and the path label, and fades back in. Tapping a folder
 * changes the shared currentPath and repeats that cycle; tapping a file only shows its full path
 * in the label. The Select button passes currentPath to the callback, and every dismissal posts a
 * task that hides the soft keyboard.
 */
package com.dalverex.nebesht.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.FileEntry;
import com.dalverex.nebesht.model.FileEntryComparator;
import com.dalverex.nebesht.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PathPickerDialog extends Dialog implements View.OnClickListener {
    private TextView pathLabel;
    private ListView listView;
    /**
     * entries is what the list shows: folderEntries followed by fileEntries, rebuilt by
     * listDirectory on each folder change.
     */
    private ArrayList<FileEntry> entries, folderEntries, fileEntries;
    /**
     * Absolute folder being shown; onEntryClicked changes it and Select hands it to the callback.
     */
    private String currentPath;
    private final String rootPath, title, selectLabel, cancelLabel, labelPrefix;
    private final Callback callback;

    public PathPickerDialog(Context context, Callback cb, String initialPath, String root, String dialogTitle, String selectBtn, String cancelBtn, String labelText) {
        super(context);
        callback = cb;
        title = dialogTitle;
        selectLabel = selectBtn;
        cancelLabel = cancelBtn;
        labelPrefix = labelText;
        currentPath = initialPath;
        rootPath = root;
    }

    /**
     * The new listing is built only when the fade-out ends, so the old entries stay visible while
     * fading and the new ones fade in from transparent.
     */
    private void changeDirectory(String path) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(listView, View.ALPHA, 1f, 0f);
        anim.setDuration(MainActivity.shortAnimTime);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                listDirectory(path);
                ObjectAnimator.ofFloat(listView, View.ALPHA, 0f, 1f)
                        .setDuration(MainActivity.shortAnimTime).start();
            }
        });
        // Clears any pending view animation on the list before the fade-out starts.
        listView.clearAnimation();
        anim.start();
    }

    /**
     * ".." moves currentPath to its parent folder; any other folder name is appended with a "/"
     * separator. For example, "/a/b" becomes "/a" on ".." or "/a/b/c" on "c".
     */
    private void onEntryClicked(AdapterView parent, View view, int position, long id) {
        String fileName = entries.get(position).getName();

        if (entries.get(position).isDirectory()) {
            if (fileName.equals("..")) {
                File parentDir = new File(currentPath);
                currentPath = parentDir.getParent();
            } else {
                currentPath += "/" + fileName;
            }

            changeDirectory(currentPath);
        } else {
            // A file tap leaves currentPath unchanged; the label shows the file's full path, and
            // the endsWith check skips setting the same path again on repeat taps.
            if (!pathLabel.getText().toString().endsWith(fileName)) {
                pathLabel.setText(currentPath.concat("/").concat(fileName));
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View rootView = this.getWindow().getDecorView().getRootView();
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * Hiding is posted to the main looper so it runs after the dismissal has been handled.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).post(this::hideKeyboard);
    }

    /**
     * All three lists are cleared first. A folder that can't be listed shows only the ".." entry,
     * so the user can still go up.
     */
    private void listDirectory(String pathName) {
        fileEntries.clear();
        folderEntries.clear();
        entries.clear();

        File pathFolder = new File(pathName);
        File[] list = pathFolder.listFiles();
        // Only folders and files found in a readable folder are added; folders and files are
        // sorted apart so folders are listed first.
        if (list != null && pathFolder.exists()) {
            for (File f : list) {
                if (f.isDirectory()) {
                    folderEntries.add(new FileEntry(true, f.getName(), 0));
                } else {
                    fileEntries.add(new FileEntry(false, f.getName(), f.length()));
                }
            }
            Collections.sort(folderEntries, new FileEntryComparator());
            Collections.sort(fileEntries, new FileEntryComparator());
        }

        // The up entry is left out only when pathName equals rootPath exactly as a string, which
        // keeps browsing from going above the root.
        if (!pathName.equals(rootPath)) {
            folderEntries.add(0, new FileEntry(true, "..", 0));
        }

        entries.addAll(folderEntries);
        entries.addAll(fileEntries);

        // A new adapter is built around the same entries list each time, so the list shows the
        // listing just built.
        FileListAdapter adapter = new FileListAdapter(this.getContext(), entries);
        listView.setAdapter(adapter);
        pathLabel.setText(labelPrefix.concat(" ").concat(pathName));
        pathLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Cancel dismisses without calling the callback; Select reports the folder in currentPath,
        // not any file shown in the label.
        if (R.id.btn_dpp_Cancel == view.getId()) {
            dismiss();
        } else if (R.id.btn_dpp_Select == view.getId()) {
            if (callback != null) {
                callback.onPathSelected(currentPath);
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        this.setContentView(R.layout.dialog_path_picker);

        this.findViewById(R.id.dialog_path_picker).setBackgroundColor(MainActivity.getBackgroundColor(this.getContext()));
        if (this.getWindow() != null) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.setTitle(title);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        // The lists must exist before changeDirectory, since listDirectory clears them on its
        // first run.
        entries = new ArrayList<>();
        fileEntries = new ArrayList<>();
        folderEntries = new ArrayList<>();

        this.pathLabel = this.findViewById(R.id.tv_dpp_Path);
        pathLabel.setVisibility(View.GONE);

        Button btnSelect = this.findViewById(R.id.btn_dpp_Select);
        btnSelect.setText(selectLabel);
        btnSelect.setOnClickListener(this);

        Button btnCancel = this.findViewById(R.id.btn_dpp_Cancel);
        btnCancel.setText(cancelLabel);
        btnCancel.setOnClickListener(this);

        // Picks the starting folder: an empty path means the root; an existing folder is used as
        // given (made absolute); an existing file gives its parent; a missing path gives its
        // parent if that exists, else the root. For example, an existing "/x/y/a.txt" starts in
        // "/x/y".
        if (currentPath.isEmpty()) {
            currentPath = rootPath;
        } else {
            File f = new File(currentPath);
            if (f.exists()) {
                currentPath = f.isDirectory() ? f.getAbsolutePath() : f.getParent();
            } else {
                if (f.getParentFile() != null) {
                    currentPath = f.getParentFile().exists() ? f.getParent() : rootPath;
                } else {
                    currentPath = rootPath;
                }
            }
        }

        // listView must be found before changeDirectory, since the fade animation targets it.
        listView = this.findViewById(R.id.lv_dpp_FilesFolders);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(parent, view, position, id));

        changeDirectory(currentPath);
        this.setOnDismissListener(this::onDialogDismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.windowBackground)));
        }
    }

    /**
     * Row adapter that reuses a recycled row view and its holder, so findViewById runs only when a
     * row is first inflated.
     */
    static class FileListAdapter extends ArrayAdapter<FileEntry> {
        private final Context context;
        private final ArrayList<FileEntry> entries;

        FileListAdapter(Context context, ArrayList<FileEntry> entries) {
            super(context, R.layout.item_file_row, entries);
            this.context = context;
            this.entries = entries;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View rowView = v;
            FileViewHolder viewHolder;
            if (null == rowView) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.item_file_row, parent, false);
                // configure view holder
                viewHolder = new FileViewHolder();
                viewHolder.nameView = rowView.findViewById(R.id.tv_ifr_Name);
                viewHolder.descView = rowView.findViewById(R.id.tv_ifr_Desc);
                viewHolder.iconView = rowView.findViewById(R.id.iv_ifr_Icon);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (FileViewHolder) rowView.getTag();
            }
            FileEntry fileEntry = entries.get(position);
            boolean isFolder = fileEntry.isDirectory();

            viewHolder.nameView.setText(fileEntry.getName());
            // The second line reads "Up" for the ".." entry, "Folder" for other folders, and the
            // formatted size for files.
            viewHolder.descView.setText(isFolder ? (fileEntry.getName().equals("..") ? "Up" : "Folder") : AppUtils.formatFileSize(fileEntry.getSize(), true));
            viewHolder.iconView.setImageResource(isFolder ? R.drawable.ic_file_folder : R.drawable.ic_file_file);

            return rowView;
        }
    }

    /**
     * Caches a row's child views and is stored in the row's tag for reuse.
     */
    private static class FileViewHolder {
        private TextView nameView, descView;
        private ImageView iconView;
    }

    public interface Callback {
        void onPathSelected(String path);
    }
}
