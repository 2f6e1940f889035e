/*
 * Shows the starred items from BookmarkDatabase, scoped by a poet id and name taken from the
 * fragment arguments. onCreate reads the arguments, onCreateView builds the title, and
 * onViewCreated starts StarsLoader before wiring the RecyclerView and adapter to the shared stars
 * list. The loader queries off the UI thread, then posts the result to the adapter, runs the
 * layout animation and restores the scroll position that onPause saved. Each row either opens its
 * lines or, after a confirm dialog, deletes the star and removes the row.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.StarredItemAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Star;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the list of starred items, optionally scoped to one poet.
 */

public class StarsFragment extends BaseFragment {

    /**
     * Argument keys shared by newArgs and onCreate, so both sides must use these constants.
     */
    private static final String ARG_POET_ID = "ARG_POET_ID";
    private static final String ARG_POET_NAME = "ARG_POET_NAME";

    private FragmentHost host;
    private ArrayList<Star> stars;
    private StarredItemAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView emptyView;
    /**
     * First visible row saved in onPause; -1 when there was no layout manager, and only values
     * above 0 are restored.
     */
    private int scrollPosition = 0;
    /**
     * Stays 0 when no arguments were given and is passed unchanged to getStars.
     */
    private long poetId = 0;
    /**
     * An empty name leaves the screen title without the poet suffix.
     */
    private String poetName = "";

    /**
     * Builds the arguments for newInstance; the poets list calls this with a poet's id and name.
     */
    public static Bundle newArgs(long poetId, String poetName) {
        Bundle args = new Bundle();
        args.putLong(ARG_POET_ID, poetId);
        args.putString(ARG_POET_NAME, poetName);
        return args;
    }

    /** Creates a new {@code StarsFragment} with the given arguments. */
    public static StarsFragment newInstance(Bundle args) {
        StarsFragment fragment = new StarsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces stars with a new empty list before loading; in onViewCreated this runs before the
     * adapter is built, so the adapter is given this same list.
     */
    private void loadStars() {
        stars = new ArrayList<>();
        new StarsLoader((MainActivity) requireActivity(), this, poetId).execute();
    }

    /** Remembers the first visible row so it can be restored later.
     */
    @Override
    public void onPause() {
        // findFirstVisibleItemPosition returns -1 (NO_POSITION) for an empty list, which
        // scheduleScrollRestore then skips.
        scrollPosition = layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
        super.onPause();
    }

    /**
     * Restore the scroll position after the data load.
     */
    private void scheduleScrollRestore() {
        // Position 0 is already the top, so only positive positions need a scroll.
        if (scrollPosition > 0) {
            // Posting puts the scroll in a later main-thread message, after the loader's runnable
            // has called updateItems.
            new Handler(Looper.getMainLooper()).post(() -> restoreScroll());
        }
    }

    /**
     * The actual restore (UI-thread only), using the live LayoutManager
     * ({@code layoutManager})
     */
    private void restoreScroll() {
        // The post can run after the view is gone, so the restore is skipped then.
        if (!isFragmentActive()) {
            return; // off-screen or destroyed: nothing to restore
        }
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    /** Open a star's lines. */
    private void openLines(View view, int position) {
        // The adapter reports positions into the same stars list, so the index picks the tapped
        // star.
        Star star = stars.get(position);
        host.navigate("AP_GOTO_LINES", null, LinesFragment.newArgs(star.getPoemId(), star.getTOrder(), "", false, false, true));
    }

    /** Delete click: open a confirm dialog. */
    private void onDeleteClick(View view, int position) {
        confirmDelete(position);
    }

    /** Confirm dialog for deleting a star. */
    private void confirmDelete(int position) {
        MainActivity.applyDialogBackground(requireContext());
        // The id is read now, so the Yes button deletes the star that was tapped even if the
        // dialog stays open a while.
        long starId = stars.get(position).getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.msg_warning);
        builder.setMessage(R.string.msg_star_delete_confirm);
        // Not cancelable: the dialog closes only through No or Yes.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> {
            deleteStar(starId, position, dialog, which);
        });
        builder.show();
    }

    /** Delete the star by its id, then:
     *  - the row is removed (local, honoring its position),
     *  - if the list becomes empty, reloads the list,
     *  - the db handle is closed then the dialog. */
    private void deleteStar(long starId, int position, DialogInterface dialog, int which) {
        BookmarkDatabase database = new BookmarkDatabase(getContext());
        // deleteStar returns how many rows went; 0 leaves the list as it is, but the database and
        // dialog are still closed below.
        if (database.deleteStar(starId) >= 1) {
            // The list shrinks before notifyItemRemoved so the adapter's count already matches;
            // e.g. deleting position 2 of 5 leaves 4 items and shifts later rows up.
            stars.remove(position);
            adapter.notifyItemRemoved(position);
            if (stars.size() == 0) {
                // The last star is gone, so a reload runs and its result sets the empty view.
                loadStars(); // refresh from db
            }
        }
        database.close();
        dialog.dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Start loading the stars.
        loadStars();

        // Init list view and its components
        recyclerView = v.findViewById(R.id.rv_fs_Stars);
        recyclerView.setHasFixedSize(true);
        emptyView = v.findViewById(R.id.tv_fs_Empty);

        // The adapter is built over the list that loadStars just created, which the loader later
        // fills through updateItems.
        adapter = new StarredItemAdapter(getActivity(),
                stars,
                (view, i) -> {
                    openLines(view, i);
                },
                (view, i) -> {
                    onDeleteClick(view, i);
                });
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        if (dividerDrawable != null) {
            itemDecor.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(itemDecor);
        }

        recyclerView.setAdapter(adapter);
        // Kept in a field because onPause and restoreScroll read it later.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is set only when the activity implements FragmentHost; otherwise it stays null.
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen name is set before super.onCreate runs.
        setScreenName("StarsFragment");
        super.onCreate(savedInstanceState);
        // Without arguments, poetId stays 0 and poetName stays empty.
        if (getArguments() != null) {
            poetId = getArguments().getLong(ARG_POET_ID);
            poetName = getArguments().getString(ARG_POET_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getString(R.string.stars);
        // A scoped list gets a title such as "Stars (name)".
        if (!poetName.isEmpty()) {
            title += " (" + poetName + ")";
        }
        ((MainActivity) requireActivity()).setTitleAnimated(title, 2);
        return inflater.inflate(R.layout.fragment_stars, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not held.
        host = null;
    }

    /**
     * Loads stars for one poet id on a background thread and hands them to the fragment on the UI
     * thread, holding only weak references to the activity and fragment.
     */
    private static class StarsLoader extends BackgroundTask<Void, Void, ArrayList<Star>> {

        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<StarsFragment> fragmentRef;
        private final long poetId;
        private Exception error = null;

        StarsLoader(MainActivity activity, StarsFragment fragment, long poetId) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.poetId = poetId;
        }

        @Override
        @Nullable
        protected ArrayList<Star> doInBackground(Void... args) {
            ArrayList<Star> results = null;
            try {
                final MainActivity activity = activityRef.get();
                // Any exception from this block is kept in error instead of thrown, and
                // onPostExecute reports it.
                BookmarkDatabase database = new BookmarkDatabase(activity.getApplicationContext());
                // finally closes the database whether getStars returns or throws.
                try { results = database.getStars(poetId); } finally { database.close(); }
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
                MainActivity.showLoading(activity, true, "");
            } else {
                // With no activity, the task is cancelled before the background query starts.
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(@Nullable ArrayList<Star> result) {
            // Run UI updates on UI Thread - Safe from Leaks
            final MainActivity activity = activityRef.get();
            // A null error means the query finished; otherwise only the error branch runs.
            if (error == null) {
                final StarsFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentActive()) {
                    // Posted work can run after the fragment has gone, so isFragmentActive is
                    // checked again inside the runnable.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // On this path the fragment was active when posting but is gone now, so
                        // the user gets the fetch error message.
                        if (!fragment.isFragmentActive()) {
                            // fragment is gone; bail.
                            MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                            return;
                        }
                        // Store our Data Results and Update View
                        if (fragment.emptyView != null) {
                            fragment.emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        // The empty view is set first, then the adapter gets the result list.
                        fragment.adapter.updateItems(result);
                        // recycler layout animation + scroll restore.
                        fragment.recyclerView.scheduleLayoutAnimation();
                        // The scroll restore comes after updateItems so the saved position exists
                        // in the new data.
                        fragment.scheduleScrollRestore();
                    });
                }
                // The loading overlay is hidden even when the fragment was inactive and nothing
                // was posted.
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else if (activity != null) {
                MainActivity.showLoading(activity, false, "");
                MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                // The bug report gets the error message followed by the stack trace as one string.
                BugReportDialog.showReportDialog(activity,
                        error.getMessage() + ("\n" + Arrays.toString(error.getStackTrace())));
            }
        }
    }
}
