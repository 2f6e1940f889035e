/*
 * Shows the app's start menu, a scrolling column of rows that lead to poets, search, bookmarks,
 * stars, notes, omen, biography, poesy and daily poem screens, each opened by calling
 * host.navigate with a route string and an arguments Bundle. Six of the nine rows first run
 * DbVerifier.VerifyTask, whose callback reaches a goto method that navigates only while the
 * fragment is active and the code equals "DC_VERIFY_OK" ignoring case. The poets row also runs
 * verifyDatabase first, which stores its result in the "dbVerify" preference. onCreateView binds
 * the views and plays the entrance animation, onViewCreated wires the listeners and schedules the
 * delayed count labels, and onPause with onViewStateRestored keeps the scroll offset.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.db.DbVerifier;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;

public class StartFragment extends BaseFragment {

    /**
     * Set in onAttach only when the context implements FragmentHost, and set back to null in
     * onDetach.
     */
    private FragmentHost host;
    /**
     * The menu rows are found in onCreateView and given listeners in onViewCreated, so they hold
     * views only once the view has been created.
     */
    private LinearLayout poetsButton;
    private LinearLayout searchButton;
    private LinearLayout bookmarksButton;
    private LinearLayout starsButton;
    private LinearLayout notesButton;
    private LinearLayout omenButton;
    private LinearLayout bioButton;
    private LinearLayout poesyButton;
    private LinearLayout dailyPoemButton;
    private ScrollView scrollView;
    /**
     * Saved in onPause and reapplied after onViewStateRestored, so the menu keeps its scroll
     * offset when the view comes back.
     */
    private int scrollPosition = 0;
    /**
     * The three count labels are filled by the update methods, which set them to GONE when the
     * count is zero or less.
     */
    private TextView bookmarkCountView;
    private TextView starCountView;
    private TextView noteCountView;

    /**
     * Notes, bookmarks and stars open without running the verify task, each with -1 and an empty
     * string as the target's arguments.
     */
    private void onNotesClick(View view) {
        host.navigate("AP_GOTO_NOTES", null, NotesFragment.createArguments(-1, ""));
    }

    /**
     * The verify task calls back later, so the fragment may be gone by then. Every goto method
     * checks isFragmentActive() before touching host.
     */
    private void gotoOmen(@NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            host.navigate("AP_GOTO_OMEN", null, null);
        }
    }

    /**
     * Posted from onViewStateRestored, so it runs after that callback returns, when the scroll
     * view has its content; it does nothing once the fragment is no longer active.
     */
    private void restoreScroll() {
        if (!isFragmentActive()) {
            return;
        }

        scrollView.smoothScrollTo(0, scrollPosition);
    }

    /**
     * Positive button of the failed-verification dialog: it copies the code that DBMain.verifyData
     * returned to the clipboard.
     */
    private void openDbCopy(String verifyCode, DialogInterface dialog, int which) {
        MainActivity.copyToClipboard((BaseActivity) requireActivity(), verifyCode);
    }

    /**
     * Neutral button of the same dialog; the dialog is not cancelable, so this button and the copy
     * button are its only ways to close.
     */
    private void exitApp(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * Takes no arguments, since the fragment reads nothing from a Bundle.
     */
    public static StartFragment newInstance() {

        return new StartFragment();
    }

    /**
     * Returns true at once when an earlier run stored "dbVerify" as true. Otherwise it runs
     * DBMain.verifyData on the calling thread and compares the result with "VERIFY_OK" ignoring
     * case, which is not the "DC_VERIFY_OK" code that the goto methods test.
     */
    private boolean verifyDatabase() {
        boolean isDbVerified = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("dbVerify", false);
        if (isDbVerified) {
            return true;
        }

        // The database is closed in finally even if verifyData throws; the exception still
        // reaches the click handler.
        String verifyCode;
        DBMain db = new DBMain(requireContext());
        try {
            verifyCode = db.verifyData();
        } finally {
            db.close();
        }

        // A failing result is stored as false, so the next call runs verifyData again instead of
        // returning early.
        isDbVerified = "VERIFY_OK".equalsIgnoreCase(verifyCode);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("dbVerify", isDbVerified).apply();
        // If the fragment has gone away during the check, the method returns false even when
        // verification passed, though the passing result has already been saved.
        if (isFragmentActive() && isAdded() && getActivity() != null) {
            if (!isDbVerified) {
                MainActivity.applyDialogBackground(requireContext());
                new AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.msg_db_verify_cap)
                        .setMessage(getString(R.string.msg_db_verify))
                        .setCancelable(false)
                        .setPositiveButton(R.string.msg_db_verify_copy, (dialog, which) -> openDbCopy(verifyCode, dialog, which))
                        .setNeutralButton(R.string.mnu_exit, (dialog, which) -> exitApp(dialog, which))
                        .show();
            }

            return isDbVerified;
        }

        return false;
    }

    /**
     * nameId is the "lastNameId" preference read in onViewCreated; the restore button is visible
     * only when it is positive.
     */
    private void onRestoreClick(long nameId, View view) {
        host.navigate("AP_GOTO_LINES", null, LinesFragment.newArgs(nameId, -1, "", false, false, false));
    }

    /**
     * The task runs asynchronously and hands its result code to gotoOmen when it finishes.
     */
    private void onOmenClick(View view) {
        new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoOmen(verifyCode)).execute();
    }

    private void gotoBio(@NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            // In single-poet mode it opens one biography built from -1 and MainActivity.appName;
            // otherwise it opens the biography list with no arguments.
            host.navigate(Nebesht.isSinglePoet() ? "AP_GOTO_BIO" : "AP_GOTO_BIO_LIST", null, Nebesht.isSinglePoet() ? BioFragment.createArguments(-1L, MainActivity.appName) : null);
        }
    }

    private void onBioClick(View view) {
        new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoBio(verifyCode)).execute();
    }

    private void gotoPoesy(@NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            host.navigate("AP_GOTO_POESY", null, null);
        }
    }

    private void onPoesyClick(View view) {
        new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoPoesy(verifyCode)).execute();
    }

    private void gotoDailyPoem(@NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            host.navigate("AP_GOTO_DAILY_POEM", null, null);
        }
    }

    private void onDailyPoemClick(View view) {
        new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoDailyPoem(verifyCode)).execute();
    }

    /**
     * Runs from a handler posted in onViewCredated. If "showBookmarkCount" is false it returns
     * without touching the label, so the label keeps the visibility set by the layout.
     */
    private void updateBookmarkCount() {
        if (!isFragmentActive()) {
            return;
        }

        boolean showBookmarkCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showBookmarkCount", true);
        if (!showBookmarkCount) {
            return;
        }

        // The bookmark database is opened and closed on each call, and the query runs on the main
        // thread.
        BookmarkDatabase bookmarkDb = new BookmarkDatabase(getContext());
        int bookmarkCount = bookmarkDb.getBookmarkCount();
        bookmarkDb.close();
        // The state is checked again after the query, before the label is written.
        if (isAdded() && getActivity() != null) {
            if (bookmarkCount > 0) {
                // A count of 12 shows as "(12)", with digits formatted by AppUtils.toLocalDigits.
                // Zero or less hides the label.
                bookmarkCountView.setText("(".concat(AppUtils.toLocalDigits(bookmarkCount)).concat(")"));
                bookmarkCountView.setVisibility(View.VISIBLE);
            } else {
                bookmarkCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works like updateBookmarkCount, but reads the star count and the "showStarCount" preference.
     */
    private void updateStarCount() {
        if (!isFragmentActive()) {
            return;
        }

        boolean showStarCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showStarCount", true);
        if (!showStarCount) {
            return;
        }

        BookmarkDatabase bookmarkDb = new BookmarkDatabase(getContext());
        int starCount = bookmarkDb.getStarCount();
        bookmarkDb.close();
        if (isAdded() && getActivity() != null) {
            if (starCount > 0) {
                starCountView.setText("(".concat(AppUtils.toLocalDigits(starCount)).concat(")"));
                starCountView.setVisibility(View.VISIBLE);
            } else {
                starCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works like updateBookmarkCount, but reads the note count and the "showNoteCount" preference;
     * it is the last of the three delayed updates.
     */
    private void updateNoteCount() {
        if (!isFragmentActive()) {
            return;
        }

        boolean showNoteCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showNoteCount", true);
        if (!showNoteCount) {
            return;
        }

        BookmarkDatabase bookmarkDb = new BookmarkDatabase(getContext());
        int noteCount = bookmarkDb.getNoteCount();
        bookmarkDb.close();
        if (isAdded() && getActivity() != null) {
            if (noteCount > 0) {
                noteCountView.setText("(".concat(AppUtils.toLocalDigits(noteCount)).concat(")"));
                noteCountView.setVisibility(View.VISIBLE);
            } else {
                noteCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * hasChild and poetId are read before the verify task starts and captured by its callback. A
     * poet with child titles opens the titles screen tagged "FRAG_TAG_POETS"; any other poet opens
     * the names list.
     */
    private void gotoTitlesOrNames(boolean hasChild, long poetId, @NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            if (hasChild) {
                host.navigate("AP_GOTO_TITLES", null, TitlesFragment.newArgs(poetId, "FRAG_TAG_POETS"));
            } else {
                host.navigate("AP_GOTO_NAMES", null, NamesFragment.createArguments(poetId, ""));
            }
        }
    }

    private void gotoPoets(@NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            host.navigate("AP_GOTO_POETS", null, null);
        }
    }

    /**
     * Checks the database in two stages: verifyDatabase runs synchronously and can stop the click,
     * then VerifyTask runs as it does for the other rows.
     */
    private void onPoetsClick(View view) {
        if (!isFragmentActive()) {
            return;
        }

        if (!verifyDatabase()) {
            return;
        }

        // In single-poet mode the poet id and its child-title check are read here, so the callback
        // can skip the poet list and go straight to titles or names.
        if (Nebesht.isSinglePoet()) {
            long poetId;
            boolean hasChild;
            DBMain db = new DBMain(getContext());
            // poetId and hasChild are each assigned once inside try, which keeps them effectively
            // final for the lambda below.
            try {
                poetId = db.getPoetId();
                hasChild = db.hasChildTitles(poetId);
            } finally {
                db.close();
            }

            new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoTitlesOrNames(hasChild, poetId, verifyCode)).execute();
        } else {
            new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoPoets(verifyCode)).execute();
        }
    }

    /**
     * Opens search with an empty query string.
     */
    private void gotoSearch(@NonNull String verifyCode) {
        if (!isFragmentActive()) {
            return;
        }

        if ("DC_VERIFY_OK".equalsIgnoreCase(verifyCode)) {
            host.navigate("AP_GOTO_SEARCH", null, SearchFragment.createArgs(""));
        }
    }

    /**
     * Only this handler and onPoetsClick check isFragmentActive before starting the task.
     */
    private void onSearchClick(View view) {
        if (!isFragmentActive()) {
            return;
        }

        new DbVerifier.VerifyTask((BaseActivity) requireActivity(), verifyCode -> gotoSearch(verifyCode)).execute();
    }

    /**
     * Opens bookmarks with no verification step, passing -1 and an empty string.
     */
    private void onBookmarksClick(View view) {
        host.navigate("AP_GOTO_BOOKMARKS", null, BookmarksFragment.createArguments(-1, ""));
    }

    private void onStarsClick(View view) {
        host.navigate("AP_GOTO_STARS", null, StarsFragment.newArgs(-1, ""));
    }

    @Override
    public void onPause() {
        super.onPause();

        // scrollView is assigned in onCreateView, so this relies on the view having been created.
        scrollPosition = scrollView.getScrollY();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The restore button is shown only when "showLastLine" is true (the default) and a
        // positive "lastNameId" is stored; the default of -1 hides it.
        boolean showLastLine = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showLastLine", true);
        long nameId = PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("lastNameId", -1);
        ImageButton btnRestore = view.findViewById(R.id.ib_fs_Restore);
        btnRestore.setVisibility(showLastLine && nameId > 0 ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden, and it keeps the nameId read when
        // the view was created.
        btnRestore.setOnClickListener(v -> onRestoreClick(nameId, v));

        poetsButton.setOnClickListener(v -> onPoetsClick(v));
        searchButton.setOnClickListener(v -> onSearchClick(v));
        bookmarksButton.setOnClickListener(v -> onBookmarksClick(v));
        starsButton.setOnClickListener(v -> onStarsClick(v));
        notesButton.setOnClickListener(v -> onNotesClick(v));
        omenButton.setOnClickListener(v -> onOmenClick(v));
        bioButton.setOnClickListener(v -> onBioClick(v));
        poesyButton.setOnClickListener(v -> onPoesyClick(v));
        dailyPoemButton.setOnClickListener(v -> onDailyPoemClick(v));

        // The three counts are read at 2, 3 and 4 times longAnimTime, so the database reads happen
        // one by one after the menu appears; with 400 ms they run at 800, 1200 and 1600 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> updateBookmarkCount(), 2L * MainActivity.longAnimTime);
        new Handler(Looper.getMainLooper()).postDelayed(() -> updateStarCount(), 3L * MainActivity.longAnimTime);
        new Handler(Looper.getMainLooper()).postDelayed(() -> updateNoteCount(), 4L * MainActivity.longAnimTime);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Posting makes restoreScroll run after the restored view state is applied and the scroll
        // view can scroll.
        scrollView.post(() -> restoreScroll());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Unlike TitlesFragment, a context that is not a FragmentHost is accepted and host stays
        // null.
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The name is set before super.onCreate so it is already available while the base class
        // runs.
        setScreenName("StartFragment");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).setTitleAnimated(getString(R.string.persian_poems), 2);
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);

        // The omen and poesy rows are hidden when Nebesht reports they are absent, and the
        // animation below skips them too, so the stagger index counts only the visible rows.
        rootView.findViewById(R.id.ll_fs_Omen).setVisibility(Nebesht.hasOmen() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_fs_Poesy).setVisibility(Nebesht.hasPoesy() ? View.VISIBLE : View.GONE);

        poetsButton = rootView.findViewById(R.id.ll_fs_Poets);
        searchButton = rootView.findViewById(R.id.ll_fs_Search);
        bookmarksButton = rootView.findViewById(R.id.ll_fs_Bookmarks);
        bookmarkCountView = rootView.findViewById(R.id.tv_fs_BookmarkCount);
        starsButton = rootView.findViewById(R.id.ll_fs_Stars);
        starCountView = rootView.findViewById(R.id.tv_fs_StarCount);
        notesButton = rootView.findViewById(R.id.ll_fs_Notes);
        noteCountView = rootView.findViewById(R.id.tv_fs_NoteCount);
        omenButton = rootView.findViewById(R.id.ll_fs_Omen);
        bioButton = rootView.findViewById(R.id.ll_fs_Bio);
        poesyButton = rootView.findViewById(R.id.ll_fs_Poesy);
        dailyPoemButton = rootView.findViewById(R.id.ll_fs_DailyPoem);

        if (Nebesht.isSinglePoet()) {
            ((TextView) rootView.findViewById(R.id.tv_fs_PoetsBtnCap)).setText(getString(R.string.works).concat(" ").concat(MainActivity.appName));
        }

        // The entrance animation plays once per activity: isSearchPending is set to true after the
        // first run, and later views show the rows without animation.
        if (!((MainActivity) requireActivity()).isSearchPending) {
            // With omen and poesy both present, the rows take indexes 1 to 9; with both absent,
            // daily poem gets index 7.
            int index = 1;
            MainActivity.animateViewSlide(poetsButton, true, index++);
            MainActivity.animateViewSlide(searchButton, true, index++);
            MainActivity.animateViewSlide(bookmarksButton, true, index++);
            MainActivity.animateViewSlide(starsButton, true, index++);
            MainActivity.animateViewSlide(notesButton, true, index++);
            if (Nebesht.hasOmen()) {
                MainActivity.animateViewSlide(omenButton, true, index++);
            }
            MainActivity.animateViewSlide(bioButton, true, index++);
            if (Nebesht.hasPoesy()) {
                MainActivity.animateViewSlide(poesyButton, true, index++);
            }
            MainActivity.animateViewSlide(dailyPoemButton, true, index);
            ((MainActivity) requireActivity()).isSearchPending = true;

            // The bird scales from nothing to full size around its centre, starting after the last
            // row's offset of index times shortAnimTime. OvershootInterpolator takes it past full
            // size before it settles.
            ScaleAnimation birdAppear = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            birdAppear.setDuration(MainActivity.longAnimTime);
            birdAppear.setStartOffset(index * MainActivity.shortAnimTime);
            birdAppear.setFillAfter(false);
            birdAppear.setInterpolator(new OvershootInterpolator());

            rootView.findViewById(R.id.iv_fs_Bird).startAnimation(birdAppear);
        }

        // onPause and onViewStateRestored read scrollView, so they depend on this assignment.
        scrollView = rootView.findViewById(R.id.sv_fs_Button);

        return rootView;
    }

    /**
     * Clearing host here is why the asynchronous callbacks check isFragmentActive before they
     * navigate.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
    }

}
