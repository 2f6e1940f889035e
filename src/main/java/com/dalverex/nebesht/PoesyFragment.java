/*
 * Shows a row of single-letter buttons. Tapping one searches the database for lines tied to that
 * letter under the current filter text, and each match in the result list opens the lines screen
 * at that line. onAlphabetClick cancels any running search and starts a PoesySearchTask. Its
 * onPreExecute shows the overlay and disables the controls, doInBackground calls
 * DBMain.searchLastLines off the main thread, and onPostExecute posts the matches into the shared
 * results list, updates the count label and re-enables the controls. controlsEnabled is the flag
 * that makes onAlphabetClick ignore taps while a search is under way. The options button opens a
 * filter popup, and the text it returns is used by the next search.
 */
package com.dalverex.nebesht;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.AlphabetAdapter;
import com.dalverex.nebesht.adapter.PoesyResultAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.LineMatch;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.FilterPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class PoesyFragment extends BaseFragment {

    /**
     * The letter and filter are fixed when the task is built, so changing the filter during a
     * search does not affect that search.
     */
    private static class PoesySearchTask extends BackgroundTask<Void, Void, ArrayList<LineMatch>> {

        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<PoesyFragment> fragmentRef;

        private final String letter;
        private final String filter;

        /**
         * Set when the query, the null-activity path or the sleep throws. result then stays null,
         * and onPostExecute takes the failure branch.
         */
        private Exception error = null;

        PoesySearchTask(MainActivity activity, PoesyFragment fragment, String letter, String filter) {

            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);

            this.letter = letter;
            this.filter = filter;
        }

        @Override
        protected ArrayList<LineMatch> doInBackground(Void... params) {

            ArrayList<LineMatch> result = null;

            try {

                MainActivity activity = activityRef.get();
                DBMain db = new DBMain(activity.getApplicationContext());
                // The database is closed in finally, whether or not searchLastLines throws.
                try { result = db.searchLastLines(letter, filter); } finally { db.close(); }

                // The delay is one longAnimTime, half of the delay the omen lookup uses, so the
                // overlay does not vanish instantly on a fast query.
                Thread.sleep(MainActivity.longAnimTime);

            } catch (Exception ex) { error = ex; }
            return result;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            MainActivity activity = activityRef.get();
            // Hides the overlay that onPreExecute showed when this task is cancelled, for example
            // by cancelSearch.
            if (activity != null) { MainActivity.showLoading(activity, false, ""); }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            MainActivity activity = activityRef.get();
            // With no activity there is nowhere to show the overlay, so the task is cancelled
            // before it runs.
            if (activity != null) { MainActivity.showLoading(activity, true, ""); }
            else { cancel(true); }

            PoesyFragment fragment = fragmentRef.get();
            // The controls are disabled here and turned back on by the posted update, or at once on
            // failure.
            if ((fragment == null) || (! fragment.isFragmentActive())) { cancel(true); }
            else {

                fragment.countText.setText(R.string.msg_searching);
                fragment.setControlsEnabled(false);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<LineMatch> result) {

            MainActivity activity = activityRef.get();
            // On failure the overlay is cleared and the controls are turned back on, so another
            // letter can be tried.
            if (error != null) {

                PoesyFragment fragment = fragmentRef.get();
                if ((fragment != null) && fragment.isFragmentActive()) { fragment.setControlsEnabled(true); }
                if (activity != null) {

                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                    // The report text is the exception message, a newline, then the stack trace
                    // frames in Arrays.toString form.
                    BugReportDialog.showReportDialog(activity, error.getMessage() +
                            "\n" + Arrays.toString(error.getStackTrace()));
                }
            } else {

                PoesyFragment fragment = fragmentRef.get();
                if ((fragment != null) && fragment.isFragmentActive()) {

                    Handler handler = new Handler(Looper.getMainLooper());
                    // The fragment is checked again inside the posted code, because it can stop
                    // being active between this callback and the posted run. In that case only the
                    // fetch-error snackbar is shown.
                    handler.post(() -> {

                        if (! fragment.isFragmentActive()) { MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error); }
                        else {

                            // Clears and refills the same results list object that onViewCreated
                            // handed to the adapter, then notifies the adapter and replays the
                            // layout animation.
                            fragment.results.clear();
                            fragment.results.addAll(result);
                            fragment.resultAdapter.notifyDataSetChanged();
                            fragment.resultsList.scheduleLayoutAnimation();

                            int num = fragment.results.size();
                            // Zero matches shows the not-found message. Otherwise the count is run
                            // through AppUtils.toLocalDigits before formatting.
                            fragment.countText.setText((num == 0) ?
                                    fragment.getString(R.string.msg_search_not_found) :
                                    fragment.getString(R.string.msg_search_found, AppUtils.toLocalDigits(String.valueOf(num))));

                            fragment.setControlsEnabled(true);
                        }
                    });
                }
                // The overlay is hidden here at once, before the posted update runs.
                if (activity != null) { MainActivity.showLoading(activity, false, ""); }
            }
        }
    }

    private FragmentHost host;
    /**
     * The most recently started search, kept so that a new letter tap or a back press can cancel
     * it through cancelSearch.
     */
    private PoesySearchTask searchTask;

    private ArrayList<String> alphabets;
    private AlphabetAdapter alphabetAdapter;
    private ArrayList<LineMatch> results;
    private PoesyResultAdapter resultAdapter;

    /**
     * title holds the title text read when a letter is tapped, and onHiddenChanged puts it back on
     * re-show.
     */
    private String selectedLetter = "";
    private String title = "";
    private String filterText = "";
    /**
     * Starts true so the first letter tap is accepted. setControlsEnabled is the only place it
     * changes.
     */
    private boolean controlsEnabled = true;

    private RecyclerView alphabetsList;
    private RecyclerView resultsList;
    private LinearLayout optionsLayout;
    private ImageButton optionsButton;
    private TextView countText;

    private void onAlphabetClick(View ignoredView, int position) {

        // Taps are ignored from onPreExecute until the result, or a failure, re-enables the controls.
        if (! controlsEnabled) { return; }

        MainActivity activity = (MainActivity)requireActivity();
        title = activity.getTitleText();
        selectedLetter = alphabets.get(position);
        // The tapped letter is highlighted before the search starts, and the whole alphabet list
        // is redrawn to move the highlight.
        alphabetAdapter.setSelectedPosition(position);
        alphabetAdapter.notifyDataSetChanged();
        // The earlier task is cancelled before searchTask is replaced, so only the newest search
        // keeps a reference here.
        cancelSearch();

        searchTask = new PoesySearchTask(activity, this, selectedLetter, filterText);
        searchTask.execute();
    }

    private void onResultClick(View ignoredView, int position) {

        LineMatch item = results.get(position);

        // The query is the match's two lines joined by a newline. For lines "A" and "B" it is
        // "A\nB", and it is passed with the poem id and TOrder.
        String query = item.getFirstLine() + "\n" + item.getSecondLine();
        Bundle args = LinesFragment.newArgs(
                item.getPoemId(), item.getTOrder(), query, true, false, true);
        host.navigate("AP_GOTO_LINES_FROM_SEARCH", this, args);
    }

    /**
     * Callback from FilterPopup. It stores the text for the next letter tap and turns the button
     * back; the results already shown are not searched again.
     */
    private void setFilter(String filter) {

        filterText = filter;
        animateRotation(optionsButton, false);
    }

    private void onOptionsClick(View ignoredView) {

        // The button turns forward here, and setFilter turns it back when the popup returns a
        // filter.
        animateRotation(optionsButton, true);
        FilterPopup.show((BaseActivity)requireActivity(), optionsButton, filterText,
                this::setFilter);
    }

    private void scrollToTop() {

        // Guarded because this runs delayed from setControlsEnabled, by which time the fragment
        // may no longer be active.
        if (! isFragmentActive()) { return; }
        // Scroll the results back to the first item
        resultsList.scrollToPosition(0);
    }

    public static PoesyFragment newInstance() {

        return new PoesyFragment();
    }

    /**
     * Forward turns the view from 0 to 180 degrees and speeds up, and backward turns it from 180
     * back to 0 and slows down, both over MainActivity.shortAnimTime.
     */
    public static void animateRotation(View view, boolean forward) {

        ObjectAnimator oa = ObjectAnimator.ofFloat(view, View.ROTATION,
                forward ? 0f : 180f, forward ? 180f : 0f);

        oa.setDuration(MainActivity.shortAnimTime);
        oa.setInterpolator(forward ? new AccelerateInterpolator() : new DecelerateInterpolator());

        view.clearAnimation();
        oa.start();
    }

    /**
     * Disabling hides the results list and dims optionsLayout to half opacity, and enabling
     * reverses both. Every call, either way, schedules a scroll to the first row after
     * shortAnimTime.
     */
    private void setControlsEnabled(boolean enabled) {

        if (! isFragmentActive()) { return; }

        controlsEnabled = enabled;
        resultsList.setVisibility((enabled) ? View.VISIBLE : View.GONE);
        resultsList.postDelayed(this::scrollToTop, MainActivity.shortAnimTime);
        alphabetsList.setEnabled(enabled);
        optionsButton.setEnabled(enabled);
        optionsLayout.setEnabled(enabled);
        optionsLayout.setAlpha(enabled ? 1f : 0.5f);
    }

    // Fragment

    public PoesyFragment() { super(); }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context; }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setScreenName("PoesyFragment");
        super.onCreate(savedInstanceState);

        // 33 single-character strings. The position that onAlphabetClick receives indexes into
        // this list.
        alphabets = new ArrayList<>(32);
        alphabets.add("\u0622");
        alphabets.add("\u0627");
        alphabets.add("\u0628");
        alphabets.add("\u067e");
        alphabets.add("\u062a");
        alphabets.add("\u062b");
        alphabets.add("\u062c");
        alphabets.add("\u0686");
        alphabets.add("\u062d");
        alphabets.add("\u062e");
        alphabets.add("\u062f");
        alphabets.add("\u0630");
        alphabets.add("\u0631");
        alphabets.add("\u0632");
        alphabets.add("\u0698");
        alphabets.add("\u0633");
        alphabets.add("\u0634");
        alphabets.add("\u0635");
        alphabets.add("\u0636");
        alphabets.add("\u0637");
        alphabets.add("\u0638");
        alphabets.add("\u0639");
        alphabets.add("\u063a");
        alphabets.add("\u0641");
        alphabets.add("\u0642");
        alphabets.add("\u06a9");
        alphabets.add("\u06af");
        alphabets.add("\u0644");
        alphabets.add("\u0645");
        alphabets.add("\u0646");
        alphabets.add("\u0648");
        alphabets.add("\u0647");
        alphabets.add("\u06cc");
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        ((MainActivity)requireActivity()).setTitleAnimated(getString(R.string.poesy), 2);

        View view = inflater.inflate(R.layout.fragment_poesy, container,false);
        boolean nonDefaultFlavor = Nebesht.isNonDefaultFlavor();
        // On a non-default flavor the options button and its divider are hidden. onOptionsClick
        // then cannot be reached, and filterText stays empty for every search.
        view.findViewById(R.id.ib_fp_ShowOptions).setVisibility(nonDefaultFlavor ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.v_fp_ShowOptionsDiv).setVisibility(nonDefaultFlavor ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        optionsLayout = v.findViewById(R.id.fragment_Poesy);

        optionsButton = v.findViewById(R.id.ib_fp_ShowOptions);

        alphabetsList = v.findViewById(R.id.rv_fp_Alphabets);
        // A horizontal layout with reverseLayout true, so the first entry of alphabets sits at the
        // end side of the row.
        alphabetsList.setLayoutManager(new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, true));
        alphabetAdapter = new AlphabetAdapter(getContext(), alphabets, this::onAlphabetClick);
        alphabetsList.setAdapter(alphabetAdapter);
        alphabetsList.scheduleLayoutAnimation();

        resultsList = v.findViewById(R.id.rv_fp_Results);
        results = new ArrayList<>();
        resultAdapter = new PoesyResultAdapter(requireContext(), results, this::onResultClick);
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        Drawable dv = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider is added only when the drawable resolves; otherwise the list has no
        // dividers.
        if (dv != null) {

            itemDecoration.setDrawable(dv);
            resultsList.addItemDecoration(itemDecoration);
        }
        resultsList.setAdapter(resultAdapter);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        countText = v.findViewById(R.id.tv_fp_Count);

        optionsButton.setOnClickListener(this::onOptionsClick);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // title is filled only by onAlphabetClick, so nothing is restored until a letter has been
        // tapped.
        if ((title != null) && (! title.isEmpty()) && (! hidden)) {

            ((MainActivity)requireActivity()).setTitleAnimated(title, 2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Cancels any running search and always returns false.
     */
    boolean handleBack() {

        cancelSearch();
        return false;
    }

    /**
     * Does nothing before the first search. Afterwards it cancels the last task, even when that
     * task has already finished.
     */
    void cancelSearch() { if (searchTask != null) { searchTask.cancel(true); } }
}
