/*
 * Lists the poets whose biography asset exists in the current language folder and hands a click to
 * the hosting activity. onViewCreated rebuilds the list for each new view. It reads the asset
 * folder's file names, keeps each DBMain top title whose id matches a file <id>.html, and gives
 * that list to a PoetArrayAdapter. A click looks up the row in that same list. It then asks the
 * FragmentHost, captured in onAttach and cleared in onDetach, to navigate to a BioFragment with
 * the poet's id and name.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalverex.nebesht.adapter.PoetArrayAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.PoetItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the poets that have a biography asset (see BioFragment) and opens the chosen one.
 */
public class BioListFragment extends BaseFragment {

  /**
   * Null when the context is not a FragmentHost or after detach; clicks then do nothing.
   */
  private FragmentHost host;
  private String title;
  /**
   * Shared by the adapter and onPoetClick, so an adapter position indexes this same list; it is
   * cleared and refilled in place, never replaced.
   */
  private final ArrayList<PoetItem> poets = new ArrayList<>();

  public BioListFragment() {}

  public static BioListFragment newInstance() {
    return new BioListFragment();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    if (context instanceof FragmentHost)
      host = (FragmentHost) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    setScreenName("BioListFragment");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    title = getString(R.string.scr_bio_list);
    ((MainActivity) requireActivity()).setTitleAnimated(title, 2);

    return inflater.inflate(R.layout.fragment_bio_list, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Top titles are the poets; only those with a biography file are listed.
    poets.clear();
    // If the listing fails, including a null result that makes Arrays.asList throw, this stays
    // empty, no poet is kept and the empty view shows.
    List<String> files = new ArrayList<>();
    try {
      files = Arrays.asList(requireContext().getAssets().list(BioFragment.bioFolder()));
    } catch (Exception ignored) {
    }
    DBMain dbMain = new DBMain(requireContext());
    try {
      // The match is exact, so poet id 12 is kept only if the folder holds a file named 12.html.
      for (PoetItem poet : dbMain.getTopTitles())
        if (files.contains(poet.getId() + ".html"))
          poets.add(poet);
    } finally {
      dbMain.close();
    }

    ListView listView = view.findViewById(R.id.lv_fbl_Poets);
    // With no poet kept, the list shows the tv_fbl_Empty view instead of rows.
    listView.setEmptyView(view.findViewById(R.id.tv_fbl_Empty));
    listView.setAdapter(new PoetArrayAdapter(requireContext(), R.layout.item_bio_poet, poets,
        (view1, position) -> onPoetClick(view1, position)));
  }

  private void onPoetClick(View view, int position) {
    PoetItem poet = poets.get(position);
    if (host != null)
      host.navigate("AP_GOTO_BIO", this, BioFragment.createArguments(poet.getId(), poet.getName()));
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    // The title is null before the first onCreateView, so nothing is set in that case.
    super.onHiddenChanged(hidden);
    // Back from a biography shows this list again with its own title.
    if (!hidden && title != null)
      ((MainActivity) requireActivity()).setTitleAnimated(title, 2);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    host = null;
  }
}
