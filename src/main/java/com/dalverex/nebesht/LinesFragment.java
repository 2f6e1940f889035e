/*
 * Shows one page of a poem's lines in a scrolling text view, loaded through LoadLinesTask, and
 * wires up a fixed toolbar, page navigation, a draggable floating toolbar and first-run hints.
 * loadLines cancels any running task and starts a new one built from the fragment's current poem
 * id, page index, query and display settings. The task writes the page metadata back into the
 * fragment's fields, and onLinesLoaded then fades the text in and updates the buttons from those
 * fields. Most display changes (text size, alignment, numbering, divider, page or poem change)
 * edit a field and call refreshLines, which posts a full reload. Text selection drives the
 * bookmark, meaning and web search tools, and lineIds with lineEnds map text offsets back to
 * stored line ids. Many callbacks are posted or delayed, so each one checks isFragmentActive()
 * again before it touches views.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.textclassifier.TextClassifier;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.controls.ScrollViewNebesht;
import com.dalverex.nebesht.controls.TextViewNebesht;
import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.model.LinesSpannableBuilder;
import com.dalverex.nebesht.model.PrintPage;
import com.dalverex.nebesht.ui.Analytics;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.SessionCounter;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The fields below are the shared state between the UI and LoadLinesTask: the task copies poem id,
 * page and display settings at construction and writes page metadata back after a load. Views are
 * bound in onViewCreated, and most handlers assume that has already happened.
 */
public class LinesFragment extends BaseFragment {
    /**
     * Set in onAttach only when the context implements FragmentHost and cleared in onDetach; the
     * note actions navigate through it.
     */
    private FragmentHost host;
    private TextViewNebesht textView;
    private ScrollViewNebesht scrollView;
    private LinearLayout pageNavLayout;
    private LinearLayout linesLayout;
    private RelativeLayout topBar;
    private RelativeLayout linesContainer;
    /**
     * Zero-based index of the page shown; the page label adds one, and every successful load
     * overwrites it with the index the result reports.
     */
    private int pageIndex = 0;
    /**
     * Total page count from the last load; it bounds the goto-page number and fills the "(1 - N)"
     * range in the sheet.
     */
    private int pageCount = 0;
    /**
     * Taken from the load result; gates onNextPageClick, the page-nav intro and the visibility of
     * the next-page label.
     */
    private boolean hasNextPage;
    /**
     * True when the loaded page index is above zero; gates onPrevPageClick and the previous-page
     * label.
     */
    private boolean hasPrevPage;
    /**
     * Belongs to the toolbar tour, not to loading: startToolbarTour creates it and a back press
     * during the tour cancels it. Each LoadLinesTask keeps its own signal.
     */
    private CancellationSignal cancellationSignal;
    private int[] lineIds;      // id of each line
    private int[] lineEnds;     // text offset where each line ends
    //-- line pager
    private TextView pageInfoView;
    private TextView prevPageView;
    private TextView nextPageView;
    //-- float menu items
    private FrameLayout floatToolbar;
    //-- main toolbar items
    private int toolbarMode = 1; // 1: toolbar on top, 2: toolbar at bottom
    private LinearLayout toolbarLayout;
    private ImageButton replaceButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton copyButton;
    private ImageButton shareButton;
    private ImageButton imageButton;
    private ImageButton starButton;
    private ImageButton noteButton;
    private ImageView introIcon;
    /**
     * Set from the result's poet id and passed first to addFavorite and addBookmark.
     */
    private long linkId = 0;
    /**
     * Title id from the last load, passed to setTitleWithId together with the breadcrumb title.
     */
    private long pageId = 0;
    private String title;       // contains breadcrumb + title
    private String bookTitle;
    private LoadLinesTask loadTask;
    /**
     * nameId is the poem shown; nextId and prevId are its neighbours from the last load, set to -1
     * in onCreate so the neighbour buttons stay disabled until a load succeeds.
     */
    private long nameId = 0, nextId = 0, prevId = 0;
    /**
     * Search text from the arguments, or a bookmark target of the form
     * "FRAG_TAG_BOOKMARKS;lineId;offset" that replaceLinesText splits on ';'.
     */
    private String query;
    /**
     * When true, the next text replacement scrolls to the query instead of the saved scroll
     * position; page and poem changes and bookmark saves clear it.
     */
    private boolean gotoQuery;
    /**
     * Passed to the load and to DBMain.buildSearchRegex to choose exact or loose matching.
     */
    private boolean exactMatch;

    private ImageView bookmarkIcon;  // bookmark hint icon
    private boolean initialized;    // when false, the next resume does not reload the lines
    private boolean newPoem;        // a new poem is shown: remember it and play the bookmark hint
    private int savedScroll = -1;   // y scroll coordinate to return to after the lines are reloaded
    //-- float toolbar items
    private ImageButton fullscreenButton;
    private ImageButton printButton;
    private ImageButton meanButton;
    private ImageButton webSearchButton;
    private ImageButton textSizeUpButton;
    private ImageButton textSizeDownButton;

    private ImageButton scrollTopButton;
    private ImageButton scrollBottomButton;
    private ImageButton bookmarkButton;
    private ImageButton alignButton;
    private ImageButton numerationButton;
    private ImageButton dividerButton;
    private ImageButton textColorButton;

    /**
     * Read from the "linesAlign" preference; onAlignClick toggles it between 0 and 1, and 0 shows
     * the centre-align icon.
     */
    private int alignMode;
    private boolean numerationEnabled;
    private boolean dividerEnabled;
    private ImageButton moveButton;
    private ImageButton backButton;

    /**
     * A value above zero means the poem already has a bookmark; it decides between add and update
     * in onBookmarkClick and picks the bookmark icon.
     */
    private long bookmarkId = 0;
    /**
     * Above zero means the poem is a favourite; onStarClick uses it to choose between adding and
     * asking to remove.
     */
    private long favoriteId = 0;
    /**
     * Above zero means a note exists and onNoteClick opens it; otherwise it offers to create one.
     */
    private long noteId = 0;
    /**
     * Passed only to the load that follows creation; a successful load resets it to -1, so later
     * reloads pass -1 instead of the argument's order.
     */
    private int order = -1;

    private boolean fullscreen = false;
    /**
     * One-shot skip for the pending auto-hide: a drag sets it false so the next scheduled hide
     * does nothing, and hideFloatToolbarAfterDelay sets it back to true.
     */
    private boolean hideFloatToolbar = true;
    /**
     * Kept in a field so toggleFloatToolbar can remove this exact Runnable from the toolbar's
     * queue before posting it again.
     */
    private final Runnable hideFloatToolbarTask = this::hideFloatToolbarAfterDelay;
    /**
     * Distance from the touch point to the toolbar's corner at ACTION_DOWN, added to raw touch
     * positions while dragging so the toolbar does not jump under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    private boolean floatToolbarEnabled = true;
    /**
     * Auto-hide delay in milliseconds; onResume sets it to -1 when auto-hide is off, which
     * toggleFloatToolbar treats as never hide.
     */
    private int floatAutoHideDelay = 4 * 1000;

    /**
     * Time the floating toolbar was last shown; onLinesClick ignores taps within 750 ms of it.
     */
    private long lastTapTime;

    /**
     * true while the intro tour of the toolbar buttons is shown
     */
    private boolean introRunning = false;

    /**
     * Builds one poem page off the UI flow and hands the spannable back to the fragment. Every
     * input except the view measurements is copied at construction, so later changes to the
     * fragment fields do not affect a task already running.
     */
    private static class LoadLinesTask extends BackgroundTask<Void, Void, Spannable> {
        /**
         * Weak references let a finished or abandoned screen go away while the task still exists;
         * a null get() means the screen is gone and the task skips or cancels its work.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<LinesFragment> fragmentRef;
        /**
         * Any exception from doInBackground is stored here, and onPostExecute takes the error
         * branch when it is set.
         */
        private Exception error = null;
        /**
         * Each task owns a fresh signal that is passed to getPoemPage, so cancelling one load
         * never touches another load's query.
         */
        private final CancellationSignal cancellationSignal;
        private final long nameId;
        private final int order;
        private final int pageIndex;
        private final String query;
        private final boolean exactMatch;
        private final boolean numerationEnabled;
        private final boolean dividerEnabled;
        private final int alignMode;
        /**
         * Measured in onPreExecute from the text view, so the page is laid out for the width and
         * size the view has at that moment.
         */
        private int lineWidth;
        private float textSize;

        LoadLinesTask(MainActivity a, LinesFragment f,
                      long nameId, int order, int pageIndex, String query, boolean exactMatch,
                      boolean numerationEnabled, boolean dividerEnabled, int alignMode) {
            this.activityRef = new WeakReference<>(a);
            this.fragmentRef = new WeakReference<>(f);
            this.cancellationSignal = new CancellationSignal();
            this.nameId = nameId;
            this.order = order;
            this.pageIndex = pageIndex;
            this.query = query;
            this.exactMatch = exactMatch;
            this.numerationEnabled = numerationEnabled;
            this.dividerEnabled = dividerEnabled;
            this.alignMode = alignMode;
        }

        /**
         * Fires the database cancellation signal first so getPoemPage can stop early, then marks
         * the task cancelled so doInBackground's isCancelled() check skips writing fragment
         * fields.
         */
        private void cancelAndFinish(boolean mayInterruptIfRunning) {
            if (!cancellationSignal.isCanceled()) {
                try {
                    cancellationSignal.cancel();
                } catch (OperationCanceledException e) {
                    // nop
                }
            }
            // After this call isCancelled() returns true, which is the check that keeps a stale
            // load from overwriting the state of the load that replaced it.
            cancel(mayInterruptIfRunning);
        }

        @Override
        protected Spannable doInBackground(Void... voids) {
            // Starts as an empty builder so the error and cancel paths still have text to return
            // when an exception comes before getPoemPage.
            LinesSpannableBuilder result = new LinesSpannableBuilder();
            DBMain db = null;
            BookmarkDatabase bk = null;
            try {
                MainActivity a = activityRef.get();
                if (a == null) {
                    throw new RuntimeException("doInBackground, activity is null!");
                }
                // Both databases are closed in the finally block on every path, including the
                // exceptions thrown below for a missing activity or fragment.
                db = new DBMain(a.getApplicationContext());
                bk = new BookmarkDatabase(a.getApplicationContext());
                // The poem's stored bookmarks are passed into the page build so they can be
                // reflected in the returned spannable.
                ArrayList<Bookmark> bookmarks = bk.getPoemBookmarks(nameId);
                result = db.getPoemPage(nameId, order, query, exactMatch,
                        numerationEnabled, dividerEnabled, alignMode,
                        lineWidth, textSize, pageIndex,
                        bookmarks, cancellationSignal);
                LinesFragment f = fragmentRef.get();
                if (f == null) {
                    throw new RuntimeException("doInBackground, fragment is null!");
                }
                // A cancelled load leaves the fields to the newer load that cancelled it.
                if (isCancelled()) {
                    return result.getText();
                }
                // Page metadata is copied into the fragment here; onLinesLoaded and the toolbar
                // handlers read these fields once the text is shown.
                f.pageId = result.getTitleId();
                f.title = result.getBreadcrumb();
                f.bookTitle = result.getNameDesc();
                f.linkId = result.getPoetId();
                f.nextId = result.getNextNameId();
                f.prevId = result.getPrevNameId();
                f.pageIndex = result.getPageIndex();
                f.pageCount = result.getPageCount();
                f.hasNextPage = result.hasNextPage();
                // Derived from the index rather than a flag: index 0 gives false and index 2 gives
                // true.
                f.hasPrevPage = result.getPageIndex() > 0;
                // lineEnds and lineIds come from the same result and share their indexing;
                // locateLine and scrollToBookmark rely on entry i of each describing the same
                // line.
                f.lineEnds = result.getLineEnds();
                f.lineIds = result.getTOrders();
                // load bookmarks and notes status
                f.bookmarkId = bk.getBookmarkId(nameId);
                f.favoriteId = bk.getFavoriteId(nameId);
                f.noteId = bk.getNoteId(nameId);
                f.order = -1;
            } catch (Exception e) {
                // The partial text is still returned, but onPostExecute sees the error and shows
                // the failure path instead of the text.
                error = e;
                return result.getText();
            } finally {
                if (bk != null) bk.close();
                if (db != null) db.close();
            }
            return result.getText();
        }

        @Override
        protected void onPostExecute(final Spannable text) {
            final MainActivity a = activityRef.get();
            // On success the text swap is posted to the main looper and the intro check follows
            // ANIM_STEP later, so the hints start after the new text has begun fading in.
            if (error == null) {
                LinesFragment f = fragmentRef.get();
                if (f != null && f.isFragmentActive()) {
                    new Handler(Looper.getMainLooper()).post(() -> f.onLinesLoaded(text));

                    // display intro
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                            f.showIntroHints(), MainActivity.ANIM_STEP);
                }
                if (a != null) {
                    // The loading indicator is hidden even when the fragment is gone, as long as
                    // the activity still exists.
                    MainActivity.showLoading(a, false, "");
                }
            } else {
                // The toolbar and page navigation disabled in onPreExecute are enabled again.
                LinesFragment f = fragmentRef.get();
                if (f != null && f.isFragmentActive()) {
                    setViewTreeEnabled(f.toolbarLayout, true);
                    setViewTreeEnabled(f.pageNavLayout, true);
                }
                if (a != null) {
                    MainActivity.showLoading(a, false, "");
                    MainActivity.showSnackbarResource(a, R.string.msg_data_fetch_error);
                    // The bug report carries the exception message and its stack trace as one
                    // string.
                    BugReportDialog.showReportDialog(a, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the loading indicator has to be
            // hidden here.
            super.onCancelled();
            MainActivity a = activityRef.get();
            if (a != null) {
                MainActivity.showLoading(a, false, "");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity a = activityRef.get();
            if (a != null) {
                // With no activity there is nothing to show the result in, so the task cancels
                // itself before any work.
                MainActivity.showLoading(a, true, "");
            } else {
                cancel(true);
            }
            LinesFragment f = fragmentRef.get();
            if (f != null && f.isFragmentActive()) {
                // The placeholder text replaces the old page at once, so stale lines are not shown
                // while the new page loads.
                f.textView.setText(R.string.msg_lines_loading, TextView.BufferType.SPANNABLE);
                // The toolbar and page navigation stay disabled until onLinesLoaded, or a failed
                // load, enables them again. This stops a page change or tool click from acting on
                // stale line data.
                setViewTreeEnabled(f.toolbarLayout, false);
                setViewTreeEnabled(f.pageNavLayout, false);
                // Width available to the text, view width minus both paddings; for example 1080 -
                // 24 - 24 = 1032 pixels, which getPoemPage receives with the text size.
                lineWidth = f.textView.getWidth() - f.textView.getPaddingLeft() - f.textView.getPaddingRight();
                textSize = f.textView.getTextSize();
            } else {
                // A fragment that is gone or inactive cancels the task before doInBackground runs.
                cancel(true);
            }
        }
    }

    /**
     * Consumes the back press step by step: it stops a running tour first, then leaves fullscreen,
     * then closes the floating toolbar. Only when none apply does it cancel the load and return
     * false so the caller can handle the back press.
     */
    boolean handleBackPressed() {
        if (this.introRunning) {
            if (this.cancellationSignal != null) {
                // This is the tour's signal from startToolbarTour, not a load signal.
                this.cancellationSignal.cancel();
            }
            this.introRunning = false;
            return true;
        }
        if (this.fullscreen) {
            fullscreen = false;
            setFullscreen(false);
            return true;
        }
        if (this.floatToolbar.isShown()) {
            toggleFloatToolbar();
            return true;
        }
        // Leaving the screen stops any pending load so it cannot write into this fragment
        // afterwards.
        cancelLoadTask();
        return false;
    }

    /**
     * Safe to call with no task; it always hides the loading indicator, even when nothing was
     * running.
     */
    void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancelAndFinish(true);
        }
        MainActivity.showLoading((AppCompatActivity) requireActivity(), false, "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences are read on every resume, so changes made in settings apply when the user
        // returns.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int fontSize = sharedPreferences.getInt("fontSize", 2);
        int textColor = sharedPreferences.getInt("linesTextColor",
                ContextCompat.getColor(requireContext(), R.color.textPrimary));
        float lineSpacing = sharedPreferences.getFloat("linesLineSpace", 1.5f);
        this.floatToolbarEnabled = sharedPreferences.getBoolean("floatToolbarEnable", true);
        boolean floatToolbarAutoHide = sharedPreferences.getBoolean("floatToolbarAutoHide", false);
        // The stored value is in seconds, so a preference of 4 gives 4000 ms; it is then replaced
        // by -1 when auto-hide is off.
        this.floatAutoHideDelay = sharedPreferences.getInt("floatToolbarAutoHideDelay", 4) * 1000;
        if (!floatToolbarAutoHide) {
            this.floatAutoHideDelay = -1;
        }

        this.numerationEnabled = sharedPreferences.getBoolean("linesNumeration", false);
        this.dividerEnabled = sharedPreferences.getBoolean("linesDivider", true);
        this.alignMode = sharedPreferences.getInt("linesAlign", 0);

        // set up text size pref and color
        switch (fontSize) {
            case 1:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSmall));
                break;

            case 3:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textLarge));
                break;

            case 2:
            default:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textMedium));
        }
        textView.setTextColor(textColor);
        // Only the multiplier is applied, with no extra added spacing; the default 1.5 spaces
        // lines at one and a half times their height.
        textView.setLineSpacing(0, lineSpacing);

        // load lines
        if (this.initialized) {
            // reload lines
            this.newPoem = false;
            refreshLines(MainActivity.ANIM_STEP);
        } else {
            this.initialized = true;
        }
    }


    @Override
    public void onPause() {
        // Stored so a reload on resume can return to the same place; replaceLinesText only uses
        // values above zero.
        this.savedScroll = scrollView.getScrollY();
        super.onPause();
    }

    long getNameId() {
        return this.nameId;
    }

    /**
     * The keys must match the ones read in onCreate. addBookmark ends up in newPoem.
     */
    public static Bundle newArgs(long nameId, int order, String searchQuery,
                                 boolean gotoQuery, boolean exactMatch,
                                 boolean addBookmark) {
        // order and the flags go in as given; onCreate reads them back with the same keys.
        Bundle b = new Bundle();
        b.putLong("ARG_NAME_ID", nameId);
        b.putInt("ARG_ORDER", order);
        b.putString("ARG_QUERY", searchQuery);
        b.putBoolean("ARG_GOTO_QUERY", gotoQuery);
        b.putBoolean("ARG_EXACT", exactMatch);
        b.putBoolean("ARG_ADD_BOOKMARK", addBookmark);
        return b;
    }

    public static LinesFragment newInstance(Bundle args) {
        LinesFragment f = new LinesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // find UI
        this.linesContainer = v.findViewById(R.id.rl_fl_Lines);
        this.topBar = v.findViewById(R.id.rl_fl_TopBar);
        this.toolbarLayout = v.findViewById(R.id.ll_fl_Toolbar);
        // Toolbar buttons stay disabled until onLinesLoaded enables them, so no action runs
        // against lineIds or lineEnds before the first load fills them.
        setViewTreeEnabled(this.toolbarLayout, false);
        setViewTreeEnabled(this.pageNavLayout, false);

        nextButton = v.findViewById(R.id.ib_fl_Next);
        nextButton.setOnClickListener(this::onNextPage);
        prevButton = v.findViewById(R.id.ib_fl_Prev);
        prevButton.setOnClickListener(this::onPrevPage);

        copyButton = v.findViewById(R.id.ib_fl_Copy);
        copyButton.setOnClickListener(this::onCopyClick);
        shareButton = v.findViewById(R.id.ib_fl_Share);
        shareButton.setOnClickListener(this::onShareClick);
        imageButton = v.findViewById(R.id.ib_fl_Image);
        imageButton.setOnClickListener(this::onImageClick);
        starButton = v.findViewById(R.id.ib_fl_Star);
        starButton.setOnClickListener(this::onStarClick);
        noteButton = v.findViewById(R.id.ib_fl_Note);
        noteButton.setOnClickListener(this::onNoteClick);
        this.introIcon = v.findViewById(R.id.ib_fl_Intro);
        this.introIcon.setVisibility(View.GONE);
        introIcon.setOnClickListener(this::onIntroClick);
        this.bookmarkIcon = v.findViewById(R.id.iv_fl_Bookmark);
        this.bookmarkIcon.setAlpha(0f);
        replaceButton = v.findViewById(R.id.ib_fl_Replace);
        replaceButton.setOnClickListener(this::onReplaceClick);
        this.linesLayout = v.findViewById(R.id.ll_fl_Lines);

        this.scrollView = v.findViewById(R.id.sv_fl_Lines);
        textView = v.findViewById(R.id.tv_fl_Lines);
        // On Android O and later the no-op classifier turns off smart text classification, so
        // selection stays as the user drags it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.setTextClassifier(TextClassifier.NO_OP);
        }
        textView.setText(R.string.msg_lines_loading, TextView.BufferType.SPANNABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Available only from Android M; the callback empties the system selection menu but
            // returns true so selection handles stay, and it opens the floating toolbar in place
            // of the menu.
            textView.setCustomSelectionActionModeCallback(new ActionMode.Callback2() {
                // disable default contextual menu but keep selection functional, show float menu
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    if (floatToolbar.getVisibility() != View.VISIBLE) {
                        toggleFloatToolbar();
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // nop
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and later, fallback line spacing is turned off so lines keep the
            // spacing set in onResume.
            textView.setFallbackLineSpacing(false);
        }

        // Selection changes enable or disable the meaning, web search and bookmark buttons, which
        // only act on a selection.
        textView.setSelectionChangeListener(new TextViewNebesht.SelectionChangeListener() {
            @Override
            public void onSelectionCleared() {
                setSelectionButtons(false);
            }

            @Override
            public void onTextSelected() {
                setSelectionButtons(true);
            }
        });

        // A long click opens the floating toolbar and returns false so the text view still starts
        // selection; a short click toggles the toolbar.
        textView.setOnLongClickListener(this::onLinesLongClick);
        textView.setOnClickListener(this::onLinesClick);

        pageNavLayout = v.findViewById(R.id.ll_fl_PageNav);
        // Hidden until a loaded result shows the poem has more than one page.
        pageNavLayout.setVisibility(View.GONE);
        pageInfoView = v.findViewById(R.id.tv_fl_PageInfo);
        pageInfoView.setOnClickListener(this::onPageInfoClick);
        nextPageView = v.findViewById(R.id.tv_fl_PageNext);
        nextPageView.setOnClickListener(this::onNextPageClick);
        prevPageView = v.findViewById(R.id.tv_fl_PagePrev);
        prevPageView.setOnClickListener(this::onPrevPageClick);

        floatToolbar = v.findViewById(R.id.fl_fl_ToolbarFloat);
        // The floating toolbar gets the app background colour so the text behind it does not show
        // through.
        floatToolbar.setBackgroundColor(MainActivity.getBackgroundColor(requireContext()));
        this.fullscreenButton = v.findViewById(R.id.ib_ft_FullScreen);
        this.meanButton = v.findViewById(R.id.ib_ft_Mean);
        this.webSearchButton = v.findViewById(R.id.ib_ft_WebSearch);
        this.textSizeUpButton = v.findViewById(R.id.ib_ft_TextSizeUp);
        this.textSizeDownButton = v.findViewById(R.id.ib_ft_TextSizeDown);
        this.scrollTopButton = v.findViewById(R.id.ib_ft_ScrollTop);
        this.scrollBottomButton = v.findViewById(R.id.ib_ft_ScrollBottom);
        this.printButton = v.findViewById(R.id.ib_ft_Print);
        this.numerationButton = v.findViewById(R.id.ib_ft_Numeration);
        this.dividerButton = v.findViewById(R.id.ib_ft_Divider);
        this.alignButton = v.findViewById(R.id.ib_ft_TextAlign);
        this.bookmarkButton = v.findViewById(R.id.ib_ft_Bookmark);
        this.moveButton = v.findViewById(R.id.ib_ft_Move);
        this.textColorButton = v.findViewById(R.id.ib_ft_TextColor);
        this.backButton = v.findViewById(R.id.ib_ft_Back);


        // Must run after every floating-toolbar button above is bound, since it sets listeners on
        // all of them.
        setupClickListeners();

        // load data
        animateToolbarSwap(false);
        // The first load is delayed by ANIM_STEP and goes through loadLinesIfReady, which checks
        // isFragmentActive() again when it runs.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadLinesIfReady, MainActivity.ANIM_STEP);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupClickListeners() {
        // INVISIBLE rather than GONE keeps the toolbar measured, so toggleFloatToolbar can centre
        // it with getWidth() the first time.
        this.floatToolbar.setVisibility(View.INVISIBLE);
        this.fullscreenButton.setOnClickListener(this::onFullscreenClick);
        this.backButton.setOnClickListener(this::onBackClick);
        this.meanButton.setOnClickListener(this::onMeanClick);
        this.webSearchButton.setOnClickListener(this::onWebSearchClick);
        this.textSizeUpButton.setOnClickListener(this::onTextSizeUpClick);
        this.textSizeDownButton.setOnClickListener(this::onTextSizeDownClick);
        this.scrollTopButton.setOnClickListener(this::onScrollTopClick);
        this.scrollBottomButton.setOnClickListener(this::onScrollBottomClick);
        this.printButton.setOnClickListener(this::onPrintClick);
        this.numerationButton.setOnClickListener(this::onNumerationClick);
        this.dividerButton.setOnClickListener(this::onDividerClick);
        this.alignButton.setOnClickListener(this::onAlignClick);
        this.bookmarkButton.setOnClickListener(this::onBookmarkClick);
        // Move uses a touch listener, not a click listener, so it receives every drag event.
        this.moveButton.setOnTouchListener(this::onFloatToolbarDrag);
        // The default colour is captured once and passed to the picker as its reset value.
        int defaultColor = ContextCompat.getColor(requireContext(), R.color.textPrimary);
        int color = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("linesTextColor", defaultColor);
        this.textColorButton.setColorFilter(color);
        this.textColorButton.setOnClickListener(v -> onTextColorClick(defaultColor, v));
    }

    /**
     * Target of the delayed first load; the fragment may have been left during that delay.
     */
    private void loadLinesIfReady() {
        if (!isFragmentActive()) {
            return;
        }
        loadLines();
    }

    String getCurrentTitle() {
        return title;
    }

    /**
     * Toggles the flag and applies it, updates the icon after DELAY_SHORT, then toggles the
     * floating toolbar, which closes it because it is open when this button is pressed.
     */
    private void onFullscreenClick(View v) {
        this.fullscreen = !this.fullscreen;
        setFullscreen(this.fullscreen);
        new Handler(Looper.getMainLooper()).postDelayed(this::updateFullscreenIcon, MainActivity.DELAY_SHORT);
        toggleFloatToolbar();
    }

    private void onBackClick(View v) {
        requireActivity().onBackPressed();
    }

    /**
     * Prints the selection if there is one, otherwise the whole page, with the divider clean-up of
     * getSelectedOrAllText.
     */
    private void onPrintClick(View v) {
        ((MainActivity) requireActivity()).printContent(this.title, getSelectedOrAllText(this.textView));
        toggleFloatToolbar();
    }

    private void onTextColorClick(int defaultColor, View v) {
        int color = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("linesTextColor",
                ContextCompat.getColor(requireContext(), R.color.textPrimary));
        // The picker starts from the saved colour and reports the chosen colour to applyTextColor,
        // which also saves it.
        new ColorPickerDialog(requireActivity(), color, true, defaultColor, false, c -> applyTextColor(c)).show();
        toggleFloatToolbar();
    }

    private void onAlignClick(View v) {
        // abs(mode - 1) flips between the two modes: 0 gives 1 and 1 gives 0.
        this.alignMode = Math.abs(this.alignMode - 1);
        this.newPoem = false;
        // newPoem is cleared before reloading so the reload counts as a redraw and does not play
        // the bookmark hint or record the poem again.
        refreshLines(0);
        toggleFloatToolbar();
    }

    private void onDividerClick(View v) {
        this.dividerEnabled = !this.dividerEnabled;
        this.newPoem = false;
        refreshLines(0);
        toggleFloatToolbar();
    }

    private void onNumerationClick(View v) {
        this.numerationEnabled = !this.numerationEnabled;
        this.newPoem = false;
        refreshLines(0);
        toggleFloatToolbar();
    }

    private void onPageInfoClick(View v) {
        showGotoPageSheet();
    }

    /**
     * Page label taps only move within the range the last load reported.
     */
    private void onNextPageClick(View v) {
        if (this.hasNextPage) {
            navigateToPage(this.pageIndex + 1);
        }
    }

    private void onPrevPageClick(View v) {
        if (this.hasPrevPage) {
            navigateToPage(this.pageIndex - 1);
        }
    }

    /**
     * The arrow buttons change poem, not page: slideHorizontal loads nextId or prevId from page 0.
     */
    private void onNextPage(View v) {
        slideHorizontal(1);
    }

    private void onPrevPage(View v) {
        slideHorizontal(-1);
    }

    private void onTextSizeUpClick(View v) {
        // Limits are in pixels and are checked before the 4 px step, so 120 can grow to 124 and 12
        // can shrink to 8, but no further.
        if (this.textView.getTextSize() > 120) {
            return;
        }
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textView.getTextSize() + 4);
        this.newPoem = false;
        refreshLines(0);
    }

    private void onTextSizeDownClick(View v) {
        if (this.textView.getTextSize() < 12) {
            return;
        }
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textView.getTextSize() - 4);
        this.newPoem = false;
        refreshLines(0);
    }

    //-- FLOAT TOOLBAR OPS

    private void toggleFloatToolbar() {
        if (!isFragmentActive()) {
            return;
        }
        if (this.floatToolbar.getVisibility() == View.VISIBLE) {
            saveFloatToolbarPosition((int) this.floatToolbar.getX(), (int) this.floatToolbar.getY());
            this.floatToolbar.setVisibility(View.INVISIBLE);
        } else {
            if (!this.floatToolbarEnabled) {
                return;
            }

            // Icons reflect the current align mode, bookmark state and move permission each time
            // the toolbar opens.
            refreshToolbarIcons();

            // Recording the show time lets onLinesClick drop a tap that arrives right after a long
            // click has opened the toolbar.
            this.lastTapTime = System.currentTimeMillis();

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(requireContext());
            int x = p.getInt("floatToolbarLeft", -1);
            int y = p.getInt("floatToolbarTop", -1);
            // A stored -1 means no saved position: y goes just below the top bar plus 10 px, and x
            // centres the toolbar, e.g. (1080 - 600) / 2 = 240.
            if (y == -1) {
                y = this.topBar.getHeight() + 10;
            }
            if (x == -1) {
                x = (this.topBar.getWidth() - this.floatToolbar.getWidth()) / 2;  // center
            }
            this.floatToolbar.setX(x);
            this.floatToolbar.setY(y);
            this.floatToolbar.setVisibility(View.VISIBLE);

            int delayInMillis = this.floatAutoHideDelay;
            // The -1 set in onResume turns auto-hide off.
            if (delayInMillis > -1) {
                // auto hide; a hide still pending from an earlier showing is dropped first, and
                // its one-shot skip with it
                this.floatToolbar.removeCallbacks(this.hideFloatToolbarTask);
                this.hideFloatToolbar = true;
                this.floatToolbar.postDelayed(this.hideFloatToolbarTask, delayInMillis);
            }
        }
    }

    /**
     * refresh tool state, does not control visibility of a tool.
     */
    private void refreshToolbarIcons() {
        // move
        boolean can = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("floatToolbarCanMove", true);
        // With moving disallowed, the button is tinted gray and disabled so drags never start.
        this.moveButton.setColorFilter(can ? Color.TRANSPARENT : Color.GRAY);
        this.moveButton.setEnabled(can);
        // align
        this.alignButton.setImageResource(this.alignMode == 0 ? R.drawable.ic_align_center : R.drawable.ic_align_normal);
        // bookmark
        this.bookmarkButton.setImageResource(this.bookmarkId > 0 ? R.drawable.ic_bookmarks_exists : R.drawable.ic_bookmarks_add);
    }

    private int[] locateLine(int index) {
        int[] result = new int[2];
        result[0] = -1;
        result[1] = -1;
        for (int i = 0; i < this.lineEnds.length; i++) {
            if (index < this.lineEnds[i]) {
                int startPos = i == 0 ? 0 : this.lineEnds[i - 1];
                int numWidth = 0;
                if (this.numerationEnabled) {
                    // The width of the number prefix is subtracted so the stored offset counts
                    // only poem text. The number "(n)\n" stands before first halves only and runs
                    // on across pages, so the line's own text starts after the newline before index.
                    numWidth = this.textView.getText().toString().lastIndexOf('\n', index - 1) + 1 - startPos;
                }
                int offset = index - startPos - numWidth;
                result[0] = offset;
                result[1] = this.lineIds[i];
                break;
            }
        }
        return result;
    }

    /**
     * Target of refreshLines: it reruns the full load only if the fragment is still active when
     * the post runs.
     */
    private void reloadLinesIfVisible() {
        if (!isFragmentActive()) {
            return;
        }
        loadLines();
    }

    private void onCopyClick(View v) {
        // The toast text depends on whether a selection exists, matching what getSelectedOrAllText
        // copies.
        String message = getString(this.textView.hasSelection() ?
                R.string.msg_copied_sel :
                R.string.msg_copied_all);
        String txt = getSelectedOrAllText(this.textView);
        MainActivity.copyTextToClipboard((BaseActivity) requireActivity(), txt, message);
    }

    private void onShareClick(View v) {
        // Cleared so the resume after the share sheet keeps the current text and scroll instead of
        // reloading.
        this.initialized = false;
        ((MainActivity) requireActivity()).shareText(this.title, getSelectedOrAllText(this.textView));
    }

    private void onImageClick(View v) {
        this.initialized = false;
        Intent intent = new Intent(requireActivity(), ImageActivity.class);
        intent.putExtra("ARG_NAME_ID", this.nameId);
        // Passes only the selected text, which is empty when nothing is selected; the image screen
        // also gets the poem id.
        intent.putExtra("ARG_TEXT", getSelectedText(this.textView));
        startActivity(intent);
    }

    private void showBookmarkHint() {
        if (!isFragmentActive()) {
            return;
        }
        // The icon fades in and grows downward from its top edge (pivot 0) while fadeOut waits 3
        // ANIM_STEPs before fading it out. Because all three play together, fadeOut's start delay
        // sets how long the icon stays.
        ValueAnimator fadeIn = ObjectAnimator.ofFloat(this.bookmarkIcon, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(MainActivity.ANIM_DURATION);
        fadeIn.setEvaluator(new FloatEvaluator());
        ValueAnimator grow = ObjectAnimator.ofFloat(this.bookmarkIcon, View.SCALE_Y, 0f, 1f);
        grow.setDuration(MainActivity.ANIM_DURATION);
        grow.setEvaluator(new FloatEvaluator());

        ValueAnimator fadeOut = ObjectAnimator.ofFloat(this.bookmarkIcon, View.ALPHA, 1f, 0f);
        fadeOut.setDuration(MainActivity.ANIM_DURATION);
        fadeOut.setEvaluator(new FloatEvaluator());
        fadeOut.setStartDelay(MainActivity.ANIM_STEP * 3);

        bookmarkIcon.clearAnimation();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeIn, grow, fadeOut);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The pivot is set before start so the Y scale grows from the icon's top edge.
        this.bookmarkIcon.setPivotY(0f);
        animatorSet.start();
    }

    private void onLinesClick(View v) {
        long now = System.currentTimeMillis();
        // Taps within 750 ms of the toolbar last being shown are ignored, e.g. the click that can
        // follow the long click that opened it.
        if (now - this.lastTapTime > 750) {
            toggleFloatToolbar();
        }
    }

    private boolean onLinesLongClick(View v) {
        if (!this.floatToolbar.isShown()) {
            // open toolbar, but do not hide it
            toggleFloatToolbar();
        }

        /*
         * let the action menu activate itself and show a text selection control
         */
        return false;
    }

    private void onIntroClick(View v) {
        startToolbarTour();
    }

    private void onScrollTopClick(View v) {
        // Posted so the scroll runs after any pending layout of the new text.
        scrollView.post(this::scrollToTop);
    }

    private void scrollToTop() {
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    private void onScrollBottomClick(View v) {
        scrollView.post(this::scrollToBottom);
    }

    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * The reload is always posted, even with delay 0, so it runs after the current UI work and
     * rechecks isFragmentActive() at that point.
     */
    private void refreshLines(int delay) {
        if (!isFragmentActive()) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::reloadLinesIfVisible, delay);
    }

    /**
     * Stores the position in pixels under the same keys toggleFloatToolbar reads, so the toolbar
     * reopens where it was left.
     */
    private void saveFloatToolbarPosition(int x, int y) {
        if (!isFragmentActive()) {
            return;
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(requireContext());
        SharedPreferences.Editor e = p.edit();
        e.putInt("floatToolbarLeft", x);
        e.putInt("floatToolbarTop", y);
        e.apply();
    }

    private void onStarClick(View v) {
        // An existing favourite asks for confirmation before removal; otherwise the poem is added
        // at once, with lineIds[0], the first line of the loaded page, as its line.
        if (this.favoriteId > 0) {
            // show confirmation dialog
            MainActivity.applyDialogBackground(requireContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.msg_warning);
            builder.setMessage(R.string.msg_star_remove);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.msg_no, (d, i) -> d.dismiss());
            builder.setPositiveButton(R.string.msg_yes, (d, i) ->
                    removeFavorite(d, i));
            builder.show();
        } else {
            // The database is closed in finally even if addFavorite throws.
            BookmarkDatabase db = new BookmarkDatabase(getContext());
            try {
                this.favoriteId = db.addFavorite(this.linkId,
                        this.nameId, getBreadcrumb(), this.bookTitle, this.lineIds[0]);
            } finally {
                db.close();
            }
            // The icon changes right after the add, without waiting for a reload.
            this.starButton.setImageResource(R.drawable.ic_favorite_on);
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_star_added,
                    Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Removes by the stored favourite id, then resets it to 0 so the next star press adds again.
     */
    private void removeFavorite(DialogInterface d, int i) {
        BookmarkDatabase db = new BookmarkDatabase(getContext());
        db.removeFavorite(this.favoriteId);
        db.close();

        this.favoriteId = 0;
        this.starButton.setImageResource(R.drawable.ic_favorite_off);

        d.dismiss();
    }

    private void updateFullscreenIcon() {
        if (!isFragmentActive()) {
            return;
        }
        // Runs after DELAY_SHORT from onFullscreenClick and reads the field at that time, so it
        // shows the final state.
        fullscreenButton.setImageResource(fullscreen ? R.drawable.ic_fullscreen_off : R.drawable.ic_fullscreen);
    }

    private void setFullscreen(boolean f) {
        if (!isFragmentActive()) {
            return;
        }
        // Fullscreen hides the system bars through MainActivity, the action bar and the fragment's
        // top bar; leaving it restores all three.
        MainActivity.setFullscreen((BaseActivity) requireActivity(), f);
        ((MainActivity) requireActivity()).setActionBarVisible(!f);
        this.topBar.setVisibility(f ? View.GONE : View.VISIBLE);
    }

    private void applyTextColor(int color) {
        // Applied to the view, saved, and shown on the colour button in one step, so the next
        // onResume applies the same colour.
        this.textView.setTextColor(color);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putInt("linesTextColor", color)
                .apply();
        this.textColorButton.setColorFilter(color);
    }

    /**
     * Builds a guided tour over the toolbar and floating toolbar buttons and starts it once; a
     * second call while it runs is ignored.
     */
    private void startToolbarTour() {
        if (!isFragmentActive()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        if (this.introRunning) {
            return;
        }

        // tour items
        ArrayList<PrintPage> pages = new ArrayList<>();
        pages.add(new PrintPage(this.nextButton, getString(R.string.fl_next_cap),
                getString(R.string.fl_next_desc)));
        pages.add(new PrintPage(this.imageButton, getString(R.string.image),
                getString(R.string.fl_image_desc)));
        pages.add(new PrintPage(this.copyButton, getString(R.string.msg_copy),
                getString(R.string.fl_copy_desc)));
        pages.add(new PrintPage(this.shareButton, getString(R.string.share),
                getString(R.string.fl_share_desc)));
        pages.add(new PrintPage(this.starButton, getString(R.string.stars),
                getString(R.string.fl_star_desc)));
        pages.add(new PrintPage(this.noteButton, getString(R.string.note),
                getString(R.string.fl_note_desc)));
        pages.add(new PrintPage(this.prevButton, getString(R.string.fl_prev_cap),
                getString(R.string.fl_prev_desc)));
        pages.add(new PrintPage(this.replaceButton, getString(R.string.fl_toolbar_replace_cap),
                getString(R.string.fl_toolbar_replace_desc)));
        pages.add(new PrintPage(this.fullscreenButton, getString(R.string.fl_fullscreen_cap),
                getString(R.string.fl_fullscreen_desc)));
        pages.add(new PrintPage(this.printButton, getString(R.string.fl_print_cap),
                getString(R.string.fl_print_desc)));
        pages.add(new PrintPage(this.textSizeUpButton, getString(R.string.fl_textsize_cap),
                getString(R.string.fl_textsize_up)));
        pages.add(new PrintPage(this.textSizeDownButton, getString(R.string.fl_textsize_cap),
                getString(R.string.fl_textsize_down)));
        pages.add(new PrintPage(this.moveButton, getString(R.string.fl_move_cap),
                getString(R.string.fl_move_desc)));
        pages.add(new PrintPage(this.meanButton, getString(R.string.mean),
                getString(R.string.fl_mean_desc)));
        pages.add(new PrintPage(this.webSearchButton, getString(R.string.fl_websearch_cap),
                getString(R.string.fl_websearch_desc)));
        pages.add(new PrintPage(this.scrollTopButton, getString(R.string.fl_scroll_top_cap),
                getString(R.string.fl_scroll_top_desc)));
        pages.add(new PrintPage(this.scrollBottomButton, getString(R.string.fl_scroll_bottom_cap),
                getString(R.string.fl_scroll_bottom_desc)));
        pages.add(new PrintPage(textColorButton, getString(R.string.image_text_color),
                getString(R.string.fl_textcolor_desc)));
        pages.add(new PrintPage(this.numerationButton, getString(R.string.fl_numeration),
                getString(R.string.sett_numeration)));
        pages.add(new PrintPage(this.dividerButton, getString(R.string.fl_divider),
                getString(R.string.sett_divider)));
        pages.add(new PrintPage(this.alignButton, getString(R.string.sett_align),
                getString(R.string.fl_align_desc)));
        pages.add(new PrintPage(this.bookmarkButton, getString(R.string.fl_bookmark),
                getString(R.string.fl_bookmark_desc)));
        pages.add(new PrintPage(this.backButton, getString(R.string.fl_back_cap),
                getString(R.string.fl_back_desc)));

        // the tour also points at the float toolbar buttons
        if (this.floatToolbar.getVisibility() != View.VISIBLE) {
            toggleFloatToolbar();
        }

        Analytics tour = new Analytics(requireActivity())
                .setItems(pages)
                .setListener((canceled, introStartedAnim, pageIndex) -> onTourResult(canceled, introStartedAnim, pageIndex));
        // The new signal is kept in the field so handleBackPressed can cancel this tour.
        tour.setCancellationSignal(this.cancellationSignal = new CancellationSignal());
        if (isFragmentActive() && getActivity() != null && pages.size() >= 1) {
            tour.start(MainActivity.ANIM_STEP);
            // The flag is set only once the tour has actually started. It is cleared in
            // onTourResult or by a back press.
            this.introRunning = true;
        }
    }

    /**
     * Either a cancel or introStartedAnim ends the tour flag; introStartedAnim also records that
     * the intro was played, which stops playIntroFlip on later loads.
     */
    private void onTourResult(boolean canceled, boolean introStartedAnim, int pageIndex) {
        if (canceled || introStartedAnim) {
            this.introRunning = false;
        }

        if (introStartedAnim) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putBoolean("introPlayedLines", true)
                    .apply();
        }
    }

    /**
     * show the first intro that has not been seen yet
     */
    private void showIntroHints() {
        if (!isFragmentActive()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        boolean b = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("floatToolbarInfo", true);
        if (b) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> showFloatToolbarIntro(),
                    MainActivity.DELAY_SHORT);
            return;
        }

        boolean imageCreated = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("imageCreatorSeen", false);
        if (!imageCreated) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> showImageCreateIntro(),
                    MainActivity.DELAY_SHORT);
            return;
        }

        b = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("pageNavIntro", false);
        // The page intro only makes sense when there is a next page to go to, so single-page poems
        // skip it.
        if (this.hasNextPage && !b) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> showGotoPageIntroIfActive(),
                    MainActivity.DELAY_SHORT);
        }
    }

    private void showGotoPageIntroIfActive() {
        if (!isFragmentActive()) {
            return;
        }
        showGotoPageIntro();
    }

    private void showFloatToolbarIntro() {
        if (!isFragmentActive()) {
            return;
        }
        // The toolbar is opened first and the sheet follows after DELAY_SHORT, giving the toolbar
        // time to be drawn before it is captured as a picture.
        toggleFloatToolbar();
        new Handler(Looper.getMainLooper()).postDelayed(() -> this.showFloatToolbarSheet(),
                MainActivity.DELAY_SHORT);
    }

    private void showFloatToolbarSheet() {
        if (!isFragmentActive()) {
            return;
        }
        Bitmap bmp = null;
        if (this.floatToolbar != null) {
            // A null bitmap hides the image in the sheet instead of showing an empty frame.
            bmp = AppUtils.captureView(this.floatToolbar, 0);
        }

        if (getActivity() == null) {
            return;
        }
        final BottomSheetDialog d = new BottomSheetDialog(requireContext());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.sheet_float_toolbar, null);
        sheetView.setBackgroundColor(MainActivity.getBackgroundColor(requireContext()));
        d.setContentView(sheetView);

        //-- toolbar image
        ImageView toolbarImage = sheetView.findViewById(R.id.iv_sft_Image);
        if (bmp != null) {
            toolbarImage.setImageBitmap(bmp);
        } else {
            toolbarImage.setVisibility(View.GONE);
        }

        //-- info
        TextView tvInfo = sheetView.findViewById(R.id.tv_sft_Info);
        tvInfo.setOnClickListener(v -> d.dismiss());

        //-- settings
        TextView tvSettings = sheetView.findViewById(R.id.tv_sft_Settings);
        // Opens settings at the floating toolbar section through the "GOTO" extra and closes the
        // sheet first.
        tvSettings.setOnClickListener(v -> openSettings(d, v));

        //-- don't show again
        CheckBox cbDontShow = sheetView.findViewById(R.id.cb_sft_DontShow);
        cbDontShow.setOnCheckedChangeListener((b, enable) -> onInfoCheckChanged(d, b, enable));

        //-- show the sheet
        d.setDismissWithAnimation(true);
        d.show();
    }

    private void openSettings(BottomSheetDialog d, View v) {
        Intent intent = new Intent(requireContext(), SettingsActivity.class);
        intent.putExtra("GOTO", R.id.ll_sa_FloatToolbar);
        d.dismiss();
        startActivity(intent);
    }

    private void onInfoCheckChanged(BottomSheetDialog d, CompoundButton buttonView, boolean isChecked) {
        // The preference stores the opposite of the checkbox: checking "don't show again" saves
        // false, which stops showIntroHints from offering this sheet.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean("floatToolbarInfo", !isChecked)
                .apply();
        d.dismiss();
    }

    private void showImageCreateIntro() {
        if (!isFragmentActive()) {
            return;
        }
        showImageCreateDialog();
    }

    private void showIntroIcon() {
        this.introIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Shows an info dialog with a tinted icon; the positive button opens the image creator.
     */
    private void showImageCreateDialog() {
        if (!isFragmentActive()) {
            return;
        }
        ImageView icon = new ImageView(getContext());
        icon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.textPrimary));
        icon.setImageResource(R.drawable.ic_image_create);
        icon.setPadding(20, 20, 20, 0);
        MainActivity.applyDialogBackground(requireContext());
        // The dismiss listener marks the intro seen whether the user confirmed or just closed the
        // dialog.
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.image)
                .setMessage(R.string.msg_lines_image_info)
                .setPositiveButton(R.string.msg_yes, (d, i) -> onImageCreateConfirm(d, i))
                .setOnDismissListener(d -> onImageCreateDismiss(d))
                .setView(icon)
                .show();
    }

    private void onImageCreateConfirm(DialogInterface d, int w) {
        MainActivity.openImageCreator((BaseActivity) requireActivity());
        d.dismiss();
    }

    private void onImageCreateDismiss(DialogInterface d) {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean("imageCreatorSeen", true)
                .apply();
    }

    /**
     * Moves the floating toolbar with the finger; returning true for DOWN is what makes the view
     * receive the later MOVE and UP events.
     */
    private boolean onFloatToolbarDrag(View v, MotionEvent e) {
        // Any touch on the move button cancels the next pending auto-hide, so the toolbar does not
        // vanish mid-drag.
        this.hideFloatToolbar = false;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.dragOffsetX = this.floatToolbar.getX() - e.getRawX();
                this.dragOffsetY = this.floatToolbar.getY() - e.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // A zero-duration animation places the toolbar at the touch point plus the offset
                // taken at ACTION_DOWN.
                this.floatToolbar.animate()
                        .x(e.getRawX() + this.dragOffsetX)
                        .y(e.getRawY() + this.dragOffsetY)
                        .setDuration(0)
                        .start();
                break;

            case MotionEvent.ACTION_UP:
                // The drop position is saved so later showings open there.
                saveFloatToolbarPosition((int) this.floatToolbar.getX(), (int) this.floatToolbar.getY());
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Runs from the posted auto-hide; when a drag cleared the flag the hide is skipped this once,
     * and the flag is reset to true on every run.
     */
    private void hideFloatToolbarAfterDelay() {
        if (this.hideFloatToolbar) {
            if (!isFragmentActive()) {
                return;
            }
            saveFloatToolbarPosition((int) this.floatToolbar.getX(), (int) this.floatToolbar.getY());
            this.floatToolbar.setVisibility(View.INVISIBLE);
        }
        this.hideFloatToolbar = true;
    }

    /**
     * The dismiss listener marks the page intro seen however the dialog closes.
     */
    private void showGotoPageIntro() {
        if (!isFragmentActive()) {
            return;
        }
        MainActivity.applyDialogBackground(requireContext());
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.msg_goto_page)
                .setMessage(R.string.msg_goto_page_intro)
                .setNeutralButton(R.string.msg_ok, (d, i) -> d.dismiss())
                .setOnDismissListener(d -> onGotoIntroDismiss(d))
                .show();
    }

    private void onGotoIntroDismiss(DialogInterface d) {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean("pageNavIntro", true)
                .apply();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showGotoPageSheet() {
        if (!isFragmentActive()) {
            return;
        }
        // save state
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean("pageNavIntro", true)
                .apply();

        // display
        if (getActivity() == null) {
            return;
        }
        final BottomSheetDialog sheet = new BottomSheetDialog(requireActivity());
        View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.sheet_goto_page, null);
        sheetView.setBackgroundColor(MainActivity.getBackgroundColor(requireContext()));
        sheet.setContentView(sheetView);
        //-- close button
        ImageButton closeButton = sheetView.findViewById(R.id.ib_sgp_Close);
        closeButton.setOnClickListener(v -> sheet.dismiss());
        // Formatted with English digits and then converted to local digits; with 5 pages this
        // shows "(1 - 5)".
        String range = String.format(Locale.ENGLISH, "(%d - %d)", 1, this.pageCount);
        TextView pageRangeView = sheetView.findViewById(R.id.tv_sgp_PageRange);
        pageRangeView.setText(AppUtils.toLocalDigits(range));

        //-- bind edit text
        EditText pageNumberField = sheetView.findViewById(R.id.et_sgp_Number);
        pageNumberField.setOnTouchListener((view, event) ->
                onGotoTouch(pageNumberField, sheet, view, event));
        pageNumberField.setOnEditorActionListener((v, id, kEvent) ->
                onGotoEditorAction(pageNumberField, sheet, v, id, kEvent));

        //-- show keyboard on show, hide it on dismiss
        sheet.setOnShowListener(dialog -> onGotoShow(dialog));
        sheet.setOnDismissListener(dialog -> onGotoDismiss(dialog));
        sheet.setDismissWithAnimation(true);
        sheet.show();
    }

    /**
     * Treats a tap inside the width of compound drawable 0 as pressing a Go button; the text is
     * parsed and, when valid, the page changes and the sheet closes.
     */
    private boolean onGotoTouch(EditText pageNumberField, BottomSheetDialog sheet, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 0 of getCompoundDrawables() is the left drawable; without one the touch is
            // left to the field.
            if (pageNumberField.getCompoundDrawables()[0] != null) {
                if (event.getX() <= pageNumberField.getCompoundDrawables()[0].getBounds().width()) {
                    // start drawable pressed
                    final int page = parsePageNumber(
                            pageNumberField.getText().toString().trim());
                    // An invalid number selects the field's text so the user can type over it;
                    // parsePageNumber has already shown the error.
                    if (page < 0) {
                        pageNumberField.selectAll();
                        pageNumberField.requestFocus();
                    } else {
                        navigateToPage(page);
                        sheet.dismiss();
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Go, Done and Search keyboard actions all submit the page number the same way as the drawable
     * tap.
     */
    private boolean onGotoEditorAction(EditText pageNumberField, BottomSheetDialog sheet, TextView v, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH) {
            final int page = parsePageNumber(
                    pageNumberField.getText().toString().trim());
            if (page < 0) {
                pageNumberField.selectAll();
                pageNumberField.requestFocus();
            } else {
                navigateToPage(page);
                sheet.dismiss();
            }
            return true;
        }
        return false;
    }

    /**
     * The keyboard is toggled after DELAY_SHORT so the sheet and its field exist first.
     */
    private void onGotoShow(DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> showKeyboard(),
                MainActivity.DELAY_SHORT);
    }

    private void onGotoDismiss(DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboard(),
                MainActivity.DELAY_SHORT);
    }

    private void showKeyboard() {
        AppUtils.toggleKeyboard(requireContext());
    }

    private void hideKeyboard() {
        if (getContext() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity() != null) {
            // Uses the decor view's window token, which belongs to the whole window, since the
            // sheet's field may already be gone.
            View root = getActivity().getWindow().getDecorView().getRootView();
            imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
    }

    /**
     * Turns user input into a zero-based page index, or -1 when it is invalid. Empty text returns
     * -1 without a toast; other failures show one. For example "3" with 5 pages returns 2, while
     * "0" or "6" returns -1.
     */
    private int parsePageNumber(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        // Local digits become ASCII and other characters are dropped before parsing, so
        // Integer.parseInt only sees digits.
        text = AppUtils.toEnglishDigits(text);
        text = AppUtils.digitsOnly(text);
        if (text == null || text.trim().isEmpty()) {
            Toast.makeText(requireActivity(), R.string.msg_search_number_error,
                    Toast.LENGTH_LONG).show();
            return -1;
        }
        int page;
        try {
            page = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Toast.makeText(requireActivity(), R.string.msg_search_number_error,
                    Toast.LENGTH_LONG).show();
            return -1;
        }
        if (page > this.pageCount || page < 1) {
            Toast.makeText(requireActivity(), R.string.msg_search_number_error,
                    Toast.LENGTH_LONG).show();
            return -1;
        }
        return page - 1;
    }

    /**
     * Slides the page off sideways, then loads the next poem for direction above zero or the
     * previous one otherwise, from its first page. A direction of zero or below moves the view by
     * -width, a positive one by +width.
     */
    private void slideHorizontal(int direction) {
        int width = this.scrollView.getWidth();
        ObjectAnimator outAnim = ObjectAnimator.ofFloat(this.scrollView, View.TRANSLATION_X,
                direction <= 0 ? -width : width);
        outAnim.setDuration(MainActivity.ANIM_DURATION);
        outAnim.setInterpolator(new AccelerateInterpolator());
        outAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (!isFragmentActive()) {
                    return;
                }

                // show the next or previous poem
                scrollView.setAlpha(0);
                // The view is made transparent and moved back before the new poem loads, then
                // fades in where it started.
                scrollView.setTranslationX(0);
                textView.setText("");
                // The neighbour ids come from the last load; a value of -1 or 0 cannot arrive here
                // because onLinesLoaded disables those buttons.
                nameId = direction > 0 ? nextId : prevId;
                pageIndex = 0;

                savedScroll = -1;
                gotoQuery = false;
                // Marks the load as a new poem so onLinesLoaded records it and plays the bookmark
                // hint.
                newPoem = true;
                refreshLines(0);
                scrollView.animate()
                        .alpha(1)
                        .setDuration(MainActivity.ANIM_DURATION)
                        .start();
            }
        });

        // Both bars are disabled for the duration of the slide and stay so until the new load
        // enables them.
        setViewTreeEnabled(this.toolbarLayout, false);
        setViewTreeEnabled(this.pageNavLayout, false);

        this.scrollView.clearAnimation();
        outAnim.start();
    }

    /**
     * Slides the page up when moving forward and down when moving back, then reloads at newPage
     * after DELAY_SHORT. For example, going from index 1 to 3 moves the view by -height.
     */
    private void navigateToPage(int newPage) {
        if (!isFragmentActive()) {
            return;
        }
        ObjectAnimator outAnim = ObjectAnimator.ofFloat(this.scrollView, View.TRANSLATION_Y,
                this.pageIndex < newPage ?
                        -this.scrollView.getHeight() :
                        this.scrollView.getHeight());
        outAnim.setDuration(MainActivity.ANIM_DURATION);
        outAnim.setInterpolator(new AccelerateInterpolator());
        outAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (!isFragmentActive()) {
                    return;
                }

                // affect changes
                scrollView.setAlpha(0);
                scrollView.setTranslationY(0);
                textView.setText("");
                // Only the page changes: the poem, query and settings stay, and newPoem is false
                // so no bookmark hint plays.
                pageIndex = newPage;

                savedScroll = -1;
                gotoQuery = false;
                newPoem = false;
                refreshLines(MainActivity.DELAY_SHORT);
                scrollView.animate()
                        .alpha(1)
                        .setDuration(MainActivity.ANIM_DURATION)
                        .start();
            }
        });

        setViewTreeEnabled(this.toolbarLayout, false);
        setViewTreeEnabled(this.pageNavLayout, false);

        this.scrollView.clearAnimation();
        outAnim.start();
    }

    /**
     * Looks up the selection, or the whole page, in an online dictionary only when it has at most
     * three spaces; longer text gets a snackbar instead.
     */
    private void onMeanClick(View v) {
        if (AppUtils.countChar(getSelectedOrAllText(this.textView), ' ') > 3) {
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_lines_mean_long,
                    Snackbar.LENGTH_LONG);
            return;
        }

        String encodedQuery = null;
        try {
            // The text is URL-encoded as UTF-8 so any script can go in the query string; an empty
            // result opens nothing.
            encodedQuery = URLEncoder.encode(getSelectedOrAllText(this.textView), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //
        }
        if (encodedQuery != null && !encodedQuery.isEmpty()) {
            openWebPage("https://www.vajehyab.com/?q=" + encodedQuery);
        }
    }

    private void onWebSearchClick(View v) {
        String query = getSelectedOrAllText(this.textView);
        String encodedQuery = null;
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //
        }
        if (encodedQuery != null && !encodedQuery.isEmpty()) {
            // The search base URL comes from string resources and the encoded text is appended to
            // it.
            final String googleSearchBase = getString(R.string.google_search_base_url);
            String searchURL = googleSearchBase +
                    encodedQuery;
            openWebPage(searchURL);
        }
    }

    /**
     * Opens the URL in a Custom Tab coloured with the app background, using the same scheme for
     * dark mode. A launch failure shows a snackbar.
     */
    private void openWebPage(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        int color = MainActivity.getBackgroundColor(requireContext());
        CustomTabColorSchemeParams colorScheme = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(color)
                .setSecondaryToolbarColor(color)
                .setNavigationBarColor(color)
                .setNavigationBarDividerColor(color)
                .build();
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(colorScheme);
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorScheme);
        builder.setStartAnimations(requireContext(), R.anim.enter_from_left, R.anim.exit_to_right);
        builder.setExitAnimations(requireContext(), R.anim.enter_from_right, R.anim.exit_to_left);
        builder.setUrlBarHidingEnabled(true);
        builder.setShowTitle(false);

        final CustomTabsIntent customTabsIntent = builder.build();

        try {
            // Cleared before launching so coming back from the browser does not reload the page.
            this.initialized = false;
            customTabsIntent.launchUrl(requireActivity(), Uri.parse(url));
        } catch (Exception e) {
            MainActivity.showSnackbarResource((MainActivity) requireActivity(), R.string.msg_lines_mean_error);
        }
    }

    /**
     * Returns the selection, or the whole page text when nothing is selected. With the divider on,
     * underscores are removed and each blank-line pair collapsed, so "a\n\nb" becomes "a\nb".
     */
    private String getSelectedOrAllText(TextView tv) {
        String s = "";
        String q = "";
        if (tv == null || tv.getText() == null) {
            return s;
        }

        try {
            if (tv.hasSelection()) {
                q = tv.getText().toString().substring(
                        tv.getSelectionStart(), tv.getSelectionEnd());
            }
            // An empty selection counts as no selection and falls back to the whole text.
            s = q.isEmpty() ? tv.getText().toString() : q;
            if (this.dividerEnabled) {
                s = s.replaceAll("_", "");
                s = s.replaceAll("\n\n", "\n");
            }
        } catch (StringIndexOutOfBoundsException e) {
            // in case selection does not exist exception thrown, copy all
            s = tv.getText().toString();
        }
        return s;
    }

    /**
     * Unlike getSelectedOrAllText, this never falls back to the whole page: with no selection, or
     * a bad range, it returns an empty string.
     */
    private String getSelectedText(TextView tv) {
        String s = "";       // selected
        if (tv == null || tv.getText() == null) {
            return s;
        }

        try {
            if (tv.getSelectionStart() != -1 && tv.getSelectionEnd() != -1) {
                s = tv.getText().toString().substring(
                        tv.getSelectionStart(), tv.getSelectionEnd());
            }
        } catch (StringIndexOutOfBoundsException e) {
            // in case selection does not exist, return an empty text
        }
        return s;
    }

    /**
     * Cuts a single-line snippet around offsets s to e with up to 15 characters on each side,
     * adding "…" where text was cut. It then drops the characters in extra, which include ASCII
     * digits and parentheses, plus underscores. For s=20, e=25 in 100 characters it takes 5 to 40
     * with both ellipses.
     */
    private String extractSnippet(String source, int s, int e) {
        if (source == null || source.isEmpty()) {
            return "";
        }
        int margin = 15;    // characters kept around the selection
        String replString = "_";
        String extra = "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9((\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)";

        StringBuilder sb = new StringBuilder();
        if (s > margin) {
            sb.append("…");
        }
        // When s is 15 or less the cut starts at s itself, and when e + 15 passes the last index
        // it runs to the end of the text.
        sb.append(source.substring(
                s > margin ? s - margin : s,
                e + margin > source.length() - 1 ? source.length() : e + margin));
        int p = e + margin;
        if (p < source.length() - 1) {
            sb.append("…");
        }
        String snippet = AppUtils.removeChars(sb.toString(), extra + replString).trim();
        // Newlines become spaces so the snippet fits on one line in bookmark lists.
        snippet = snippet.replaceAll("\n", " ").trim();
        return snippet;
    }

    /**
     * Drops the last " > " segment from the title, so "A > B > C" gives "A > B"; a title without
     * the separator is returned whole, and a null or empty one gives "".
     */
    private String getBreadcrumb() {
        String s = "";
        if (this.title != null && !this.title.isEmpty()) {
            s = this.title.substring(0, this.title.lastIndexOf(" > ") == -1 ?
                    this.title.length() :
                    this.title.lastIndexOf(" > "));
        }
        return s;
    }

    /**
     * Saves or updates the poem's bookmark at the selection. The selection start is mapped to a
     * line id and an offset within that line, and the end offset keeps the selection's length. On
     * success it reloads in place, keeping the scroll position.
     */
    private void saveBookmark(boolean isNew, int selectionStart, int selectionEnd) {
        String snippet = extractSnippet(this.textView.getText().toString(), selectionStart, selectionEnd);
        int[] lineData = locateLine(selectionStart);

        int pageStart = lineData[0];
        int pageEnd = pageStart + (selectionEnd - selectionStart);
        int linkSub = lineData[1];
        String highlightString = this.textView.getSelectedText();
        // An offset that maps to no line, or a snippet left empty after clean-up, is reported as
        // no selection and nothing is written.
        if (pageStart == -1 || pageEnd == -1 || linkSub == -1 || snippet.isEmpty()) {
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_bookmark_no_selection,
                    Snackbar.LENGTH_LONG);
            return;
        }

        BookmarkDatabase db;
        try {
            db = new BookmarkDatabase(getContext());
        } catch (Exception e) {
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_bookmark_save_error,
                    Snackbar.LENGTH_LONG);
            return;
        }

        try {
            if (isNew) {
                this.bookmarkId = db.addBookmark(
                        this.linkId, this.nameId,
                        SessionCounter.getCount(), pageStart, pageEnd,
                        getBreadcrumb(), this.bookTitle, snippet, linkSub, highlightString
                );
            } else {
                this.bookmarkId = db.updateBookmark(this.bookmarkId,
                        this.linkId, this.nameId, pageStart, pageEnd,
                        snippet, linkSub, highlightString);
            }

            // -1 from the database is shown as a duplicate, any positive id as success, and
            // anything else as a save error.
            if (this.bookmarkId == -1) {
                AppUtils.showSnackbar(requireActivity()
                                .findViewById(android.R.id.content),
                        R.string.msg_bookmark_duplicate,
                        Snackbar.LENGTH_LONG);
            } else if (this.bookmarkId > 0) {
                AppUtils.showSnackbar(requireActivity()
                                .findViewById(android.R.id.content),
                        isNew ? R.string.msg_bookmark_added : R.string.msg_bookmark_updated,
                        Snackbar.LENGTH_LONG);
                // Scroll is saved and gotoQuery cleared so the reload returns to this spot rather
                // than jumping to the search query.
                savedScroll = scrollView.getScrollY();
                gotoQuery = false;
                newPoem = false;
                refreshLines(0);
            } else {
                AppUtils.showSnackbar(requireActivity()
                                .findViewById(android.R.id.content),
                        R.string.msg_bookmark_save_error,
                        Snackbar.LENGTH_LONG);
            }
        } catch (Exception e) {
            try {
                // The database is closed on the error path too before the error is reported.
                db.close();
            } catch (Exception closeError) {
                // ignored
            }
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_bookmark_save_error,
                    Snackbar.LENGTH_LONG);
            return;
        }

        try {
            db.close();
        } catch (Exception e) {
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_bookmark_save_error,
                    Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Recursive so every child button follows its container; disabled views are drawn at half
     * opacity.
     */
    private static void setViewTreeEnabled(View v, boolean enable) {
        if (v == null) {
            return;
        }
        v.setEnabled(enable);
        v.setAlpha(enable ? 1f : 0.5f);

        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewTreeEnabled(group.getChildAt(i), enable);
            }
        }
    }

    /**
     * With animate false it only applies the layout. Otherwise the lines fade out over
     * DELAY_SHORT, the top bar slides and the swap button rotates over ANIM_STEP, and then the
     * layout is applied and the lines fade back in.
     */
    private void animateToolbarSwap(boolean animate) {
        if (animate) {
            if (!isFragmentActive()) {
                return;
            }
            ObjectAnimator outAnim, rotate;
            final TranslateAnimation anim;

            if (this.toolbarMode == 2) {
                // In bottom mode the bar slides down by the container's height; in top mode it
                // moves by top-bar height minus container height, a negative value that moves it
                // up.
                anim = new TranslateAnimation(0, 0, 0, this.linesContainer.getHeight());
                anim.setInterpolator(new AccelerateInterpolator(2));
                // flip toolbar
                rotate = ObjectAnimator.ofFloat(this.replaceButton, View.ROTATION, 0, 180f);
                rotate.setInterpolator(new AccelerateInterpolator(2));
            } else {
                anim = new TranslateAnimation(0, 0, 0, this.topBar.getHeight() - this.linesContainer.getHeight());
                anim.setInterpolator(new DecelerateInterpolator(2));
                // flip toolbar
                rotate = ObjectAnimator.ofFloat(this.replaceButton, View.ROTATION, 180, 0f);
                rotate.setInterpolator(new DecelerateInterpolator(2));
            }
            anim.setDuration(MainActivity.ANIM_STEP);
            rotate.setDuration(MainActivity.ANIM_STEP);

            outAnim = ObjectAnimator.ofFloat(this.scrollView, View.ALPHA, 1f, 0f);
            outAnim.setDuration(MainActivity.DELAY_SHORT);
            outAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!isFragmentActive()) {
                        return;
                    }
                    topBar.startAnimation(anim);

                    rotate.start();
                }
            });
            outAnim.start();

            // The listener is set after outAnim starts but before this animation is launched from
            // outAnim's end, so it is in place when anim finishes.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!isFragmentActive()) {
                        return;
                    }

                    layoutToolbar();
                    ObjectAnimator inAnim = ObjectAnimator.ofFloat(scrollView, View.ALPHA, 0f, 1f);
                    inAnim.setDuration(MainActivity.DELAY_SHORT);
                    inAnim.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // nothing to animate, set layout
            layoutToolbar();
        }
    }

    /**
     * Mode 2 pins the bar to the bottom with the lines above it, mode 1 pins it to the top with
     * the lines below, and any other mode leaves the layout as it is. The swap button's rotation
     * shows which way it will move the bar.
     */
    private void layoutToolbar() {
        if (this.toolbarMode == 2) {
            // put toolbar on bottom
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.topBar.setLayoutParams(p);
            p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            p.addRule(RelativeLayout.ABOVE, this.topBar.getId());
            this.linesLayout.setLayoutParams(p);

            // flip toolbar
            this.replaceButton.setRotation(180);
        } else if (this.toolbarMode == 1) {
            // put toolbar on top
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.topBar.setLayoutParams(p);
            p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            p.addRule(RelativeLayout.BELOW, this.topBar.getId());
            this.linesLayout.setLayoutParams(p);

            // flip toolbar
            this.replaceButton.setRotation(0);
        }
    }

    private void onReplaceClick(View view) {
        // Toggles between 1 and 2, animates the move, and stores the mode under "linesToolbar",
        // which onCreate reads.
        this.toolbarMode = this.toolbarMode == 1 ? 2 : 1;
        animateToolbarSwap(true);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putInt("linesToolbar", this.toolbarMode)
                .apply();
    }

    /**
     * Needs a one-word selection; the offsets are captured before the toolbar closes and the
     * dialog opens, and the dialog buttons use these captured values.
     */
    private void onBookmarkClick(View v) {
        if (!hasBookmarkSelection()) {
            return;
        }

        final int selectionStart = this.textView.getSelectionStart(),
                selectionEnd = this.textView.getSelectionEnd();
        toggleFloatToolbar();

        // With an existing bookmark the user chooses: the negative button updates it and the
        // positive one adds a new one.
        if (this.bookmarkId > 0) {
            // replace existing bookmark
            MainActivity.applyDialogBackground(requireContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.msg_warning);
            builder.setMessage(R.string.msg_bookmark_exists);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.msg_update, (d, i) -> onUpdateBookmark(selectionStart, selectionEnd, d, i));
            builder.setPositiveButton(R.string.msg_new, (d, i) -> onNewBookmark(selectionStart, selectionEnd, d, i));
            builder.show();
        } else {
            saveBookmark(true, selectionStart, selectionEnd);
        }
    }

    private void onNewBookmark(int selectionStart, int selectionEnd, DialogInterface d, int i) {
        saveBookmark(true, selectionStart, selectionEnd);
        d.dismiss();
    }

    private void onUpdateBookmark(int selectionStart, int selectionEnd, DialogInterface d, int i) {
        saveBookmark(false, selectionStart, selectionEnd);
        d.dismiss();
    }

    /**
     * Accepts only a real selection that, after removing the characters in extra and underscores,
     * is one word of at least two characters. For example "(12) love" becomes "love" and passes,
     * while "two words" fails on the space. It shows a snackbar when it rejects.
     */
    private boolean hasBookmarkSelection() {
        if (!isFragmentActive()) {
            return false;
        }
        if (this.textView == null) {
            return false;
        }
        boolean result = this.textView.hasSelection() &&
                this.textView.getSelectionStart() >= 0 &&
                this.textView.getSelectionEnd() >= 1;
        // a single word only
        String text = getSelectedOrAllText(this.textView);
        String extra = "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9((\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)";
        String replString = "_";
        text = AppUtils.removeChars(text, extra + replString).trim();
        result &= AppUtils.countChar(text, ' ') == 0;
        // snippet length
        result &= text.length() > 1;

        if (!result) {
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_bookmark_no_selection,
                    Snackbar.LENGTH_LONG);
        }

        return result;
    }

    /**
     * Meaning, web search and bookmark act on the selection, so they are dimmed and disabled
     * whenever nothing is selected.
     */
    private void setSelectionButtons(boolean selected) {
        this.meanButton.setAlpha(selected ? 1f : 0.5f);
        this.meanButton.setEnabled(selected);
        this.webSearchButton.setAlpha(selected ? 1f : 0.5f);
        this.webSearchButton.setEnabled(selected);
        this.bookmarkButton.setAlpha(selected ? 1f : 0.5f);
        this.bookmarkButton.setEnabled(selected);
    }

    /**
     * Builds the regex with DBMain.buildSearchRegex for the current exactMatch setting and matches
     * case-insensitively with Unicode case rules. A bad pattern or matcher error counts as no
     * match.
     */
    private boolean matchesPattern(String haystack, String query) {
        try {
            // do Unicode-aware case-insensitive search
            Pattern pattern = Pattern.compile(DBMain.buildSearchRegex(query, this.exactMatch),
                    Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(haystack);
            return matcher.find();
        } catch (PatternSyntaxException e) {
            return false;
        } catch (IndexOutOfBoundsException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Swaps in new text with a fade: out over ANIM_STEP, clear, in over DELAY_SHORT, and the text
     * is set when the fade-in ends. Then it scrolls to the query when gotoQuery is set, or else to
     * a saved scroll position above zero.
     */
    private void replaceLinesText(final Spannable newText) {
        if (!isFragmentActive()) {
            return;
        }
        if (this.textView == null) {
            return;
        }

        ObjectAnimator outAnim = ObjectAnimator.ofFloat(this.textView, View.ALPHA, 1f, 0f);
        outAnim.setDuration(MainActivity.ANIM_STEP);
        outAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isFragmentActive()) {
                    return;
                }
                textView.setText("");

                // reload new text
                ObjectAnimator inAnim = ObjectAnimator.ofFloat(textView, View.ALPHA, 0f, 1f);
                inAnim.setDuration(MainActivity.DELAY_SHORT);
                inAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!isFragmentActive()) {
                            return;
                        }
                        textView.setText(newText, TextView.BufferType.SPANNABLE);
                        if (gotoQuery) {
                            if (query != null) {
                                // have some thing to search for
                                if (query.startsWith("FRAG_TAG_BOOKMARKS")) {
                                    // A bookmark query splits on ';' into the marker, the line id
                                    // and the offset within that line.
                                    String[] parts = query.split(";");
                                    scrollToBookmark(textView,
                                            Integer.parseInt(parts[1]),
                                            Integer.parseInt(parts[2]));
                                } else {
                                    // search for the first line of the query only
                                    String searchText = query.contains("\n") ?
                                            query.substring(0, query.indexOf("\n")) :
                                            query;
                                    scrollToText(textView, searchText);
                                }
                            }
                        } else if (savedScroll > 0) {
                            // Posted so the scroll runs after the new text is laid out; the saved
                            // position is used once and then reset to -1.
                            scrollView.post(() -> {
                                scrollView.smoothScrollTo(0, savedScroll);
                                savedScroll = -1;
                            });
                        }
                    }
                });
                inAnim.start();
            }
        });
        this.textView.clearAnimation();
        outAnim.start();
    }

    /**
     * Checks for the query case-insensitively with toUpperCase. If it is absent, it shows a
     * snackbar and removes earlier background highlights; otherwise it highlights every match and
     * scrolls to the first one.
     */
    void highlightSearch(String query) {
        if (!isFragmentActive()) {
            return;
        }
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        if (!this.textView.getText().toString().toUpperCase().contains(query.toUpperCase())) {
            AppUtils.showSnackbar(requireActivity()
                            .findViewById(android.R.id.content),
                    R.string.msg_search_not_found,
                    Snackbar.LENGTH_LONG);
            // remove old spans
            Spannable s = (Spannable) this.textView.getText();
            BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spans) {
                s.removeSpan(span);
            }
            this.textView.setText(s, TextView.BufferType.SPANNABLE);
            return;
        }

        // highlight query occurrences (may be more than one)
        this.textView.setText(DBMain.highlightMatches((Spannable) this.textView.getText(), query, true, false),
                TextView.BufferType.SPANNABLE);

        // scroll to first occurrence
        scrollToText(this.textView, query);
    }

    /**
     * Finds the first layout line whose text matches the query and scrolls so that line sits near
     * the top. The text view must be the direct child of a ScrollView.
     */
    private void scrollToText(TextView textView, String query) {
        if (!isFragmentActive()) {
            return;
        }
        if (textView == null || query == null || query.trim().isEmpty()) {
            return;
        }
        if (!(textView.getParent() instanceof ScrollView)) {
            return;
        }
        if (textView.getText().toString().trim().isEmpty()) {
            return;
        }

        // store the text of each line
        String[] c = new String[textView.getLineCount()];
        for (int i = 0; i < textView.getLineCount(); i++) {
            int s = textView.getLayout().getLineStart(i);
            int e = textView.getLayout().getLineEnd(i);
            c[i] = textView.getText().subSequence(s, e).toString();
        }

        // scroll to line
        for (int i = 0; i < textView.getLineCount(); i++) {
            if (matchesPattern(c[i], query)) {
                final Rect bounds = new Rect();
                // getLineBounds returns the line's baseline, and subtracting the line height gives
                // a y just above the line for smoothScrollTo.
                final int y = textView.getLineBounds(i, bounds) - bounds.height();
                ((ScrollView) textView.getParent()).post(() -> ((ScrollView) textView.getParent())
                        .smoothScrollTo(0, y));
                break;
            }
        }
    }

    /**
     * Scrolls to a bookmarked spot: the line id gives the line's start offset from lineEnds, the
     * offset within that line is added, and the layout line holding that text offset is brought
     * near the top.
     */
    private void scrollToBookmark(TextView textView, int lineId, int lineOffset) {
        if (!isFragmentActive()) {
            return;
        }
        if (textView == null || lineId < 0) {
            return;
        }
        if (!(textView.getParent() instanceof ScrollView)) {
            return;
        }
        if (textView.getText().toString().trim().isEmpty()) {
            return;
        }

        int lineStart = -1;
        // locate line start
        for (int i = 0; i < this.lineIds.length; i++) {
            if (lineId == this.lineIds[i]) {
                // The first line starts at 0 and each later line starts at the previous line's
                // end, e.g. line id index 2 with lineEnds [10, 25, 40] starts at 25.
                lineStart = i == 0 ? 0 : this.lineEnds[i - 1];
                break;
            }
        }

        int offset = lineStart + lineOffset;
        if (offset < 0) {
            return;
        }

        // get line number from offset
        int line = -1;
        for (int i = 0; i < textView.getLineCount(); i++) {
            lineStart = textView.getLayout().getLineStart(i);
            int lineEnd = textView.getLayout().getLineEnd(i);
            // The end offset is included, so an offset that falls on a line boundary picks the
            // earlier line.
            if (offset >= lineStart && offset <= lineEnd) {
                line = i;
                break;
            }
        }

        if (line == -1) {
            return;
        }

        // scroll to line
        for (int i = 0; i < textView.getLineCount(); i++) {
            if (line == i) {
                final Rect bounds = new Rect();
                final int y = textView.getLineBounds(i, bounds) - bounds.height();
                ((ScrollView) textView.getParent()).post(() -> ((ScrollView) textView.getParent())
                        .smoothScrollTo(0, y));
                break;
            }
        }
    }

    /**
     * The previous task is cancelled first so only the newest load writes fragment fields. The new
     * task takes the current field values at this moment.
     */
    private void loadLines() {
        cancelLoadTask();

        if (!isFragmentActive()) {
            return;
        }
        // load lines, show a loading text
        this.loadTask = new LoadLinesTask((MainActivity) requireActivity(), this, nameId, order,
                this.pageIndex, this.query, this.exactMatch,
                this.numerationEnabled, this.dividerEnabled, this.alignMode);
        this.loadTask.execute();
        // Focus moves to the text view so selection and the action mode work on the new page.
        this.textView.requestFocus();
    }

    /**
     * Applies a finished load: it swaps the text, sets the title, enables the toolbar, updates the
     * neighbour, star, note and page controls from the fields the task wrote, then schedules the
     * intro icon and flip.
     */
    private void onLinesLoaded(Spannable newText) {
        final MainActivity a = (MainActivity) getActivity();
        if (a == null) {
            return;
        }

        if (!isFragmentActive()) {
            return;
        }

        try {
            replaceLinesText(newText);
        } catch (Exception e) {
            // ignored
        }

        // The breadcrumb title and page id come from the load that just finished.
        a.setTitleWithId(title, this.pageId, 1);
        setViewTreeEnabled(this.toolbarLayout, true);

        // The ids are -1 from onCreate until the first load, so both buttons start disabled.
        this.nextButton.setEnabled(this.nextId > 0);
        this.nextButton.setColorFilter(this.nextId > 0 ?
                ContextCompat.getColor(a, R.color.enabledColor) :
                ContextCompat.getColor(a, R.color.disabledColor));

        this.prevButton.setEnabled(this.prevId > 0);
        this.prevButton.setColorFilter(this.prevId > 0 ?
                ContextCompat.getColor(a, R.color.enabledColor) :
                ContextCompat.getColor(a, R.color.disabledColor));

        this.starButton.setImageResource(this.favoriteId > 0 ?
                R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        this.noteButton.setImageResource(this.noteId > 0 ?
                R.drawable.ic_note_on : R.drawable.ic_note_off);

        // Page navigation shows only for multi-page poems; the label is one-based, e.g. index 1 of
        // 4 shows "(2/4)" in local digits.
        if (!this.hasNextPage && !this.hasPrevPage) {
            this.pageNavLayout.setVisibility(View.GONE);
        } else {
            String text = String.format(Locale.ENGLISH, "(%d/%d)",
                    this.pageIndex + 1, this.pageCount);
            text = AppUtils.toLocalDigits(text);
            this.pageInfoView.setText(text);
            this.prevPageView.setVisibility(this.hasPrevPage ?
                    View.VISIBLE : View.INVISIBLE);
            this.nextPageView.setVisibility(this.hasNextPage ?
                    View.VISIBLE : View.INVISIBLE);
            this.pageNavLayout.setVisibility(View.VISIBLE);
        }
        setViewTreeEnabled(this.pageNavLayout, true);

        int delay = 0;
        // For a new poem the id is saved as "lastNameId", the bookmark hint plays after 2 steps,
        // and the intro icon waits 7 steps with the flip 2 steps later. Otherwise the icon shows
        // at once and flips after 2 steps.
        if (this.newPoem) {
            // remember the last opened poem
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .edit()
                    .putLong("lastNameId", nameId)
                    .apply();
            // hide intro
            this.introIcon.setVisibility(View.GONE);
            // show bookmark notice, the intro icon comes after it
            delay += MainActivity.ANIM_STEP * 7;
            new Handler(Looper.getMainLooper()).postDelayed(this::showBookmarkHint,
                    MainActivity.ANIM_STEP * 2);
        }

        new Handler(Looper.getMainLooper()).postDelayed(this::showIntroIcon,
                delay);
        new Handler(Looper.getMainLooper()).postDelayed(this::playIntroFlip,
                delay + 2 * MainActivity.ANIM_STEP);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Contexts that do not implement FragmentHost leave host null.
        if (context instanceof FragmentHost) {
            this.host = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The screen name is set before the base onCreate runs.
        setScreenName("LinesFragment");
        // False here makes the first onResume pass skip the reload, since onViewCreated starts the first load.
        this.initialized = false;
        super.onCreate(savedInstanceState);

        //-- Get Arguments
        if (getArguments() != null) {
            // Arguments written by newArgs; ARG_ADD_BOOKMARK becomes newPoem, so the first load
            // records the poem and plays the bookmark hint.
            this.nameId = getArguments().getLong("ARG_NAME_ID");
            this.order = getArguments().getInt("ARG_ORDER");
            this.query = getArguments().getString("ARG_QUERY");
            this.gotoQuery = getArguments().getBoolean("ARG_GOTO_QUERY");
            this.exactMatch = getArguments().getBoolean("ARG_EXACT");
            this.newPoem = getArguments().getBoolean("ARG_ADD_BOOKMARK");
            this.nextId = -1;
            this.prevId = -1;
        }

        //-- load toolbar mode from preferences
        this.toolbarMode = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getInt("linesToolbar", 1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        //-- Get Title
        DBMain db = new DBMain(requireContext());
        try {
            this.title = db.getNameBreadcrumb(this.nameId);
        } finally {
            db.close();
        }
        ((MainActivity) requireActivity()).setTitleAnimated(this.title, 1);

        return inflater.inflate(R.layout.fragment_lines, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any pending load is cancelled as the fragment leaves its activity, so no callback writes
        // into it later.
        this.host = null;
        cancelLoadTask();
    }

    /**
     * An existing note is opened by its id; without one, the user confirms before a note is
     * created for this poem. Both pass lineIds[0], the first line of the loaded page.
     */
    private void onNoteClick(View v) {
        if (this.noteId > 0) {
            host.navigate("AP_GOTO_NOTE",
                    null,
                    NoteFragment.newArguments(this.noteId, 0, this.lineIds[0]));
            // Cleared so returning from the note screen keeps the current page instead of
            // reloading.
            this.initialized = false;
        } else {
            // show confirmation dialog
            MainActivity.applyDialogBackground(requireContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(R.string.msg_note_create);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.msg_no, (d, i) -> d.dismiss());
            builder.setPositiveButton(R.string.msg_yes, (d, i) ->
                    createNote(d, i));
            builder.show();
        }
    }

    /**
     * Passing 0 as the note id together with the poem id asks the note screen to create a note for
     * this poem.
     */
    private void createNote(DialogInterface d, int i) {
        d.dismiss();
        host.navigate("AP_GOTO_NOTE",
                null,
                NoteFragment.newArguments(0, this.nameId, this.lineIds[0]));
    }

    /**
     * plays a flip animation on the intro icon until the intro has been played once
     */
    private void playIntroFlip() {
        // The flip keeps playing on each load until onTourResult saves "introPlayedLines" as true.
        if (!isFragmentActive() || getActivity() == null) {
            return;
        }

        // play flip icon unless the intro is seen before
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean seenIntro = p.getBoolean("introPlayedLines", false);
        if (seenIntro) {
            return;
        }

        MainActivity.flipAnim(this.introIcon);
    }
}
