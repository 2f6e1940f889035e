/*
 * Tests the reading side of MainActivity under fixed screen qualifiers, so row heights, touch
 * positions and text spans stay the same between runs. Covered are the poets list with its count
 * badges, filtering, drag reordering and hiding, browsing the title tree, and the poem reader with
 * its floating toolbar, pages, previous and next, full screen, copy, share, print, word lookup,
 * search highlighting and first-use hints. Each test opens the app through openPoets, which keeps
 * the activity in a, and then walks the screens by adapter positions in the bundled data's order:
 * 0 is Hafez, 2 Ferdowsi and 3 Khayyam. PrintWebView records the HTML the app hands to a WebView,
 * so the printed page can be checked.
 */
package com.dalverex.nebesht;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.*;
import android.text.style.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.ferdosi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import static android.text.Layout.Alignment.*;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Poets list, browsing titles and poems, and reading a poem (jobs J23-J41). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ReadingJobsTest.PrintWebView.class)
public class ReadingJobsTest {
    /**
     * The activity started by openPoets; screen() and assertions on its views read it.
     */
    private MainActivity a;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks the view directly and then lets all pending work run.
     */
    private static void tap(String id) throws Exception {
        find(id).performClick();
        AppRunner.settle();
    }

    private static void back() throws Exception {
        AppRunner.perform("back");
        AppRunner.settle();
    }

    /** Taps, then runs the app only briefly: a short-lived toolbar or snackbar is still up. */
    private static void tapBriefly(String id) throws Exception {
        // Only 300 ms pass after the click, so a toolbar or snackbar that hides itself later is
        // still visible to the assertions.
        find(id).performClick();
        idle(300);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** AppRunner.find, waiting a little longer for a busy machine's background loads. */
    private static View find(String id) throws Exception {
        // Tries up to six times with a settle between tries, then rethrows the last lookup error.
        for (int i = 0; ; i++)
            try {
                return AppRunner.find(id);
            } catch (IllegalArgumentException e) {
                if (i == 5) throw e;
                AppRunner.settle();
            }
    }

    private static String text(String id) throws Exception {
        return ((TextView) find(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Class<?> screen() {
        // The class of the fragment in the main container tells which screen is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container).getClass();
    }

    private static View row(String list, int i) throws Exception {
        // findViewHolderForAdapterPosition returns only rows that are laid out, so row indices
        // must be on screen.
        return ((RecyclerView) find(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void tapRow(String list, int i) throws Exception {
        row(list, i).performClick();
        AppRunner.settle();
    }

    private static List<String> poetNames() throws Exception {
        List<String> names = new ArrayList<>();
        // Reads the name of every adapter row, which relies on the whole list fitting on the
        // screen.
        for (int i = 0; i < ((RecyclerView) find("rv_fp_Poets")).getAdapter().getItemCount(); i++)
            names.add(text(row("rv_fp_Poets", i), R.id.tv_ip_Name));
        return names;
    }

    private void openPoets() throws Exception {
        a = AppRunner.launch(null);
        tap("ll_fs_Poets");
    }

    /** Opens a poem from the poets list: the poet's row, title rows, then the poem's row. */
    private TextView openPoem(boolean hintsSeen, int... rows) throws Exception {
        // Marking the toolbar sheet, the image hint and the page intro as seen keeps dialogs from
        // covering the reader.
        if (hintsSeen)
            prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
                    .putBoolean("pageNavIntro", true).commit();
        openPoets();
        tapRow("rv_fp_Poets", rows[0]);
        // The first value is the poet row, the middle ones are title rows and the last is the poem
        // row; for example, (2, 0, 0, 2) is Ferdowsi, the first title, its first sub-title and the
        // third poem.
        for (int i = 1; i < rows.length - 1; i++)
            tapRow("rv_ft_Titles", rows[i]);
        tapRow("rv_fn_Names", rows[rows.length - 1]);
        return (TextView) find("tv_fl_Lines");
    }

    /** Hafez, Ghazal 1 (7 couplets). */
    private TextView openPoem101() throws Exception {
        return openPoem(true, 0, 0, 0, 0);
    }

    // ---- J23-J26 poets list

    @Test
    public void poetsListOpensWorksAndSavedItems() throws Exception {
        BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
        // Seeds one bookmark, one favourite and one note before launch, so the first poet's badges
        // each read "1".
        db.addBookmark(2, 101, 1, 0, 3, "حافظ", "غزل ۱", "الا", 1, "الا");
        db.addFavorite(2, 101, "حافظ", "غزل ۱", 1);
        db.insertNote("n", "b", 101, 2, 1);
        db.close();
        openPoets();
        assertEquals(Arrays.asList("حافظ", "سعدی", "فردوسی", "خیام", "مولوی"), poetNames());
        int[] badges = {R.id.tv_ip_BookmarkCount, R.id.tv_ip_StarCount, R.id.tv_ip_NoteCount};
        Class<?>[] lists = {BookmarksFragment.class, StarsFragment.class, NotesFragment.class};
        for (int i = 0; i < 3; i++) {
            assertEquals("1", text(row("rv_fp_Poets", 0), badges[i]));
            // Each badge opens its own list screen, and back returns to the poets list before the
            // next badge.
            row("rv_fp_Poets", 0).findViewById(badges[i]).performClick();
            AppRunner.settle();
            assertEquals(lists[i], screen());
            back();
        }
        // The fourth poet row leads to poem names directly, with no title level in between.
        tapRow("rv_fp_Poets", 3);   // Khayyam: poems straight under the poet
        assertEquals("رباعی ۱", text(row("rv_fn_Names", 0), R.id.tv_in_Name));
    }

    @Test
    public void filterPoetsByName() throws Exception {
        openPoets();
        AppRunner.perform("type:et_fp_SearchText=خیام");
        AppRunner.settle();
        // While filtering, the matching row takes the highlighted row background and the others
        // keep the plain item background.
        assertEquals(R.drawable.bg_rv_item_row, shadowOf(row("rv_fp_Poets", 3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_lv_item, shadowOf(row("rv_fp_Poets", 0).getBackground()).getCreatedFromResId());
        back();   // Back clears the search first
        assertEquals("", text("et_fp_SearchText"));
        assertEquals(PoetsFragment.class, screen());
    }

    @Test
    public void reorderPoetsByDragAndReset() throws Exception {
        openPoets();
        RecyclerView rv = (RecyclerView) find("rv_fp_Poets");
        View handle = row("rv_fp_Poets", 0).findViewById(R.id.iv_ip_Handle);
        // x lies inside the drag handle and y at its middle; h, the row height, sets the move
        // steps.
        float x = handle.getLeft() + 10, y = handle.getTop() + handle.getHeight() / 2f, h = rv.getChildAt(0).getHeight();
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            // Six moves of a quarter row each, with a settle after each, let the drag helper
            // follow; for h = 100, y goes down by 25, 50 and on to 150.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x, y + i * h / 4, 0));
            AppRunner.settle();
        }
        // The finger is released 1.5 rows below the start, past the second row.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y + 1.5f * h, 0));
        AppRunner.settle();
        // The stored order begins with these two entries, which put the dragged first poet second.
        assertTrue(prefs().getString("poets_Order", "").startsWith("WHEN 6 THEN 1\nWHEN 1 THEN 2\n"));
        back();
        tap("ll_fs_Poets");
        // After reopening the list, the first two poets have traded places.
        assertEquals(Arrays.asList("سعدی", "حافظ", "فردوسی", "خیام", "مولوی"), poetNames());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_sa_ResetOrder).performClick();
        // The reset button in settings removes the stored order entirely.
        assertFalse(prefs().contains("poets_Order"));
    }

    @Test
    public void showAndHidePoets() throws Exception {
        openPoets();
        tap("ib_fp_ShowHide");
        ((ListView) find("lv_dpv_Poets")).getChildAt(0).findViewById(R.id.cb_ipv_Visible).performClick();
        tap("btn_dpv_Apply");
        assertEquals("1", prefs().getString("poets_Invisible", ""));
        assertEquals(Arrays.asList("سعدی", "فردوسی", "خیام", "مولوی"), poetNames());
    }

    // ---- J27, J28 browsing

    @Test
    public void browseTitleTreeAndPoems() throws Exception {
        prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true).commit();
        openPoets();
        tapRow("rv_fp_Poets", 0);   // Hafez: a title tree
        assertEquals(TitlesFragment.class, screen());
        // The count label of the second title row shows how many items it holds.
        assertEquals("(1 مورد)", text(row("rv_ft_Titles", 1), R.id.tv_it_Count));
        tapRow("rv_ft_Titles", 0);   // a title with sub-titles
        assertEquals("حافظ > غزلیات", text("tv_ma_Title"));
        tapRow("rv_ft_Titles", 0);   // a title of poems
        View r = row("rv_fn_Names", 1);
        assertEquals("(صلاح کار کجا و من خراب کجا)", text(r, R.id.tv_in_Start));
        assertEquals("16 lines", text(r, R.id.tv_in_Count));
        r.performClick();
        AppRunner.settle();
        assertTrue(text("tv_fl_Lines").startsWith("صلاح کار کجا و من خراب کجا"));
        // Three backs climb from the poem to its names list, to the sub-titles and then to the
        // poet's top titles.
        back();
        back();
        back();
        tapRow("rv_ft_Titles", 1);   // a poem straight under the poet
        assertTrue(text("tv_ma_Title").endsWith("ساقی‌نامه"));
        assertEquals(LinesFragment.class, screen());
    }

    // ---- J30-J41 reading a poem

    @Test
    public void readPoemAsCoupletsWithDividers() throws Exception {
        // The poem's text is a Spanned whose lines are split on newlines to check couplet layout.
        Spanned s = (Spanned) openPoem101().getText();
        String[] lines = s.toString().split("\n");
        assertEquals("الا یا ایها الساقی ادر کاسا و ناولها", lines[0]);
        // The third line made only of underscores is the divider drawn after the first couplet.
        assertTrue(lines[2].matches("_+"));
        // The first half line carries a ScaleXSpan, which squeezes it to fit the width.
        assertTrue("fit width", s.getSpans(0, lines[0].length(), ScaleXSpan.class).length > 0);
        assertEquals(ALIGN_NORMAL, s.getSpans(0, 1, AlignmentSpan.class)[0].getAlignment());
        int second = lines[0].length() + 1;
        // The second half line starts one past the newline and is aligned to the opposite side
        // from the first.
        assertEquals(ALIGN_OPPOSITE, s.getSpans(second, second + 1, AlignmentSpan.class)[0].getAlignment());
        // Opening a poem stores its id as the last one read.
        assertEquals(101, prefs().getLong("lastNameId", 0));
    }

    @Test
    public void readingOptionsFromFloatToolbar() throws Exception {
        TextView tv = openPoem101();
        // A tap on the lines shows the floating toolbar, so one precedes every tool used here.
        tap("tv_fl_Lines");
        tap("ib_ft_Numeration");
        assertTrue(tv.getText().toString().startsWith("(1)\n"));
        tap("tv_fl_Lines");
        tap("ib_ft_Divider");
        assertFalse(tv.getText().toString().contains("_"));
        tap("tv_fl_Lines");
        tap("ib_ft_TextAlign");
        Spanned s = (Spanned) tv.getText();
        int at = s.toString().indexOf("الا");
        assertEquals(ALIGN_CENTER, s.getSpans(at, at + 1, AlignmentSpan.class)[0].getAlignment());
        tap("tv_fl_Lines");
        float size = tv.getTextSize();
        tap("ib_ft_TextSizeUp");
        // One size step adds 4 to the text size.
        assertEquals(size + 4, tv.getTextSize(), 0.01);
        tap("ib_ft_TextColor");
        ((SeekBar) find("sb_dcp_Red")).setProgress(200);
        tap("btn_dcp_Select");
        // The chosen red channel shows in the text colour and the whole colour is stored under
        // linesTextColor.
        assertEquals(200, android.graphics.Color.red(tv.getCurrentTextColor()));
        assertEquals(tv.getCurrentTextColor(), prefs().getInt("linesTextColor", 0));
    }

    @Test
    public void pagesAndGoToPage() throws Exception {
        // This Ferdowsi poem is long enough to span two pages.
        TextView tv = openPoem(true, 2, 0, 0, 2);   // Ferdowsi, 261 lines
        assertEquals("(1/2)", text("tv_fl_PageInfo"));
        String page1 = tv.getText().toString();
        tap("tv_fl_PageNext");
        assertEquals("(2/2)", text("tv_fl_PageInfo"));
        tap("tv_fl_PageInfo");
        EditText number = (EditText) find("et_sgp_Number");
        number.setText("3");
        // Page 3 of 2 is out of range, so the dialog shows its number error as a toast.
        number.onEditorAction(IME_ACTION_GO);
        assertEquals(a.getString(R.string.msg_search_number_error), ShadowToast.getTextOfLatestToast());
        number.setText("۱");   // Persian digits count too
        number.onEditorAction(IME_ACTION_GO);
        AppRunner.settle();
        assertEquals("(1/2)", text("tv_fl_PageInfo"));
        // Going back to page 1 shows the same text as when the poem first opened.
        assertEquals(page1, tv.getText().toString());
    }

    @Test
    public void nextAndPreviousPoem() throws Exception {
        openPoem(true, 2, 0, 0, 2);   // Ferdowsi, 261 lines
        tap("tv_fl_PageNext");
        tap("ib_fl_Next");   // from page 2, the next poem opens at its first page
        // The next poem opens on its first page even though the previous poem was on page 2.
        assertTrue(text("tv_fl_Lines").startsWith("بناهای آباد"));
        assertTrue(text("tv_ma_Title").endsWith("پایان کتاب"));
        tap("ib_fl_Prev");
        assertEquals("(1/2)", text("tv_fl_PageInfo"));
        tap("ib_fl_Prev");
        tap("ib_fl_Prev");
        assertTrue(text("tv_fl_Lines").startsWith("به نام خداوند جان و خرد"));
        // On the first poem of its title, the previous button is disabled.
        assertFalse(find("ib_fl_Prev").isEnabled());   // the first poem of its title
    }

    @Test
    public void floatToolbarShowMoveAutoHideAndBarPosition() throws Exception {
        // Auto-hide is on with a delay of 2, so the toolbar hides by itself after a tap shows it.
        prefs().edit().putBoolean("floatToolbarAutoHide", true).putInt("floatToolbarAutoHideDelay", 2).commit();
        openPoem101();
        View bar = a.findViewById(R.id.fl_fl_ToolbarFloat);
        // A brief tap leaves the toolbar up, so its move handle can be touched.
        tapBriefly("tv_fl_Lines");
        View move = find("ib_ft_Move");
        float x0 = bar.getX();
        move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Dragging by (40, 60) moves the toolbar, and its stored left edge becomes the old x plus
        // 40, within one pixel.
        move.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 45, 65, 0));
        idle(50);
        move.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 45, 65, 0));
        AppRunner.settle();
        assertEquals(x0 + 40, prefs().getInt("floatToolbarLeft", -1), 1);
        assertEquals(View.VISIBLE, bar.getVisibility());   // a drag skips one auto-hide
        // After the skipped auto-hide, a tap on the lines hides the toolbar again.
        tap("tv_fl_Lines");
        assertEquals(View.INVISIBLE, bar.getVisibility());
        tapBriefly("tv_fl_Lines");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A full settle runs the auto-hide delay, so a toolbar just shown disappears.
        AppRunner.settle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        tap("ib_fl_Replace");
        // The replace button stores toolbar position 2 and moves the top bar to the bottom of its
        // parent.
        assertEquals(2, prefs().getInt("linesToolbar", 1));
        View top = a.findViewById(R.id.rl_fl_TopBar);
        assertEquals(((View) top.getParent()).getHeight(), top.getBottom());
    }

    @Test
    public void fullscreenAndBack() throws Exception {
        openPoem101();
        tap("tv_fl_Lines");
        tap("ib_ft_FullScreen");
        assertEquals(View.GONE, a.findViewById(R.id.rl_ma_ActionBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_fl_TopBar).getVisibility());
        // Back first leaves full screen and restores both bars, staying on the lines screen.
        back();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ma_ActionBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_fl_TopBar).getVisibility());
        assertEquals(LinesFragment.class, screen());
    }

    @Test
    public void copyShareAndPrint() throws Exception {
        openPoem101();
        tapBriefly("ib_fl_Copy");
        // The copy puts the poem on the clipboard without divider lines and shows the copied-all
        // snackbar.
        String copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("الا یا ایها الساقی ادر کاسا و ناولها\nکه عشق"));
        assertFalse(copied.contains("_"));
        assertTrue(text("snackbar_text").startsWith(a.getString(R.string.msg_copied_all)));
        String title = text("tv_ma_Title");
        tap("ib_fl_Share");
        // Share opens a chooser whose wrapped send intent carries the title, a blank line and the
        // poem.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n\nالا یا ایها"));
        tap("tv_fl_Lines");
        tap("ib_ft_Print");
        // The page holds the title as escaped HTML text: its " > " separators print as they read.
        assertTrue(PrintWebView.html.contains("<h2 align=center>" + title.replace(">", "&gt;") + "</h2><p dir=rtl >الا یا ایها"));
    }

    @Test
    public void wordMeaningAndWebSearchOpenCustomTab() throws Exception {
        TextView tv = openPoem101();
        tap("tv_fl_Lines");
        int at = tv.getText().toString().indexOf("عشق");
        // Selects the three letters of "عشق" as the word to look up.
        Selection.setSelection((Spannable) tv.getText(), at, at + 3);
        tap("ib_ft_Mean");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The word is sent percent-encoded as UTF-8 in the query of the dictionary address.
        assertEquals("https://www.vajehyab.com/?q=%D8%B9%D8%B4%D9%82", i.getDataString());
        // The session extra shows the address opens in a custom tab rather than a plain browser
        // intent.
        assertTrue(i.hasExtra("android.support.customtabs.extra.SESSION"));
        tap("ib_ft_WebSearch");
        // Web search uses the same encoded word after the search base address from resources.
        assertEquals(a.getString(R.string.google_search_base_url) + "%D8%B9%D8%B4%D9%82", shadowOf(a).getNextStartedActivity().getDataString());
        Selection.setSelection((Spannable) tv.getText(), 0, 25);   // more than four words
        tapBriefly("ib_ft_Mean");
        assertEquals(a.getString(R.string.msg_lines_mean_long), text("snackbar_text"));
    }

    private void search(String query) throws Exception {
        tap("ib_ma_Search");
        AppRunner.perform("type:actv_ma_Search=" + query);
        ((TextView) find("actv_ma_Search")).onEditorAction(IME_ACTION_SEARCH);
        // A short idle keeps the search snackbar on screen for the check that follows.
        idle(300);
    }

    @Test
    public void highlightTermInOpenPoem() throws Exception {
        TextView tv = openPoem101();
        search("ساقی");
        Spanned s = (Spanned) tv.getText();
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        // The term occurs once in this poem, so exactly one background span marks it.
        assertEquals(1, spans.length);
        assertEquals("ساقی", s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString());
        AppRunner.settle();
        // A term not in the poem shows not-found and clears the earlier highlight.
        search("نیست‌اینجا");
        assertEquals(a.getString(R.string.msg_search_not_found), text("snackbar_text"));
        assertEquals(0, ((Spanned) tv.getText()).getSpans(0, tv.length(), BackgroundColorSpan.class).length);
        AppRunner.settle();
        // A single letter is refused with its own error text.
        search("س");
        assertEquals(a.getString(R.string.msg_search_error_text2), text("snackbar_text"));
    }

    @Test
    public void introTourAndHints() throws Exception {
        // With no hints marked as seen, the sheets arrive one by one in the order the steps below
        // follow.
        openPoem(false, 2, 0, 0, 2);
        tap("cb_sft_DontShow");   // first the floating toolbar sheet
        assertFalse(prefs().getBoolean("floatToolbarInfo", true));
        tap("tv_fl_PageNext");
        ShadowDialog.getLatestDialog().dismiss();   // then the image maker's
        idle(10);
        assertTrue(prefs().getBoolean("imageCreatorSeen", false));
        // Going back to page 1, which has a next page, brings up the go-to-page intro.
        tap("tv_fl_PagePrev");   // then, on a page with a next page, the go-to-page one
        assertEquals(a.getString(R.string.msg_goto_page_intro), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        tap("ib_fl_Intro");   // the tour: one step per tool, then it is marked played
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // The tour's first step shows the next-poem description exactly once.
        decor.findViewsWithText(found, a.getString(R.string.fl_next_desc), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Each of the 23 taps advances one step; the played flag stays false until the last one
        // ends the tour.
        for (int i = 0; i < 23; i++) {
            assertFalse(prefs().getBoolean("introPlayedLines", false));
            // The tap goes to the topmost child of the decor view, the tour overlay.
            decor.getChildAt(decor.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            AppRunner.settle();
        }
        assertTrue(prefs().getBoolean("introPlayedLines", false));
    }

    /** Keeps the page the app prints and lets the off-screen WebView finish loading it. */
    @Implements(WebView.class)
    public static class PrintWebView extends ShadowWebView {
        /**
         * Static so the test can read the last page the app loaded after printing.
         */
        static String html;
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            html = data;
            // Calling onPageFinished at once lets the app go on as after a real load, and relies
            // on the app having set a WebViewClient first.
            getWebViewClient().onPageFinished(real, baseUrl);
        }
    }
}
