/*
 * Tests the home-screen widget, its configuration screen, the what's-new offer to pin it, and the
 * reports the app sends. Widgets are placed through Robolectric's AppWidgetManager shadow, and
 * reports go to a Python process. A test that needs the server calls startServer first, which
 * spawns the script on port 8765 with a temporary JSONL log and waits until the port accepts
 * connections. assertLogged searches that log, and stopServer ends the process after each test.
 * screen and collect gather the text of all visible windows, which is how assertShows checks
 * messages.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalverex.nebesht.ferdosi.R;

import org.junit.After;
import org.xmlpull.v1.XmlPullParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget (J87-J89, its shortcuts J09) and the reports sent to the report server (J06, J90-J93). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetReportJobsTest {
    /**
     * JUnit builds a new instance for each test, so these fields are fresh every time. server and
     * log stay null until startServer runs.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private Process server;
    private File log;

    @After
    public void stopServer() throws Exception {
        // waitFor after destroy makes sure the process has exited and freed port 8765 before the
        // next test starts its own server.
        if (server != null) server.destroy();
        if (server != null) server.waitFor();
    }

    /** Starts the report server's stand-in at report_server_url (port 8765) and waits until it listens. */
    private void startServer(String... extra) throws Exception {
        log = File.createTempFile("reports", ".jsonl");
        log.deleteOnExit();
        // The script path is relative to the working directory. Extra arguments such as the
        // latest-version options are appended after the fixed ones.
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/report-server/report_server.py",
                "--port", "8765", "--log", log.getPath()));
        cmd.addAll(Arrays.asList(extra));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Polls up to 100 times, 50 ms apart, so about 5 s in all. The first connection that
        // succeeds means the server is listening, and try-with-resources closes that socket again.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        fail("report server did not start");
    }

    /** The server's log holds each given "field": "value" pair. */
    private void assertLogged(String... pairs) throws Exception {
        // The whole log is read as UTF-8 and searched for "field": "value", written with a space
        // after the colon. No closing quote is added, so the logged value only has to start with
        // the given one.
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        for (int i = 0; i < pairs.length; i += 2)
            assertTrue(logged, logged.contains("\"" + pairs[i] + "\": \"" + pairs[i + 1]));
    }

    /** Every text the visible windows show. */
    private static String screen() {
        StringBuilder sb = new StringBuilder();
        for (View root : AppRunner.windows()) collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view is skipped together with all its children. A shown TextView adds its text
        // and a newline, and a ViewGroup recurses into each child in order.
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private void assertShows(int resId) {
        String s = screen();
        // On failure the message includes the whole collected screen text.
        assertTrue("screen lacks '" + app.getString(resId) + "':\n" + s, s.contains(app.getString(resId)));
    }

    private static void steps(String... steps) throws InterruptedException {
        for (String step : steps) {
            // Unlike the other test file's step, each step here gets a single AppRunner.settle
            // with no busy loop.
            AppRunner.perform(step);
            AppRunner.settle();
        }
    }

    /** Taps and looks at once: the code's messages are snackbars that leave after a few seconds. */
    private static void tapAndLook(String id) {
        AppRunner.perform("tap:" + id);
        // It idles only one second and does not settle, so a snackbar is still on screen when
        // assertShows runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void pressDialogButton(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppRunner.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View widget, int id) {
        widget.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the widget is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Widget clicks start activities from the application context, so they are recorded on the
        // application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Fragment page(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
    }

    private View placeWidget() {
        // createWidget binds a widget of the given layout to WidgetProvider and returns its id.
        // getViewFor returns the view the provider's updates are applied to.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetProvider.class, R.layout.app_widget));
    }

    // ---- J87, J09: the poem widget and its shortcuts ----

    @Test
    public void widgetShowsTodaysPoemReloadsAndOpensIt() throws Exception {
        // Launching the app first prepares the poems; without that, the widget shows the database
        // error, as widgetBeforeFirstRunAsksToOpenTheApp checks.
        AppRunner.launch(null);
        View w = placeWidget();
        long nameId = prefs.getLong("widgetPoemNameId", -1);
        // The widget's poem is expected to be the stored daily poem.
        assertEquals(prefs.getLong("dailyPoemNameId1", 0), nameId);
        String title = text(w, R.id.tv_widget_Title);
        assertTrue(text(w, R.id.tv_widget_Text).contains("\n"));
        assertEquals(new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date()), text(w, R.id.tv_widget_Date));

        click(w, R.id.ib_widget_Reload);
        assertEquals(app.getString(R.string.msg_widget_updated), ShadowToast.getTextOfLatestToast());

        // Tapping the text starts an activity; launching with that intent opens the same poem,
        // with the same title as the widget.
        click(w, R.id.tv_widget_Text);
        MainActivity a = AppRunner.launch(nextStarted());
        assertEquals(nameId, ((LinesFragment) page(a)).getNameId());
        assertEquals(title, ((LinesFragment) page(a)).getCurrentTitle());
    }

    @Test
    public void widgetButtonsOpenSearchAndTheApp() throws Exception {
        AppRunner.launch(null);
        View w = placeWidget();
        click(w, R.id.ib_widget_Search);
        assertTrue(page(AppRunner.launch(nextStarted())) instanceof SearchFragment);

        click(w, R.id.iv_widget_Logo);
        Intent open = nextStarted();
        assertEquals("com.dalverex.nebesht.action.gotoapp", open.getAction());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void widgetWithShorterIntervalChangesPoemOnlyWhenDue() throws Exception {
        // With widgetUpdateInterval 1, a reload straight away keeps the poem. Moving the last
        // update 7,200,000 ms, two hours, into the past makes the next reload pick a new one.
        prefs.edit().putInt("widgetUpdateInterval", 1).commit();
        AppRunner.launch(null);
        View w = placeWidget();
        String first = text(w, R.id.tv_widget_Text);
        click(w, R.id.ib_widget_Reload);
        assertEquals(first, text(w, R.id.tv_widget_Text));
        prefs.edit().putLong("widgetLastUpdateMillis", System.currentTimeMillis() - 7200000L).commit();
        click(w, R.id.ib_widget_Reload);
        assertNotEquals(first, text(w, R.id.tv_widget_Text));
    }

    @Test
    public void widgetBeforeFirstRunAsksToOpenTheApp() {
        // The app is never launched here, so the widget shows msg_widget_db_error in place of a
        // poem.
        assertEquals(app.getString(R.string.msg_widget_db_error), text(placeWidget(), R.id.tv_widget_Text));
    }

    // ---- J88 widget configuration ----

    @Test
    public void configScreenRestylesTheWidget() throws Exception {
        AppRunner.launch(null);
        View w = placeWidget();
        click(w, R.id.ib_widget_Config);
        // Builds the configure activity from the intent the config button started. Ticking Large
        // and clicking both checkboxes hides the title row and the date once back finishes the
        // screen.
        Activity cfg = Robolectric.buildActivity(WidgetConfigActivity.class, nextStarted()).setup().get();
        cfg.findViewById(R.id.rb_wc_font_size_Large).performClick();
        cfg.findViewById(R.id.cb_wc_ShowTitle).performClick();
        cfg.findViewById(R.id.cb_wc_ShowDate).performClick();
        cfg.onBackPressed();
        AppRunner.settle();
        assertTrue(cfg.isFinishing());
        assertEquals(View.GONE, w.findViewById(R.id.ll_widget_Title).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.tv_widget_Date).getVisibility());
        // The expected size is 18 sp turned into pixels with scaledDensity. At the xhdpi qualifier
        // with the default font scale, that is 36 px.
        assertEquals(18f * app.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) w.findViewById(R.id.tv_widget_Text)).getTextSize(), 0.1f);
    }

    @Test
    public void configFromHostReturnsTheWidgetIdAtOnce() throws Exception {
        // the launcher starts the configure activity that the widget's provider info names
        XmlResourceParser info = app.getResources().getXml(R.xml.widget_info);
        while (info.next() != XmlPullParser.START_TAG) ;
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent host = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        assertNotNull(app.getPackageManager().resolveActivity(host, 0));
        // Started by the host with widget id 7, the activity finishes at once and returns
        // RESULT_OK carrying the same id.
        Activity cfg = Robolectric.buildActivity(WidgetConfigActivity.class, host).setup().get();
        assertTrue(cfg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals(7, shadowOf(cfg).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    // ---- J89 pin the widget from the what's-new dialog ----

    private AlertDialog launchWithNews() throws Exception {
        // Sets the app language to English and a boolean under "5.0", then launches through the
        // launcher intent. The dialog that appears is returned.
        prefs.edit().putString("appLang", "en").putBoolean("5.0", true).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        AppRunner.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newsDialogPinsTheWidget() throws Exception {
        // With pin support turned on, the dialog's negative button pins exactly one widget of
        // WidgetProvider.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        launchWithNews().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.settle();
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length);
    }

    @Test
    public void newsDialogOffersNoWidgetWhenOneIsPlaced() throws Exception {
        placeWidget();
        // With a widget already placed, the negative button of the news dialog is hidden.
        assertEquals(View.GONE, launchWithNews().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void pinOnUnsupportedHomeScreenSaysSo() throws Exception {
        // Pin support is not turned on here, unlike newsDialogPinsTheWidget. The click is followed
        // by a one-second idle so the message is still visible.
        launchWithNews().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(R.string.msg_widget_pin_not_supported);
    }

    // ---- J06 update check ----

    @Test
    public void updateCheckOffersANewerVersion() throws Exception {
        // The server announces code 69700, name 6.2 and notes. The update dialog's notes start
        // with msg_update_exists and contain the name, a newline and the notes. The log shows that
        // the app sent its own version code, 69691.
        startServer("--latest-code", "69700", "--latest-name", "6.2", "--notes", "Faster search");
        AppRunner.launch(null);
        AppRunner.settle();
        String notes = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_du_Notes);
        assertTrue(notes, notes.startsWith(app.getString(R.string.msg_update_exists)) && notes.contains("6.2\nFaster search"));
        assertLogged("kind", "update", "version_code", "69691");
    }

    @Test
    public void updateCheckIsQuietWhenUpToDate() throws Exception {
        // Started without the latest-version options, the server still receives the update check,
        // but no dialog appears.
        startServer();
        AppRunner.launch(null);
        AppRunner.settle();
        assertLogged("kind", "update");
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- J90 bug report ----

    @Test
    public void bugReportIsSent() throws Exception {
        startServer();
        AppRunner.launch(null);
        // Underscores typed into fields become spaces, as the logged "Blank page" shows. The sent
        // email is kept in formUserEmail.
        steps("tap:ib_ma_Menu", "tap:tv_pmm_BugReport", "type:tiet_dbr_ErrorMessage=Blank_page",
                "type:tiet_dbr_BugDesc=Search_shows_nothing", "type:tiet_dbr_UserName=Sara",
                "type:tiet_dbr_UserEmail=sara@example.com", "tap:btn_dbr_Send");
        assertShows(R.string.bug_msg_send_success_thanks);
        assertLogged("kind", "bug", "error_message", "Blank page", "description", "Search shows nothing",
                "name", "Sara", "email", "sara@example.com");
        assertEquals("sara@example.com", prefs.getString("formUserEmail", ""));
    }

    @Test
    public void bugReportChecksItsFields() throws Exception {
        // No server is started, because each tap is refused before anything is sent.
        AppRunner.launch(null);
        steps("tap:ib_ma_Menu", "tap:tv_pmm_BugReport", "type:tiet_dbr_BugDesc=Nothing");
        // Every refusal is checked right after its own tap. A description of Nothing, an error
        // message of x and the email sara@ each bring up their own message.
        tapAndLook("btn_dbr_Send");
        assertShows(R.string.bug_msg_error_no_desc);
        steps("type:tiet_dbr_BugDesc=No_results", "type:tiet_dbr_ErrorMessage=x");
        tapAndLook("btn_dbr_Send");
        assertShows(R.string.bug_msg_error_message_error);
        // Typing an empty value clears the error message field, so only the email is left to fail.
        steps("type:tiet_dbr_ErrorMessage=", "type:tiet_dbr_UserEmail=sara@");
        tapAndLook("btn_dbr_Send");
        assertShows(R.string.bug_msg_error_email);
    }

    @Test
    public void bugReportWithoutEmailAndServerSaysNotConnected() throws Exception {
        AppRunner.launch(null);
        // With no email given the app asks for one. The negative button goes on without it, and
        // with no server running the send fails with bug_msg_not_connected.
        steps("tap:ib_ma_Menu", "tap:tv_pmm_BugReport", "type:tiet_dbr_BugDesc=No_results", "tap:btn_dbr_Send");
        assertShows(R.string.bug_msg_email_request);
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertShows(R.string.bug_msg_not_connected);
    }

    // ---- J91 error report after a failed screen load ----

    @Test
    public void failedLoadSendsAnErrorReport() throws Exception {
        startServer();
        AppRunner.launch(null);
        // Dropping the Notes table from user.db after launch makes the notes screen's load fail.
        // The neutral button and then the negative button lead on to a report whose error message
        // is SQLite's text.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("user.db").getPath(), null, 0);
        db.execSQL("DROP TABLE Notes");
        db.close();
        steps("tap:ll_fs_Notes");
        assertShows(R.string.msg_task_error);
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertShows(R.string.bug_msg_send_success_thanks);
        assertLogged("kind", "bug", "error_message", "no such table: Notes");
    }

    // ---- J92 error report on the open poem ----

    /** Opens the poem from the widget (after the app's first run prepared the poems) and its error report. */
    private static void openPoemErrorReport() throws Exception {
        AppRunner.launch(null);
        // The second launch carries the widget's go-to-poem extras for poem 107, so the poem is
        // open when the error report is chosen from the menu.
        AppRunner.launch(new Intent("com.dalverex.nebesht.action.gotopoem").putExtra("action", "gotoPoem")
                .putExtra("from", "appWidget").putExtra("nameId", 107L));
        steps("tap:ib_ma_Menu", "tap:tv_pmm_ErrorReport");
    }

    @Test
    public void poemErrorReportIsSent() throws Exception {
        startServer();
        openPoemErrorReport();
        steps("type:tiet_der_ErrorDesc=Second_line_misspelt", "type:tiet_der_UserEmail=sara@example.com", "tap:btn_der_Send");
        assertShows(R.string.bug_msg_send_success_thanks);
        // The logged title joins two names with " > ", and the id is the poem's 107.
        assertLogged("kind", "error", "title", "حافظ > ساقی‌نامه", "id", "107", "description", "Second line misspelt");
    }

    @Test
    public void poemErrorReportNeedsADescription() throws Exception {
        openPoemErrorReport();
        // A description of Typo is refused with error_msg_error_no_desc.
        steps("type:tiet_der_ErrorDesc=Typo");
        tapAndLook("btn_der_Send");
        assertShows(R.string.error_msg_error_no_desc);
    }

    // ---- J93 feedback from About ----

    private static void openFeedback() throws Exception {
        AppRunner.launch(null);
        steps("tap:ib_ma_Menu", "tap:tv_pmm_About");
        // About runs as its own activity, so it is built from the intent the menu started before
        // its feedback button is tapped.
        Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup();
        steps("tap:btn_aa_Feedback");
    }

    @Test
    public void feedbackIsSentFromAbout() throws Exception {
        startServer();
        openFeedback();
        steps("type:tiet_dfb_FeedbackDesc=Lovely_app", "type:tiet_dfb_UserEmail=sara@example.com", "tap:btn_dfb_Send");
        assertShows(R.string.bug_msg_send_success_thanks);
        assertLogged("kind", "feedback", "feedback", "Lovely app", "email", "sara@example.com");
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        openFeedback();
        // Sending with nothing typed is refused with feedback_msg_error_empty.
        tapAndLook("btn_dfb_Send");
        assertShows(R.string.feedback_msg_error_empty);
    }
}
