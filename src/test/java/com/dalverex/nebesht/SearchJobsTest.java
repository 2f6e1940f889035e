/*
 * Robolectric tests that drive the search, daily poem, omen, poesy and biography screens through
 * AppRunner's launch, perform, settle, find and windows helpers, then check visible text, default
 * SharedPreferences and started intents. Most tests begin with open, which commits the hint flags
 * and then taps one home button. Search results arrive from background work, so search and
 * settleUntil keep settling the looper until a wait condition holds. texts and tapText look
 * through every root view that windows() returns, and collect skips views that are not VISIBLE, so
 * popups count as present and hidden controls count as absent.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import static com.dalverex.nebesht.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Search, daily poem, omen, poesy and biographies, run as a user runs them (J49-J61). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest {

    /**
     * Tests commit settings here before launch and read back what the app wrote; values committed
     * before launch are in place when the app starts.
     */
    static SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app (its one-time hints already seen) and taps a home button. */
    static MainActivity open(String homeButton) throws Exception {
        // commit() writes synchronously, so all three flags are stored before launch(null) runs on
        // the next line.
        prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
                .putBoolean("manyWordsSearchInfo", true).commit();
        MainActivity a = launch(null);
        // settle() after the tap lets the home button's screen change finish before callers look
        // up its views.
        perform("tap:" + homeButton);
        settle();
        return a;
    }

    /** Background tasks here sleep up to a second after their query. */
    static void settleUntil(BooleanSupplier done) throws Exception {
        // At most eight settle rounds, stopping early once done holds; if it never holds the loop
        // just ends and the caller's next assertion fails.
        for (int i = 0; i < 8 && !done.getAsBoolean(); i++) settle();
    }

    static void go(String query) {
        // Spaces in the query are written as underscores in the type command, as this test passes
        // multi-word queries to perform.
        perform("type:actv_fs_Query=" + query.replace(' ', '_'));
        // No settle here, so refused can read a snackbar shown by this tap before it expires.
        perform("tap:ib_fs_Go");
    }

    static void search(String query) throws Exception {
        go(query);
        // The wait ends once the count label stops showing the searching message, so results and
        // count are read only after that.
        settleUntil(() -> !text("tv_fs_Count").equals(RuntimeEnvironment.getApplication().getString(
                com.dalverex.nebesht.ferdosi.R.string.msg_searching)));
    }

    /** Chooses a search option in the options popup and closes it. */
    static void option(String... taps) throws Exception {
        // Arguments containing an underscore are tapped as view ids and the rest as visible row
        // text; for example "ib_lsp_PoetsSelNone" is an id and a poet's name is text. Back then
        // closes the popup.
        perform("tap:ib_fs_ShowOptions");
        settle();
        for (String t : taps) if (t.contains("_")) perform("tap:" + t); else tapText(t);
        perform("back");
        settle();
    }

    static String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    static List<String> texts(String id) {
        List<String> out = new ArrayList<>();
        // The id name is resolved against the app package for each window; an unknown name gives
        // 0, and collect never matches by id when id is 0, so the list comes back empty.
        for (View root : windows())
            collect(root, root.getResources().getIdentifier(id, "id", "com.dalverex.nebesht.ferdosi"), null, out);
        return out;
    }

    /** Taps the row showing this text (the nearest view with a click listener). */
    static void tapText(String s) {
        List<View> hits = new ArrayList<>();
        for (View root : windows()) collect(root, 0, s, hits);
        // When several views show the text, the last match in the traversal is used. If no view
        // shows it, get throws. The loop then climbs the parents to the first view with a click
        // listener, for example a list row around its text view.
        View v = hits.get(hits.size() - 1);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * One walk serves both lookups: a non-zero id gathers matching TextViews' text as strings, and
     * non-null text gathers the TextViews themselves. The raw List lets one method fill either
     * kind of list. A subtree whose root is not VISIBLE is skipped whole.
     */
    static void collect(View v, int id, String text, List out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && id != 0 && v.getId() == id) out.add(((TextView) v).getText().toString());
        if (v instanceof TextView && text != null && ((TextView) v).getText().toString().equals(text)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, text, out);
    }

    /** Taps Go on a query the code refuses and reads its snackbar before it times out. */
    static String refused(String query) {
        go(query);
        return snackbar();
    }

    static String snackbar() {
        // Advances the main looper by only half a second, enough for the snackbar to appear while
        // it is still on screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return text("snackbar_text");
    }

    static void assertAll(List<String> items, java.util.function.Predicate<String> p) {
        // Fails on an empty list first, since an empty list would otherwise pass every predicate.
        assertFalse("no results", items.isEmpty());
        for (String s : items) assertTrue(s, p.test(s));
    }

    // ---- J49 search lines or names: types, place, poets, limit

    @Test
    public void searchLinesWithEachMatchType() throws Exception {
        // The first search uses the default match type. Each description is split at " - ", and
        // its first part must take more than one value, so results come from more than one source.
        open("ll_fs_Search");
        search("جان");
        assertTrue(texts("tv_isr_Desc").stream().map(s -> s.split(" - ")[0]).distinct().count() > 1);
        option("rb_fs_Start");
        // With the Start option, every title must begin with the query.
        search("به نام");
        assertAll(texts("tv_isr_Title"), s -> s.startsWith("به نام"));
        option("rb_fs_End");
        search("غم مخور");
        assertAll(texts("tv_isr_Title"), s -> s.endsWith("غم مخور"));
        option("rb_fs_WholeWord");
        search("ساقی");
        // Padding with spaces makes a match at the start or end of a title count as a whole word
        // too.
        assertAll(texts("tv_isr_Title"), s -> (" " + s + " ").contains(" ساقی "));
        search("کجا");   // also the last word of a verse
        assertEquals(Arrays.asList("حافظ - ردیف الف - غزل ۱", "حافظ - ردیف الف - غزل ۲"), texts("tv_isr_Desc"));
        option("rb_fs_ManyWords");
        // In many-words mode the dash separates the words, and the regex requires them in the
        // typed order within one title.
        search("ساقی-می");
        assertAll(texts("tv_isr_Title"), s -> s.matches(".*ساقی.*می.*"));
        option("rb_fs_ManyWordsSinglePoem");
        // Single-poem many-words search returns poems rather than lines, and exactly one poem
        // matches.
        search("ترک-حافظ");
        assertEquals(Arrays.asList("حافظ - ردیف الف - غزل ۳"), texts("tv_isr_Desc"));
    }

    @Test
    public void searchNamesWithinChosenPoetsAndLimit() throws Exception {
        open("ll_fs_Search");
        option("rb_fs_Names");
        // In name mode the result is the one poem name equal to the query.
        search("غزل ۱۴۳");
        assertEquals(Arrays.asList("غزل ۱۴۳"), texts("tv_isr_Title"));
        option("rb_fs_WholeWord");
        search("غزل");   // the first word of each of the six names
        assertEquals("6 found", text("tv_fs_Count"));
        // Switches back to line search with the Normal type, clears all poets and ticks one by its
        // name; the choice is saved as the parenthesised id list checked next.
        option("rb_fs_Lines", "rb_fs_Normal", "ib_lsp_PoetsSelNone", "سعدی");
        assertEquals("(6)", prefs().getString("lastSearchSettingPoets", ""));
        search("جان");
        assertAll(texts("tv_isr_Desc"), s -> s.startsWith("سعدی"));
        // The limit is written straight to prefs; with every poet selected again, the count stops
        // at 2.
        prefs().edit().putInt("searchLimit", 2).commit();
        option("ib_lsp_PoetsSelAll");
        search("جان");
        assertEquals("2 found", text("tv_fs_Count"));
    }

    @Test
    public void tooShortOrMalformedQueriesGiveTheCodesMessages() throws Exception {
        open("ll_fs_Search");
        // Surrounding spaces do not count, so a single letter padded with spaces is refused.
        assertEquals("Enter at least two characters.", refused(" ج "));
        // A five-character query is refused with the same message when its part after the dash is
        // one letter.
        assertEquals("Enter at least two characters.", refused("جان-م"));
        option("rb_fs_ManyWords");
        // Many-words mode needs a dash, so one word alone is refused.
        assertEquals("Separate at least two words with a dash (-).", refused("جان"));
    }

    // ---- J50 exact (space-insensitive)

    @Test
    public void exactSearchIgnoresWordSpaces() throws Exception {
        open("ll_fs_Search");
        // Without the exact option, the query with its inner space removed finds nothing.
        search("غممخور");
        assertEquals("Nothing found.", text("tv_fs_Count"));
        perform("tap:cb_fs_ExactSearch");
        // With the box ticked, the same spaceless query matches titles that contain the spaced
        // phrase.
        search("غممخور");
        assertAll(texts("tv_isr_Title"), s -> s.contains("غم مخور"));
    }

    // ---- J51 search by number

    @Test
    public void searchByNumberListsPoemNamesWithIt() throws Exception {
        open("ll_fs_Search");
        perform("tap:btn_fs_Number");
        settle();
        // Typing alone starts the number search with no Go tap. Latin digits match names written
        // in Persian digits: 143 finds two names ending in ۱۴۳.
        perform("type:et_ssn_Number=143");
        settleUntil(() -> texts("tv_isr_Title").size() > 0);
        assertEquals(Arrays.asList("غزل ۱۴۳", "فال ۱۴۳"), texts("tv_isr_Title"));
        // A number search is not added to the main search history.
        assertFalse(prefs().getStringSet("searchHistoryMain", new java.util.HashSet<>()).contains("143"));
    }

    // ---- J52 voice search

    @Test
    public void voiceSearchAsksTheRecogniserAndSearchesItsFirstMatch() throws Exception {
        ShadowActivity sa = shadowOf(open("ll_fs_Search"));
        perform("tap:ib_fs_Voice");
        // The voice button must start the speech recogniser for a result, in Persian.
        Intent asked = sa.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("fa", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Two matches are returned; only the first becomes the query and is searched.
        sa.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("غم مخور", "غم"))));
        settleUntil(() -> texts("tv_isr_Title").size() > 0);
        assertEquals("غم مخور", text("actv_fs_Query"));
        assertAll(texts("tv_isr_Title"), s -> s.contains("غم مخور"));
    }

    @Test
    public void voiceSearchWithoutARecogniserSaysSo() throws Exception {
        open("ll_fs_Search");
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity handles, just as on a device without a recogniser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        perform("tap:ib_fs_Voice");
        assertEquals("Voice input is not available.", snackbar());
    }

    // ---- J53 search histories and clearing them

    @Test
    public void searchHistoryKeepsEachQueryOnceUntilCleared() throws Exception {
        // The toolbar history is seeded so the clear below has both histories to empty and the
        // toolbar drop-down can be checked afterwards.
        prefs().edit().putStringSet("searchHistoryTop", new java.util.HashSet<>(Arrays.asList("ساقی"))).commit();
        // A controller, not launch, so the test can pause and resume MainActivity around the
        // Settings screen.
        ActivityController<MainActivity> main = launchController(null);
        MainActivity a = main.get();
        perform("tap:ll_fs_Search");
        settle();
        search("جان");
        search("غم مخور");
        search("جان");
        // Three searches with one repeated leave two entries, as the history is a set.
        assertEquals(2, prefs().getStringSet("searchHistoryMain", null).size());
        AutoCompleteTextView input = (AutoCompleteTextView) find("actv_fs_Query");
        perform("type:actv_fs_Query=غ");   // the drop-down keeps the queries that start with it
        // The drop-down filters asynchronously, so wait for its first item; only one of the two
        // stored queries starts with the typed letter.
        settleUntil(() -> "غم مخور".equals(input.getAdapter().getItem(0)));
        assertEquals(1, input.getAdapter().getCount());
        assertEquals("غم مخور", input.getAdapter().getItem(0));
        // Closing the drop-down keeps its popup from catching the menu tap.
        input.dismissDropDown();
        perform("tap:ib_ma_Menu");
        perform("tap:tv_pmm_Settings");
        settle();
        // Paused as the system would pause it when Settings opens over it.
        main.pause();
        // Settings is built from the intent the menu tap started, as Robolectric does not start
        // it.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        settle();
        perform("tap:btn_sa_ClearSearchHistory");
        assertEquals("Search history cleared.", snackbar());
        // Clearing removes the key rather than leaving an empty set.
        assertNull(prefs().getStringSet("searchHistoryMain", null));
        main.resume();   // back from Settings: both drop-downs are empty
        assertEquals(0, ((AutoCompleteTextView) a.findViewById(com.dalverex.nebesht.ferdosi.R.id.actv_ma_Search)).getAdapter().getCount());
        assertEquals(0, ((AutoCompleteTextView) find("actv_fs_Query")).getAdapter().getCount());
        search("غم مخور");
        // Only the query searched after the clear is in the history.
        assertEquals(Arrays.asList("غم مخور"), new ArrayList<>(prefs().getStringSet("searchHistoryMain", null)));
    }

    // ---- J54 toolbar search scoped to the poet in view; J11 history of the toolbar

    static void toolbarSearch(String q) {
        // The editor action is sent straight to the field, as pressing search on the keyboard
        // would.
        perform("type:actv_ma_Search=" + q);
        ((TextView) find("actv_ma_Search")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void toolbarSearchLooksOnlyInThePoetInView() throws Exception {
        // Opens the poets list and one poet, so the toolbar search is scoped to that poet.
        open("ll_fs_Poets");
        tapText("حافظ");
        settle();
        perform("tap:ib_ma_Search");
        settle();
        // The toolbar search refuses a single character, as the search screen does.
        toolbarSearch("ج");
        assertEquals("Enter at least two characters.", snackbar());
        toolbarSearch("جان");
        settleUntil(() -> texts("tv_isr_Desc").size() > 0);
        // Every result belongs to the poet in view.
        assertAll(texts("tv_isr_Desc"), s -> s.startsWith("حافظ"));
        assertTrue(texts("btn_fs_Number").isEmpty()); // options and number hidden in a scoped search
        // Queries from the toolbar go to the toolbar history, not the main one.
        assertTrue(prefs().getStringSet("searchHistoryTop", null).contains("جان"));
    }

    // ---- J55 open a result at its line, highlighted

    @Test
    public void openingAResultShowsThePoemWithTheQueryHighlighted() throws Exception {
        open("ll_fs_Search");
        search("غم مخور");
        // Taps the row of the first result title to open that poem.
        tapText(texts("tv_isr_Title").get(0));
        settleUntil(() -> texts("tv_fl_Lines").size() > 0 && !texts("tv_fl_Lines").get(0).isEmpty());
        Spanned lines = (Spanned) ((TextView) find("tv_fl_Lines")).getText();
        // Highlights are BackgroundColorSpans; the first one covers exactly the query text.
        BackgroundColorSpan[] marks = lines.getSpans(0, lines.length(), BackgroundColorSpan.class);
        assertTrue(marks.length > 0);
        assertEquals("غم مخور", lines.subSequence(lines.getSpanStart(marks[0]), lines.getSpanEnd(marks[0])).toString());
        // Back returns to the search screen with its query and results still in place.
        perform("back");
        settle();
        assertEquals("غم مخور", text("actv_fs_Query"));
        assertFalse(texts("tv_isr_Title").isEmpty());
    }

    // ---- J56 search tour

    static List<GuideView> guides(Activity a) {
        // Only direct children of the decor view are counted, as that is where the guides are
        // checked.
        List<GuideView> g = new ArrayList<>();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof GuideView) g.add((GuideView) decor.getChildAt(i));
        return g;
    }

    @Test
    public void searchTourShowsItsStepsAndBackCancelsIt() throws Exception {
        MainActivity a = open("ll_fs_Search");
        // Starting the tour shows one guide at a time.
        perform("tap:ib_fs_Intro");
        settle();
        assertEquals(1, guides(a).size());
        // Back removes the guide and stays on the search screen, shown by its title.
        perform("back");
        settle();
        assertTrue(guides(a).isEmpty());
        assertEquals("Search", text("tv_ma_Title"));
        perform("tap:ib_fs_Intro");
        settle();
        List<String> titles = new ArrayList<>();
        // Each pass reads the current guide's title from the first child of its first child, then
        // sends a down and an up touch at (5, 5) to move to the next step, until no guide is left.
        while (!guides(a).isEmpty()) {
            GuideView g = guides(a).get(0);
            titles.add(((TextView) ((ViewGroup) g.getChildAt(0)).getChildAt(0)).getText().toString());
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            settle();
        }
        // Four steps appear in this order, and finishing the tour sets its played flag.
        assertEquals(Arrays.asList("Voice search", "Exact search", "Search by number", "Search options"), titles);
        assertTrue(prefs().getBoolean("introPlayedSearch", false));
    }

    // ---- J57 daily poem, J58 its poets

    static String linesText() throws Exception {
        // Waits until the reader's text holds a newline, meaning more than one line of the poem is
        // shown.
        settleUntil(() -> texts("tv_fl_Lines").size() > 0 && texts("tv_fl_Lines").get(0).contains("\n"));
        return text("tv_fl_Lines");
    }

    @Test
    public void dailyPoemListsFiveDaysRefreshesTheFirstAndOpensOne() throws Exception {
        // The stored date is in the past, and slots 1 to 4 hold poem ids 101 to 104, each with a
        // date label.
        SharedPreferences.Editor e = prefs().edit().putString("dailyPoemLastDate", "1400/01/01");
        for (int i = 1; i <= 4; i++)
            e.putLong("dailyPoemNameId" + i, 100 + i).putString("dailyPoemDateEn" + i, "day " + i);
        e.commit();
        // Opening adds today's poem in front. Five rows show, the seeded day-1 entry is now the
        // second, and slot 1 in prefs holds a new id, also stored as widgetPoemNameId.
        open("ll_fs_DailyPoem");
        settleUntil(() -> texts("tv_idp_Title").size() == 5);
        assertEquals("day 1", texts("tv_idp_Date").get(1));
        assertTrue(texts("tv_idp_Title").get(1).endsWith("غزل ۱"));
        long first = prefs().getLong("dailyPoemNameId1", -1);
        assertTrue(first > 0 && first != 101 && first == prefs().getLong("widgetPoemNameId", -1));
        // Reload replaces only today's poem, so slot 1 gets another id.
        perform("tap:ib_idp_Reload");
        settle();
        assertNotEquals(first, prefs().getLong("dailyPoemNameId1", -1));
        // Tapping the second row opens the seeded poem 101 at its first line.
        tapText(texts("tv_idp_Line1").get(1));
        assertTrue(linesText().startsWith("الا یا ایها الساقی"));
    }

    @Test
    public void dailyPoemPoetsChosenAreSavedAndUsed() throws Exception {
        open("ll_fs_DailyPoem");
        perform("tap:ib_fdp_Poets");
        settle();
        // Clears all poets and ticks one; saving stores the choice as a parenthesised id list.
        perform("tap:ib_lsp_PoetsSelNone");
        tapText("مولوی");
        perform("tap:btn_dsp_Save");
        settle();
        assertEquals("(15)", prefs().getString("dailyPoemPoets", ""));
        // Each reload must still pick a poem by the chosen poet.
        for (int i = 0; i < 2; i++) {   // each reload finds another of the poet's poems
            perform("tap:ib_idp_Reload");
            settle();
            assertTrue(texts("tv_idp_Title").get(0).startsWith("مولوی"));
        }
    }

    // ---- J59 omen

    @Test
    public void omenShowsAPoemAndTheNextOneAndOpensEither() throws Exception {
        open("ll_fs_Omen");
        perform("tap:btn_fo_OmenGo");
        settleUntil(() -> !texts("tv_fo_OmenTitle").isEmpty());
        // Both previews are read before either poem is opened. Each must contain a newline, since
        // substring uses its position.
        String omen = text("tv_fo_Omen"), next = text("tv_fo_OmenNext");
        assertTrue(text("tv_fo_OmenTitle").startsWith("فال "));
        // Opening the omen shows a poem that starts with the first line of its preview; the next
        // poem is checked the same way after Back.
        perform("tap:ll_fo_Omen");
        assertTrue(linesText().startsWith(omen.substring(0, omen.indexOf('\n'))));
        perform("back");
        settle();
        perform("tap:ll_fo_OmenNext");
        assertTrue(linesText().startsWith(next.substring(0, next.indexOf('\n'))));
    }

    // ---- J60 poesy

    @Test
    public void poesyListsFirstHalvesByLetterForChosenPoetsAndOpensTheCouplet() throws Exception {
        open("ll_fs_Poesy");
        // In the options popup, all poets are cleared and one is ticked; Back closes the popup.
        perform("tap:ib_fp_ShowOptions");
        settle();
        perform("tap:ib_lsp_PoetsSelNone");
        tapText("سعدی");
        perform("back");
        settle();
        // Tapping a letter lists first halves that start with it, all by the chosen poet.
        tapText("ب");
        settleUntil(() -> !texts("tv_ipr_Line1").isEmpty());
        assertAll(texts("tv_ipr_Line1"), s -> s.startsWith("ب"));
        assertAll(texts("tv_ipr_Desc"), s -> s.startsWith("سعدی"));
        String line1 = texts("tv_ipr_Line1").get(0);
        // Opening a first half shows a poem that contains that line.
        tapText(line1);
        assertTrue(linesText().contains(line1));
    }

    // ---- J61 biographies

    @Test
    public void biographiesListPoetsAndShowOnesPage() throws Exception {
        open("ll_fs_Bio");
        // Lists the five poets in this fixed order.
        assertEquals(Arrays.asList("حافظ", "سعدی", "فردوسی", "خیام", "مولوی"), texts("tv_ibp_Poet"));
        // Tapping one opens its page, titled with the name and holding more than 50 characters of
        // biography.
        tapText("سعدی");
        settle();
        assertEquals("سعدی", text("tv_ma_Title"));
        assertTrue(text("tv_fbio_Bio").length() > 50);
    }
}
