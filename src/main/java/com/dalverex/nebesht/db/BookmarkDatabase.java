package com.dalverex.nebesht.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.model.Star;

import java.util.ArrayList;

/**
 * The user's own data in "user.db": word bookmarks, starred poems ("favorites") and notes.
 * Every row keeps the poet id (Poets.ID) of its poem, so lists and counts can be taken per poet.
 * A poet id below 1 asks for the rows of all poets.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {

    /** Marker colour of a new bookmark until the user picks another. */
    private static final int DEFAULT_COLOR = 0xFFFFD54F;

    public BookmarkDatabase(Context context) {
        // Version 1 with an empty onUpgrade: raising this number would keep the existing tables
        // exactly as they are.
        super(context, "user.db", null, 1);
    }

    /**
     * SQLiteOpenHelper runs this only when user.db does not exist yet, so changing these
     * statements affects new installs only.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A bookmark is unique by poem, line and word range; notes are unique by title.
        db.execSQL("CREATE TABLE Bookmarks (ID INTEGER PRIMARY KEY AUTOINCREMENT, Poet_id INTEGER, Name_id INTEGER," +
                " TOrder INTEGER, StartPos INTEGER, EndPos INTEGER, Color INTEGER, Session INTEGER, Path TEXT, Title TEXT," +
                " Line TEXT, Word TEXT, UNIQUE (Name_id, TOrder, StartPos, EndPos));");
        // Stars has no UNIQUE constraint, so starring a poem twice adds a second row;
        // getFavoriteId then returns the newer id.
        db.execSQL("CREATE TABLE Stars (ID INTEGER PRIMARY KEY AUTOINCREMENT, Poet_id INTEGER, Name_id INTEGER," +
                " TOrder INTEGER, Path TEXT, Title TEXT);");
        // The UNIQUE title is what makes insertNote and updateNote return -1 under CONFLICT_IGNORE
        // for a title already in use.
        db.execSQL("CREATE TABLE Notes (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT NOT NULL UNIQUE, Body TEXT," +
                " Name_id INTEGER, Name_order INTEGER, Top_order INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    // =========================================================================
    // Bookmarks
    // =========================================================================

    /**
     * Adds a bookmark on a word of a line.
     *
     * @return the new id, or -1 when the same word of the same line is already bookmarked.
     */
    public long addBookmark(long poetId, long nameId, int sessionCount, int start, int end,
                            String breadcrumb, String bookTitle, String snippet, int tOrder, String highlight) {
        ContentValues values = new ContentValues();
        values.put("Poet_id", poetId);
        values.put("Name_id", nameId);
        values.put("TOrder", tOrder);
        values.put("StartPos", start);
        values.put("EndPos", end);
        // New bookmarks always start with DEFAULT_COLOR; updateBookmark never touches Color,
        // Session, Path or Title.
        values.put("Color", DEFAULT_COLOR);
        values.put("Session", sessionCount);
        values.put("Path", breadcrumb);
        values.put("Title", bookTitle);
        values.put("Line", snippet);
        values.put("Word", highlight);
        SQLiteDatabase db = getWritableDatabase();
        // A row with the same (Name_id, TOrder, StartPos, EndPos) as an existing bookmark is
        // skipped and -1 returned, rather than throwing.
        return db.insertWithOnConflict("Bookmarks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Moves a bookmark to another word.
     *
     * @return the bookmark id, or -1 when that word is already bookmarked (or the row is gone).
     */
    public long updateBookmark(long bookmarkId, long poetId, long nameId, int start, int end,
                               String snippet, int tOrder, String highlight) {
        ContentValues values = new ContentValues();
        values.put("Poet_id", poetId);
        values.put("Name_id", nameId);
        values.put("TOrder", tOrder);
        values.put("StartPos", start);
        values.put("EndPos", end);
        values.put("Line", snippet);
        values.put("Word", highlight);
        SQLiteDatabase db = getWritableDatabase();
        // Moving onto an already-bookmarked word changes 0 rows, the same as an unknown id; both
        // give -1 and leave the row unchanged.
        int rows = db.updateWithOnConflict("Bookmarks", values, "ID = ?",
                new String[]{String.valueOf(bookmarkId)}, SQLiteDatabase.CONFLICT_IGNORE);
        return rows > 0 ? bookmarkId : -1;
    }

    /**
     * Sets the marker colour of a bookmark.
     *
     * @return the number of rows changed.
     */
    public int updateBookmarkColor(long bookmarkId, int color) {
        ContentValues values = new ContentValues();
        values.put("Color", color);
        return getWritableDatabase().update("Bookmarks", values, "ID = ?", new String[]{String.valueOf(bookmarkId)});
    }

    public int removeBookmark(long bookmarkId) {
        return getWritableDatabase().delete("Bookmarks", "ID = ?", new String[]{String.valueOf(bookmarkId)});
    }

    /**
     * Bookmarks of one poet, or of all poets for a poet id below 1, newest first.
     */
    public ArrayList<Bookmark> getBookmarks(long poetId) {
        // A null where makes queryBookmarks pass no arguments, so every row comes back.
        return queryBookmarks(poetId < 1 ? null : "Poet_id = ?", poetId);
    }

    /**
     * Bookmarks of one poem, to be marked on its lines.
     */
    public ArrayList<Bookmark> getPoemBookmarks(long nameId) {
        return queryBookmarks("Name_id = ?", nameId);
    }

    /**
     * where and id go together: with a null where the id is ignored, otherwise where must hold
     * exactly one "?".
     */
    private ArrayList<Bookmark> queryBookmarks(String where, long id) {
        ArrayList<Bookmark> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("Bookmarks",
                new String[]{"ID", "Name_id", "TOrder", "StartPos", "EndPos", "Color", "Path", "Title", "Line"},
                where, where == null ? null : new String[]{String.valueOf(id)}, null, null, "ID DESC");
        try {
            while (c.moveToNext()) {
                // Indexes 0–8 follow the projection order above; Poet_id, Session and Word are not
                // read into Bookmark.
                list.add(new Bookmark(c.getLong(0), c.getLong(1), c.getInt(2), c.getInt(3), c.getInt(4),
                        c.getInt(5), c.getString(6), c.getString(7), c.getString(8)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @return the id of the poem's latest bookmark, or 0 when it has none.
     */
    public long getBookmarkId(long nameId) {
        return queryLatestId("Bookmarks", nameId);
    }

    public int getBookmarkCount() {
        // queryNumEntries returns a long; the int cast assumes fewer than 2^31 rows.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "Bookmarks");
    }

    /**
     * @return the poet id of every bookmark, one entry per bookmark.
     */
    public ArrayList<Long> getBookmarkPoetIds() {
        // Duplicates are kept, so callers can tally bookmarks per poet from this list.
        return queryPoetIds("SELECT Poet_id FROM Bookmarks;");
    }

    // =========================================================================
    // Stars (favorites)
    // =========================================================================

    /**
     * Stars a poem.
     *
     * @param tOrder TOrder of the first line of the page the poem was starred from.
     * @return the new id.
     */
    public long addFavorite(long poetId, long nameId, String breadcrumb, String bookTitle, int tOrder) {
        ContentValues values = new ContentValues();
        values.put("Poet_id", poetId);
        values.put("Name_id", nameId);
        values.put("TOrder", tOrder);
        values.put("Path", breadcrumb);
        values.put("Title", bookTitle);
        // Plain insert: no constraint on Stars can reject the row, so -1 comes only from an SQLite
        // failure.
        return getWritableDatabase().insert("Stars", null, values);
    }

    /**
     * Same as deleteStar; both return the number of rows deleted, 0 for an unknown id.
     */
    public int removeFavorite(long favoriteId) {
        return deleteStar(favoriteId);
    }

    public int deleteStar(long starId) {
        return getWritableDatabase().delete("Stars", "ID = ?", new String[]{String.valueOf(starId)});
    }

    /**
     * @return the star id of the poem, or 0 when it is not starred.
     */
    public long getFavoriteId(long nameId) {
        return queryLatestId("Stars", nameId);
    }

    /**
     * Stars of one poet, or of all poets for a poet id below 1, newest first.
     */
    public ArrayList<Star> getStars(long poetId) {
        ArrayList<Star> list = new ArrayList<>();
        // Same poet rule as getBookmarks: a poet id below 1 passes neither a where nor arguments.
        Cursor c = getReadableDatabase().query("Stars", new String[]{"ID", "Name_id", "TOrder", "Path", "Title"},
                poetId < 1 ? null : "Poet_id = ?", poetId < 1 ? null : new String[]{String.valueOf(poetId)},
                null, null, "ID DESC");
        try {
            while (c.moveToNext()) {
                list.add(new Star(c.getLong(0), c.getLong(1), c.getInt(2), c.getString(3), c.getString(4)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public int getStarCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "Stars");
    }

    /**
     * @return the poet id of every star, one entry per star.
     */
    public ArrayList<Long> getStarPoetIds() {
        return queryPoetIds("SELECT Poet_id FROM Stars;");
    }

    // =========================================================================
    // Notes
    // =========================================================================

    /**
     * Adds a note. nameId 0 means the note is linked to no poem; nameOrder is the linked poem's
     * poet id and topOrder the TOrder to reopen it at.
     *
     * @return the new id, or -1 when another note has the same title.
     */
    public long insertNote(String title, String text, long nameId, long nameOrder, int topOrder) {
        return getWritableDatabase().insertWithOnConflict("Notes", null,
                noteValues(title, text, nameId, nameOrder, topOrder), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * @return the note id, or -1 when another note has the same title.
     */
    public long updateNote(long noteId, String title, String text, long nameId, long nameOrder, int topOrder) {
        // Keeping a note's own title is no conflict, since SQLite does not compare a row with
        // itself; an unknown id also gives -1.
        int rows = getWritableDatabase().updateWithOnConflict("Notes", noteValues(title, text, nameId, nameOrder, topOrder),
                "ID = ?", new String[]{String.valueOf(noteId)}, SQLiteDatabase.CONFLICT_IGNORE);
        return rows > 0 ? noteId : -1;
    }

    private ContentValues noteValues(String title, String text, long nameId, long nameOrder, int topOrder) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        values.put("Body", text);
        values.put("Name_id", nameId);
        // Name_order holds the linked poem's poet id; getNotes and getNotePoetIds read it as such.
        values.put("Name_order", nameOrder);
        values.put("Top_order", topOrder);
        return values;
    }

    public int deleteNote(long noteId) {
        return getWritableDatabase().delete("Notes", "ID = ?", new String[]{String.valueOf(noteId)});
    }

    /**
     * @return the note, or null when there is no note with this id.
     */
    public Note getNote(long noteId) {
        // ID is the primary key, so the list holds at most one note.
        ArrayList<Note> list = queryNotes("ID = ?", noteId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Notes linked to poems of one poet, or all notes for a poet id below 1, newest first.
     */
    public ArrayList<Note> getNotes(long poetId) {
        // Notes have no Poet_id column, so the poet filter goes through Name_order.
        return queryNotes(poetId < 1 ? null : "Name_order = ?", poetId);
    }

    private ArrayList<Note> queryNotes(String where, long id) {
        ArrayList<Note> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("Notes",
                new String[]{"ID", "Title", "Body", "Name_id", "Name_order", "Top_order"},
                where, where == null ? null : new String[]{String.valueOf(id)}, null, null, "ID DESC");
        try {
            while (c.moveToNext()) {
                list.add(new Note(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4), c.getInt(5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @return the id of the poem's latest note, or 0 when it has none.
     */
    public long getNoteId(long nameId) {
        return queryLatestId("Notes", nameId);
    }

    public int getNoteCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "Notes");
    }

    /**
     * @return the poet id of every note, one entry per note (0 for a note linked to no poem).
     */
    public ArrayList<Long> getNotePoetIds() {
        // Name_order stands in for Poet_id here; unlinked notes give 0.
        return queryPoetIds("SELECT Name_order FROM Notes;");
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private long queryLatestId(String table, long nameId) {
        // table is one of this class's own table names, never user input.
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(ID) FROM " + table + " WHERE Name_id = ?;",
                new String[]{String.valueOf(nameId)});
        try {
            // MAX over no matching rows still returns one row holding NULL, so moveToFirst
            // succeeds and the 0 for "none" comes from reading that NULL.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * sql must select a single column; column 0 of every row is read as a long.
     */
    private ArrayList<Long> queryPoetIds(String sql) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        try {
            while (c.moveToNext()) ids.add(c.getLong(0));
        } finally {
            c.close();
        }
        return ids;
    }
}
