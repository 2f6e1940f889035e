/*
 * Runs the search screen: a query box with a history dropdown, exact-match and options controls,
 * voice input, a bottom sheet for number lookup, and a result list. Normal, number and top
 * searches each store their term in default shared preferences, cancel any running SearchTask and
 * start a new one. That task queries DBMain on a background thread and passes the list to
 * showResults, which fills the adapter and re-enables the controls. A non-empty
 * ARG_TOP_SEARCH_QUERY puts the fragment in top mode: the options and number buttons are hidden
 * and the activity's current poet or title is searched at once. History, search options and the
 * tour-done flag persist in shared preferences.
 */
package com.dalverex.nebesht;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.adapter.SearchResultAdapter;
import com.dalverex.nebesht.adapter.StringArrayAdapter;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.PrintPage;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.render.FontLoader;
import com.dalverex.nebesht.ui.Analytics;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.SearchOptionsPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFragment extends BaseFragment
{

  private LinearLayout searchLayout;
  private AppCompatAutoCompleteTextView queryInput;
  private CheckBox exactCheckBox;
  private ImageButton optionsButton;
  private ImageButton goButton;
  private ImageButton voiceButton;
  private Button numberButton;
  private RecyclerView resultList;
  private TextView countText;

  /**
   * Past queries, loaded from and saved to the "searchHistoryMain" preference; the dropdown
   * adapter is rebuilt from a copy of this set by loadHistory.
   */
  private Set<String> history;

  private FragmentHost host;

  /**
   * Term of the latest search, set before each task starts and passed on to the lines screen when
   * a result is opened; in top mode it first holds the argument query.
   */
  private String lastQuery;
  private boolean exactSearch;
  /**
   * True only when the fragment was created with a non-empty ARG_TOP_SEARCH_QUERY; it decides
   * which buttons show and which search path the go button takes.
   */
  private boolean hasTopQuery = false;
  /**
   * Activity title captured by searchTop and restored by onHiddenChanged; while it is empty, the
   * generic search title is used instead.
   */
  private String savedTitle = "";

  /**
   * Defaults used until loadSearchSettings reads the stored values in onResume, and again whenever
   * nothing is stored.
   */
  private String searchType = "SEARCH_TYPE_NORMAL";
  private String searchPlace = "SEARCH_PLACE_LINES";
  private String searchPoets = "";

  /**
   * The most recent task, kept so cancelPendingSearch can stop it before a new one is started.
   */
  private SearchTask searchTask;
  private SearchResultAdapter resultAdapter;
  /**
   * List the result adapter is built on; onResultClick indexes into it and showResults reads its
   * size for the count text.
   */
  private ArrayList<SearchResult> results;
  private StringArrayAdapter historyAdapter;

  private ActivityResultLauncher<Intent> speechLauncher;

  /**
   * Signal handed to the tour so cancelTour can stop it while it is on screen.
   */
  private CancellationSignal cancellationSignal;
  /**
   * Set only once the tour has actually started, and cleared on cancel or completion, so a second
   * tap on the intro button does not start a second tour.
   */
  private boolean tourRunning = false;

  public static final String ARG_TOP_SEARCH_QUERY = "ARG_TOP_SEARCH_QUERY";

  public SearchFragment() {
  }

  /**
   * Builds the argument bundle that puts a new instance into top mode; a null or empty query
   * leaves it in normal mode.
   */
  public static Bundle createArgs(String query) {
    Bundle args = new Bundle();
    args.putString(ARG_TOP_SEARCH_QUERY, query);
    return args;
  }

  public static SearchFragment newInstance() {
    return new SearchFragment();
  }

  public static SearchFragment newInstanceWithArgs(Bundle args) {
    SearchFragment frag = new SearchFragment();
    frag.setArguments(args);
    return frag;
  }

  @SuppressLint("ClickableViewAccessibility")
  private void showNumberSheet() {
    if (!isFragmentActive()) {
      return;
    }
    if (getActivity() == null) {
      return;
    }
    // Text is searched as it is typed: each change runs searchNumber, which cancels the previous
    // task, so only the latest digits produce results. Clearing the field empties the list and the
    // count at once instead of running a search.
    BottomSheetDialog bsd = new BottomSheetDialog(requireActivity());
    LayoutInflater li = getActivity().getLayoutInflater();
    @SuppressLint("InflateParams") View sheetView = li.inflate(R.layout.sheet_search_number, null);
    sheetView.setBackgroundColor(MainActivity.getBackgroundColor(requireContext()));
    bsd.setContentView(sheetView);
    ImageButton btn = sheetView.findViewById(R.id.ib_ssn_Close);
    btn.setOnClickListener(v -> bsd.dismiss());
    EditText et = sheetView.findViewById(R.id.et_ssn_Number);
    et.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String num = s.toString().trim();
        if (num.isEmpty()) {
          results.clear();
          resultAdapter.notifyDataSetChanged();
          countText.setText("");
        } else {
          searchNumber(num);
        }
      }
    });
    // Touch, editor action, show and dismiss handlers all close over this sheet and its text
    // field, so each opening gets its own set.
    et.setOnTouchListener((v, event) -> onSheetTouch(et, bsd, v, event));
    et.setOnEditorActionListener((v, actionId, event) -> onSheetEditorAction(et, bsd, v, actionId, event));
    bsd.setOnShowListener(dialog -> onSheetShow(dialog));
    bsd.setOnDismissListener(dialog -> onSheetDismiss(dialog));
    bsd.setDismissWithAnimation(true);
    bsd.show();
  }

  /**
   * Adds only while the set holds 20 or fewer entries, so it stops growing at 21; case-insensitive
   * duplicates and empty queries are skipped. After an add the dropdown adapter is rebuilt from
   * memory and the set is written back to preferences.
   */
  private void addToHistory(String search) {
    boolean addNew = true;
    if (history.size() <= 20) {
      if (isInHistory(search)) {
        addNew = false;
      }

      if (addNew) {
        history.add(search);
        historyAdapter.notifyDataSetChanged();
        loadHistory(false);
        saveHistory();
      }
    }
  }

  private boolean isInHistory(String search) {
    // Empty or null counts as already present so that addToHistory never stores it.
    if (search == null || search.isEmpty()) {
      return true;
    }
    for (String hv : history) {
      if (hv.equalsIgnoreCase(search)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Searches record names for a number typed in any digit script: it is turned into English digits
   * and normalized first. The search always uses the names place, the normal type and no exact
   * match, ignores the stored options except the poet filter, and adds nothing to history.
   */
  private void searchNumber(String numberText) {
    if (!isFragmentActive()) {
      return;
    }
    String number = AppUtils.normalizeText(AppUtils.toEnglishDigits(numberText));
    if (number == null || number.trim().isEmpty()) {
      Toast.makeText(requireActivity(), R.string.msg_search_number_error, Toast.LENGTH_LONG).show();
      return;
    }
    lastQuery = number;
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("lastSearchTerm", number).apply();
    cancelPendingSearch();
    searchTask = new SearchTask((MainActivity) requireActivity(), this, "SEARCH_PLACE_NAMES", "SEARCH_TYPE_NORMAL", lastQuery, searchPoets, -1, -1, false);
    searchTask.execute();
  }

  /**
   * Reads the query and exact flag fresh from the controls, so the go button alone decides what is
   * searched; the query joins history after the task has been started.
   */
  private void searchNormal() {
    lastQuery = queryInput.getText().toString().trim();
    exactSearch = exactCheckBox.isChecked();
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("lastSearchTerm", lastQuery).apply();
    cancelPendingSearch();
    searchTask = new SearchTask((MainActivity) requireActivity(), this, searchPlace, searchType, lastQuery, searchPoets, -1, -1, exactSearch);
    searchTask.execute();
    addToHistory(lastQuery);
  }

  private void searchTop() {
    // The title is saved before the search so it can be put back when the fragment is shown again;
    // no poet filter is passed, since the search is bound to the activity's current poet and title
    // ids.
    savedTitle = ((MainActivity) requireActivity()).getTitleText();
    long poetId = ((MainActivity) requireActivity()).lastNameId;
    long titleId = ((MainActivity) requireActivity()).lastTitleId;
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("lastTopSearchTerm", lastQuery).apply();
    cancelPendingSearch();
    // The task takes the title id before the poet id; the database call receives the poet id first
    // and the title id second.
    searchTask = new SearchTask((MainActivity) requireActivity(), this, "SEARCH_PLACE_TOP", "", lastQuery, null, titleId, poetId, exactSearch);
    searchTask.execute();
  }

  /**
   * Checks run in order, so the first failing rule decides the snackbar shown: length, type,
   * place, then the many-words rules. Only a true result lets onGoClick start a search.
   */
  private boolean validateQuery() {
    String query = queryInput.getText().toString().trim();

    if (query.length() < 2) {
      AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
      return false;
    }

    if (searchType == null || searchType.isEmpty()) {
      AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_type, Snackbar.LENGTH_LONG);
      return false;
    }

    if (searchPlace == null || searchPlace.isEmpty()) {
      AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_place, Snackbar.LENGTH_LONG);
      return false;
    }

    // A dash in the query switches to the many-words search
    if (query.contains("-") && !"SEARCH_TYPE_MANY_WORDS".equals(searchType) &&
            !"SEARCH_TYPE_MANY_WORDS_SINGLE_POEM".equals(searchType)) {
      AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_info_auto_many_words, Snackbar.LENGTH_LONG);
      // The switch lives only in memory; onResume reloads the stored type through
      // loadSearchSettings. The recursive call's result is ignored, and this call goes on to the
      // many-words checks below with the new type.
      searchType = "SEARCH_TYPE_MANY_WORDS";
      validateQuery();
    }

    if (("SEARCH_TYPE_MANY_WORDS".equals(searchType)
            || "SEARCH_TYPE_MANY_WORDS_SINGLE_POEM".equals(searchType))) {
      if (!query.contains("-")) {
        AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
        return false;
      }

      // Example: "ab-cd" splits into two words of two letters and passes; "a-b" fails the length
      // rule; "ab--cd" yields an empty middle word and fails; "ab-cd-" passes, because
      // String.split drops trailing empty strings.
      List<String> words = splitWords(query);
      if (words == null || words.size() < 2) {
        AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
        return false;
      }

      boolean allOk = true;
      for (String w : words) {
        if (w == null || w.trim().isEmpty() || w.length() < 2) {
          allOk = false;
          break;
        }
      }

      if (!allOk) {
        AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
        return false;
      }
    }

    return true;
  }

  /**
   * Returns null rather than an empty list when there is no dash, or when the text is shorter than
   * two characters, such as "-". The returned list is a mutable copy.
   */
  public static List<String> splitWords(String query) {
    if (query == null || !query.contains("-") || query.length() < 2) {
      return null;
    }
    return new ArrayList<>(Arrays.asList(query.split("-")));
  }

  private void loadSearchSettings() {
    // The current field values act as the defaults, so a missing key keeps what is already in
    // memory.
    android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
    searchType = sp.getString("lastSearchSettingType", searchType);
    searchPlace = sp.getString("lastSearchSettingPlace", searchPlace);
    searchPoets = sp.getString("lastSearchSettingPoets", searchPoets);
  }

  private void saveSearchSettings() {
    android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
    android.content.SharedPreferences.Editor ed = sp.edit();
    ed.putString("lastSearchSettingType", searchType);
    ed.putString("lastSearchSettingPlace", searchPlace);
    ed.putString("lastSearchSettingPoets", searchPoets);
    ed.apply();
  }

  private void showTour() {
    if (!isFragmentActive()) {
      return;
    }
    if (getActivity() == null) {
      return;
    }
    if (tourRunning) {
      return;
    }
    // The four pages point at the voice, exact, number and options controls in that order; the
    // tour steps through them.
    ArrayList<PrintPage> pages = new ArrayList<>();
    pages.add(new PrintPage(voiceButton, getString(R.string.fs_tts), getString(R.string.fs_tts_desc)));
    pages.add(new PrintPage(exactCheckBox, getString(R.string.fs_exact), getString(R.string.fs_exact_info)));
    pages.add(new PrintPage(numberButton, getString(R.string.msg_search_number_caption), getString(R.string.msg_search_number_intro)));
    pages.add(new PrintPage(optionsButton, getString(R.string.fs_options), getString(R.string.fs_options_desc)));
    Analytics tour = new Analytics(requireActivity())
            .setItems(pages)
            .setListener((isCancelled, isComplete, lastUsedIndex) ->
                    onTourFinished(isCancelled, isComplete, lastUsedIndex));
    cancellationSignal = new CancellationSignal();
    tour.setCancellationSignal(cancellationSignal);
    // The tour is marked running only when it actually starts, so a failed start does not block
    // later attempts.
    if (isFragmentActive() && getActivity() != null && pages.size() >= 1) {
      tour.start(MainActivity.longAnimTime);
      tourRunning = true;
    }
  }

  private void startVoiceSearch() {
    if (!isFragmentActive()) {
      return;
    }
    Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, requireActivity().getPackageName());
    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // Recognition is requested in Persian with free-form speech; the first match comes back
    // through onSpeechResult.
    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa");
    speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, MainActivity.appName + "\n" + getString(R.string.search));
    try {
      speechLauncher.launch(speechIntent);
    } catch (ActivityNotFoundException e) {
      AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_speech_error, Snackbar.LENGTH_LONG);
    }
  }

  /**
   * False while a task runs, true once results are shown: the result list is hidden and the search
   * bar dimmed to half alpha while disabled. The scroll to the top is posted after the short
   * animation time so it runs after the list is laid out again.
   */
  private void setControlsEnabled(boolean enabled) {
    if (!isFragmentActive()) {
      return;
    }
    resultList.setVisibility(enabled ? View.VISIBLE : View.GONE);
    resultList.postDelayed(() -> scrollToTop(), MainActivity.shortAnimTime);
    queryInput.setEnabled(enabled);
    optionsButton.setEnabled(enabled);
    numberButton.setEnabled(enabled);
    goButton.setEnabled(enabled);
    voiceButton.setEnabled(enabled);
    searchLayout.setEnabled(enabled);
    searchLayout.setAlpha(enabled ? 1f : 0.5f);
  }

  private void scrollToTop() {
    if (!isFragmentActive()) {
      return;
    }
    resultList.scrollToPosition(0);
  }

  // A tap on the leading drawable submits the number
  private boolean onSheetTouch(EditText et, BottomSheetDialog bsd, View v, MotionEvent event) {
    // getCompoundDrawables returns left, top, right, bottom, so index 0 is the left drawable; a
    // release whose x lies within that drawable's width, measured from the view's left edge,
    // counts as a tap on it.
    final int DRAWABLE_START = 0;
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (et.getCompoundDrawables()[DRAWABLE_START] != null) {
        if (event.getX() <= et.getCompoundDrawables()[DRAWABLE_START]
                .getBounds().width()) {
          searchNumber(et.getText().toString().trim());
          bsd.dismiss();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The Go, Done and Search keyboard actions submit the number and close the sheet; other actions
   * are left to the default handling.
   */
  private boolean onSheetEditorAction(EditText et, BottomSheetDialog bsd, TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_GO ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_SEARCH) {
      searchNumber(et.getText().toString().trim());
      bsd.dismiss();
      return true;
    }
    return false;
  }

  private void toggleKeyboard() {
    AppUtils.toggleKeyboard(requireContext());
  }

  private void onSheetShow(DialogInterface dialog) {
    // Delayed by the short animation time so the keyboard is toggled after the sheet has appeared.
    new Handler(Looper.getMainLooper()).postDelayed(() -> toggleKeyboard(),
            MainActivity.shortAnimTime);
  }

  private void hideInputMethod() {
    if (getContext() == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    // The token comes from the activity's root view, so the keyboard opened for the sheet is
    // hidden whichever view holds focus.
    if (getActivity() != null)
      imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
  }

  private void onSheetDismiss(DialogInterface dialog) {
    // Delayed so the keyboard is hidden after the sheet's dismiss animation has begun.
    new Handler(Looper.getMainLooper()).postDelayed(() -> hideInputMethod(),
            MainActivity.shortAnimTime);
  }

  private void playIntroAnim(ImageButton btn) {
    if (!isFragmentActive()) {
      return;
    }
    if (getActivity() == null) {
      return;
    }
    // Once the tour has been completed, onTourFinished sets this flag and the intro button stops
    // animating.
    if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("introPlayedSearch", false)) return;
    MainActivity.flipAnim(btn);
  }

  private void saveHistory() {
    // An empty set is never written, so an empty history leaves the stored value unchanged.
    if (history == null || history.size() < 1) {
      return;
    }
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putStringSet("searchHistoryMain", history).apply();
  }

  private void loadHistory(boolean fromDB) {
    // Copy so the set held by the preferences is never changed in place
    if (fromDB)
      history = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(requireContext()).getStringSet("searchHistoryMain", new HashSet<String>()));
    // With fromDB false the set in memory is reused; a fresh adapter is still built from a list
    // copy, so later changes to the set reach the dropdown only through another call.
    if (history == null) {
      history = new HashSet<>();
    }
    historyAdapter = new StringArrayAdapter(requireContext(), R.layout.item_search_history, new ArrayList<>(history));
    queryInput.setAdapter(historyAdapter);
  }

  /**
   * Keyboard Go, Done and Search act as a press of the go button, so validation and the top-mode
   * check run the same way as for a tap.
   */
  private boolean onQueryEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_GO ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_SEARCH) {
      goButton.callOnClick();
      return true;
    }
    return false;
  }

  private void onResultClick(View v, int position) {
    // Type 0 and type 1 results both open the lines screen and differ only in the fourth argument
    // to LinesFragment.newArgs; any other type does nothing.
    int type = results.get(position).getType();
    long entityId = results.get(position).getEntityId();
    int pageNumber = results.get(position).getTOrder();
    if (type == 0) {
      host.navigate("AP_GOTO_LINES_FROM_SEARCH", this,
              LinesFragment.newArgs(entityId, pageNumber, lastQuery, true, exactSearch, true));
    } else if (type == 1) {
      host.navigate("AP_GOTO_LINES_FROM_SEARCH", this,
              LinesFragment.newArgs(entityId, pageNumber, lastQuery, false, exactSearch, true));
    }
  }

  private void onNumberClick(View v) {
    showNumberSheet();
  }

  /**
   * Called back by the options popup; the button's rotation is reversed and the choice is stored
   * so onResume restores it.
   */
  private void applyOptions(String type, String place, String poets) {
    searchType = type;
    searchPlace = place;
    searchPoets = poets;
    PoesyFragment.animateRotation(optionsButton, false);
    saveSearchSettings();
  }

  private void onOptionsClick(View v) {
    // Rotated here and rotated back in applyOptions when the popup reports a choice.
    PoesyFragment.animateRotation(optionsButton, true);
    SearchOptionsPopup.showSearchOptions(
            (BaseActivity) requireActivity(),
            optionsButton,
            searchType, searchPlace, searchPoets,
            (t, p, pid) -> applyOptions(t, p, pid));
  }

  private void clickGoButton() {
    goButton.callOnClick();
  }

  private void onSpeechResult(ActivityResult result) {
    if (result.getResultCode() == Activity.RESULT_OK && isFragmentActive()) {
      Intent res = result.getData();
      if (res != null) {
        ArrayList<String> matches = res.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches != null) {
          // Only the first match is used; it is selected so the next typing replaces it.
          queryInput.setText(matches.get(0));
          queryInput.selectAll();
          // The delayed go press lets the text settle and sends the spoken query through
          // validateQuery like a typed one.
          new Handler(Looper.getMainLooper()).postDelayed(() -> clickGoButton(), MainActivity.shortAnimTime);
        }
      }
    }
  }

  private void onGoClick(View v) {
    if (validateQuery()) {
      View currentFocus = requireActivity().getCurrentFocus();
      if (currentFocus != null) {
        AppUtils.hideKeyboard(currentFocus);
      }
      queryInput.dismissDropDown();
      // In top mode the query and exact flag are read here because searchTop uses the fields;
      // searchNormal reads them itself and also records history, so top searches never add to
      // history.
      if (hasTopQuery) {
        lastQuery = queryInput.getText().toString().trim();
        exactSearch = exactCheckBox.isChecked();
        searchTop();
      } else {
        searchNormal();
      }
    }
  }

  private void onVoiceClick(View v) {
    startVoiceSearch();
  }

  private void onTourFinished(boolean isCancelled, boolean isComplete, int lastUsedIndex) {
    // A partial stop, neither cancelled nor complete, leaves tourRunning set.
    if (isCancelled || isComplete) {
      tourRunning = false;
    }
    if (isComplete) {
      // Only a full run marks the intro as played; a cancelled tour keeps the intro button
      // animating on later visits.
      android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
      sp.edit().putBoolean("introPlayedSearch", true).apply();
    }
  }

  private void onIntroClick(View v) {
    if (!isFragmentActive() || getActivity() == null) {
      return;
    }
    showTour();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads the stored options each time the fragment resumes, so options changed elsewhere, or
    // an automatic many-words switch left unsaved, are replaced by the stored values.
    loadSearchSettings();
    // Settings may have cleared the history meanwhile
    loadHistory(true);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    searchLayout = v.findViewById(R.id.fragment_Search);
    optionsButton = v.findViewById(R.id.ib_fs_ShowOptions);
    numberButton = v.findViewById(R.id.btn_fs_Number);
    queryInput = v.findViewById(R.id.actv_fs_Query);
    queryInput.setOnEditorActionListener((_v, actionId, event) ->
            onQueryEditorAction(_v, actionId, event));
    // A threshold of 1 shows the history dropdown after the first typed character.
    queryInput.setThreshold(1);
    loadHistory(true);
    optionsButton.setOnClickListener(_v -> onOptionsClick(_v));
    // In top mode the search is bound to the current poet or title, so the options and number
    // lookups are hidden.
    optionsButton.setVisibility(hasTopQuery ? View.GONE : View.VISIBLE);
    numberButton.setVisibility(!hasTopQuery ? View.VISIBLE : View.GONE);
    numberButton.setOnClickListener(_v -> onNumberClick(_v));
    goButton = v.findViewById(R.id.ib_fs_Go);
    goButton.setOnClickListener(_v -> onGoClick(_v));
    voiceButton = v.findViewById(R.id.ib_fs_Voice);
    voiceButton.setOnClickListener(_v -> onVoiceClick(_v));
    ImageButton introButton = v.findViewById(R.id.ib_fs_Intro);
    introButton.setOnClickListener(_v -> onIntroClick(_v));
    exactCheckBox = v.findViewById(R.id.cb_fs_ExactSearch);
    Typeface cbFont = FontLoader.loadFromResource(getContext(), R.font.vazir);
    exactCheckBox.setTypeface(cbFont);
    // The exact box starts from the "alwaysExactSearch" preference on each view creation, not from
    // the last search.
    exactCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("alwaysExactSearch", false));
    resultList = v.findViewById(R.id.rv_fs_Result);
    results = new ArrayList<>();
    resultAdapter = new SearchResultAdapter(requireContext(), results,
            (_v, pos) -> onResultClick(_v, pos));
    DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
    Drawable divDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
    // The divider is added only when its drawable resolves, so the list still works without it.
    if (divDrawable != null) {
      divider.setDrawable(divDrawable);
      resultList.addItemDecoration(divider);
    }
    resultList.setAdapter(resultAdapter);
    resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
    countText = v.findViewById(R.id.tv_fs_Count);
    // Top mode fills the box with the argument query and searches at once; the whole view is set
    // up above first because the task touches the count text and the list.
    if (hasTopQuery) {
      try {
        queryInput.setText(lastQuery);
        queryInput.selectAll();
      } catch (Exception e) {
        ////ignored
      }
      exactSearch = exactCheckBox.isChecked();
      searchTop();
    }
    // The intro animation waits three long animation periods so it plays after the screen has
    // settled.
    new Handler(Looper.getMainLooper())
            .postDelayed(() -> playIntroAnim(introButton), MainActivity.longAnimTime * 3);
  }

  /**
   * Returns true when a running tour was stopped, leaving any search alone; otherwise it stops the
   * pending search and returns false.
   */
  boolean cancelTour() {
    if (tourRunning) {
      cancellationSignal.cancel();
      tourRunning = false;
      return true;
    }
    cancelPendingSearch();
    return false;
  }

  /**
   * Hides the activity's loading indicator even when no task exists, so the call also clears a
   * stale indicator.
   */
  void cancelPendingSearch() {
    if (searchTask != null) {
      searchTask.stopSearch();
    }
    MainActivity.showLoading((AppCompatActivity) requireActivity(), false, "");
  }

  /**
   * Holds the activity and fragment through weak references so a long database query does not keep
   * either alive; results go back to the fragment only if it still exists and is active.
   */
  private static class SearchTask extends BackgroundTask<Void, Void, ArrayList<SearchResult>> {

    private final WeakReference<MainActivity> activityRef;
    private final WeakReference<SearchFragment> fragmentRef;
    /**
     * A separate signal per task, passed into each DBMain call so stopSearch can interrupt a query
     * that is already running.
     */
    private final CancellationSignal signal;
    private Exception error = null;
    private final String query;
    private final String poets;
    private final String type;
    private final String place;
    private final long titleId;
    private final long poetId;
    private final boolean exact;

    SearchTask(MainActivity activity, SearchFragment fragment, String place,
               String type, String query, String poets, long titleId, long poetId, boolean exact) {
      activityRef = new WeakReference<>(activity);
      fragmentRef = new WeakReference<>(fragment);
      signal = new CancellationSignal();
      this.place = place;
      this.type = type;
      this.query = query;
      this.titleId = titleId;
      this.poetId = poetId;
      this.poets = poets;
      this.exact = exact;
    }

    /**
     * Cancels the database signal first, then the task itself with interruption; an
     * OperationCanceledException from the signal is ignored.
     */
    private void stopSearch() {
      if (!signal.isCanceled()) {
        try {
          signal.cancel();
        } catch (OperationCanceledException ignored) {

        }
      }
      cancel(true);
    }

    /**
     * Runs on the main thread; an inactive fragment gets only an error snackbar. The count is read
     * from the fragment's own list, which the adapter was built on, not from the argument, and it
     * is shown in local digits.
     */
    private void showResults(SearchFragment fragment, MainActivity activity,
                             ArrayList<SearchResult> results) {
      if (!fragment.isFragmentActive()) {
        MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
        return;
      }

      fragment.resultAdapter.setQuery(query);
      fragment.resultAdapter.setHighlightEnabled(exact);
      fragment.resultAdapter.updateItems(results);
      fragment.resultList.scheduleLayoutAnimation();
      int cnt = fragment.results.size();
      fragment.countText.setText(cnt == 0
              ? fragment.getString(R.string.msg_search_not_found)
              : fragment.getString(R.string.msg_search_found, AppUtils.toLocalDigits(String.valueOf(cnt))));
      fragment.setControlsEnabled(true);
    }

    @Override
    protected ArrayList<SearchResult> doInBackground(Void... params) {
      ArrayList<SearchResult> results = null;
      try {
        // A cleared activity reference makes the next line throw a NullPointerException, which the
        // outer catch records as the error.
        MainActivity activity = activityRef.get();
        DBMain db = new DBMain(activity.getApplicationContext());
        try {
          // Exactly one branch matches a known place; an unknown place leaves results null.
          if ("SEARCH_PLACE_LINES".equals(place)) {
            results = db.searchLines(type, poets, query, exact, signal);
          }

          if ("SEARCH_PLACE_NAMES".equals(place)) {
            results = db.searchNames(type, poets, query, exact, signal);
          }

          if ("SEARCH_PLACE_TOP".equals(place)) {
            results = db.searchInPoetOrTitle(poetId, titleId, query, exact, signal);
          }

        } catch (Throwable t) {
          try {
            db.close();
          } catch (Throwable ignored) {
          }
          throw t;
        }
        db.close();
      } catch (Exception ex) {
        error = ex;
      }

      return results;
    }

    @Override
    protected void onPostExecute(ArrayList<SearchResult> result) {
      // Either reference may have been cleared while the query ran, so each use is guarded; the
      // loading indicator is hidden on both paths.
      MainActivity activity = activityRef.get();
      SearchFragment fragment = fragmentRef.get();
      if (error == null) {
        if (fragment != null && fragment.isFragmentActive()) {
          Handler h = new Handler(Looper.getMainLooper());
          // Results are posted to the main looper once more, so showResults runs after the current
          // message has finished.
          h.post(() -> showResults(fragment, activity, result));
        }
        if (activity != null)
          MainActivity.showLoading(activity, false, "");
      } else {
        if (activity != null) {
          MainActivity.showLoading(activity, false, "");
          MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
          // The error path shows the message and stack trace in a report dialog alongside the
          // snackbar.
          BugReportDialog.showReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
        }
      }
    }

    /**
     * A cancelled task never reaches onPostExecute, so the loading indicator is hidden here
     * instead.
     */
    @Override
    protected void onCancelled() {
      super.onCancelled();
      MainActivity activity = activityRef.get();
      if (activity != null)
        MainActivity.showLoading(activity, false, "");
    }

    /**
     * Cancels itself when the activity or the fragment is already gone; otherwise it shows
     * loading, sets the searching text and disables the controls until showResults re-enables
     * them.
     */
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      MainActivity activity = activityRef.get();
      if (activity != null) {
        MainActivity.showLoading(activity, true, "");
      } else {
        cancel(true);
      }
      SearchFragment fragment = fragmentRef.get();
      if (fragment != null && fragment.isFragmentActive()) {
        fragment.countText.setText(R.string.msg_searching);
        fragment.setControlsEnabled(false);
      } else {
        cancel(true);
      }
    }

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host is set only when the activity implements FragmentHost; onResultClick navigates
    // through it.
    if (context instanceof FragmentHost) {
      host = (FragmentHost) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The screen name is set before the base class's onCreate runs.
    setScreenName("SearchFragment");
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // A non-empty argument becomes both the query and the switch into top mode.
      String query = getArguments().getString(ARG_TOP_SEARCH_QUERY);
      lastQuery = query;
      hasTopQuery = query != null && !query.isEmpty();
    } else {
      hasTopQuery = false;
    }
    // Registered in onCreate because an activity-result launcher must be registered before the
    // fragment reaches the started state.
    speechLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onSpeechResult(result)
    );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_search, container, false);
    ((MainActivity) requireActivity()).setTitleAnimated(
            hasTopQuery ? "" : getString(R.string.search), 2);
    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    host = null;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden) {
      // An empty savedTitle means no top search has run, so the generic search title is shown;
      // otherwise the title captured by searchTop is restored.
      if (savedTitle.isEmpty()) {
        ((MainActivity) requireActivity()).setTitleAnimated(getString(R.string.search), 2);
      } else {
        ((MainActivity) requireActivity()).setTitleAnimated(savedTitle, 2);
      }
    }
  }
}
