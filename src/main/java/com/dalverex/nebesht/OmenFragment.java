/*
 * Shows a screen where a button loads one OmenInfo from the database on a background task and
 * shows its two entries as tappable cards, each of which opens the lines screen for its stored id.
 * onGoClick starts OmenLoadTask. Its onPreExecute shows the loading overlay and disables the
 * content, doInBackground queries and then pauses, and onPostExecute posts the result to the main
 * looper, which fills the fragment's fields and re-enables the content. omenId and nextOmenId stay
 * -1 until a load succeeds, so the card taps do nothing before then. An intro panel read from an
 * HTML asset can be swapped in place of the two images.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.OmenInfo;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class OmenFragment extends BaseFragment {

    /**
     * Holds the activity and fragment only through weak references, so a task still running after
     * the screen is gone does not keep them alive. Each callback reads the references again and
     * skips its UI work when one is null.
     */
    private static class OmenLoadTask extends BackgroundTask<Void, Void, OmenInfo> {

        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<OmenFragment> fragmentRef;
        /**
         * Set when anything in doInBackground throws, including a failed query or an interrupted
         * sleep. onPostExecute checks it first and then reports the failure instead of using the
         * null result.
         */
        private Exception error = null;

        OmenLoadTask(MainActivity activity, OmenFragment fragment) {

            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected OmenInfo doInBackground(Void... params) {

            OmenInfo result = null;
            try {

                MainActivity activity = activityRef.get();
                // A fresh DBMain is opened for each run and closed in the finally block, even when
                // the query throws.
                DBMain db = new DBMain(activity.getApplicationContext());
                try { result = db.getRandomVersePair(); } finally { db.close(); }

                // Delays the return by twice MainActivity.longAnimTime, so the loading overlay
                // stays up at least that long. An interruption is caught below and treated as a
                // failure.
                Thread.sleep(MainActivity.longAnimTime * 2);

            } catch (Exception ex) { error = ex; }
            return result;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            MainActivity activity = activityRef.get();
            if (activity != null) { MainActivity.showLoading(activity, false, ""); }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            MainActivity activity = activityRef.get();
            if (activity != null) { MainActivity.showLoading(activity, true, "");
            } else { cancel(true); }

            OmenFragment fragment = fragmentRef.get();
            // The task is also cancelled when the fragment is missing or inactive. Otherwise the
            // start label shows the searching message, and setContentEnabled(false) disables the
            // content and hides the intro, images and cards while the lookup runs.
            if ((fragment == null) || (! fragment.isFragmentActive())) { cancel(true);
            } else {

                fragment.startText.setText(R.string.msg_searching);
                fragment.setContentEnabled(false);
            }
        }

        @Override
        protected void onPostExecute(OmenInfo result) {

            MainActivity activity = activityRef.get();
            if (error != null) {

                if (activity != null) {

                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                    // The report text is the exception message, a newline, then the stack trace
                    // frames in Arrays.toString form.
                    BugReportDialog.showReportDialog(activity, error.getMessage() +
                            "\n" + Arrays.toString(error.getStackTrace()));
                }
            } else {

                OmenFragment fragment = fragmentRef.get();
                if ((fragment != null) && fragment.isFragmentActive()) {

                    // The update is posted and the fragment is checked again inside the posted
                    // code, because the fragment can stop being active before the posted code
                    // runs. In that case only the fetch-error snackbar appears.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {

                        if (! fragment.isFragmentActive()) { MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                        } else {

                            // These ids are what onOmenClick and onNextClick later pass to
                            // LinesFragment.
                            fragment.omenId = result.getOmenId();
                            fragment.nextOmenId = result.getNextId();
                            fragment.omenTitle.setText(result.getOmenTitle());
                            fragment.omenText.setText(result.getOmenText(), TextView.BufferType.SPANNABLE);
                            fragment.nextTitle.setText(result.getNextTitle());
                            fragment.nextText.setText(result.getNextText(), TextView.BufferType.SPANNABLE);
                            fragment.startText.setText(R.string.fo_omen_start);
                            fragment.setContentEnabled(true);
                        }
                    });
                }
                // The overlay is hidden here at once, so it can disappear before the posted update
                // has filled the cards.
                if (activity != null) { MainActivity.showLoading(activity, false, ""); }
            }
        }
    }

    private FragmentHost host;

    /**
     * -1 means nothing has been loaded yet. The card click handlers return early while their id is
     * negative.
     */
    private long omenId = -1;
    private long nextOmenId = -1;

    private LinearLayout omenLayout;
    private ImageView iconImage;
    private ImageView textImage;
    private TextView startText;

    private LinearLayout omensLayout;
    private TextView omenTitle;
    private TextView omenText;
    private TextView nextTitle;
    private TextView nextText;

    private String title = "";
    private LinearLayout introLayout;
    private TextView introText;
    /**
     * Records which of intro text or images is showing. onIntroClick flips it along with the
     * views' visibility.
     */
    private boolean introVisible = false;

    private void onGoClick(View view) {

        if (! isFragmentActive()) { return; }
        // The cast requires the host activity to be a MainActivity. Each tap starts a separate
        // task.
        new OmenLoadTask((MainActivity)requireActivity(), this).execute();
    }

    private void onOmenClick(View ignoredView) {

        if (omenId < 0) { return; }
        Bundle args = LinesFragment.newArgs(
                omenId, -1, "", false, false, true);
        host.navigate("AP_GOTO_LINES_FROM_SEARCH", this, args);
    }

    private void onNextClick(View ignoredView) {

        if (nextOmenId < 0) { return; }
        // Apart from the id, the only argument that differs from onOmenClick is the last flag,
        // false here and true there.
        Bundle args = LinesFragment.newArgs(
                nextOmenId, -1, "", false, false, false);
        host.navigate("AP_GOTO_LINES_FROM_SEARCH", this, args);
    }

    private void onIntroClick(View ignoredView) {

        if (introVisible) {

            iconImage.setVisibility(View.VISIBLE);
            textImage.setVisibility(View.VISIBLE);
            introText.setVisibility(View.GONE);
            introVisible = false;
        } else {

            iconImage.setVisibility(View.GONE);
            textImage.setVisibility(View.GONE);
            introText.setVisibility(View.VISIBLE);
            introVisible = true;
        }
    }

    public static OmenFragment newInstance() {

        return new OmenFragment();
    }

    /**
     * Reads the asset line by line and appends the lines with no separator between them, then
     * renders the joined text as legacy-mode HTML into textView. An empty filename returns at
     * once. Any error while opening or reading is swallowed, which leaves the view's text
     * unchanged.
     */
    private void loadAssetText(String filename, TextView textView) {

        if (filename.isEmpty()) { return; }

        try {

            InputStream ins = requireContext().getAssets().open(filename);
            BufferedReader r = new BufferedReader(new InputStreamReader(ins));

            StringBuilder buf = new StringBuilder();
            String str;
            while ((str = r.readLine()) != null) { buf.append(str); }
            r.close();

            String html = buf.toString();
            textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));

        } catch (Exception ignored) { }
    }

    /**
     * Sets the enabled state on v and then recurses depth-first through every child when v is a
     * ViewGroup. A null view ends that branch.
     */
    private static void setTreeEnabled(View v, boolean enabled) {

        if (v == null) return;

        v.setEnabled(enabled);

        if (v instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); ++i) {

                setTreeEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Both calls hide the intro panel and both images, and only omensLayout comes back when
     * enabled. So after the first lookup the intro and images stay hidden until the view is
     * rebuilt.
     */
    private void setContentEnabled(boolean enabled) {

        if (! isFragmentActive()) { return; }

        setTreeEnabled(omenLayout, enabled);
        introLayout.setVisibility(View.GONE);
        iconImage.setVisibility(View.GONE);
        textImage.setVisibility(View.GONE);
        omensLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    // Fragment

    public OmenFragment() { super(); }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // host stays null when the attaching context does not implement FragmentHost.
        if (context instanceof FragmentHost) {
            host = (FragmentHost) context; }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setScreenName("OmenFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Kept in a field so that onHiddenChanged can restore this title when the fragment is
        // shown again.
        title = getString(R.string.omen);
        ((MainActivity)requireActivity()).setTitleAnimated(title, 2);

        // attachToRoot is false, so the container is used only for layout parameters and the
        // fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_omen, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        omenLayout = v.findViewById(R.id.fragment_Omen);
        iconImage = v.findViewById(R.id.iv_fo_Icon);
        textImage = v.findViewById(R.id.iv_fo_Text);

        startText = v.findViewById(R.id.tv_fo_Start);

        Button b = v.findViewById(R.id.btn_fo_OmenGo);
        b.setOnClickListener(this::onGoClick);

        omensLayout = v.findViewById(R.id.ll_fo_Omens);

        LinearLayout ll = v.findViewById(R.id.ll_fo_Omen);
        ll.setOnClickListener(this::onOmenClick);
        omenText = v.findViewById(R.id.tv_fo_Omen);
        omenTitle = v.findViewById(R.id.tv_fo_OmenTitle);

        ll = v.findViewById(R.id.ll_fo_OmenNext);
        ll.setOnClickListener(this::onNextClick);
        nextText = v.findViewById(R.id.tv_fo_OmenNext);
        nextTitle = v.findViewById(R.id.tv_fo_OmenNextTitle);

        introLayout = v.findViewById(R.id.ll_fo_Intro);
        introLayout.setOnClickListener(this::onIntroClick);
        introText = v.findViewById(R.id.tv_fo_Intro);
        // The intro text is read again each time the view is created.
        loadAssetText("omen.html", introText);

        // The cards stay hidden until a first lookup succeeds and setContentEnabled(true) shows
        // them.
        omensLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // The stored title is restored only when the fragment becomes visible and the title is
        // non-empty.
        if ((title != null) && (! title.isEmpty()) && (! hidden)) {

            ((MainActivity)requireActivity()).setTitleAnimated(title, 2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // host is dropped on detach so the fragment no longer refers to the activity.
        host = null;
    }
}
