/*
 * Lists the notes stored for one poet id. NotesLoader reads them from BookmarkDatabase off the
 * main thread and hands them to NoteAdapter. An item can be opened in NoteFragment through the
 * host, deleted after confirmation, or exported as text. Export on KitKat and later creates a
 * document whose result comes back through exportLauncher. Earlier versions pick a folder with
 * PathPickerDialog and write the file directly. exportNote fills exportText before either export
 * route, and the write step reads it later. The scroll position is saved in onPause and restored
 * after each load.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapter.NoteAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.PathPickerDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class NotesFragment extends BaseFragment {
    private FragmentHost host;
    /**
     * Registered in onCreate, because AndroidX requires result launchers to be registered before
     * the fragment starts.
     */
    private ActivityResultLauncher<Intent> exportLauncher;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private NoteAdapter adapter;
    /**
     * Indexed by adapter position in openNote, exportNote and deleteNote.
     */
    private ArrayList<Note> notes;
    private LinearLayoutManager layoutManager;
    /**
     * First visible item at pause, or -1 without a layout manager. Only values above 0 are
     * restored.
     */
    private int scrollPosition = 0;
    private long poetId = 0L;
    private String poetName = "";
    /**
     * Text of the note chosen by exportNote, kept until the export destination has been chosen.
     */
    private String exportText = "";

    public static NotesFragment newInstance(Bundle arguments) {
        NotesFragment f = new NotesFragment();
        f.setArguments(arguments);
        return f;
    }

    public static Bundle createArguments(long mPoetId, String mPoetName) {
        Bundle b = new Bundle();
        b.putLong("ARG_POET_ID", mPoetId);
        b.putString("ARG_POET_NAME", mPoetName);
        return b;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) host = (FragmentHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setScreenName("NotesFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            poetId = getArguments().getLong("ARG_POET_ID");
            poetName = getArguments().getString("ARG_POET_NAME");
        }
        ActivityResultContracts.StartActivityForResult exportResultContract = new ActivityResultContracts.StartActivityForResult();
        exportLauncher = registerForActivityResult(exportResultContract, this::onExportResult);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        String title = getString(R.string.notes);
        // The poet name is added in parentheses only when it is non-empty.
        String poet = poetName.isEmpty() ? "" : " (" + poetName + ")";
        ((MainActivity) requireActivity()).setTitleAnimated(title + poet, 2);
        return inflater.inflate(R.layout.fragment_notes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the adapter is built, so the adapter receives the fresh empty list. The
        // loaded notes arrive later through updateItems.
        loadNotes();
        recyclerView = view.findViewById(R.id.rv_fn_Notes);
        recyclerView.setHasFixedSize(true);
        emptyView = view.findViewById(R.id.tv_fn_Empty);
        adapter = new NoteAdapter(getActivity(), notes, this::openNote, this::onNoteDelete, this::onNoteExport);
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider decoration is added only when the drawable resolves.
        if (dividerDrawable != null) {
            dividerDecoration.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(dividerDecoration);
        }
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Long-press menu choices come back through onContextItemSelected, which handles item ids
        // 1 and 2.
        registerForContextMenu(recyclerView);
        FloatingActionButton fab = view.findViewById(R.id.fab_fn_New);
        fab.setOnClickListener(this::onAddNote);
    }

    private void loadNotes() {
        notes = new ArrayList<>();
        new NotesLoader((MainActivity) requireActivity(), this, poetId).execute();
    }

    /**
     * Posted to the main looper, so the scroll runs after the message that updated the adapter.
     */
    private void restoreScroll() {
        if (scrollPosition > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::scrollToSaved);
        }
    }

    private void scrollToSaved() {
        // The scroll runs later, so the fragment may already be inactive.
        if (!isFragmentActive()) return;
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    @SuppressWarnings({"unused"})
    private void onAddNote(View view) {
        // A note id of 0 and a link of 0 open a blank, unlinked note.
        host.navigate("AP_GOTO_NOTE", null, NoteFragment.newArguments(0, 0, 0));
    }

    private void onNoteExport(@SuppressWarnings("unused") View view, int position) {
        exportNote(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 means no row is selected; returning false lets other menu handlers try. Item 1
        // deletes, item 2 exports, and any other item goes to super.
        int position = adapter.getSelectedPosition();
        if (position == -1) {
            return false;
        }
        return switch (menuItem.getItemId()) {
            case 1 -> {
                onDeleteRequested(position);
                yield true;
            }
            case 2 -> {
                exportNote(position);
                yield true;
            }
            default -> super.onContextItemSelected(menuItem);
        };
    }

    @SuppressWarnings({"unused"})
    private void onNoteDelete(View view, int position) {
        onDeleteRequested(position);
    }

    private void onDeleteRequested(int position) {
        MainActivity.vibrate(requireContext());
        // The id and position are captured now, so the dialog callback uses them even if the
        // selection changes.
        long noteId = adapter.getItemId(position);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(requireActivity());
        mBuilder.setTitle(R.string.msg_warning);
        mBuilder.setMessage(R.string.msg_note_delete_confirm);
        mBuilder.setCancelable(false);
        mBuilder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
        mBuilder.setPositiveButton(R.string.msg_yes, (dialog, which) -> deleteNote(noteId, position, dialog, which));
        mBuilder.show();
    }

    /**
     * The list and adapter change only when at least one row was deleted. When the last note goes,
     * loadNotes runs again so the loader can show the empty view.
     */
    private void deleteNote(long noteId, int position, DialogInterface dialog, @SuppressWarnings("unused") int i) {
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getContext());
        int count = bookmarkDatabase.deleteNote(noteId);
        if (count >= 1) {
            notes.remove(position);
            adapter.notifyItemRemoved(position);
            if (notes.size() == 0) {
                loadNotes();
            }
        }
        bookmarkDatabase.close();
        dialog.dismiss();
    }

    /**
     * Builds the text as the title label, " : ", the title, a newline, the note label, " : ", the
     * text. A null entry gives an empty string. The MIME type comes from the generated .txt name.
     */
    private void exportNote(int position) {
        Note note = notes.get(position);
        exportText =
                note == null
                        ? ""
                        : getString(R.string.fn_note_title)
                        + " : "
                        + note.getTitle()
                        + "\n"
                        + getString(R.string.fn_note_note)
                        + " : "
                        + note.getText();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent =
                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(AppUtils.getMimeType(requireActivity(), Uri.parse(buildExportFileName())))
                            .putExtra("android.content.extra.SHOW_ADVANCED", true)
                            .putExtra(Intent.EXTRA_TITLE, buildExportFileName());
            try {
                exportLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                // No app can handle the create-document request, so a storage-access error is
                // shown.
                MainActivity.showSafError((AppCompatActivity) this.requireActivity());
            }
        } else {
            showFolderPicker();
        }
    }

    private void showFolderPicker() {
        new PathPickerDialog(
                requireActivity(),
                this::exportToFolder,
                "",
                Environment.getExternalStorageDirectory().toString(),
                getString(R.string.msg_path_picker_title),
                getString(R.string.msg_select),
                getString(R.string.msg_cancel),
                getString(R.string.msg_path_caption))
                .show();
    }

    /**
     * Joins the chosen folder and a generated file name. On success, the snackbar shows the full
     * path.
     */
    private void exportToFolder(String selectedPath) {
        String path = selectedPath + "/" + buildExportFileName();
        if (!writeFile(path, exportText)) {
            AppUtils.showSnackbar(
                    requireActivity().findViewById(android.R.id.content),
                    R.string.msg_export_error,
                    Snackbar.LENGTH_LONG);
        } else {
            AppUtils.showSnackbar(
                    requireActivity().findViewById(android.R.id.content),
                    getString(R.string.msg_export_done) + "\n" + path,
                    Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Writes only when the picker returned OK, the fragment is still active, and a URI came back.
     * A cancel does nothing.
     */
    private void onExportResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && isFragmentActive()) {
            Intent resultData = result.getData();
            if (resultData != null) {
                if (resultData.getData() != null) {
                    if (!writeToUri(resultData.getData(), exportText)) {
                        AppUtils.showSnackbar(
                                requireActivity().findViewById(android.R.id.content),
                                R.string.msg_export_error,
                                Snackbar.LENGTH_LONG);
                    } else {
                        AppUtils.showSnackbar(
                                requireActivity().findViewById(android.R.id.content),
                                getString(R.string.msg_export_done),
                                Snackbar.LENGTH_LONG);
                    }
                }
            }
        }
    }

    private String buildExportFileName() {
        // Locale.ENGLISH keeps the digits ASCII, and the pattern uses no colons or spaces, so the
        // name works as a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.ENGLISH);
        String currentDateAndTime = sdf.format(new Date());
        return "Nebesht_" + currentDateAndTime + ".txt";
    }

    /**
     * Replaces any existing file: it deletes it, creates it again, then writes. A failed delete or
     * create returns false, and any exception is swallowed, which also gives false.
     */
    private boolean writeFile(String newPath, String writeString) {
        boolean result = false;
        try {
            File newFile = new File(newPath);
            if (newFile.exists()) {
                if (!newFile.delete()) {
                    return result;
                }
            }
            if (!newFile.createNewFile()) {
                return result;
            }
            try (FileWriter fileWriter = new FileWriter(newFile)) {
                fileWriter.write(writeString);
                fileWriter.flush();
            }
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android. A null stream or an
     * inactive fragment leaves the result false. The stream is closed in the finally block.
     */
    private boolean writeToUri(Uri uri, String text) {
        boolean result = false;
        try {
            if (isFragmentActive()) {
                OutputStream outputStream = requireContext().getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    try {
                        outputStream.write(text.getBytes());
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    result = true;
                }
            }
        } catch (Exception exception) {
        }
        return result;
    }

    @SuppressWarnings({"unused"})
    private void openNote(View view, int position) {
        // Passing -1 as the link id makes NoteFragment skip its order lookup; loadNote then
        // supplies the stored link.
        host.navigate("AP_GOTO_NOTE", null, NoteFragment.newArguments(notes.get(position).getId(),-1,0));
    }

    @Override
    public void onPause() {
        // A value of 0 or -1 leaves restoreScroll idle, so the list opens at the top.
        scrollPosition = layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Holds the activity and fragment only weakly, so a pending load keeps neither of them alive.
     * poetId is copied, so the query does not read the fragment.
     */
    private static class NotesLoader extends BackgroundTask<Void, Void, ArrayList<Note>> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<NotesFragment> fragmentRef;
        private final long poetId;
        private Exception error = null;

        NotesLoader(MainActivity mActivity, NotesFragment mFragment, long mPoetId) {
            super();
            activityRef = new WeakReference<>(mActivity);
            fragmentRef = new WeakReference<>(mFragment);
            poetId = mPoetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity mActivity = activityRef.get();
            if (mActivity != null) {
                MainActivity.showLoading(mActivity, true, "");
            } else {
                // The task is cancelled when the activity has already been collected.
                cancel(true);
            }

        }

        @Override
        protected ArrayList<Note> doInBackground(Void... voids) {
            ArrayList<Note> res = null;

            // Any failure, including a collected activity, is stored in error for onPostExecute,
            // and the result stays null.
            try {
                MainActivity mActivity = activityRef.get();
                BookmarkDatabase db = new BookmarkDatabase(mActivity.getApplicationContext());
                try { res = db.getNotes(poetId); } finally { db.close(); }
            } catch (Exception e) {
                error = e;
            }
            return res;
        }

        /**
         * On success, it posts the adapter update to the main looper and then hides the loading
         * indicator. On failure, it hides the indicator, shows a fetch-error snackbar and opens a
         * bug report with the message and stack trace. Both steps need a live activity.
         */
        @Override
        protected void onPostExecute(final ArrayList<Note> noteArrayList) {
            MainActivity mActivity = activityRef.get();
            if (error == null) {
                NotesFragment mFragment = fragmentRef.get();
                if (null != mFragment) {
                    if (mFragment.isFragmentActive()) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            // The fragment can become inactive between posting and running; the
                            // fetch-error snackbar is shown instead of touching its views.
                            if (!mFragment.isFragmentActive()) {
                                MainActivity.showSnackbarResource(mActivity, R.string.msg_data_fetch_error);
                                return;
                            }

                            if (mFragment.emptyView != null) {
                                // The empty view is shown only when zero notes came back.
                                mFragment.emptyView.setVisibility(noteArrayList.size() == 0 ? View.VISIBLE : View.GONE);
                            }
                            mFragment.adapter.updateItems(noteArrayList);
                            mFragment.recyclerView.scheduleLayoutAnimation();
                            mFragment.restoreScroll();
                        });
                    }
                }
                if (mActivity != null) {
                    MainActivity.showLoading(mActivity, false, "");
                }
            } else if (mActivity != null) {
                MainActivity.showLoading(mActivity, false, "");

                MainActivity.showSnackbarResource(mActivity, R.string.msg_data_fetch_error);

                // Builds the report as the exception message, a newline, then the stack trace
                // frames as one bracketed list.
                String msg = error.getMessage() + "\n".concat(Arrays.toString(error.getStackTrace()));
                BugReportDialog.showReportDialog(mActivity, msg);
            }
        }
    }
}
