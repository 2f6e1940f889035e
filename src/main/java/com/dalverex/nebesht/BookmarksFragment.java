/*
 * Shows one poet's bookmarks, chosen by the id in the arguments, in a RecyclerView, and lets the
 * user open, recolor or delete each entry. loadBookmarks starts LoadBookmarksTask, which reads the
 * list from BookmarkDatabase off the main thread. It then posts the result to the main looper,
 * where it goes to the adapter, toggles the empty view and restores the saved scroll position. A
 * color change or deletion is written to the database first, and the in-memory list and adapter
 * change only when at least one row was affected. Navigation goes through the FragmentHost
 * captured in onAttach and cleared in onDetach.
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

import com.dalverex.nebesht.adapter.BookmarkAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class BookmarksFragment extends BaseFragment {
  private static final String ARG_POET_ID = "ARG_POET_ID";
  private static final String ARG_POET_NAME = "ARG_POET_NAME";

  private FragmentHost host;

  private ArrayList<Bookmark> bookmarks;
  private BookmarkAdapter adapter;
  private RecyclerView recyclerView;
  private TextView emptyView;
  private LinearLayoutManager layoutManager;
  /**
   * Set in onPause to the first visible row, or -1 when there is no layout manager yet. Only
   * values above 0 trigger a scroll restore.
   */
  private int savedPosition = 0; // initially first entry visible
  private long poetId = 0;
  private String poetName = "";

  public BookmarksFragment() {}

  /**
   * Packs the poet id and display name under the keys that onCreate reads back.
   */
  public static Bundle createArguments(long poetId, String poetName) {
    Bundle args = new Bundle();
    args.putLong(ARG_POET_ID, poetId);
    args.putString(ARG_POET_NAME, poetName);
    return args;
  }

  public static BookmarksFragment newInstance(Bundle args) {
    BookmarksFragment fragment = new BookmarksFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Replaces the field with a new empty list before the task starts. The loaded rows reach the
   * adapter later through updateItems in onPostExecute, not through this field.
   */
  private void loadBookmarks() {
    bookmarks = new ArrayList<>();
    new LoadBookmarksTask((MainActivity) requireActivity(), this, poetId).execute();
  }

  /** Opens linesFragment, scrolling down to the bookmark position. Passing data through tag code. */
  private void openBookmark(View view, int position) {
    // The tag has the form "FRAG_TAG_BOOKMARKS;<tOrder>;<start>", so tOrder 3 and start 120 give
    // "FRAG_TAG_BOOKMARKS;3;120". The same tOrder is also passed as the second argument to
    // LinesFragment.newArgs.
    Bookmark bookmark = bookmarks.get(position);
    String frTag = "FRAG_TAG_BOOKMARKS"
        + ";" + bookmark.getTOrder()
        + ";" + bookmark.getStart();
    Bundle args = LinesFragment.newArgs(bookmark.getNameId(), bookmark.getTOrder(), frTag, true, false, true);
    host.navigate("AP_GOTO_LINES", null, args);
  }

  private void showColorPicker(final int position) {
    final Bookmark bookmark = bookmarks.get(position);
    // The bookmark's color is the picker's starting value, and the value the callback returns is
    // passed to updateBookmarkColor as the new color.
    ColorPickerDialog dialog = new ColorPickerDialog(requireActivity(), bookmark.getColor(), false, bookmark.getColor(), false,
        color -> updateBookmarkColor(bookmark, position, color));
    dialog.show();
  }

  /**
   * Uses a short-lived BookmarkDatabase, and res is the row count the update reports. Only a count
   * of 1 or more updates the cached Bookmark and redraws that single row, so a failed write leaves
   * the old color on screen.
   */
  private void updateBookmarkColor(Bookmark bookmark, int position, int newColor) {
    BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getContext());
    int res = bookmarkDatabase.updateBookmarkColor(bookmark.getId(), newColor);
    if (res >= 1) {
      bookmarks.get(position).setColor(newColor);
      adapter.notifyItemChanged(position);
    }
    bookmarkDatabase.close();
  }

  private void onBookmarkDelete(View view, int position) {
    // show warning, try to delete the bookmark
    confirmDelete(position);
  }

  private void onBookmarkColorClick(View view, int position) {
    showColorPicker(position);
  }

  /**
   * A savedPosition of 0 (the top) or -1 (no layout manager at pause) needs no scroll. A value
   * such as 7 is applied on a later main-loop turn, after the loaded items are in the adapter.
   */
  private void scheduleScrollRestore() {
    // if we have a position to restore, wait for layout to be ready then apply it
    if (savedPosition > 0) {
      Handler h = new Handler(Looper.getMainLooper());
      h.post(this::restoreScrollPosition);
    }
  }

  private void restoreScrollPosition() {
    // This runs from a posted message, so the fragment may have been detached since it was queued.
    // The check skips scrolling in that case.
    if (!isFragmentActive())
      return;

    if (layoutManager != null)
      layoutManager.scrollToPosition(savedPosition);
  }

  /** Confirms and deletes a bookmark */
  private void confirmDelete(int position) {
    // show a dialog to confirm
    MainActivity.applyDialogBackground(requireContext());
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    builder.setTitle(R.string.msg_warning);
    builder.setMessage(R.string.msg_star_delete_confirm);
    // The dialog is not cancelable, so it closes only through Yes or No. The position captured
    // when it opened is the one deleted on Yes.
    builder.setCancelable(false);
    builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
    builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> deleteBookmark(position, dialog, which));
    builder.show();
  }

  /** Deletes the bookmark and removes it from the list */
  private void deleteBookmark(int position, DialogInterface dialog, int which) {
    BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getContext());
    // The row leaves the list and adapter only after the database reports at least one removed
    // row. Removing the last entry starts a full reload, so that the task's onPostExecute sets the
    // empty view.
    int res = bookmarkDatabase.removeBookmark(bookmarks.get(position).getId());
    if (res >= 1) {
      // animate removal
      bookmarks.remove(position);
      adapter.notifyItemRemoved(position);
      if (bookmarks.size() == 0) {
        // refresh to show "empty" view
        loadBookmarks();
      }
    }
    bookmarkDatabase.close();
    dialog.dismiss();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    if (context instanceof FragmentHost)
      host = (FragmentHost) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Set before super.onCreate so the name is in place when the base class's onCreate runs.
    setScreenName("BookmarksFragment");
    super.onCreate(savedInstanceState);

    // Without arguments, poetId stays 0 and poetName stays empty.
    if (getArguments() != null) {
      poetId = getArguments().getLong(ARG_POET_ID);
      poetName = getArguments().getString(ARG_POET_NAME);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // currently managing title in main activity.
    String title = getString(R.string.bookmarks);
    // A poet name such as "X" appends " (X)" to the bookmarks string. An empty name leaves the
    // string unchanged.
    title += poetName.isEmpty() ? "" : " (" + poetName + ")";
    ((MainActivity) requireActivity()).setTitleAnimated(title, 2);

    return inflater.inflate(R.layout.fragment_bookmarks, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Must run before the adapter is built, because it creates the list instance that is passed to
    // BookmarkAdapter.
    loadBookmarks();

    recyclerView = view.findViewById(R.id.rv_fb_Bookmarks);
    recyclerView.setHasFixedSize(true);
    emptyView = view.findViewById(R.id.tv_fb_Empty);
    adapter = new BookmarkAdapter(getActivity(),
        bookmarks,
        (view1, position) -> openBookmark(view1, position),
        (view1, position) -> onBookmarkDelete(view1, position),
        (view1, position) -> onBookmarkColorClick(view1, position));

    // add a divider
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
    Drawable dv = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
    // The divider is added only when the drawable resolves. Otherwise the list has no divider.
    if (dv != null) {
      dividerItemDecoration.setDrawable(dv);
      recyclerView.addItemDecoration(dividerItemDecoration);
    }

    recyclerView.setAdapter(adapter);
    layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
  }

  @Override
  public void onPause() {
    // save current position for restoring (if fragment is reused)
    savedPosition = layoutManager == null ? -1 :
        layoutManager.findFirstVisibleItemPosition();
    super.onPause();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    host = null;
  }

  /** Loads bookmark data on a background thread */
  private static class LoadBookmarksTask extends BackgroundTask<Void, Void, ArrayList<Bookmark>> {
    /**
     * Weak references let the activity and fragment be collected while the query runs. Each
     * callback re-reads them and skips the work for whichever one is gone.
     */
    private final WeakReference<MainActivity> activityRef;
    private final WeakReference<BookmarksFragment> fragmentRef;
    private final long poetId;
    /**
     * Written on the background thread when the query throws, and read in onPostExecute to choose
     * the error path.
     */
    private Exception error = null;

    LoadBookmarksTask(MainActivity activity, BookmarksFragment fragment, long poetId) {
      activityRef = new WeakReference<>(activity);
      fragmentRef = new WeakReference<>(fragment);
      this.poetId = poetId;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      MainActivity activity = activityRef.get();
      // If the activity is already gone, the task is cancelled before any loading indicator is
      // shown.
      if (activity != null)
        MainActivity.showLoading(activity, true, "");
      else
        this.cancel(true);
    }

    @Override
    protected ArrayList<Bookmark> doInBackground(Void... params) {
      ArrayList<Bookmark> list = null;
      try {
        MainActivity activity = activityRef.get();
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(activity.getApplicationContext());
        // close runs in finally, so the database is released even when getBookmarks throws. That
        // exception still reaches the outer catch.
        try { list = bookmarkDatabase.getBookmarks(poetId); } finally { bookmarkDatabase.close(); }
      } catch (Exception e) {
        error = e;
      }
      return list;
    }

    @Override
    protected void onPostExecute(ArrayList<Bookmark> result) {
      final MainActivity activity = activityRef.get();
      // On failure the loading indicator is hidden, a snackbar appears and the message plus stack
      // trace go to the bug report dialog. The list is left untouched.
      if (error != null) {
        if (activity != null) {
          MainActivity.showLoading(activity, false, "");

          MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
          BugReportDialog.showReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
        }
        return;
      }

      final BookmarksFragment fragment = fragmentRef.get();
      if (fragment != null) {
        if (fragment.isFragmentActive()) {
          Handler handler = new Handler(Looper.getMainLooper());
          // The active check is repeated inside the posted message because the fragment can become
          // inactive before it runs. The empty view is visible exactly when the result has zero
          // items.
          handler.post(() -> {
                if (!fragment.isFragmentActive()) {
                  MainActivity.showSnackbarResource(activity, R.string.msg_data_fetch_error);
                  return;
                }
                if (fragment.emptyView != null)
                  fragment.emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                fragment.adapter.updateItems(result);
                fragment.recyclerView.scheduleLayoutAnimation();

                fragment.scheduleScrollRestore();
              }
          );
        }
      }
      // This runs whether or not the fragment got the result, so on the success path the indicator
      // from onPreExecute is hidden even when the fragment is gone.
      if (activity != null)
        MainActivity.showLoading(activity, false, "");
    }
  }
}
