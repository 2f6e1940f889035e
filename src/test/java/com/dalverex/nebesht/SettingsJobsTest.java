/*
 * Robolectric tests of the Settings screen. Most tests open it from the main menu, change controls
 * as a user would, leave with Back, then start MainActivity again or open poem 103 or 123 through
 * the widget's gotopoem intent to see the effect in prefs, views, text spans or window flags. The
 * settings field holds the Settings instance last built by openSettings, and back() reads it, so
 * back() is called only after openSettings. Snackbars are read after a short idle so they are
 * still showing. Bookmark and star rows are written straight into user.db with SQLite.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ScaleXSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.ferdosi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings screen jobs (J73-J86 and the Settings entries of J25, J53, J58), driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each openSettings call; back() reports on this instance.
     */
    private SettingsActivity settings;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app and opens Settings from the main menu. */
    private SettingsActivity openSettings() throws Exception {
        return openSettings(AppRunner.launch(null));
    }

    private SettingsActivity openSettings(MainActivity a) throws Exception {
        tap("ib_ma_Menu", "tv_pmm_Settings");
        // The menu tap only records the intent; Settings is built from it here, since Robolectric
        // starts no activity by itself.
        Intent started = shadowOf(a).getNextStartedActivity();
        return settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    private static void tap(String... ids) throws Exception {
        // Settles after each id, so a popup item such as the Settings entry exists before the next
        // tap.
        for (String id : ids) {
            AppRunner.perform("tap:" + id);
            AppRunner.settle();
        }
    }

    /** Leaves Settings with Back; true when the screen closed. */
    private boolean back() {
        AppRunner.perform("back");
        idle();
        // isFinishing stays false when Settings refuses to close, for example after a limit out of
        // range.
        return settings.isFinishing();
    }

    /** Runs the main looper briefly, so a snackbar just shown is still up. */
    private static void idle() {
        // 300 ms runs posted work, such as showing a snackbar, while the snackbar is still on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String snack(String id) {
        AppRunner.perform("tap:" + id);
        return snack();
    }

    private static String snack() {
        idle();
        return ((TextView) AppRunner.find("snackbar_text")).getText().toString();
    }

    /** Opens a poem in the reader, as the widget's poem tap does once the app is installed. */
    private TextView reader(long nameId) throws Exception {
        // a returning reader: the first-visit hints (which open the float toolbar) were seen
        prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
                .putBoolean("pageNavIntro", true).commit();
        // The widget's action and extras open the reader straight at nameId, and the hint flags
        // above are committed first so no hint covers the text.
        AppRunner.launch(new Intent("com.dalverex.nebesht.action.gotopoem").putExtra("from", "appWidget")
                .putExtra("action", "gotoPoem").putExtra("nameId", nameId));
        return (TextView) AppRunner.find("tv_fl_Lines");
    }

    private void userDb(String sql) {
        userDb(app.getDatabasePath("user.db"), sql);
    }

    private static void userDb(File file, String sql) {
        // Opened read-write on the given file; try-with-resources closes the connection after the
        // statement.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL(sql);
        }
    }

    @Test
    public void languageRestartsSettingsInThatLanguage() throws Exception {
        openSettings();
        // Choosing Persian stores "fa" and finishes Settings, restarting it with its own class.
        tap("rb_sa_lang_Persian");
        assertEquals("fa", prefs().getString("appLang", ""));
        assertTrue(settings.isFinishing());
        Intent again = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        // The restarted screen uses Persian strings and shows the Persian radio button checked.
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        assertEquals("اندازهٔ قلم", restarted.getString(R.string.image_font_size));
        assertTrue(((CompoundButton) restarted.findViewById(R.id.rb_sa_lang_Persian)).isChecked());
    }

    @Test
    public void textSizeIsUsedByTheReader() throws Exception {
        openSettings();
        tap("rb_sa_font_size_Large");
        assertTrue(back());
        // The reader's text size must equal the textLarge dimension, in pixels.
        assertEquals(app.getResources().getDimension(R.dimen.textLarge), reader(103).getTextSize(), 0.01);
    }

    @Test
    public void textColourIsUsedByTheReader() throws Exception {
        openSettings();
        tap("ib_sa_TextColor");
        ((SeekBar) AppRunner.find("sb_dcp_Red")).setProgress(200);
        tap("btn_dcp_Select");
        assertEquals(0xffc82121, prefs().getInt("linesTextColor", 0));
        back();
        assertEquals(0xffc82121, reader(103).getCurrentTextColor());
    }

    @Test
    public void lineSpacingSeekBarIsUsedByTheReader() throws Exception {
        openSettings();
        View bar = AppRunner.find("sb_sa_LineSpace");
        bar.requestFocus();
        // Four right-key presses move the focused seek bar four steps, which gives a line spacing
        // multiplier of 2.
        for (int i = 0; i < 4; i++) bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        back();
        assertEquals(2f, reader(103).getLineSpacingMultiplier(), 0.001);
    }

    @Test
    public void numericLimitsAreCheckedOnLeaving() throws Exception {
        openSettings();
        // 20000 is over the search limit, so Back keeps Settings open and shows the limit error.
        AppRunner.perform("type:et_sa_ResultCount=20000");
        assertFalse(back());
        assertEquals(app.getString(R.string.sett_search_limit_error), snack());
        // Zero is an accepted limit and is stored as zero.
        AppRunner.perform("type:et_sa_ResultCount=0");
        AppRunner.perform("type:et_sa_RecordThreshold=150");
        AppRunner.perform("type:et_sa_FloatToolbarAutoHideDelay=10");
        assertTrue(back());
        assertEquals(0, prefs().getInt("searchLimit", -1));
        assertEquals(150, prefs().getInt("recordThreshold", -1));
        assertEquals(10, prefs().getInt("floatToolbarAutoHideDelay", -1));
        // 150 verses are 300 lines a page: poem 123's 261 lines now fit on one page
        assertFalse(reader(123).getRootView().findViewById(R.id.ll_fl_PageNav).isShown());
    }

    @Test
    public void aBadLaterLimitKeepsTheScreenButEarlierOnesAreKept() throws Exception {
        openSettings();
        // The valid result count is saved although the later delay field is refused and Settings
        // stays open.
        AppRunner.perform("type:et_sa_ResultCount=50");
        AppRunner.perform("type:et_sa_FloatToolbarAutoHideDelay=abc");
        assertFalse(back());
        assertEquals(app.getString(R.string.sett_lines_float_toolbar_auto_hide_delay_error), snack());
        assertEquals(50, prefs().getInt("searchLimit", -1));
    }

    @Test
    public void exportWritesUserDbToTheChosenDocument() throws Exception {
        openSettings();
        tap("btn_sa_Export");
        Intent req = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.getAction());
        // The export asks for a new document named with the export prefix and user.db.
        assertEquals(Nebesht.getExportFilePrefix() + "user.db", req.getStringExtra(Intent.EXTRA_TITLE));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Uri uri = Uri.parse("content://picker/export.db");
        // The document's stream is an in-memory buffer; after export it must match user.db byte
        // for byte.
        shadowOf(settings.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(settings).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(app.getString(R.string.msg_export_done), snack());
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("user.db").toPath()), out.toByteArray());
    }

    @Test
    public void importReplacesUserDbAfterConfirming() throws Exception {
        openSettings();
        File backup = File.createTempFile("backup", ".db");
        // A copy of user.db with one bookmark added serves as the backup to import.
        Files.copy(app.getDatabasePath("user.db").toPath(), backup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        userDb(backup, "INSERT INTO Bookmarks (Poet_id, Name_id, TOrder, StartPos, EndPos) VALUES (1, 103, 1, 0, 3)");
        tap("btn_sa_Import");
        Intent req = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        Uri uri = Uri.parse("content://picker/backup.db");
        shadowOf(settings.getContentResolver()).registerInputStream(uri, new FileInputStream(backup));
        shadowOf(settings).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // Import asks for confirmation in a dialog first; the positive button replaces user.db.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_import_confirm), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_import_done), snack());
        back();
        AppRunner.launch(null);
        // After a fresh launch, the home screen counts the one imported bookmark.
        assertEquals("(1)", ((TextView) AppRunner.find("tv_fs_BookmarkCount")).getText().toString());
    }

    @Test
    public void layoutDefaultsShapeTheReaderText() throws Exception {
        openSettings();
        // Toggles numbering, the divider and fit-width, and sets centre alignment; the reader text
        // then starts with the number "(1)", has no "___" divider and no ScaleXSpan.
        tap("cb_sa_Numeration", "cb_sa_Divider", "cb_sa_FitWidth", "rb_sa_align_Center");
        back();
        Spanned text = (Spanned) reader(103).getText();
        assertTrue(text.toString().startsWith("(1)\n"));
        assertFalse(text.toString().contains("___"));
        assertEquals(0, text.getSpans(0, text.length(), ScaleXSpan.class).length);
        // The last alignment span covering characters 5 to 6 must be centred.
        AlignmentSpan.Standard[] align = text.getSpans(5, 6, AlignmentSpan.Standard.class);
        assertEquals(Layout.Alignment.ALIGN_CENTER, align[align.length - 1].getAlignment());
    }

    @Test
    public void alwaysExactTicksTheSearchOption() throws Exception {
        openSettings();
        tap("cb_sa_AlwaysExact");
        back();
        AppRunner.launch(null);
        tap("ll_fs_Search");
        assertTrue(((CompoundButton) AppRunner.find("cb_fs_ExactSearch")).isChecked());
    }

    @Test
    public void homeExtrasCanBeHidden() throws Exception {
        // A last poem and a star row are set up so the restore button and star count have
        // something to show; with both options toggled, both are GONE.
        prefs().edit().putLong("lastNameId", 103).commit();
        openSettings();
        userDb("INSERT INTO Stars (Poet_id, Name_id, TOrder) VALUES (1, 103, 1)");
        tap("cb_sa_ShowLast", "cb_sa_ShowStarCount");
        back();
        MainActivity a = AppRunner.launch(null);
        assertEquals(View.GONE, a.findViewById(R.id.ib_fs_Restore).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_fs_StarCount).getVisibility());
    }

    @Test
    public void keepScreenOnReachesTheWindow() throws Exception {
        openSettings();
        // Ticking the option sets FLAG_KEEP_SCREEN_ON on a MainActivity started afterwards.
        tap("cb_sa_ScreenLight");
        back();
        ActivityController<MainActivity> main = AppRunner.launchController(null);
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Settings is opened from that same MainActivity so its pause and resume can be driven
        // around the change.
        openSettings(main.get());
        main.pause();
        tap("cb_sa_ScreenLight");   // off again: the app no longer keeps the screen on when it resumes
        back();
        main.resume();
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void nightModeRethemesAndSticks() throws Exception {
        openSettings();
        // Night mode is saved and recolours the Settings action bar at once; a MainActivity
        // started later uses the same colour.
        tap("rb_sa_display_mode_Night");
        int night = app.getColor(R.color.colorOverlay);
        assertTrue(prefs().getBoolean("nightMode", false));
        assertEquals(night, ((ColorDrawable) settings.findViewById(R.id.ll_sa_ActionBar).getBackground()).getColor());
        back();
        MainActivity a = AppRunner.launch(null);
        assertEquals(night, ((ColorDrawable) a.findViewById(R.id.rl_ma_ActionBar).getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-night-xhdpi")
    public void systemModeFollowsTheSystemNightSetting() throws Exception {
        openSettings();
        // Under the night qualifier, Normal stores false and System stores true, following the
        // device setting.
        tap("rb_sa_display_mode_Normal");
        assertFalse(prefs().getBoolean("nightMode", true));
        tap("rb_sa_display_mode_System");
        assertTrue(prefs().getBoolean("nightMode", false));
    }

    @Test
    public void toolbarAtTheBottomOfTheReader() throws Exception {
        openSettings();
        // With the bottom option, the reader's top bar is laid out below the lines container.
        tap("rb_sa_lines_toolbar_Bottom");
        back();
        reader(103);
        View bar = AppRunner.find("rl_fl_TopBar");
        assertTrue(bar.getTop() > AppRunner.find("ll_fl_Lines").getTop());
    }

    @Test
    public void floatToolbarAutoHidesAndCannotMove() throws Exception {
        openSettings();
        tap("cb_sa_FloatToolbarAutoHide", "cb_sa_FloatToolbarCanMove");
        // Auto-hide is on, moving is off and the delay is 1; a tap shows the float toolbar with
        // its move button disabled, and a later settle hides it.
        AppRunner.perform("type:et_sa_FloatToolbarAutoHideDelay=1");
        back();
        reader(103).performClick();
        idle();
        assertTrue(AppRunner.find("fl_fl_ToolbarFloat").isShown());
        assertFalse(AppRunner.find("ib_ft_Move").isEnabled());
        AppRunner.settle();
        assertFalse(AppRunner.find("tv_fl_Lines").getRootView().findViewById(R.id.fl_fl_ToolbarFloat).isShown());
    }

    @Test
    public void floatToolbarOffDisablesItsOptions() throws Exception {
        openSettings();
        // Turning the float toolbar off disables its two options, and a tap in the reader no
        // longer shows it.
        tap("cb_sa_FloatToolbarEnable");
        assertFalse(AppRunner.find("cb_sa_FloatToolbarAutoHide").isEnabled());
        assertFalse(AppRunner.find("cb_sa_FloatToolbarCanMove").isEnabled());
        back();
        reader(103).performClick();
        AppRunner.settle();
        assertFalse(AppRunner.find("tv_fl_Lines").getRootView().findViewById(R.id.fl_fl_ToolbarFloat).isShown());
    }

    @Test
    public void resetPoetOrder() throws Exception {
        // A stored poet order is removed, not emptied, by the reset button.
        prefs().edit().putString("poets_Order", "WHEN 15 THEN 0\n").commit();
        openSettings();
        assertEquals(app.getString(R.string.msg_poet_order_reset), snack("btn_sa_ResetOrder"));
        assertFalse(prefs().contains("poets_Order"));
    }

    @Test
    public void clearSearchHistory() throws Exception {
        // Both histories are seeded, and the clear button removes both keys.
        prefs().edit().putStringSet("searchHistoryMain", java.util.Collections.singleton("x"))
                .putStringSet("searchHistoryTop", java.util.Collections.singleton("y")).commit();
        openSettings();
        assertEquals(app.getString(R.string.msg_search_history_erased), snack("btn_sa_ClearSearchHistory"));
        assertFalse(prefs().contains("searchHistoryMain") || prefs().contains("searchHistoryTop"));
    }

    @Test
    public void dailyPoemPoetsChooseTheDailyPoem() throws Exception {
        openSettings();
        tap("btn_sa_DailyPoemPoets", "ib_lsp_PoetsSelNone");
        // After clearing the poets, the checkbox in the list's second row is tapped to choose that
        // one poet.
        TextView poet = ((ViewGroup) AppRunner.find("lv_lsp_Poets")).getChildAt(1).findViewById(R.id.cb_isp_Poet);
        poet.performClick();
        // Saving shows the msg_export_done string; the daily poem then starts with the chosen
        // poet's name and " - ".
        assertEquals(app.getString(R.string.msg_export_done), snack("btn_dsp_Save"));
        back();
        AppRunner.launch(null);
        tap("ll_fs_DailyPoem");
        assertTrue(((TextView) AppRunner.find("tv_idp_Title")).getText().toString().startsWith(poet.getText() + " - "));
    }
}
