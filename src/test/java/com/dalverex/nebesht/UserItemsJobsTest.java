/*
 * Drives the app through Robolectric as a user would, checking word bookmarks, stars and notes on
 * the screen and in BookmarkDatabase. Each test seeds preferences or database rows, calls start to
 * reach the home screen and sometimes restore a poem, then runs string-coded AppRunner steps.
 * Every step is followed by settle, so loading has finished before the next assertion looks.
 * Helpers read snackbars, dialog messages, list rows and the BookmarkSpan ranges drawn over the
 * poem text. Dialog replies go through answer, which first requires the latest dialog to be
 * showing.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.db.BookmarkDatabase;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.ui.BookmarkSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J42-J48: word bookmarks, stars and notes, run as a user runs them on the sample data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserItemsJobsTest {

    /** Starts at the home screen with the reader's first-time hints seen; nameId > 0 also reopens that poem. */
    static MainActivity start(long nameId) throws Exception {
        // The keys are committed, not applied, so they are on disk before the activity starts and
        // reads them: lastNameId is the poem that the restore button reopens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastNameId", nameId).putBoolean("floatToolbarInfo", false)
                .putBoolean("imageCreatorSeen", true).putBoolean("pageNavIntro", true).commit();
        MainActivity a = AppRunner.launch(null);
        // With nameId 0 nothing is restored and the test begins on the home screen.
        if (nameId > 0) step("tap:ib_fs_Restore");
        return a;
    }

    /** Lets the app run until its loading overlay and the poem's loading text are gone. */
    static void settle() throws Exception {
        AppRunner.settle();
        // The loop is capped at 40 extra rounds, so a loader that never finishes cannot hang the
        // test; it returns with the screen still busy and the following assertions see that state.
        for (int i = 0; i < 40 && busy(); i++) AppRunner.settle();
    }

    /**
     * Checks every window root. Because && binds tighter than ||, the test is: the progress bar is
     * shown, or the poem text is shown while it is empty or still reads the loading message.
     */
    static boolean busy() {
        for (View root : AppRunner.windows()) {
            View pb = root.findViewById(R.id.pb_ma_Loading);
            TextView tv = root.findViewById(R.id.tv_fl_Lines);
            if (pb != null && pb.isShown() || tv != null && tv.isShown()
                    && (tv.length() == 0 || tv.getText().toString().equals(str(R.string.msg_lines_loading))))
                return true;
        }
        return false;
    }

    static void step(String... steps) throws Exception {
        for (String s : steps) {
            AppRunner.perform(s);
            settle();
        }
    }

    /** Performs a step and returns the snackbar text it shows (null for none). */
    static String snack(String step) throws Exception {
        AppRunner.perform(step);
        return snackAfter();
    }

    static String snackAfter() throws Exception {
        // Advances the main looper by 300 ms so the snackbar has time to appear. A lookup that
        // finds no snackbar surfaces as IllegalArgumentException and leaves s null. The text is
        // read before settle, because the later settle may run past the snackbar's time on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String s = null;
        try {
            s = text("snackbar_text");
        } catch (IllegalArgumentException none) {
        }
        settle();
        return s;
    }

    static AlertDialog dialog() {
        // Takes the newest dialog Robolectric recorded, which is the one the last tap opened, and
        // casts it to the androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the open dialog and returns the snackbar that follows. */
    static String answer(int which) throws Exception {
        // Requiring isShowing stops a test from pressing a button of an older dialog that is
        // already dismissed.
        assertTrue(dialog().isShowing());
        dialog().getButton(which).performClick();
        return snackAfter();
    }

    static BookmarkDatabase db() {
        // Opens a new instance on each call, so every check reads what the UI wrote through its
        // own instance.
        return new BookmarkDatabase(RuntimeEnvironment.getApplication());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(String id) {
        return ((TextView) AppRunner.find(id)).getText().toString();
    }

    static View row(String list, int i) {
        return ((ViewGroup) AppRunner.find(list)).getChildAt(i);
    }

    static int rows(String list) {
        return ((ViewGroup) AppRunner.find(list)).getChildCount();
    }

    static View in(View row, String id) {
        // Resolves the short id name inside the com.dalverex.nebesht.ferdosi package, so a list
        // row's children can be found by the same names the steps use.
        return row.findViewById(row.getResources().getIdentifier(id, "id", "com.dalverex.nebesht.ferdosi"));
    }

    static void tap(View v) throws Exception {
        v.performClick();
        settle();
    }

    static String rowText(View row, String id) {
        return ((TextView) in(row, id)).getText().toString();
    }

    /** Long-presses the poem text and drags the selection over the word. */
    static void selectWord(String word) {
        // Only the word's first occurrence in the text is used.
        TextView tv = (TextView) AppRunner.find("tv_fl_Lines");
        int s = tv.getText().toString().indexOf(word);
        // The long press comes first so the app enters text selection, and the selection is then
        // set directly over the word. In poem 101, "ایها" gives 7 to 11, as the first test shows.
        tv.performLongClick();
        Selection.setSelection((Spannable) tv.getText(), s, s + word.length());
    }

    /** The bookmark marks drawn on the poem text, as "start-end". */
    static String marks() {
        Spannable t = (Spannable) ((TextView) AppRunner.find("tv_fl_Lines")).getText();
        StringBuilder b = new StringBuilder();
        // Each span is written as start-end followed by a space, and trim drops the last one. An
        // empty result means no mark is drawn.
        for (BookmarkSpan m : t.getSpans(0, t.length(), BookmarkSpan.class))
            b.append(t.getSpanStart(m)).append('-').append(t.getSpanEnd(m)).append(' ');
        return b.toString().trim();
    }

    /** The poem's scroll position once the screen has drawn its next frames. */
    static int scrollY() {
        View sv = AppRunner.find("sv_fl_Lines");
        // computeScroll advances any running smooth scroll before the position is read.
        sv.computeScroll();
        return sv.getScrollY();
    }

    // ---- J42 word bookmarks

    @Test
    public void bookmarkAWordThenMoveItToAnother() throws Exception {
        // Poem 101 is restored, so the selection and the bookmark belong to it.
        start(101);
        selectWord("ایها");
        assertEquals(str(R.string.msg_bookmark_added), snack("tap:ib_ft_Bookmark"));
        Bookmark b = db().getBookmarks(2).get(0);
        // tOrder, start, end and title are joined into one string, so a failure shows all four
        // values together.
        assertEquals("1 7 11 غزل ۱", b.getTOrder() + " " + b.getStart() + " " + b.getEnd() + " " + b.getTitle());
        assertEquals("7-11", marks());
        // Bookmarking a second word in the same poem opens the exists dialog. The negative button
        // updates the stored bookmark instead of adding one, so the count stays 1 and the mark
        // moves from 7-11 to 12-18.
        selectWord("الساقی");
        step("tap:ib_ft_Bookmark");
        assertEquals(str(R.string.msg_bookmark_exists), message());
        assertEquals(str(R.string.msg_bookmark_updated), answer(BUTTON_NEGATIVE));
        assertEquals(1, db().getBookmarkCount());
        assertEquals(12, db().getBookmarks(-1).get(0).getStart());
        assertEquals("12-18", marks());
    }

    @Test
    public void aOneLetterSelectionGetsNoBookmark() throws Exception {
        start(101);
        selectWord("و ناولها");
        TextView tv = (TextView) AppRunner.find("tv_fl_Lines");
        // Shrinks the selection to one character at the start of the earlier selection, which the
        // bookmark button refuses with msg_bookmark_no_selection.
        Selection.setSelection((Spannable) tv.getText(), tv.getSelectionStart(), tv.getSelectionStart() + 1);
        assertEquals(str(R.string.msg_bookmark_no_selection), snack("tap:ib_ft_Bookmark"));
        assertEquals(0, db().getBookmarkCount());
    }

    @Test
    public void theSameWordTwiceIsADuplicate() throws Exception {
        start(101);
        selectWord("ایها");
        // The first snackbar is read only so it has passed before the same word is selected again.
        snack("tap:ib_ft_Bookmark");
        selectWord("ایها");
        step("tap:ib_ft_Bookmark");
        // The positive button on the second, identical bookmark reports a duplicate, and the
        // database still holds one bookmark.
        assertEquals(str(R.string.msg_bookmark_duplicate), answer(BUTTON_POSITIVE));
        assertEquals(1, db().getBookmarkCount());
    }

    @Test
    public void withVerseNumbersAWordIsMarkedWhereSelectedOnAnyPage() throws Exception {
        // Verse numbering is turned on before start, so poem 123 opens with its verses numbered.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("linesNumeration", true).commit();
        start(123);
        step("tap:tv_fl_PageNext");
        selectWord("زبان"); // last word of the first half of verse (102)
        int s = ((TextView) AppRunner.find("tv_fl_Lines")).getSelectionStart();
        assertEquals(str(R.string.msg_bookmark_added), snack("tap:ib_ft_Bookmark"));
        Bookmark b = db().getBookmarks(4).get(0);
        assertEquals("202 26", b.getTOrder() + " " + b.getStart());
        // The expected mark is built from the on-screen selection offset s, not from the stored
        // start 26, and it spans the word's 4 letters.
        assertEquals(s + "-" + (s + 4), marks());
    }

    // ---- J43 bookmarks list

    @Test
    public void bookmarksListRecoloursDeletesAndOpensAtTheLine() throws Exception {
        BookmarkDatabase d = db();
        d.addBookmark(2, 101, 1, 7, 11, "p", "غزل ۱", "ایها الساقی", 1, "ایها");
        d.addBookmark(4, 123, 1, 0, 4, "p", "گزیده دیباچه", "s", 200, "w");   // the last line of page 1
        // start(0) stays on the home screen, so the bookmarks list is reached through its home
        // entry.
        start(0);
        step("tap:ll_fs_Bookmarks");
        assertEquals(2, rows("rv_fb_Bookmarks"));
        // Row 0 holds the bookmark added second, the one for poem 123.
        assertEquals("گزیده دیباچه", rowText(row("rv_fb_Bookmarks", 0), "tv_ib_Title"));
        tap(in(row("rv_fb_Bookmarks", 0), "ib_ib_Color"));
        ((SeekBar) AppRunner.find("sb_dcp_Red")).setProgress(0);
        step("tap:btn_dcp_Select");
        assertEquals(0xFF00D54F, db().getBookmarks(4).get(0).getColor());
        // Row 1 is the poem 101 bookmark, so deleting it leaves one row, and getBookmarks(2) then
        // finds none.
        tap(in(row("rv_fb_Bookmarks", 1), "ib_ib_Delete"));
        answer(BUTTON_POSITIVE);
        assertEquals(1, rows("rv_fb_Bookmarks"));
        assertEquals(0, db().getBookmarks(2).size());
        // Opening the remaining bookmark lands on page 1 of 2, scrolled down to its line, with its
        // mark drawn.
        tap(row("rv_fb_Bookmarks", 0));
        assertEquals("(1/2)", text("tv_fl_PageInfo"));
        assertTrue(scrollY() > 0);
        assertFalse(marks().isEmpty());
    }

    @Test
    public void countsAndAPoetsBadgesListOnlyThatPoetsItems() throws Exception {
        BookmarkDatabase d = db();
        // Each of the two poems gets one bookmark, one star and one note. The home counts read
        // (2), while the first poet's row reads 1 on each badge.
        for (long[] p : new long[][]{{2, 101}, {4, 123}}) {
            d.addBookmark(p[0], p[1], 1, 0, 4, "path" + p[0], "poem" + p[1], "line", 1, "w");
            d.addFavorite(p[0], p[1], "path" + p[0], "poem" + p[1], 1);
            d.insertNote("note" + p[1], "text", p[1], p[0], 1);
        }
        start(0);
        assertEquals("(2) (2) (2)", text("tv_fs_BookmarkCount") + " " + text("tv_fs_StarCount") + " " + text("tv_fs_NoteCount"));
        step("tap:ll_fs_Poets");
        for (String[] s : new String[][]{{"tv_ip_BookmarkCount", "rv_fb_Bookmarks", "tv_ib_Title"},
                {"tv_ip_StarCount", "rv_fs_Stars", "tv_is_Title"}, {"tv_ip_NoteCount", "rv_fn_Notes", "tv_in_Title"}}) {
            assertEquals("1", rowText(row("rv_fp_Poets", 0), s[0]));
            tap(in(row("rv_fp_Poets", 0), s[0]));
            assertEquals(1, rows(s[1]));
            // Titles were built as "poem" or "note" plus the poem id, so endsWith("101") proves
            // that only poem 101's item is listed.
            assertTrue(rowText(row(s[1], 0), s[2]).endsWith("101"));
            // back returns to the poets list, so the next badge is tapped on the same row.
            step("back");
        }
    }

    // ---- J44, J45 stars

    @Test
    public void starAndUnstarAPoem() throws Exception {
        start(101);
        // The star button toggles. The first tap adds the star with a snackbar; the second asks
        // first, and the positive button removes it.
        assertEquals(str(R.string.msg_star_added), snack("tap:ib_fl_Star"));
        assertEquals(1, db().getStars(2).size());
        step("tap:ib_fl_Star");
        answer(BUTTON_POSITIVE);
        assertEquals(0, db().getStarCount());
    }

    @Test
    public void starsListShowsFirstLinesOpensAndDeletes() throws Exception {
        BookmarkDatabase d = db();
        d.addFavorite(2, 101, "p", "غزل ۱", 1);
        d.addFavorite(4, 123, "p", "گزیده دیباچه", 201);
        start(0);
        step("tap:ll_fs_Stars");
        // Row 1 is the poem 101 star, and its row shows the poem's first verse in parentheses.
        assertEquals("(الا یا ایها الساقی ادر کاسا و ناولها)", rowText(row("rv_fs_Stars", 1), "tv_is_Line"));
        tap(in(row("rv_fs_Stars", 1), "ib_is_Delete"));
        answer(BUTTON_POSITIVE);
        assertEquals(1, db().getStarCount());
        assertEquals(1, rows("rv_fs_Stars"));
        // After deleting, only the poem 123 star remains, stored with order 201; opening it lands
        // on page 2 of 2.
        tap(row("rv_fs_Stars", 0));
        assertEquals("(2/2)", text("tv_fl_PageInfo"));
    }

    // ---- J46-J48 notes

    @Test
    public void writeTheNoteOfTheOpenPoemThenReopenIt() throws Exception {
        start(101);
        step("tap:ib_fl_Note");
        // The note button opens a dialog before the editor, and the positive button continues to
        // it.
        answer(BUTTON_POSITIVE);
        // Underscores in typed text arrive as spaces, as the stored "first ghazal" shows.
        step("type:et_fn_Title=Saqi", "type:et_fn_Note=first_ghazal", "tap:btn_fn_Save");
        Note note = db().getNotes(2).get(0);
        assertEquals("Saqi first ghazal 101 1", note.getTitle() + " " + note.getText() + " " + note.getNameId() + " " + note.getTopOrder());
        // Tapping the note button again shows the saved title, so the poem's existing note is
        // loaded instead of a blank one.
        step("tap:ib_fl_Note");
        assertEquals("Saqi", text("et_fn_Title"));
    }

    @Test
    public void notesListNewOpenAndDelete() throws Exception {
        start(0);
        step("tap:ll_fs_Notes");
        assertTrue(AppRunner.find("tv_fn_Empty").isShown());
        // fab_fn_New opens an empty editor. Saving it fills the list, and deleting it brings the
        // empty view back.
        step("tap:fab_fn_New", "type:et_fn_Title=Mine", "type:et_fn_Note=text", "tap:btn_fn_Save");
        assertEquals("Mine", rowText(row("rv_fn_Notes", 0), "tv_in_Title"));
        tap(in(row("rv_fn_Notes", 0), "ib_in_Delete"));
        answer(BUTTON_POSITIVE);
        assertEquals(0, db().getNoteCount());
        assertTrue(AppRunner.find("tv_fn_Empty").isShown());
    }

    @Test
    public void exportANoteAsATextFile() throws Exception {
        db().insertNote("Mine", "line one", 0, 0, 0);
        MainActivity a = start(0);
        step("tap:ll_fs_Notes");
        tap(in(row("rv_fn_Notes", 0), "ib_in_Export"));
        // Export asks the system to create a document, with a file name that embeds the current
        // time as digit groups.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, i.getAction());
        assertTrue(i.getStringExtra(Intent.EXTRA_TITLE).matches("Nebesht_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.txt"));
        Uri uri = Uri.parse("content://docs/out.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Registering an output stream for the URI and passing it back as the picker's result lets
        // the test read what the app writes.
        shadowOf(a.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(str(R.string.msg_export_done), snackAfter());
        // The file holds two lines, each a localized label, " : " and the value, and it is read as
        // UTF-8.
        assertEquals(str(R.string.fn_note_title) + " : Mine\n" + str(R.string.fn_note_note) + " : line one",
                file.toString("UTF-8"));
    }

    @Test
    public void aNoteNeedsATitleNoOtherNoteHas() throws Exception {
        // A note titled Mine already exists. Saving with no title is refused first, then saving
        // with the existing title, and the count stays 1.
        db().insertNote("Mine", "", 0, 0, 0);
        start(0);
        step("tap:ll_fs_Notes", "tap:fab_fn_New", "type:et_fn_Note=text");
        assertEquals(str(R.string.msg_note_empty_title), snack("tap:btn_fn_Save"));
        step("type:et_fn_Title=Mine");
        assertEquals(str(R.string.msg_note_duplicate_title), snack("tap:btn_fn_Save"));
        assertEquals(1, db().getNoteCount());
    }

    @Test
    public void leavingAnEditedNoteAsksToSave() throws Exception {
        // In the fresh database the seeded note gets id 1, which the getNote(1) checks rely on.
        db().insertNote("Mine", "old", 0, 0, 0);
        start(0);
        step("tap:ll_fs_Notes");
        tap(row("rv_fn_Notes", 0));
        step("type:et_fn_Note=new", "back");
        // Leaving an edited note asks first. The negative button discards the edit, and the
        // positive button saves it and returns to the list.
        answer(BUTTON_NEGATIVE);
        assertEquals("old", db().getNote(1).getText());
        tap(row("rv_fn_Notes", 0));
        step("type:et_fn_Note=new", "back");
        answer(BUTTON_POSITIVE);
        assertEquals("new", db().getNote(1).getText());
        assertTrue(AppRunner.find("rv_fn_Notes").isShown());
    }

    @Test
    public void aLinkedNoteGoesToItsLine() throws Exception {
        // The note is linked to poem 123 in book 4 at order 201. The link dialog names that poem,
        // and confirming opens page 2 of 2.
        db().insertNote("Mine", "", 123, 4, 201);
        start(0);
        step("tap:ll_fs_Notes");
        tap(row("rv_fn_Notes", 0));
        step("tap:ib_fn_Link");
        assertTrue(message().contains("گزیده دیباچه"));
        answer(BUTTON_POSITIVE);
        assertEquals("(2/2)", text("tv_fl_PageInfo"));
    }

    @Test
    public void pasteCopyShareThenDeleteAnEditedNote() throws Exception {
        db().insertNote("Mine", "", 0, 0, 0);
        MainActivity a = start(0);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Seeds the clipboard so the paste button has text to insert.
        cm.setPrimaryClip(ClipData.newPlainText("", "pasted"));
        step("tap:ll_fs_Notes");
        tap(row("rv_fn_Notes", 0));
        step("tap:ib_fn_Paste");
        // text("et_fn_Note") is read before the step runs, so the note becomes the pasted text
        // plus "_more", which is stored as "pasted more".
        step("type:et_fn_Note=" + text("et_fn_Note") + "_more", "tap:ib_fn_Copy");
        assertEquals("pasted more", cm.getPrimaryClip().getItemAt(0).getText().toString());
        step("tap:ib_fn_Share");
        // Share starts a chooser, and the intent it wraps carries the title, a blank line, then
        // the note text.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mine\n\npasted more"));
        // Deleting from the editor asks first, and confirming empties the notes list.
        step("tap:ib_fn_Delete");
        answer(BUTTON_POSITIVE);
        assertEquals(0, db().getNoteCount());
        assertTrue(AppRunner.find("tv_fn_Empty").isShown());
    }
}
