package com.dalverex.nebesht;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.ItemTouchCallback;
import com.dalverex.nebesht.adapter.PoetAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.controls.RecyclerViewFastScroller;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.PoetVisibilityDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the list of poets, with a search box, drag reordering and a
 * show/hide chooser.
 */
public class PoetsFragment extends BaseFragment {

    private FragmentHost host;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private TextView emptyView;
    private RecyclerViewFastScroller fastScroller;
    private PoetAdapter adapter;
    private ArrayList<Poet> poets;

    /** Search input. Null until onViewCreated wires it. */
    private EditText searchInput;

    /** Creates a new {@code PoetsFragment}. */
    public static PoetsFragment newInstance() {
        return new PoetsFragment();
    }

    /**
     * Whether the search box is usable. Disabled while the loader is busy.
     */
    private void setSearchEnabled(boolean enabled) {
        // Skipped while searchInput is unassigned or the fragment is not alive.
        if (searchInput != null && this.isFragmentActive()) {
            searchInput.setEnabled(enabled);
            // Dimmed to half opacity while disabled.
            searchInput.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        String order = prefs.getString("poets_Order", "");
        String invisibles = prefs.getString("poets_Invisible", "");

        // Start with a fresh list when there's no adapter or list yet.
        if (adapter == null || poets == null) {
            // An existing list is kept when both adapter and poets are present. The adapter built
            // below always wraps whatever list poets holds at that point.
            poets = new ArrayList<>();
        }
        // Starts loading before the views below exist. setSearchEnabled tolerates a null
        // searchInput, so a call from the loader's pre-step before searchInput is set below does
        // nothing.
        new PoetsLoader((MainActivity) requireActivity(), this, order, invisibles).execute();

        // Init list view and its components
        recyclerView = v.findViewById(R.id.rv_fp_Poets);
        recyclerView.setHasFixedSize(false);

        emptyView = v.findViewById(R.id.tv_fp_PoetsEmpty);

        adapter = new PoetAdapter(getActivity(), poets,
                (view, i) -> {
                    openPoetContent(view, i);
                },
                (view, i) -> {
                    openBookmarks(view, i);
                },
                (view, i) -> {
                    openStars(view, i);
                },
                (view, i) -> {
                    openNotes(view, i);
                },
                (i, l, i1, l1) -> {
                },
                (i, l) -> {
                },
                (view) -> {
                    startDrag(view);
                },
                (view) -> {
                    savePoetOrder(view);
                });
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        if (dividerDrawable != null) {
            itemDecor.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(itemDecor);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Fast scroller for the poets list.
        fastScroller = v.findViewById(R.id.rvfs_fp_Poets);
        fastScroller.setRecyclerView(recyclerView);

        // Drag-to-reorder support.
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Show/Hide button: opens the visibility chooser.
        ImageButton showHideButton = v.findViewById(R.id.ib_fp_ShowHide);
        showHideButton.setOnClickListener((v1) -> showHideDialog(prefs, v1));

        // Search box: filters the adapter as the text changes.
        ImageButton searchClearButton = v.findViewById(R.id.ib_fp_SearchClear);
        searchClearButton.setOnClickListener((v1) -> clearSearch(v1));
        searchInput = v.findViewById(R.id.et_fp_SearchText);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a query of only spaces counts as empty and causes no scroll.
                String query = s.toString().trim();
                // Filter the adapter and scroll to the first match.
                adapter.setQuery(query);
                adapter.notifyDataSetChanged();
                if (!query.isEmpty()) {
                    // A negative position means nothing matched, and the list then stays where it
                    // is.
                    int top = adapter.findQueryPosition();
                    if (top >= 0) {
                        recyclerView.scrollToPosition(top);
                    }
                }
            }
        });
    }

    /**
     * If the search query is non-empty, clear it and report that the back
     * press was consumed. Returns false when there was no active query.
     */
    boolean clearSearchIfNotEmpty() {
        // Must only be called after onViewCreated has assigned searchInput. Text made only of
        // spaces is not cleared, and the call returns false.
        if (!searchInput.getText().toString().trim().isEmpty()) {
            // Clearing the text fires afterTextChanged, which resets the adapter query to an empty
            // string.
            searchInput.setText("");
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is set only when the context implements FragmentHost. Every row action navigates
        // through it.
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setScreenName("PoetsFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).setTitleAnimated(getString(R.string.poets), 2);
        View view = inflater.inflate(R.layout.fragment_poets, container, false);
        // The whole search row is removed from layout when Nebesht.isSearchHidden() is true.
        view.findViewById(R.id.ll_fp_Search).setVisibility(Nebesht.isSearchHidden() ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, host is null until the next attach.
        host = null;
    }

    // ── row actions ──

    /** Open a poet: one with titles goes to its Titles, otherwise to Names.
     *  DBMain is opened per call. */
    private void openPoetContent(View view, int position) {
        long poetId = poets.get(position).getId();
        boolean hasTitles;
        DBMain database = new DBMain(getContext());
        // Closes the database on failure before rethrowing. A failure while closing is swallowed
        // so the original error still propagates.
        try {
            hasTitles = database.hasChildTitles(poetId);
        } catch (Throwable e) {
            try {
                database.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        database.close();
        if (hasTitles) {
            // Titles receives FRAG_TAG_POETS as its origin tag. Names receives an empty string
            // instead.
            host.navigate("AP_GOTO_TITLES", null, TitlesFragment.newArgs(poetId, "FRAG_TAG_POETS"));
        } else {
            host.navigate("AP_GOTO_NAMES", null, NamesFragment.createArguments(poetId, ""));
        }
    }

    /** Open a poet's bookmarks, scoped to poet id + poet name. */
    private void openBookmarks(View view, int position) {
        host.navigate("AP_GOTO_BOOKMARKS_POET", null, BookmarksFragment.createArguments(adapter.getPoetId(position), adapter.getPoetName(position)));
    }

    /** Open a poet's stars, scoped to poet id + poet name. */
    private void openStars(View view, int position) {
        host.navigate("AP_GOTO_STARS_POET", null, StarsFragment.newArgs(adapter.getPoetId(position), adapter.getPoetName(position)));
    }

    /** Open a poet's notes, scoped to poet id + poet name. */
    private void openNotes(View view, int position) {
        host.navigate("AP_GOTO_NOTES_POET", null, NotesFragment.createArguments(adapter.getPoetId(position), adapter.getPoetName(position)));
    }

    /** Begin dragging this row with the ItemTouchHelper. */
    private void startDrag(RecyclerView.ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    /** Persist the current (dragged) order to the `poets_Order` preference. */
    private void savePoetOrder(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Stores the adapter-built SQL fragment, not a plain id list. The loader passes this
        // string straight to getPoetsList on the next load.
        prefs.edit().putString("poets_Order", adapter.buildWhenSql()).apply();
    }

    /**
     * Re-query the poet list with the saved order and hidden set read from
     * the preferences.
     */
    private void reloadPoets(SharedPreferences prefs, String hiddenIds) {
        // Both preferences are read fresh here, so the order and hidden set saved by the dialog
        // are picked up only if they were written before this callback runs.
        String order = prefs.getString("poets_Order", "");
        String invisibles = prefs.getString("poets_Invisible", "");
        if (adapter == null || poets == null) {
            poets = new ArrayList<>();
        }
        new PoetsLoader((MainActivity) requireActivity(), this, order, invisibles).execute();
    }

    /** Open the Show/Hide visibility dialog, then re-read the poet list. */
    private void showHideDialog(SharedPreferences prefs, View anchor) {
        new PoetVisibilityDialog(requireActivity(), (hiddenIds) -> reloadPoets(prefs, hiddenIds)).show();
    }

    // ── search ──

    /** Search clear: blank the input and refresh the list. */
    private void clearSearch(View anchor) {
        searchInput.setText("");
        adapter.notifyDataSetChanged();
    }

    /** Background-loads the poet list, then populates and displays the
     *  results on the UI thread.
     *
     * <p>Holds weak references to the MainActivity and this fragment rather
     * than an implicit outer {@code this}.
     */
    private static class PoetsLoader extends BackgroundTask<Void, Void, ArrayList<Poet>> {

        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<PoetsFragment> fragmentRef;
        private final String order;
        private final String invisibleIds;
        private Exception error = null;

        PoetsLoader(MainActivity activity, PoetsFragment fragment,
                    String order, String invisibleIds) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            // The saved order string from poets_Order, which is the SQL text built by
            // adapter.buildWhenSql(). It is handed to getPoetsList unchanged.
            this.order = order;
            this.invisibleIds = invisibleIds;
        }

        @Override
        @Nullable
        protected ArrayList<Poet> doInBackground(Void... args) {
            ArrayList<Poet> results = null;
            try {
                // Brief delay before querying.
                Thread.sleep(MainActivity.mediumAnimTime);
                final MainActivity activity = activityRef.get();
                DBMain database = new DBMain(activity.getApplicationContext());
                try {
                    results = database.getPoetsList(order);
                } catch (Throwable e1) {
                    try {
                        database.close();
                    } catch (Throwable ignored) {
                    }
                    throw e1;
                }
                database.close();
                // Mask out the hidden poets BEFORE publishing.
                ArrayList<Long> hidden = PoetVisibilityDialog.parseIds(invisibleIds);
                // Walks backwards so remove(i) only shifts rows that were already checked. With 5
                // rows, removing index 2 moves indices 3 and 4 down, and both have already been
                // visited.
                for (int i = results.size() - 1; i >= 0; i--) {
                    if (hidden.contains(results.get(i).getId())) {
                        results.remove(i);
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            return results;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final MainActivity activity = activityRef.get();
            if (activity != null) {
                // Show the loading overlay while fetching.
                MainActivity.showLoading(activity, true, "");
            } else {
                // Either reference being cleared cancels the task, because there is then no screen
                // left to fill.
                cancel(true);
            }
            final PoetsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.setSearchEnabled(false);
            } else {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(@Nullable ArrayList<Poet> result) {
            // Run UI updates on UI Thread - Safe from Leaks
            final MainActivity activity = activityRef.get();
            // On error the list is left untouched. The overlay is hidden, a snackbar is shown and
            // the bug report receives the message plus the stack trace.
            if (error == null) {
                final PoetsFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentActive()) {
                    // The post runs later, so the fragment can have died in between. That is why
                    // isFragmentActive is checked again inside the runnable.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isFragmentActive()) {
                            // fragment is gone; bail.
                            MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                            return;
                        }
                        // Store our Data Results and Update View
                        if (fragment.emptyView != null) {
                            fragment.emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        fragment.adapter.updateItems(result);
                        fragment.fastScroller.setVisibility(result.size() < 1 ? View.GONE : View.VISIBLE);
                        fragment.setSearchEnabled(true);
                    });
                }
                if (activity != null) {
                    // Hides the overlay whether or not the fragment was still alive, so the
                    // overlay never stays up after a successful fetch.
                    MainActivity.showLoading(activity, false, "");
                }
            } else if (activity != null) {
                MainActivity.showLoading(activity, false, "");
                MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                // Report text is the message, a newline, then Arrays.toString of the stack frames.
                BugReportDialog.showReportDialog(activity, error.getMessage()+("\n" + Arrays.toString(error.getStackTrace())));
            }
        }
    }
}
