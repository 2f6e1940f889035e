/*
 * Keeps a rolling set of five daily poems in default SharedPreferences and shows them in a list.
 * saveDailyPoems runs on every load and can also be called statically; it puts a fresh random poem
 * at the front of the stored set once per date. loadDailyPoems then reads the stored ids and
 * dates, gets their details from DBMain and builds the adapter. The first poem can be swapped for
 * another random one, and updateWidget picks a separate widget poem once a given interval has
 * passed. The list is filled only after a delay and a fade-out, and a tap on a poem navigates
 * through the FragmentHost held between onAttach and onDetach.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.adapter.DailyPoemAdapter;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.SelectPoetsDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.DailyPoem;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.DateFormatter;

import java.util.ArrayList;

public class DailyPoemFragment extends BaseFragment {
  private FragmentHost host;

  private ArrayList<DailyPoem> dailyPoems;
  private DailyPoemAdapter poemAdapter;
  private RecyclerView recyclerView;
  private ImageButton poetsButton;
  /**
   * Kept so that onHiddenChanged can set the title again when the fragment is shown.
   */
  private String title = "";

  public DailyPoemFragment() {}

  public static DailyPoemFragment newInstance() {
    return new DailyPoemFragment();
  }

  /**
   * Each call creates a new adapter, divider and layout manager on recyclerView and sets the poets
   * button listener. It therefore needs onViewCreated to have assigned recyclerView and
   * poetsButton first.
   */
  private void loadDailyPoems() {
    // update the stored daily poems if the date has changed
    saveDailyPoems(requireActivity());

    // load the details of daily poems from preferences
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
    ArrayList<Long> nameIds = new ArrayList<>();
    ArrayList<DailyPoem> dailyPoems = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
      // Slots never written read as -1 and are skipped. After two saved dates, for example, slots
      // 1 and 2 hold ids and slots 3 to 5 add no rows.
      long nameId = sp.getLong("dailyPoemNameId" + i, -1);
      if (nameId > 0) {
        nameIds.add(nameId);
        // The Persian date key is used when the app language is "fa", compared ignoring case, and
        // the English key otherwise.
        String date = "fa".equalsIgnoreCase(MainActivity.appLang) ? sp.getString("dailyPoemDate" + i, "") : sp.getString("dailyPoemDateEn" + i, "");
        dailyPoems.add(new DailyPoem(nameId, date, "", "", ""));
      }
    }
    DBMain dbMain = new DBMain(requireContext());
    try {
      // Here each DailyPoem carries only its id and date. getLinesDetails receives them along with
      // the id list, and its result becomes the adapter's list.
      this.dailyPoems = dbMain.getLinesDetails(nameIds, dailyPoems);
    } finally {
      dbMain.close();
    }

    // create and initialize adapter
    poemAdapter = new DailyPoemAdapter(getActivity(),
        this.dailyPoems,
        (view, position) -> onPoemClick(view, position),
        (view, position) -> onPoemRefresh(view, position));

    // add a divider
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
    Drawable dv = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
    if (dv != null) {
      dividerItemDecoration.setDrawable(dv);
      recyclerView.addItemDecoration(dividerItemDecoration);
    }

    recyclerView.setAdapter(poemAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.scheduleLayoutAnimation();

    // handle click on the poets button
    poetsButton.setOnClickListener(this::showPoetsDialog);
  }

  private void showPoetsDialog(View view) {
    SelectPoetsDialog selectPoetsDialog = new SelectPoetsDialog(requireContext(), this::onPoetsSaved);
    selectPoetsDialog.show();
  }

  private void onPoetsSaved(String poetIds) {
    View v = requireActivity().findViewById(android.R.id.content);
    // The dialog's poet ids are not used here. The method only shows a snackbar and does not
    // reload the list.
    AppUtils.showSnackbar(v, R.string.msg_export_done, Snackbar.LENGTH_LONG);
  }

  private void onPoemClick(View view, int position) {
    // Taps that arrive while the RecyclerView is computing layout are ignored. A row opens only
    // when its position is valid and its id is at least 1.
    if (recyclerView.isComputingLayout())
      return;

    // open the selected poem's lines fragment
    if (position >= 0 && dailyPoems.get(position).getNameId() >= 1) {
      Bundle args = LinesFragment.newArgs(dailyPoems.get(position).getNameId(), -1, "", false, false, true);
      host.navigate("AP_GOTO_LINES_FROM_SEARCH", this, args);
    }
  }

  private void refreshFirstPoem() {
    // refresh the replaced first item
    poemAdapter.notifyItemChanged(0);
  }

  private void onPoemRefresh(View view, int position) {
    // The tapped position is ignored, because the refresh action always replaces the first item.
    replaceFirstPoem();

    // post the item refresh so it runs after the current event
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(this::refreshFirstPoem);
  }

  /** Replaces the first poem with a new random selection. Saves the new nameId to prefs. */
  private void replaceFirstPoem() {
    // replace item 1 with a new random id
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
    String selectedPoets = sp.getString("dailyPoemPoets", "");
    // Slot 1 holds the current first poem, and the loop below keeps drawing until the new id
    // differs from it.
    long nameId = sp.getLong("dailyPoemNameId" + "1", -1);

    long newId;
    DBMain dbMain = new DBMain(requireContext());
    try {
      // find an id different from the current one
      do {
        // The default flavor draws only from the poets stored under dailyPoemPoets; other flavors
        // draw from all poems.
        newId = !Nebesht.isNonDefaultFlavor() ? dbMain.getRandomNameIdForPoets(selectedPoets) : dbMain.getRandomNameId();
      } while (nameId == newId);

      // load details to set to dailyPoems for the adapter
      dailyPoems.set(0, dbMain.getLineDetail(newId, dailyPoems.get(0)));
    } finally {
      dbMain.close();
    }

    // Saving the new id to slot 1 makes later loads show the replacement rather than the earlier
    // first poem.
    sp.edit().putLong("dailyPoemNameId" + "1", newId).apply();
  }


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Set before super.onCreate so the name is in place when the base class's onCreate runs.
    setScreenName("DailyPoemFragment");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    title = getString(R.string.daily_poem);
    ((MainActivity) requireActivity()).setTitleAnimated(title, 2);

    return inflater.inflate(R.layout.fragment_daily_poem, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    poetsButton = view.findViewById(R.id.ib_fdp_Poets);
    poetsButton.setVisibility(Nebesht.isNonDefaultFlavor() ? View.GONE : View.VISIBLE);
    recyclerView = view.findViewById(R.id.rv_fdp_Poems);

    // The first load waits longAnimTime on the decor view. refreshIfAttached drops it if the
    // fragment is no longer active by then.
    requireActivity().getWindow().getDecorView().postDelayed(
        this::refreshIfAttached,
        MainActivity.longAnimTime);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    // Hide and show do not recreate the view, so the title is set again each time the fragment
    // becomes visible.
    super.onHiddenChanged(hidden);

    // show title of the fragment if any and fragment is being shown
    if (title != null && !title.isEmpty() && !hidden)
      ((MainActivity) requireActivity()).setTitleAnimated(title, 2);
  }

  private void refreshIfAttached() {
    if (!isFragmentActive())
      return;

    crossFadeRefresh();
  }

  /**
   * Fades the list to transparent over shortAnimTime, reloads the data while it is invisible, then
   * fades it back to opaque over the same time. clearAnimation first stops any running view
   * animation.
   */
  private void crossFadeRefresh() {
    // cross-fade with text content
    ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 1, 0);
    fadeAnim.setDuration(MainActivity.shortAnimTime);
    fadeAnim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        loadDailyPoems();

        ObjectAnimator rvFadeAnim = ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 0, 1);
        rvFadeAnim.setDuration(MainActivity.shortAnimTime);
        rvFadeAnim.start();
      }
    });
    recyclerView.clearAnimation();
    fadeAnim.start();
  }

  /**
   * Puts a new poem in front of the stored daily poems; does nothing if the date is the same.
   */
  static void saveDailyPoems(Context context) {
    // Both date strings describe today. Only the Persian one is compared and stored as
    // dailyPoemLastDate, so a second call on the same date returns at the check below.
    String datefa = DateFormatter.formatDate((byte) 1, true, (byte) 1);
    String dateen = DateFormatter.formatDate((byte) 2, true, (byte) 2);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String lastDate = sp.getString("dailyPoemLastDate", "");
    lastDate = AppUtils.normalizeDate(lastDate);

    if (lastDate.equals(datefa))
      return;

    ArrayList<Long> nameIds = new ArrayList<>();
    ArrayList<String> dateFas = new ArrayList<>();
    ArrayList<String> dateEns = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
      // All five slots are read, with -1 and "" standing for slots that were never written.
      nameIds.add(sp.getLong("dailyPoemNameId" + i, -1));
      dateFas.add(sp.getString("dailyPoemDate" + i, ""));
      dateEns.add(sp.getString("dailyPoemDateEn" + i, ""));
    }
    long nameId;
    String selectedPoets = sp.getString("dailyPoemPoets", "");

    // The draw repeats until the id matches none of the five stored ids, so a new poem never
    // repeats one still in the set.
    DBMain dbMain = new DBMain(context);
    try {
      // find a non-existing id
      do {
        // depending on flavor get random any, otherwise get random based on selected poets
        nameId = Nebesht.isNonDefaultFlavor() ? dbMain.getRandomNameId() : dbMain.getRandomNameIdForPoets(selectedPoets);
      } while (nameIds.contains(nameId));
    } finally {
      dbMain.close();
    }

    // put the new item in front; only the first ones are saved
    nameIds.add(0, nameId);
    dateFas.add(0, datefa);
    dateEns.add(0, dateen);

    SharedPreferences.Editor editor = sp.edit();
    // Prepending makes six entries, but only indexes 0 to 4 are written, so the oldest drops out.
    // For example, stored A, B, C, D, E with new N become N, A, B, C, D.
    for (int i = 0; i < 5; i++) {
      editor.putLong("dailyPoemNameId" + (i + 1), nameIds.get(i));
      editor.putString("dailyPoemDate" + (i + 1), dateFas.get(i));
      editor.putString("dailyPoemDateEn" + (i + 1), dateEns.get(i));

      // also set widget poem
      if (i == 0)
        editor.putLong("widgetPoemNameId", nameIds.get(i));
    }
    // Writing the date last in the same apply makes any later call on the same date return early.
    editor.putString("dailyPoemLastDate", datefa);
    editor.apply();
  }


  /** Finds a new poem for the widget; does nothing if not enough time has passed */
  static void updateWidget(Context context, long millisInterval, long lastUpdateMillis) {
    // With an interval of 3,600,000 ms and a last update 1,000,000 ms ago, the difference is below
    // the interval and nothing changes.
    if (System.currentTimeMillis() - lastUpdateMillis < millisInterval)
      return;

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    long currentId = sp.getLong("widgetPoemNameId", -1);
    String selectedPoets = sp.getString("dailyPoemPoets", "");

    long nameId;
    // The draw repeats only until it differs from the current widget poem. The five daily slots
    // are not consulted.
    DBMain dbMain = new DBMain(context);
    try {
      // to be different from current id
      do {
        // depending on flavor get random any, otherwise get random based on selected poets
        nameId = Nebesht.isNonDefaultFlavor() ? dbMain.getRandomNameId() : dbMain.getRandomNameIdForPoets(selectedPoets);
      } while (currentId == nameId);
    } finally {
      dbMain.close();
    }

    SharedPreferences.Editor editor = sp.edit();
    editor.putLong("widgetPoemNameId", nameId);
    // The new id and the current time are written together in one apply, and the time is stored
    // under widgetLastUpdateMillis.
    editor.putLong("widgetLastUpdateMillis", System.currentTimeMillis());
    editor.apply();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    host = null;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    if (context instanceof FragmentHost)
      host = (FragmentHost) context;
  }
}
