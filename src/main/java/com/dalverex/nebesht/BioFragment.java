/*
 * Shows one poet's biography as HTML text. The poet id and name travel in the Bundle built by
 * createArguments and passed to newInstance. onCreate reads them, and onCreateView sets the
 * animated title. onViewCreated turns id -1 into the database's poet through DBMain and then loads
 * the matching asset into the text view. BioListFragment uses the same bioFolder choice to decide
 * which poets it lists.
 */
package com.dalverex.nebesht;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows one poet's biography, read from the asset bio/fa/&lt;poet id&gt;.html (bio/en/ for the
 * English interface). Poet id -1 stands for the poet of a single-poet build.
 */
public class BioFragment extends BaseFragment {
  private static final String ARG_POET_ID = "ARG_POET_ID";
  private static final String ARG_POET_NAME = "ARG_POET_NAME";
  /**
   * Stays -1 when there are no arguments or the id key is absent; onViewCreated then asks the
   * database.
   */
  private long poetId = -1L;
  private String poetName;

  public BioFragment() {}

  public static BioFragment newInstance(Bundle args) {
    BioFragment fragment = new BioFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static Bundle createArguments(long poetId, String poetName) {
    Bundle args = new Bundle();
    args.putLong(ARG_POET_ID, poetId);
    args.putString(ARG_POET_NAME, poetName);
    return args;
  }

  /** Asset folder of the biographies in the app language. */
  static String bioFolder() {
    // Any other language, including a null one, falls back to English; "FA" also matches, since
    // case is ignored.
    return "fa".equalsIgnoreCase(MainActivity.appLang) ? "bio/fa" : "bio/en";
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    setScreenName("BioFragment");
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      poetId = getArguments().getLong(ARG_POET_ID, -1L);
      poetName = getArguments().getString(ARG_POET_NAME);
    }
  }

  /**
   * A null name gives an empty title.
   */
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    ((MainActivity) requireActivity()).setTitleAnimated(poetName == null ? "" : poetName, 2);

    return inflater.inflate(R.layout.fragment_bio, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The DBMain is closed in finally even if getPoetId throws; id -1 becomes the stored poet id,
    // so the file read is, for example, bio/fa/<that id>.html.
    if (poetId == -1L) {
      DBMain dbMain = new DBMain(requireContext());
      try {
        poetId = dbMain.getPoetId();
      } finally {
        dbMain.close();
      }
    }
    // A missing file leaves the layout's "no biography" text.
    loadAssetText(bioFolder() + "/" + poetId + ".html", view.findViewById(R.id.tv_fbio_Bio));
  }

  /**
   * Reads the whole asset line by line, appending the lines with no separator, and renders the
   * result as HTML. Any exception while opening, reading or parsing is dropped, and the view keeps
   * whatever text it had.
   */
  private void loadAssetText(String filename, TextView textView) {
    try {
      InputStream ins = requireContext().getAssets().open(filename);
      BufferedReader r = new BufferedReader(new InputStreamReader(ins));

      StringBuilder buf = new StringBuilder();
      String str;
      while ((str = r.readLine()) != null) { buf.append(str); }
      r.close();

      // Legacy mode separates block elements such as paragraphs with blank lines.
      textView.setText(HtmlCompat.fromHtml(buf.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
    } catch (Exception ignored) { }
  }
}
