/*
 * Lists the children of one poet or title and sends a tap to the lines, a nested titles screen or
 * the names list, depending on the tapped item. onCreate reads the parent id, and onCreateView
 * sets the activity title to that parent's breadcrumb. onViewCreated wraps the titles list in an
 * adapter and, on first creation, starts TitlesLoader. The loader reads the children in the
 * background and posts a main-thread update that refills the same list and notifies the adapter.
 * The loader holds the activity and the fragment weakly and keeps the loading indicator up while
 * it runs.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.TitleAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.controls.RecyclerViewFastScroller;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.TitleItem;
import com.dalverex.nebesht.ui.BackgroundTask;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class TitlesFragment extends BaseFragment {

    /**
     * The poet or title whose children are listed. Read from "ARG_POET_ID" in onCreate; nested
     * title screens pass a title id here through newArgs.
     */
    long parentId;
    /**
     * Read from "ARG_FROM"; the callers shown pass "FRAG_TAG_POETS" or "FRAG_TAG_TITLES".
     */
    String from;
    private FragmentHost listener;
    /**
     * The adapter gets this same list instance and the loader fills it in place, so the list must
     * not be replaced while the adapter holds it.
     */
    private ArrayList<TitleItem> titles;
    private RecyclerView recyclerView;
    private TitleAdapter adapter;

    /**
     * isPoem is checked before hasTitles; an item that is neither is treated as a name group. A
     * nested titles screen is tagged "FRAG_TAG_TITLES".
     */
    private void onTitleClick(View view, int position) {
        TitleItem title = titles.get(position);
        if (title.isPoem()) {
            // poem
            listener.navigate("AP_GOTO_LINES", null, LinesFragment.newArgs(title.getId(), -1, "", false, false, true));
        } else if (title.hasTitles()) {
            // title
            listener.navigate("AP_GOTO_TITLES", null, newArgs(title.getId(), "FRAG_TAG_TITLES"));
        } else {
            // namegroup
            listener.navigate("AP_GOTO_NAMES", null, NamesFragment.createArguments(title.getId(), ""));
        }
    }

    /**
     * The "ARG_POET_ID" key holds any parent id, a poet's or a title's.
     */
    public static Bundle newArgs(long parentId, String from) {
        Bundle args = new Bundle();
        args.putLong("ARG_POET_ID", parentId);
        args.putString("ARG_FROM", from);

        return args;
    }

    public static TitlesFragment newInstance(Bundle args) {

        TitlesFragment fragment = new TitlesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation adapter is null, so the list is made and loading starts. When the view
        // is recreated and the fragment is kept, the loaded list is reused without another query,
        // and only the adapter below is rebuilt around it.
        if (adapter == null || titles == null) {
            titles = new ArrayList<>();

            new TitlesLoader((MainActivity) requireActivity(), this, parentId).execute();
        }

        recyclerView = view.findViewById(R.id.rv_ft_Titles);
        recyclerView.setHasFixedSize(false);
        adapter = new TitleAdapter(requireActivity(), titles, (v, position) -> onTitleClick(v, position));
        DividerItemDecoration decorator =
                new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        // The divider is added only when the drawable resolves; otherwise the list has no item
        // decoration.
        Drawable divider = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        if (divider != null) {
            decorator.setDrawable(divider);
            recyclerView.addItemDecoration(decorator);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerViewFastScroller fastScroller = view.findViewById(R.id.rvfs_ft_Titles);
        fastScroller.setRecyclerView(recyclerView);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Unlike StartFragment, this fragment rejects a context that is not a FragmentHost,
        // because onTitleClick calls listener without a null check.
        if (context instanceof FragmentHost) {
            listener = (FragmentHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setScreenName("TitlesFragment");

        super.onCreate(savedInstanceState);

        // With no arguments, parentId stays 0 and from stays null.
        if (getArguments() != null) {
            parentId = getArguments().getLong("ARG_POET_ID");
            from = getArguments().getString("ARG_FROM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String breadcrumb;
        // The breadcrumb is read synchronously on the main thread before the layout is inflated.
        DBMain db = new DBMain(requireContext());
        try {
            breadcrumb = db.getBreadcrumb(parentId);
        } finally {
            db.close();
        }

        ((MainActivity) requireActivity()).setTitleAnimated(breadcrumb, 2);
        return inflater.inflate(R.layout.fragment_titles, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Holds the activity and the fragment weakly so the running task does not keep either one
     * alive.
     */
    private static class TitlesLoader extends BackgroundTask<Void, Void, ArrayList<TitleItem>> {

        private final long parentId;
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<TitlesFragment> fragmentRef;
        private Exception error = null;

        TitlesLoader(MainActivity activity, TitlesFragment fragment, long parentId) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.parentId = parentId;
        }

        @Override
        protected ArrayList<TitleItem> doInBackground(@Nullable Void... param) {
            ArrayList<TitleItem> newItems = null;
            try {
                // Waits mediumAnimTime before querying so the list arrives after the screen
                // transition; an interruption is caught below and stored as error.
                Thread.sleep(MainActivity.mediumAnimTime);

                // If the activity has been collected, the call below throws, and the exception is
                // kept in error.
                MainActivity activity = activityRef.get();
                DBMain db = new DBMain(activity.getApplicationContext());
                try {
                    newItems = new ArrayList<>(db.getChildren(parentId));
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                error = e;
            }

            return newItems;
        }

        @Override
        protected void onPostExecute(ArrayList<TitleItem> newItems) {
            // A null newItems comes only with a recorded error, so the success branch always has a
            // list to copy.
            final MainActivity activity = activityRef.get();
            if (error == null) {

                final TitlesFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentActive()) {
                    // The update is posted to the main looper, so the fragment's state is checked
                    // again when it runs; if the fragment is no longer active, a fetch-error
                    // snackbar appears instead.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isFragmentActive()) {
                            MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                        } else {
                            fragment.titles.clear();
                            fragment.titles.addAll(newItems);
                            fragment.adapter.notifyDataSetChanged();
                            fragment.recyclerView.scheduleLayoutAnimation();
                        }
                    });
                }

                // The loading indicator is hidden whether or not the fragment received the items.
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else if (activity != null) {
                MainActivity.showLoading(activity, false, "");
                MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                BugReportDialog.showReportDialog(activity, error.getMessage() + "\n".concat(Arrays.toString(error.getStackTrace())));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }
        }

    }

}
