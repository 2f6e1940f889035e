/*
 * Lists the entries that DBMain.getNames returns for the nameId argument in a fast-scrollable
 * RecyclerView, and opens the lines screen for the tapped entry. The title is the node's
 * breadcrumb, read synchronously from DBMain when the view is created. LoadNamesTask loads the
 * entries off the main thread and copies them into the same names list that the adapter was built
 * with, then notifies the adapter. Navigation goes through the FragmentHost kept between onAttach
 * and onDetach.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.NameAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.controls.RecyclerViewFastScroller;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class NamesFragment extends BaseFragment {
  private static final String ARG_NAME_ID = "ARG_NAME_ID";
  private static final String ARG_QUERY = "ARG_QUERY";
  /**
   * Stays 0 when the fragment has no arguments.
   */
  long nameId;
  private String query;

  private FragmentHost host;

  private ArrayList<NameItem> names;
  private NameAdapter namesAdapter;
  private RecyclerView recyclerView;

  public NamesFragment() {}

  public static NamesFragment newInstance(Bundle args) {
    NamesFragment fragment = new NamesFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static Bundle createArguments(long nameId, String query) {
    Bundle args = new Bundle();
    args.putLong(ARG_NAME_ID, nameId);
    args.putString(ARG_QUERY, query);
    return args;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Set before super.onCreate so the name is in place when the base class's onCreate runs.
    setScreenName("NamesFragment");
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      nameId = getArguments().getLong(ARG_NAME_ID);
      query = getArguments().getString(ARG_QUERY);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    DBMain dbMain = new DBMain(requireContext());
    String title;
    try {
      // The breadcrumb query runs on the main thread before inflation, and finally closes the
      // database even if the query throws.
      title = dbMain.getBreadcrumb(nameId);
    } finally {
      dbMain.close();
    }
    ((MainActivity) requireActivity()).setTitleAnimated(title, 2);

    return inflater.inflate(R.layout.fragment_names, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // load data on first creation
    if (namesAdapter == null || names == null) {
      names = new ArrayList<>();

      // get nameIds
      new LoadNamesTask((MainActivity) requireActivity(), this, nameId).execute();
    }

    recyclerView = view.findViewById(R.id.rv_fn_Names);
    recyclerView.setHasFixedSize(false);
    namesAdapter = new NameAdapter(getActivity(),
        names,
        (view1, position) -> onNameClick(view1, position));

    // add a divider
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
    Drawable dv = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
    if (dv != null) {
      dividerItemDecoration.setDrawable(dv);
      recyclerView.addItemDecoration(dividerItemDecoration);
    }

    recyclerView.setAdapter(namesAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    // set the recycler view fast scroller's recycler view
    RecyclerViewFastScroller fastScroller = view.findViewById(R.id.rvfs_fn_Names);
    // The fast scroller is bound after the adapter and layout manager are set on the RecyclerView.
    fastScroller.setRecyclerView(recyclerView);
  }

  private void onNameClick(View view, int position) {
    // position indexes names, the list the adapter shows. The entry's id goes to
    // LinesFragment.newArgs with -1, an empty tag and the same flags DailyPoemFragment passes.
    long id = names.get(position).getNameId();
    Bundle args = LinesFragment.newArgs(id, -1, "", false, false, true);
    host.navigate("AP_GOTO_LINES", null, args);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    if (context instanceof FragmentHost)
      host = (FragmentHost) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    host = null;
  }

  /** Loads name data on a background thread */
  private static class LoadNamesTask extends BackgroundTask<Void, Void, ArrayList<NameItem>> {
    private final WeakReference<MainActivity> activityRef;
    private final WeakReference<NamesFragment> fragmentRef;
    private final long nameId;
    private Exception error = null;

    LoadNamesTask(MainActivity activity, NamesFragment fragment, long nameId) {
      activityRef = new WeakReference<>(activity);
      fragmentRef = new WeakReference<>(fragment);
      this.nameId = nameId;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      MainActivity activity = activityRef.get();
      if (activity != null)
        MainActivity.showLoading(activity, true, "");
      else
        this.cancel(true);
    }

    @Override
    protected ArrayList<NameItem> doInBackground(Void... params) {
      ArrayList<NameItem> list = null;
      try {
        // The query starts only after a pause of mediumAnimTime. An interrupt during the sleep
        // lands in the catch and is reported like any other failure.
        Thread.sleep(MainActivity.mediumAnimTime);
        MainActivity activity = activityRef.get();
        DBMain dbMain = new DBMain(activity.getApplicationContext());
        try {
          list = dbMain.getNames(nameId);
        } finally {
          dbMain.close();
        }
      } catch (Exception e) {
        error = e;
      }
      return list;
    }

    @Override
    protected void onPostExecute(ArrayList<NameItem> result) {
      final MainActivity activity = activityRef.get();
      // On failure the loading indicator is hidden, a snackbar appears and the message plus stack
      // trace go to the bug report dialog. The list stays as it was.
      if (error != null) {
        if (activity != null) {
          MainActivity.showLoading(activity, false, "");

          MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
          BugReportDialog.showReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
        }
        return;
      }

      final NamesFragment fragment = fragmentRef.get();
      if (fragment != null) {
        if (fragment.isFragmentActive()) {
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(() -> {
            // The active check is repeated because the fragment can become inactive before the
            // posted message runs.
            if (!fragment.isFragmentActive()) {
              MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
              return;
            }
            // The list is refilled in place rather than replaced, and notifyDataSetChanged then
            // redraws every row.
            fragment.names.clear();
            fragment.names.addAll(result);
            fragment.namesAdapter.notifyDataSetChanged();
            fragment.recyclerView.scheduleLayoutAnimation();
          });
        }
      }
      // On the success path the loading indicator is hidden even when the fragment is gone.
      if (activity != null)
        MainActivity.showLoading(activity, false, "");
    }
  }
}
