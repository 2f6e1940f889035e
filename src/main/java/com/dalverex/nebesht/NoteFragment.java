/*
 * Edits one note. onCreate reads the note id and an optional link from the arguments.
 * onViewCreated wires the buttons and either loads the stored note or starts a blank one. saveNote
 * then inserts or updates it through BookmarkDatabase. The fields nameId, nameOrder and topOrder
 * hold the note's link to a line; loadNote overwrites them from the stored note. The saved flag is
 * set after a save, a delete or a confirmed leave, so hasUnsavedChanges returns false on the
 * following onBackPressed instead of asking again.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.ui.AppUtils;

public class NoteFragment extends BaseFragment {
    /**
     * Set only when the attached context implements FragmentHost, and cleared in onDetach; used to
     * open the linked lines.
     */
    private FragmentHost host;
    /**
     * 0 means a new note. This value picks insert or update in saveNote, and it blocks delete when
     * below 1.
     */
    private long noteId;
    /**
     * Loaded only when noteId is above 0; saveNote and hasUnsavedChanges read it only in the
     * existing-note branch.
     */
    private Note note;
    private EditText titleInput;
    private EditText noteInput;
    private ImageButton linkButton;
    /**
     * Once true, hasUnsavedChanges returns false without comparing, so the next back press leaves
     * without a prompt.
     */
    private boolean saved = false;
    /**
     * Link target taken from the arguments; for an existing note, loadNote replaces it with the
     * stored value.
     */
    private long nameId = 0L;
	private long nameOrder = 0;
	private int topOrder = 0;

    /**
     * The arguments should come from newArguments so that onCreate finds the keys it reads.
     */
    public static NoteFragment newInstance(Bundle arguments) {
        NoteFragment f = new NoteFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Keys here must match those read in onCreate. noteId 0 opens a blank note; linkedNameId above
     * 0 makes onCreate fetch its order.
     */
    public static Bundle newArguments(long noteId, long linkedNameId, int linkedTopNodeOrder) {
        Bundle b = new Bundle();
        b.putLong("ARG_NOTE_ID", noteId);
		b.putLong("ARG_NAME_ID", linkedNameId);
		b.putInt("ARG_TOP_ORDER", linkedTopNodeOrder);
		return b;
    }

    /**
     * A disabled link is also drawn at half opacity, so the state is visible.
     */
    private void setLinkEnabled(boolean enabled) {
        linkButton.setEnabled(enabled);
        linkButton.setAlpha(enabled ? 1F : 0.5F);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) host = (FragmentHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setScreenName("NoteFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
			noteId = getArguments().getLong("ARG_NOTE_ID");
			nameId = getArguments().getLong("ARG_NAME_ID");
			topOrder = getArguments().getInt("ARG_TOP_ORDER");
			// The order is looked up only for a positive link id. NotesFragment passes -1 when
			// opening an existing note, so no database query runs in that case.
			if (nameId > 0) {
				DBMain dbMain = new DBMain(requireContext());
				try {
					// The finally block closes the database even if the lookup throws.
					nameOrder = dbMain.getNameOrder(nameId);
				} finally {
					dbMain.close();
				}
			}
		}
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleInput = view.findViewById(R.id.et_fn_Title);
        noteInput = view.findViewById(R.id.et_fn_Note);
        linkButton = view.findViewById(R.id.ib_fn_Link);
        linkButton.setOnClickListener(this::onLinkClicked);
        ImageButton shareButton = view.findViewById(R.id.ib_fn_Share);
        shareButton.setOnClickListener(this::onShareClicked);
        ImageButton printButton = view.findViewById(R.id.ib_fn_Print);
        // Printing is offered only on KitKat and later; below that, the button is removed from the
        // layout.
        printButton.setVisibility((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? View.VISIBLE : View.GONE);
        printButton.setOnClickListener(this::onPrintClicked);
        ImageButton deleteButton = view.findViewById(R.id.ib_fn_Delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        ImageButton pasteButton = view.findViewById(R.id.ib_fn_Paste);
        pasteButton.setOnClickListener(this::onPasteClicked);
        ImageButton copyButton = view.findViewById(R.id.ib_fn_Copy);
        copyButton.setOnClickListener(this::onCopyClicked);
        Button cancelButton = view.findViewById(R.id.btn_fn_Cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        Button saveButton = view.findViewById(R.id.btn_fn_Save);
        saveButton.setOnClickListener(this::onSaveClicked);

        // Load note data or set default.
        if (noteId > 0) {
            loadNote(noteId);
            ((MainActivity) requireActivity()).setTitleAnimated(note.getTitle(), 2);
        } else {
            setLinkEnabled(false);
            ((MainActivity) requireActivity()).setTitleAnimated(getString(R.string.note), 2);
        }
    }

    /**
     * Closes the database before touching any views. It copies the stored link fields over the
     * argument values, so the link dialog and saveNote use the stored link. The link button is
     * enabled only when the stored name id is above 0.
     */
    private void loadNote(long noteId) {
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getContext());
        try {
            note = bookmarkDatabase.getNote(noteId);
        } finally {
            bookmarkDatabase.close();
        }
        setLinkEnabled(note.getNameId() > 0);
        titleInput.setText(note.getTitle());
        noteInput.setText(note.getText());
        nameId = note.getNameId();
        nameOrder = note.getNameOrder();
        topOrder = note.getTopOrder();
    }

    /**
     * For a linked note, shows the link description followed by the breadcrumb for nameId, and
     * offers to jump to that line. Otherwise it shows a not-linked message.
     */
    private void onLinkClicked(@SuppressWarnings("unused") View view) {
        if (nameId > 0) {
            String linkText;
            DBMain dbMain = new DBMain(getContext());
            try {
                linkText = dbMain.getNameBreadcrumb(nameId);
            } finally {
                dbMain.close();
            }
            String msg = getString(R.string.msg_note_link_desc).concat("\n").concat(linkText);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(requireActivity());
            mBuilder.setMessage(msg);
            mBuilder.setPositiveButton(R.string.msg_goto_line, (dialog, which) -> onGotoLineConfirmed(dialog, which));
            mBuilder.setNegativeButton(R.string.msg_close, null);
            mBuilder.setCancelable(true);
            mBuilder.show();
        } else {
            ((MainActivity) requireActivity()).showMessage("", getString(R.string.msg_note_not_linked));
        }
    }

    private void onGotoLineConfirmed(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int i) {
        // Opens the lines screen at the linked name, using topOrder as the second argument.
        host.navigate("AP_GOTO_LINES", null, LinesFragment.newArgs(nameId, topOrder, "", false, false, false));
    }

    private void onSaveClicked(@SuppressWarnings("unused") View view) {
        saveNote();
    }

    private void onShareClicked(@SuppressWarnings("unused") View view) {
        // Both fields are trimmed, so whitespace alone counts as empty. Sharing needs either the
        // title or the text to be non-blank.
        String title = titleInput.getText().toString().trim();
        String note = noteInput.getText().toString().trim();
        if (title.isEmpty() && note.isEmpty()) {
            AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty, Snackbar.LENGTH_LONG);
            return;
        }
        ((MainActivity) requireActivity()).shareText(title, note);
    }

    private void onPrintClicked(@SuppressWarnings("unused") View view) {
        // Uses the same emptiness rule as sharing. For example, a title of spaces with an empty
        // text shows the empty-note snackbar.
        String title = titleInput.getText().toString().trim();
        String note = noteInput.getText().toString().trim();
        if (title.isEmpty() && note.isEmpty()) {
            AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty, Snackbar.LENGTH_LONG);
            return;
        }
        ((MainActivity) requireActivity()).printContent(title, note);
    }

    private void onDeleteClicked(@SuppressWarnings("unused") View view) {
        // A new, never-saved note has no row to delete, so the empty-note message is shown
        // instead.
        if (noteId < 1) {
            AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty, Snackbar.LENGTH_LONG);
            return;
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(requireActivity());
        mBuilder.setTitle(R.string.msg_warning);
        mBuilder.setMessage(R.string.msg_note_delete_confirm);
        mBuilder.setCancelable(false);
        mBuilder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
        mBuilder.setPositiveButton(R.string.msg_yes, (dialog, which) -> onDeleteConfirmed(dialog, which));
        mBuilder.show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, @SuppressWarnings("unused") int i) {
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getContext());
        // Deletes by noteId. This fragment does not check how many rows were removed.
        bookmarkDatabase.deleteNote(noteId);
        bookmarkDatabase.close();
        dialog.dismiss();
        // The note is gone, so leaving must not offer to save its edits.
        saved = true;
        requireActivity().onBackPressed();
    }

    @SuppressWarnings({"unused"})
    private void onPasteClicked(View view) {
        String clip = ((MainActivity)requireActivity()).getClipboardText();
        // A clipboard holding only whitespace is ignored. Otherwise the text is inserted at the
        // selection start and does not replace any selected text.
        if (!clip.trim().isEmpty()) {
            noteInput.getText().insert(noteInput.getSelectionStart(), clip);
        }
    }

    @SuppressWarnings({"unused"})
    private void onCopyClicked(View view) {
        // Copies only the body, untrimmed; the title is not copied.
        String text = noteInput.getText().toString();
        MainActivity.copyToClipboard((BaseActivity) requireActivity(), text);
    }

    private void onCancelClicked(@SuppressWarnings("unused") View view) {
        requireActivity().onBackPressed();
    }

    /**
     * The title is required and the text may be empty. The finally block closes the database on
     * every path, including the early return for an empty title.
     */
    private void saveNote() {
        long id;
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getContext());
        try {
            String noteTitle = titleInput.getText().toString().trim();
            String noteText = noteInput.getText().toString().trim();
            if (noteTitle.isEmpty()) {
                AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty_title, Snackbar.LENGTH_LONG);
                titleInput.requestFocus();
                return;
            }
            // A new note is inserted with the link values from the arguments and onCreate.
            if (noteId == 0) {
                id = bookmarkDatabase.insertNote(noteTitle, noteText, nameId, nameOrder, topOrder);
            } else {
                // An update keeps the stored note's name id and order. topOrder is the field,
                // which loadNote set from the same note.
                id = bookmarkDatabase.updateNote(noteId, noteTitle, noteText, note.getNameId(), note.getNameOrder(), topOrder);
            }
            // Any id below 1 is reported as a duplicate title, and the user stays on the screen to
            // rename it.
            if (id < 1) {
                AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_note_duplicate_title, Snackbar.LENGTH_LONG);
                titleInput.requestFocus();
            } else {
                // Must be set before onBackPressed so the host's check through hasUnsavedChanges
                // passes.
                saved = true;
                requireActivity().onBackPressed();
            }
        } finally {
            bookmarkDatabase.close();
        }
    }

    /**
     * An existing note counts as changed when its trimmed title or text differs from the stored
     * values. A new note counts as changed when either field is non-blank. For example, a stored
     * title "A" against an input of "A " is unchanged. The method returns true while the prompt is
     * open, and the prompt's buttons decide what happens next.
     */
    boolean hasUnsavedChanges() {
        String title = titleInput.getText().toString().trim();
        String note = noteInput.getText().toString().trim();
        boolean changed;
        if (noteId > 0) {
            changed = !(title.equals(this.note.getTitle()) && note.equals(this.note.getText()));
        } else {
            changed = !(title.isEmpty() && note.isEmpty());
        }
        if (saved) {
            AppUtils.hideKeyboard(noteInput);
            return false;
        }
        if (changed) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(requireContext());
            mBuilder.setTitle(R.string.msg_warning);
            mBuilder.setMessage(R.string.msg_note_unsaved);
            mBuilder.setCancelable(false);
            mBuilder.setNegativeButton(R.string.msg_no, (dialog, which) -> onLeaveConfirmed(dialog, which));
            mBuilder.setPositiveButton(R.string.msg_yes, (dialog, which) -> onSaveConfirmed(dialog, which));
            mBuilder.show();
            return true;
        } else {
            AppUtils.hideKeyboard(noteInput);
            return false;
        }
    }

    /**
     * Sets saved so that the repeated back press passes hasUnsavedChanges and discards the edits.
     */
    private void onLeaveConfirmed(DialogInterface dialog, @SuppressWarnings("unused") int i) {
        dialog.dismiss();
        saved = true;
        requireActivity().onBackPressed();
    }

    /**
     * If saving fails because the title is empty or a duplicate, the screen stays open and shows
     * the snackbar.
     */
    private void onSaveConfirmed(DialogInterface dialog, @SuppressWarnings("unused") int i) {
        dialog.dismiss();
        saveNote();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

}
