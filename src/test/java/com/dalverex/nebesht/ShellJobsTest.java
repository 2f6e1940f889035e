/*
 * Drives MainActivity through Robolectric the way a user would, with one test per shell job: first
 * run, database checks, version news, crash reports, widget shortcuts, toolbar, menus, theme and
 * the home screen. start tears down whatever controller is in running and builds a fresh activity
 * from an intent. launch first writes the preferences that skip the language and news dialogs. The
 * tap, press, dialogView and message helpers find views across every window and settle the app
 * after acting. Preferences, main.db and the bookmark database keep their state between starts
 * within one test, so a later start sees what an earlier one wrote.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.ferdosi.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shell's jobs J01-J22 (jobs-and-data.md §1 A and B, home J21/J22) run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShellJobsTest {

    /**
     * Package name put on each started intent's component and into the store URIs; it differs from
     * the test class's own package.
     */
    private static final String PKG = "com.dalverex.nebesht.ferdosi";
    /**
     * Controllers built by start. start clears the list before adding, so it holds at most one
     * entry and tests reach the live activity through running.get(0).
     */
    private final List<ActivityController<MainActivity>> running = new ArrayList<>();

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app()); }

    private static Intent launcher() { return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); }

    /**
     * Builds an intent shaped like a home-widget request: the action name gets a suffix, and the
     * extras carry from="appWidget" plus a sub-action. For example, widget("search", "gotoSearch")
     * yields action com.dalverex.nebesht.action.search.
     */
    private static Intent widget(String action, String extra) {
        return new Intent("com.dalverex.nebesht.action." + action).putExtra("from", "appWidget").putExtra("action", extra);
    }

    /**
     * The name id is put as a long, matching the 101L that tests compare with
     * LinesFragment.getNameId.
     */
    private static Intent poem101() { return widget("gotopoem", "gotoPoem").putExtra("nameId", 101L); }

    /** Closes the app if it runs, then starts it with the preferences as they are. */
    private MainActivity start(Intent intent) throws InterruptedException {
        // Walks each old activity down through pause, stop and destroy, so its teardown runs
        // before the next one is created.
        for (ActivityController<MainActivity> c : running) c.pause().stop().destroy();
        running.clear();
        // setClassName pins the intent to MainActivity, so the custom widget actions reach it
        // directly. setup drives the activity through create, start and resume.
        running.add(Robolectric.buildActivity(MainActivity.class, intent.setClassName(PKG, MainActivity.class.getName())).setup());
        AppRunner.settle();
        return running.get(0).get();
    }

    /** Like AppRunner.launch (language chosen, version news seen), closing the app first if it runs. */
    private MainActivity launch(Intent intent) throws InterruptedException {
        // commit rather than apply, so the values are stored before the new activity reads them
        // during start.
        prefs().edit().putString("appLang", "en").putBoolean("6.1", true).putBoolean("5.0", true).commit();
        return start(intent);
    }

    /**
     * The fragment in the main container; tests check its class to tell which screen is open.
     */
    private static Fragment screen(MainActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container); }

    /**
     * Every tap is paired with AppRunner.settle, so callers never settle after a tap themselves.
     */
    private static void tap(String id) throws InterruptedException {
        AppRunner.perform("tap:" + id);
        AppRunner.settle();
    }

    /**
     * Advances the main looper's clock by ms, running tasks posted with a delay. It is used after
     * direct clicks and IME actions that skip settle.
     */
    private static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    private static String text(String id) { return ((TextView) AppRunner.find(id)).getText().toString(); }

    /**
     * Treats both a null result and an IllegalArgumentException from AppRunner.find as not shown.
     */
    private static boolean shown(String id) {
        try { return AppRunner.find(id) != null; } catch (IllegalArgumentException e) { return false; }
    }

    /** The topmost shown view with this framework id (alert dialog parts), or null. */
    private static View dialogView(int id) {
        // Scans windows from last to first, so the most recently added dialog wins. isShown skips
        // matches that are hidden.
        List<View> roots = AppRunner.windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    private static String message() {
        // Null when no dialog message is visible, which lets the breadcrumb test assert that no
        // dialog opened.
        View v = dialogView(android.R.id.message);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static void press(int buttonId) throws InterruptedException {
        // Assumes the button is visible; otherwise dialogView returns null and the click throws
        // NullPointerException.
        dialogView(buttonId).performClick();
        AppRunner.settle();
    }

    /**
     * Casts the content view's background to ColorDrawable, so it works only while the app paints
     * that background with a plain colour.
     */
    private static int background(Activity a) { return ((ColorDrawable) a.findViewById(android.R.id.content).getBackground()).getColor(); }

    private static String clipboard() {
        // Reads the first item of the primary clip; with an empty clipboard this throws instead of
        // returning null.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static SQLiteDatabase mainDb(int flags) {
        // Opens the app's main.db directly with the caller's flags: read-write to damage data,
        // read-only to check it.
        return SQLiteDatabase.openDatabase(app().getDatabasePath("main.db").getPath(), null, flags);
    }

    // J01
    @Test
    public void homeButtonOpensAScreenAndBackReturnsHome() throws Exception {
        MainActivity a = launch(launcher());
        // Bookmarks stands for any screen off home: its toolbar shows the logo button instead of
        // night mode, and Back swaps them again.
        tap("ll_fs_Bookmarks");
        assertTrue(screen(a) instanceof BookmarksFragment);
        assertTrue(shown("ib_ma_Logo"));
        assertFalse(shown("ib_ma_NightMode"));
        AppRunner.perform("back");
        AppRunner.settle();
        assertTrue(screen(a) instanceof StartFragment);
        assertTrue(shown("ib_ma_NightMode"));
        assertFalse(shown("ib_ma_Logo"));
    }

    // J02, J03
    @Test
    public void firstRunAsksLanguageCopiesDatabaseWithProgressThenSecondStartGoesHome() throws Exception {
        // A one-element array lets the anonymous callback write to a local. -1 means nothing has
        // been recorded yet.
        int[] panel = {-1};
        ((Application) app()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity act, Bundle b) { // the copy has just started
                // Only the first sighting is kept, so the second start later in this test cannot
                // overwrite the visibility seen during the copy.
                View p = act.findViewById(R.id.ll_ma_FirstRun);
                if (p != null && panel[0] == -1) panel[0] = p.getVisibility();
            }
            // These callbacks do nothing. They are abstract in the interface and must be written
            // out, while onActivityPostCreated has a default.
            public void onActivityCreated(Activity act, Bundle b) { }
            public void onActivityStarted(Activity act) { }
            public void onActivityResumed(Activity act) { }
            public void onActivityPaused(Activity act) { }
            public void onActivityStopped(Activity act) { }
            public void onActivitySaveInstanceState(Activity act, Bundle b) { }
            public void onActivityDestroyed(Activity act) { }
        });
        // start rather than launch, so no language is stored and the first-run path runs.
        start(launcher());
        assertTrue(shown("dialog_language"));
        assertFalse(shown("tv_ma_Title"));
        tap("btn_dlang_English");
        assertEquals("en", prefs().getString("appLang", ""));
        // Together these checks show the panel was visible while the copy ran, the progress bar
        // reached 100, the panel then hid, and dbVersion was set to 1.
        assertEquals(View.VISIBLE, panel[0]);
        assertEquals(100, ((ProgressBar) running.get(0).get().findViewById(R.id.pb_ma_Unzip)).getProgress());
        assertFalse(shown("ll_ma_FirstRun"));
        assertEquals(1, prefs().getInt("dbVersion", 0));
        MainActivity a = running.get(0).get();
        assertTrue(screen(a) instanceof StartFragment);
        assertEquals(a.getString(R.string.persian_poems), text("tv_ma_Title"));
        press(android.R.id.button3); // closes the version news

        // The second activity is built by hand, not through start, so it never joins running. The
        // language and dbVersion stored by the first run stay in place.
        running.get(0).pause().stop().destroy();
        MainActivity second = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.ll_ma_FirstRun).getVisibility());
        assertTrue(screen(second) instanceof StartFragment);
        // Settles only after the panel check, so that check sees the layout as it stands right
        // after setup.
        AppRunner.settle();
        assertFalse(shown("dialog_language"));
        assertFalse(shown("alertTitle"));
    }

    @Test
    public void closingTheLanguageDialogWithoutAChoiceEndsTheApp() throws Exception {
        MainActivity a = start(launcher());
        // Back closes the language dialog before any choice: the activity finishes and appLang
        // stays unset.
        AppRunner.perform("back");
        AppRunner.settle();
        assertTrue(a.isFinishing());
        assertEquals("", prefs().getString("appLang", ""));
    }

    // J04
    @Test
    public void databaseCheckOpensSearchWhenTheCountsMatch() throws Exception {
        MainActivity a = launch(launcher());
        tap("ll_fs_Search");
        assertTrue(screen(a) instanceof SearchFragment);
    }

    private static void dropPoem() {
        SQLiteDatabase db = mainDb(SQLiteDatabase.OPEN_READWRITE);
        // Deleting poem 101's lines makes the stored data differ from what the app expects, so its
        // data check fails on the next screen that verifies.
        db.delete("Lines", "Name_id = ?", new String[]{"101"});
        db.close();
    }

    @Test
    public void failedDatabaseCheckResetsAndTheNextStartCopiesAgain() throws Exception {
        MainActivity a = launch(launcher());
        dropPoem();
        tap("ll_fs_Omen");
        assertTrue(screen(a) instanceof StartFragment);
        assertEquals(a.getString(R.string.msg_db_verify_reset), message());
        // dbVersion is removed rather than reset to zero, which is why the next start copies the
        // database again, as the poem 101 count below confirms.
        assertFalse(prefs().contains("dbVersion"));
        // The negative button ends the app after the reset message.
        press(android.R.id.button2);
        assertTrue(a.isFinishing());

        MainActivity b = start(launcher());
        SQLiteDatabase db = mainDb(SQLiteDatabase.OPEN_READONLY);
        assertTrue(DatabaseUtils.queryNumEntries(db, "Lines", "Name_id = ?", new String[]{"101"}) > 0);
        db.close();
        tap("ll_fs_Omen");
        assertTrue(screen(b) instanceof OmenFragment);
    }

    @Test
    public void failedPoetsCheckOffersTheReportToCopy() throws Exception {
        MainActivity a = launch(launcher());
        dropPoem();
        tap("ll_fs_Poets");
        assertTrue(screen(a) instanceof StartFragment);
        assertEquals(a.getString(R.string.msg_db_verify), message());
        // On the Poets path, the failure sets dbVerify to false instead of resetting the database,
        // and the positive button copies a report.
        assertFalse(prefs().getBoolean("dbVerify", true));
        press(android.R.id.button1);
        assertTrue(clipboard().startsWith("verifyData(), comparison failed!"));
        assertTrue(clipboard().contains(" :dat Lines"));
    }

    // J05
    @Test
    public void whatsNewShowsOnceAfterAnUpdate() throws Exception {
        // Only the 5.0 flag is set, so news for 6.1 counts as unseen and the dialog lists it but
        // not the 5.0 entry.
        prefs().edit().putString("appLang", "en").putBoolean("5.0", true).commit();
        MainActivity a = start(launcher());
        assertEquals(a.getString(R.string.about_news), text("alertTitle"));
        assertTrue(message().contains(a.getString(R.string.ver_news_61)));
        assertFalse(message().contains(a.getString(R.string.ver_news_50)));
        // The neutral button marks 6.1 as seen, so the following start shows no news.
        press(android.R.id.button3);
        assertTrue(prefs().getBoolean("6.1", false));
        start(launcher());
        assertFalse(shown("alertTitle"));
    }

    // J07
    @Test
    public void aCrashLeadsToAPrefilledBugReportOnTheNextStart() throws Exception {
        launch(launcher());
        // Throws uncaught on a separate thread; join waits until the app's handler has stored the
        // lastError flag and written last_error.log.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom in worker"); }, "worker");
        worker.start();
        worker.join();
        assertTrue(prefs().getBoolean("lastError", false));
        assertTrue(new String(Files.readAllBytes(new File(app().getFilesDir(), "last_error.log").toPath())).contains("boom in worker"));

        // launch rewrites only the language and news keys, so lastError survives and the start
        // shows the error prompt.
        MainActivity a = launch(launcher());
        assertEquals(a.getString(R.string.msg_last_error), message());
        // The neutral button opens the bug report. Its error field holds the thread name and is
        // disabled, and its description holds the logged message.
        press(android.R.id.button3);
        TextView error = (TextView) AppRunner.find("tiet_dbr_ErrorMessage");
        assertEquals("Thread: worker", error.getText().toString());
        assertFalse(error.isEnabled());
        assertTrue(((TextView) AppRunner.find("tiet_dbr_BugDesc")).getText().toString().contains("boom in worker"));
        assertEquals(a.getString(R.string.bug_msg_email_request), message());
    }

    // J08
    @Test
    public void bannerAdShowsInItsContainer() throws Exception {
        launch(launcher());
        assertTrue(((ViewGroup) AppRunner.find("fl_ma_adContainer")).getChildAt(0) instanceof AdView);
    }

    // J09
    @Test
    public void widgetShortcutsOpenThePoemOrSearch() throws Exception {
        launch(launcher());
        // Clears the 6.1 flag so the test can show that news is withheld on widget starts.
        prefs().edit().putBoolean("6.1", false).commit();
        MainActivity poem = start(poem101());
        // The cast throws ClassCastException if the widget opened any other screen.
        assertEquals(101L, ((LinesFragment) screen(poem)).getNameId());
        assertFalse(shown("alertTitle")); // the version news waits for a launcher start
        MainActivity search = start(widget("search", "gotoSearch"));
        assertTrue(screen(search) instanceof SearchFragment);
        MainActivity home = start(widget("gotoapp", "gotoApp"));
        assertTrue(screen(home) instanceof StartFragment);
    }

    // J10
    @Test
    public void titleTapShowsTheBreadcrumbToCopy() throws Exception {
        launch(launcher());
        // On home, a title tap opens no dialog; the breadcrumb appears only once a poem is open.
        tap("tv_ma_Title");
        assertNull(message());
        MainActivity a = start(poem101());
        String title = text("tv_ma_Title");
        assertTrue(title.contains(" > "));
        tap("tv_ma_Title");
        // The dialog shows the breadcrumb one part per line: "a > b" would become "a\nb".
        assertEquals(title.replace(" > ", "\n"), message());
        // Clicked directly without settle, then idled for 500 ms so the copy and the snackbar
        // happen before the checks.
        dialogView(android.R.id.button3).performClick();
        idle(500);
        assertEquals(title.replace(" > ", "\n"), clipboard());
        assertTrue(text("snackbar_text").endsWith(a.getString(R.string.msg_text_copied)));
    }

    // J11
    @Test
    public void toolbarSearchFromTitlesOpensScopedSearchAndKeepsHistory() throws Exception {
        MainActivity a = launch(launcher());
        tap("ll_fs_Poets");
        tap("item_Poet");
        // The poet's parentId is kept to check that the scoped search stores it as lastNameId.
        long poet = ((TitlesFragment) screen(a)).parentId;
        tap("ib_ma_Search");
        AppRunner.perform("type:actv_ma_Search=love");
        ((TextView) AppRunner.find("actv_ma_Search")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.settle();
        assertTrue(screen(a) instanceof SearchFragment);
        assertEquals("love", screen(a).getArguments().getString(SearchFragment.ARG_TOP_SEARCH_QUERY));
        assertEquals(poet, a.lastNameId);
        assertTrue(prefs().getStringSet("searchHistoryTop", null).contains("love"));
    }

    @Test
    public void toolbarSearchOnAPoemRefusesOneLetter() throws Exception {
        launch(launcher());
        MainActivity a = start(poem101());
        tap("ib_ma_Search");
        // The query is refused: an error snackbar appears, the poem screen stays, and no search
        // history is saved.
        AppRunner.perform("type:actv_ma_Search=_a_");
        ((TextView) AppRunner.find("actv_ma_Search")).onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(500);
        assertEquals(a.getString(R.string.msg_search_error_text2), text("snackbar_text"));
        assertTrue(screen(a) instanceof LinesFragment);
        assertFalse(prefs().contains("searchHistoryTop"));
    }

    // J12
    @Test
    public void mainMenuHomeReturnsToTheStartScreen() throws Exception {
        MainActivity a = launch(launcher());
        // The menu on home has no Home item. Back dismisses the popup without settling, and the
        // next tap settles.
        tap("ib_ma_Menu");
        assertFalse(shown("tv_pmm_Home"));
        AppRunner.perform("back");
        tap("ll_fs_Stars");
        tap("ib_ma_Menu");
        tap("tv_pmm_Home");
        assertTrue(screen(a) instanceof StartFragment);
        assertFalse(shown("tv_pmm_Home"));
        assertTrue(shown("ib_ma_NightMode"));   // the start screen's toolbar, as after Back
        assertFalse(shown("ib_ma_Logo"));
    }

    // J13, J14
    @Test
    public void themeMenuTurnsNightOnAndMainMenuTurnsItOff() throws Exception {
        MainActivity a = launch(launcher());
        // The night-mode button on home opens the theme popup, whose night item turns night mode
        // on and tints the content background.
        tap("ib_ma_NightMode");
        assertEquals(a.getString(R.string.mnu_night_mode), text("tv_ptm_NightMode"));
        assertTrue(shown("tv_ptm_Theme"));
        tap("tv_ptm_NightMode");
        assertTrue(prefs().getBoolean("nightMode", false));
        assertEquals(a.getColor(R.color.colorOverlay), background(a));
        tap("ib_ma_Menu");
        // In night mode the main menu offers day mode, and choosing it restores the default
        // background.
        assertEquals(a.getString(R.string.mnu_day_mode), text("tv_pmm_NightMode"));
        tap("tv_pmm_NightMode");
        assertFalse(prefs().getBoolean("nightMode", true));
        assertEquals(a.getColor(R.color.colorDefault), background(a));
    }

    // J15
    @Test
    public void themeColourPickerSetsTheBackground() throws Exception {
        MainActivity a = launch(launcher());
        tap("ib_ma_NightMode");
        tap("tv_ptm_Theme");
        ((SeekBar) AppRunner.find("sb_dcp_Red")).setProgress(0x20);
        ((SeekBar) AppRunner.find("sb_dcp_Green")).setProgress(0x40);
        ((SeekBar) AppRunner.find("sb_dcp_Blue")).setProgress(0x60);
        // Progress 0x20, 0x40 and 0x60 (32, 64 and 96) give "#204060". Color.rgb makes it opaque,
        // and that int is both stored under backgroundColorCustom and painted as the background.
        assertEquals("#204060", text("tv_dcp_Color"));
        tap("btn_dcp_Select");
        assertEquals(Color.rgb(0x20, 0x40, 0x60), prefs().getInt("backgroundColorCustom", 0));
        assertEquals(Color.rgb(0x20, 0x40, 0x60), background(a));
    }

    private Intent menuItem(MainActivity a, String id) throws InterruptedException {
        tap("ib_ma_Menu");
        tap(id);
        // Returns and removes the oldest intent the activity started, or null if none was started.
        return shadowOf(a).getNextStartedActivity();
    }

    // J16
    @Test
    public void inviteSharesTheInvitation() throws Exception {
        MainActivity a = launch(launcher());
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = menuItem(a, "tv_pmm_Invite").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the invite message formatted with appName, a newline, then the
        // invitation URL.
        assertEquals(a.getString(R.string.msg_invite, MainActivity.appName) + "\n" + a.getString(R.string.invitation_url),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J17
    @Test
    public void rateOpensTheStorePageInABrowserWithoutPlayStore() throws Exception {
        MainActivity a = launch(launcher());
        // With nothing registered for the market URI, Rate falls back to the https store page.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + PKG), menuItem(a, "tv_pmm_Rate").getData());
    }

    @Test
    public void rateOpensPlayStoreWhenInstalled() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "com.android.vending.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registers an activity for the market URI, so the app finds a store and targets that
        // package directly.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PKG)), info);
        MainActivity a = launch(launcher());
        Intent view = menuItem(a, "tv_pmm_Rate");
        assertEquals("com.android.vending", view.getComponent().getPackageName());
        assertEquals(Uri.parse("market://details?id=" + PKG), view.getData());
    }

    // J18
    @Test
    public void settingsOpensTheSettingsScreen() throws Exception {
        MainActivity a = launch(launcher());
        Intent intent = menuItem(a, "tv_pmm_Settings");
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the captured intent is built
        // here to show the screen.
        Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        AppRunner.settle();
        assertTrue(shown("rg_sa_Lang"));
    }

    // J19
    @Test
    public void aboutOpensTheAboutScreen() throws Exception {
        MainActivity a = launch(launcher());
        Intent intent = menuItem(a, "tv_pmm_About");
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(AboutActivity.class, intent).setup();
        AppRunner.settle();
        assertTrue(text("tv_aa_Version").contains("6.1"));
    }

    // J20
    @Test
    public void exitClosesTheApp() throws Exception {
        MainActivity a = launch(launcher());
        tap("ib_ma_Menu");
        tap("tv_pmm_Exit");
        assertTrue(a.isFinishing());
    }

    // J21
    @Test
    public void homeShowsItsButtonsAndSavedItemCounts() throws Exception {
        // Seeds two bookmarks, one favourite and one note before launch; the home counts then read
        // "(2)" and "(1)".
        BookmarkDatabase db = new BookmarkDatabase(app());
        db.addBookmark(2, 101, 1, 0, 3, "a > b", "b", "line", 1, "word");
        db.addBookmark(2, 101, 1, 4, 8, "a > b", "b", "line", 1, "other");
        db.addFavorite(2, 101, "a > b", "b", 1);
        db.insertNote("title", "text", 101, 2, 1);
        db.close();
        // showStarCount false hides the star count. With showLastLine false, the restore button
        // stays hidden even though lastNameId is set.
        prefs().edit().putBoolean("showStarCount", false).putLong("lastNameId", 102L).putBoolean("showLastLine", false).commit();
        launch(launcher());
        // The second child of each home button is its label, which must not be empty; the id
        // becomes the failure message.
        for (String id : new String[]{"ll_fs_Poets", "ll_fs_Search", "ll_fs_Bookmarks", "ll_fs_Stars", "ll_fs_Notes",
                "ll_fs_Omen", "ll_fs_Bio", "ll_fs_Poesy", "ll_fs_DailyPoem"})
            assertTrue(id, ((TextView) ((ViewGroup) AppRunner.find(id)).getChildAt(1)).getText().length() > 0);
        assertEquals("(2)", text("tv_fs_BookmarkCount"));
        assertEquals("(1)", text("tv_fs_NoteCount"));
        assertFalse(shown("tv_fs_StarCount"));
        assertFalse(shown("ib_fs_Restore"));
    }

    // J22
    @Test
    public void restoreButtonReopensTheLastPoem() throws Exception {
        // With only lastNameId set, home shows the restore button, which reopens poem 102.
        prefs().edit().putLong("lastNameId", 102L).commit();
        MainActivity a = launch(launcher());
        tap("ib_fs_Restore");
        assertEquals(102L, ((LinesFragment) screen(a)).getNameId());
    }
}
