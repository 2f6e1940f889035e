package com.dalverex.nebesht;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.dalverex.nebesht.ferdosi.R;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Poets list, browsing titles and poems, and reading a poem (jobs J23-J41). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ReadingJobsTest.PrintWebView.class)
public class ReadingJobsTest {
    private MainActivity a;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void tap(String id) throws Exception {
        AppRunner.perform("tap:" + id);
        AppRunner.settle();
    }

    /** Taps and runs the app for a moment only, so a short-lived toolbar or snackbar is still there. */
    private static void tapBriefly(String id) {
        AppRunner.perform("tap:" + id);
        idle(300);
    }

    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static String text(String id) {
        return ((TextView) AppRunner.find(id)).getText().toString();
    }

    private Fragment screen() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
    }

    private static View row(String list, int i) {
        return ((RecyclerView) AppRunner.find(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void tapRow(String list, int i) throws Exception {
        row(list, i).performClick();
        AppRunner.settle();
    }

    /** The poet names the list shows, top to bottom. */
    private static List<String> poetNames() {
        RecyclerView rv = (RecyclerView) AppRunner.find("rv_fp_Poets");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_ip_Name)).getText().toString());
        return names;
    }

    private void openPoets() throws Exception {
        a = AppRunner.launch(null);
        tap("ll_fs_Poets");
    }

    /** Opens a poem from the poets list: poet row, then title rows, then its row in the poems list. */
    private TextView openPoem(boolean hintsSeen, int... rows) throws Exception {
        if (hintsSeen)
            prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
                    .putBoolean("pageNavIntro", true).commit();
        openPoets();
        tapRow("rv_fp_Poets", rows[0]);
        for (int i = 1; i < rows.length - 1; i++)
            tapRow("rv_ft_Titles", rows[i]);
        tapRow("rv_fn_Names", rows[rows.length - 1]);
        return (TextView) AppRunner.find("tv_fl_Lines");
    }

    /** Hafez, Ghazal 1 (7 couplets). */
    private TextView openPoem101() throws Exception {
        return openPoem(true, 0, 0, 0, 0);
    }

    private static String title() {
        return text("tv_ma_Title");
    }

    // ---- J23-J26 poets list

    @Test
    public void poetsListOpensWorksAndSavedItems() throws Exception {
        com.dalverex.nebesht.db.BookmarkDatabase db = new com.dalverex.nebesht.db.BookmarkDatabase(RuntimeEnvironment.getApplication());
        db.addBookmark(2, 101, 1, 0, 3, "حافظ", "غزل ۱", "الا", 1, "الا");
        db.addFavorite(2, 101, "حافظ", "غزل ۱", 1);
        db.insertNote("n", "b", 101, 2, 1);
        db.close();
        openPoets();
        assertEquals(Arrays.asList("حافظ", "سعدی", "فردوسی", "خیام", "مولوی"), poetNames());
        assertEquals("1", ((TextView) row("rv_fp_Poets", 0).findViewById(R.id.tv_ip_StarCount)).getText().toString());
        row("rv_fp_Poets", 0).findViewById(R.id.tv_ip_BookmarkCount).performClick();
        AppRunner.settle();
        assertEquals(BookmarksFragment.class, screen().getClass());
        AppRunner.perform("back");
        AppRunner.settle();
        row("rv_fp_Poets", 0).findViewById(R.id.tv_ip_StarCount).performClick();
        AppRunner.settle();
        assertEquals(StarsFragment.class, screen().getClass());
        AppRunner.perform("back");
        AppRunner.settle();
        row("rv_fp_Poets", 0).findViewById(R.id.tv_ip_NoteCount).performClick();
        AppRunner.settle();
        assertEquals(NotesFragment.class, screen().getClass());
        AppRunner.perform("back");
        AppRunner.settle();
        tapRow("rv_fp_Poets", 3);   // Khayyam: poems straight under the poet
        assertEquals(NamesFragment.class, screen().getClass());
        assertEquals("رباعی ۱", ((TextView) row("rv_fn_Names", 0).findViewById(R.id.tv_in_Name)).getText().toString());
        AppRunner.perform("back");
        AppRunner.settle();
        tapRow("rv_fp_Poets", 0);   // Hafez: a title tree
        assertEquals(TitlesFragment.class, screen().getClass());
        assertEquals("حافظ", title());
    }

    @Test
    public void filterPoetsByName() throws Exception {
        openPoets();
        AppRunner.perform("type:et_fp_SearchText=خیام");
        AppRunner.settle();
        assertEquals(R.drawable.bg_rv_item_row, shadowOf(row("rv_fp_Poets", 3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_lv_item, shadowOf(row("rv_fp_Poets", 0).getBackground()).getCreatedFromResId());
        AppRunner.perform("back");   // Back clears the search first
        AppRunner.settle();
        assertEquals("", text("et_fp_SearchText"));
        assertEquals(PoetsFragment.class, screen().getClass());
    }

    @Test
    public void reorderPoetsByDragAndReset() throws Exception {
        openPoets();
        RecyclerView rv = (RecyclerView) AppRunner.find("rv_fp_Poets");
        View handle = row("rv_fp_Poets", 0).findViewById(R.id.iv_ip_Handle);
        int[] rvAt = new int[2], hAt = new int[2];
        rv.getLocationInWindow(rvAt);
        handle.getLocationInWindow(hAt);
        float x = hAt[0] - rvAt[0] + handle.getWidth() / 2f, y = hAt[1] - rvAt[1] + handle.getHeight() / 2f;
        int h = row("rv_fp_Poets", 0).getHeight();
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * h / 4f, 0));
            AppRunner.settle();
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 1.5f * h, 0));
        AppRunner.settle();
        assertEquals(Arrays.asList("سعدی", "حافظ", "فردوسی", "خیام", "مولوی"), poetNames());
        assertTrue(prefs().getString("poets_Order", ""), prefs().getString("poets_Order", "").startsWith("WHEN 6 THEN 1\nWHEN 1 THEN 2\n"));
        AppRunner.perform("back");
        AppRunner.settle();
        tap("ll_fs_Poets");
        assertEquals("سعدی", poetNames().get(0));
        // Settings: reset the order
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_sa_ResetOrder).performClick();
        AppRunner.settle();
        assertFalse(prefs().contains("poets_Order"));
    }

    @Test
    public void showAndHidePoets() throws Exception {
        openPoets();
        tap("ib_fp_ShowHide");
        ListView list = (ListView) AppRunner.find("lv_dpv_Poets");
        list.getChildAt(0).findViewById(R.id.cb_ipv_Visible).performClick();
        tap("btn_dpv_Apply");
        assertEquals("1", prefs().getString("poets_Invisible", ""));
        assertEquals(Arrays.asList("سعدی", "فردوسی", "خیام", "مولوی"), poetNames());
    }

    // ---- J27, J28 browsing

    @Test
    public void browseTitleTreeAndPoems() throws Exception {
        prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true).commit();
        openPoets();
        tapRow("rv_fp_Poets", 0);
        assertEquals("(1 مورد)", ((TextView) row("rv_ft_Titles", 1).findViewById(R.id.tv_it_Count)).getText().toString());
        tapRow("rv_ft_Titles", 0);   // a title with sub-titles
        assertEquals("حافظ > غزلیات", title());
        tapRow("rv_ft_Titles", 0);   // a title of poems
        assertEquals(NamesFragment.class, screen().getClass());
        View r = row("rv_fn_Names", 1);
        assertEquals("(صلاح کار کجا و من خراب کجا)", ((TextView) r.findViewById(R.id.tv_in_Start)).getText().toString());
        assertEquals("16 lines", ((TextView) r.findViewById(R.id.tv_in_Count)).getText().toString());
        r.performClick();
        AppRunner.settle();
        assertTrue(text("tv_fl_Lines").startsWith("صلاح کار کجا و من خراب کجا"));
        AppRunner.perform("back");
        AppRunner.settle();
        AppRunner.perform("back");
        AppRunner.settle();
        AppRunner.perform("back");
        AppRunner.settle();
        tapRow("rv_ft_Titles", 1);   // a poem straight under the poet
        assertTrue(title().endsWith("ساقی‌نامه"));
        assertEquals(LinesFragment.class, screen().getClass());
    }

    // ---- J30-J41 reading a poem

    @Test
    public void readPoemAsCoupletsWithDividers() throws Exception {
        TextView tv = openPoem101();
        Spanned s = (Spanned) tv.getText();
        String[] lines = s.toString().split("\n");
        assertEquals("الا یا ایها الساقی ادر کاسا و ناولها", lines[0].replaceAll(" +", " "));
        assertTrue(lines[2].matches("_+"));
        assertTrue("fit width widens spaces", s.getSpans(0, lines[0].length(), android.text.style.ScaleXSpan.class).length > 0);
        assertEquals(Layout.Alignment.ALIGN_NORMAL, s.getSpans(0, 1, AlignmentSpan.class)[0].getAlignment());
        int second = lines[0].length() + 1;
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, s.getSpans(second, second + 1, AlignmentSpan.class)[0].getAlignment());
        assertEquals(101, prefs().getLong("lastNameId", 0));
    }

    @Test
    public void readingOptionsFromFloatToolbar() throws Exception {
        TextView tv = openPoem101();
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
        assertEquals(Layout.Alignment.ALIGN_CENTER, s.getSpans(at, at + 1, AlignmentSpan.class)[0].getAlignment());
        tap("tv_fl_Lines");
        float size = tv.getTextSize();
        tap("ib_ft_TextSizeUp");
        assertEquals(size + 4, tv.getTextSize(), 0.01);
        tap("ib_ft_TextColor");
        ((SeekBar) AppRunner.find("sb_dcp_Red")).setProgress(200);
        tap("btn_dcp_Select");
        assertEquals(200, android.graphics.Color.red(tv.getCurrentTextColor()));
        assertEquals(tv.getCurrentTextColor(), prefs().getInt("linesTextColor", 0));
    }

    @Test
    public void pagesAndGoToPage() throws Exception {
        TextView tv = openPoem(true, 2, 0, 0, 2);
        assertEquals("(1/2)", text("tv_fl_PageInfo"));
        tap("tv_fl_PageNext");
        assertEquals("(2/2)", text("tv_fl_PageInfo"));
        String page2 = tv.getText().toString();
        tap("tv_fl_PageInfo");
        EditText number = (EditText) AppRunner.find("et_sgp_Number");
        number.setText("3");
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.settle();
        assertEquals(a.getString(R.string.msg_search_number_error), ShadowToast.getTextOfLatestToast());
        number.setText("1");
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.settle();
        assertEquals("(1/2)", text("tv_fl_PageInfo"));
        assertNotEquals(page2, tv.getText().toString());
    }

    @Test
    public void nextAndPreviousPoem() throws Exception {
        openPoem101();
        assertFalse(AppRunner.find("ib_fl_Prev").isEnabled());
        tap("ib_fl_Next");
        assertTrue(text("tv_fl_Lines").startsWith("صلاح کار کجا"));
        assertTrue(title().endsWith("غزل ۲"));
        tap("ib_fl_Prev");
        assertTrue(text("tv_fl_Lines").startsWith("الا یا ایها"));
    }

    @Test
    public void floatToolbarShowMoveAutoHideAndBarPosition() throws Exception {
        prefs().edit().putBoolean("floatToolbarAutoHide", true).putInt("floatToolbarAutoHideDelay", 2).commit();
        openPoem101();
        View bar = a.findViewById(R.id.fl_fl_ToolbarFloat);
        tapBriefly("tv_fl_Lines");
        View move = AppRunner.find("ib_ft_Move");
        float x0 = bar.getX();
        move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        move.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 45, 65, 0));
        idle(50);
        move.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 45, 65, 0));
        AppRunner.settle();
        assertEquals(x0 + 40, prefs().getInt("floatToolbarLeft", -1), 1);
        assertEquals(View.VISIBLE, bar.getVisibility());   // a drag skips one auto-hide
        tap("tv_fl_Lines");
        assertEquals(View.INVISIBLE, bar.getVisibility());
        AppRunner.settle();
        tapBriefly("tv_fl_Lines");
        assertEquals(View.VISIBLE, bar.getVisibility());
        AppRunner.settle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        tap("ib_fl_Replace");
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
        AppRunner.perform("back");
        AppRunner.settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ma_ActionBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_fl_TopBar).getVisibility());
        assertEquals(LinesFragment.class, screen().getClass());
    }

    @Test
    public void copyShareAndPrint() throws Exception {
        TextView tv = openPoem101();
        tapBriefly("ib_fl_Copy");
        String copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("الا یا ایها"));
        assertFalse(copied.contains("_"));
        assertTrue(text("snackbar_text").startsWith(a.getString(R.string.msg_copied_all)));
        tap("ib_fl_Share");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title() + "\n\nالا یا ایها"));
        tap("tv_fl_Lines");
        tap("ib_ft_Print");
        String html = ((ShadowWebView) Shadow.extract(PrintWebView.last)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2 align=center>" + title() + "</h2><p dir=rtl >الا یا ایها"));
    }

    @Test
    public void wordMeaningAndWebSearchOpenCustomTab() throws Exception {
        TextView tv = openPoem101();
        tap("tv_fl_Lines");
        int at = tv.getText().toString().indexOf("عشق");
        Selection.setSelection((android.text.Spannable) tv.getText(), at, at + 3);
        tap("ib_ft_Mean");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.vajehyab.com/?q=%D8%B9%D8%B4%D9%82", i.getDataString());
        assertTrue(i.hasExtra("android.support.customtabs.extra.SESSION"));
        tap("ib_ft_WebSearch");
        assertEquals(a.getString(R.string.google_search_base_url) + "%D8%B9%D8%B4%D9%82", shadowOf(a).getNextStartedActivity().getDataString());
        // more than four words: the code's own message
        Selection.setSelection((android.text.Spannable) tv.getText(), 0, 25);
        tapBriefly("ib_ft_Mean");
        assertEquals(a.getString(R.string.msg_lines_mean_long), text("snackbar_text"));
    }

    @Test
    public void highlightTermInOpenPoem() throws Exception {
        TextView tv = openPoem101();
        tap("ib_ma_Search");
        AppRunner.perform("type:actv_ma_Search=ساقی");
        ((TextView) AppRunner.find("actv_ma_Search")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.settle();
        Spanned s = (Spanned) tv.getText();
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("ساقی", s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString());
        tap("ib_ma_Search");
        AppRunner.perform("type:actv_ma_Search=نیست‌اینجا");
        ((TextView) AppRunner.find("actv_ma_Search")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(300);
        assertEquals(a.getString(R.string.msg_search_not_found), text("snackbar_text"));
        assertEquals(0, ((Spanned) tv.getText()).getSpans(0, tv.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void introTourAndHints() throws Exception {
        openPoem(false, 2, 0, 0, 2);
        // first hint: the floating toolbar sheet
        tap("cb_sft_DontShow");
        assertFalse(prefs().getBoolean("floatToolbarInfo", true));
        tap("tv_fl_PageNext");
        ShadowDialog.getLatestDialog().dismiss();   // then the image maker's
        AppRunner.settle();
        assertTrue(prefs().getBoolean("imageCreatorSeen", false));
        tap("tv_fl_PagePrev");   // then, on a page with a next page, the go-to-page one
        assertEquals(a.getString(R.string.msg_goto_page_intro), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        AppRunner.settle();
        // the tour: one step per tool, then it is marked played
        tap("ib_fl_Intro");
        android.view.ViewGroup decor = (android.view.ViewGroup) a.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, a.getString(R.string.fl_next_desc), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        for (int i = 0; i < 23; i++) {
            assertFalse(prefs().getBoolean("introPlayedLines", false));
            decor.getChildAt(decor.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            AppRunner.settle();
        }
        assertTrue(prefs().getBoolean("introPlayedLines", false));
    }

    /** Keeps the last WebView the app printed from. */
    @Implements(WebView.class)
    public static class PrintWebView extends ShadowWebView {
        static WebView last;
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = real;
            getWebViewClient().onPageFinished(real, baseUrl);
        }
    }
}
