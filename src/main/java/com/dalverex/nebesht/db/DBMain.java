package com.dalverex.nebesht.db;

import static android.text.Layout.Alignment.ALIGN_CENTER;
import static android.text.Layout.Alignment.ALIGN_NORMAL;
import static android.text.Layout.Alignment.ALIGN_OPPOSITE;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.Nebesht;
import com.dalverex.nebesht.SearchFragment;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.AlignedLine;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.model.BrowseItem;
import com.dalverex.nebesht.model.CheckablePoet;
import com.dalverex.nebesht.model.DailyPoem;
import com.dalverex.nebesht.model.DataSummary;
import com.dalverex.nebesht.model.LineMatch;
import com.dalverex.nebesht.model.LineSegment;
import com.dalverex.nebesht.model.LinesSpannableBuilder;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.model.OmenInfo;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.model.PoetItem;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.model.TitleItem;
import com.dalverex.nebesht.render.FontLoader;
import com.dalverex.nebesht.render.PoemLayout;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.DatabaseCopier;
import com.dalverex.nebesht.ui.BookmarkSpan;
import com.dalverex.nebesht.ui.HashChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main data layer that manages the poems database and provides all query methods
 * used by the UI layer.
 */
public class DBMain extends SQLiteOpenHelper {

    /** Pre-encoded space character used as a separator in concatenated line text. */
    private static final String SPACE_MARK = encodeText(" ");

    /** Path to the database file. Set once at construction time. */
    private final String dbPath;

    /** Application context used for resource and preference access. */
    private final Context context;

    /** Cached underline string reused for verse separator spans. */
    private String underlineCache = "";

    /**
     * Constructor. Initializes the database path and app context.
     *
     * @param context Android context used to resolve the database file path.
     */
    public DBMain(Context context) {
        // Version 1 and the empty onCreate/onUpgrade leave the schema to the copied file. dbPath
        // is the absolute path used to open that file directly, outside the helper.
        super(context, "main.db", null, 1);
        this.context = context.getApplicationContext();
        dbPath = this.context.getDatabasePath("main.db").getPath();
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /**
     * The database is extracted from the APK assets, so no schema is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Database file is extracted from assets; no schema needed
    }

    /**
     * Upgrades are handled manually via version comparison in ensureDatabase().
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ensureDatabase() handles upgrades
    }

    // =========================================================================
    // Database Initialization / Upgrade
    // =========================================================================

    /**
     * Checks if the extracted database can be opened, and if not, extracts it
     * from assets to the default path. Also deletes and re-extracts it if the
     * stored version is older.
     *
     * @return true if the database is ready for use.
     */
    public boolean ensureDatabase(DatabaseCopier.CopyProgressListener progressListener) {
        // isDatabaseUsable deletes the file and returns false while the stored version is below 1.
        // A fresh install, or one whose preferences were cleared, therefore always goes through
        // extraction.
        boolean isDbUsable = isDatabaseUsable();
        boolean isDbReady = false;
        if (isDbUsable) {
            if (1 > getDbVersion()) { // upgraded the app with the newer database
                // delete the previous outer database
                deleteDatabase();
                // extract the new database
                try {
                    // A failure here is dropped without logging and reported as not ready.
                    isDbReady = extractDatabase(progressListener);
                } catch (Exception ignore) {
                    isDbReady = false;
                }
            } else {
                isDbReady = true;
            }
        } else {
            try {
                // Any exception from copying or hashing is logged and turned into false, so the
                // caller never sees the exception.
                isDbReady = extractDatabase(progressListener);
            } catch (Exception e) {
                Log.e("DBMain", e.getMessage(), e);
                isDbReady = false;
            }
        }
        return isDbReady;
    }

    /**
     * Attempts to open the extracted database to check whether it is usable.
     *
     * @return true if the database opened successfully.
     */
    public boolean isDatabaseUsable() {
        // check db version
        if (1 > getDbVersion()) {
            // The version marker is only written after an extraction that passed the hash check. A
            // file without it counts as unverified and is removed before any open.
            deleteDatabase();
            return false; // extract database
        }
        //
        SQLiteDatabase db = null;
        try {
            // The file is opened read-only, so the check never creates an empty file or changes
            // the copied one. A missing or unreadable file raises SQLiteException and leaves db
            // null.
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ignored) {
        }
        //
        if (db != null) {
            db.close();
            return true;
        }
        else
            return false;
    }

    /**
     * Extracts the database from assets to the default database path,
     * then verifies it against the stored hash.
     * If verification fails, the extracted file is deleted.
     *
     * @return true if the extracted database passed hash verification.
     */
    private boolean extractDatabase(DatabaseCopier.CopyProgressListener progressListener) {
        // Default database folder
        String dbFilePath = context.getDatabasePath("a").getPath();
        // getDatabasePath("a") only serves to find the databases folder. Cutting after the last
        // separator keeps that separator, e.g. ".../databases/a" becomes ".../databases/".
        String dbFolder = dbFilePath.substring(0, dbFilePath.lastIndexOf(File.separator) + 1);
        // Copying the database from Assets to dbFolder
        DatabaseCopier.copyDatabase(context, "main.db", dbFolder, progress -> {
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
        });
        // Hash
        File data = context.getDatabasePath("main.db");
        String expectedHash = context.getString(R.string.db_hash);
        // The copied file is checked against the hash stored in resources. On a mismatch it is
        // deleted, so the next start extracts again instead of opening a copy that failed the
        // check.
        boolean hashMatches = HashChecker.verify(expectedHash, data);
        // Version save
        if (hashMatches)
            markDbVersion(); // Save db version into preferences
        else
            deleteDatabase(); // delete if hashTesting failed
        return hashMatches;
    }

    /**
     * Deletes the database file at the default path.
     */
    private void deleteDatabase() {
        File dbData = new File(dbPath);
        if (dbData.exists())
            dbData.delete();
    }

    /**
     * Saves the current database version to SharedPreferences
     * so we can detect upgrades on the next startup.
     */
    private void markDbVersion() {
        // Save the current database version
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The 1 stored here must match the value both checks compare against. If the checks expect
        // more, every start deletes and re-extracts the file.
        mainPrefs.edit().putInt("dbVersion", 1).apply();
    }

    /**
     * Reads the previously saved database version from SharedPreferences.
     *
     * @return The stored db version, or 0 if not set.
     */
    private int getDbVersion() {
        // Get the last stored version of database
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is returned when nothing was stored, and the checks treat that as outdated.
        return mainPrefs.getInt("dbVersion", 0);
    }

    // =========================================================================
    // Text Encoding
    // =========================================================================

    /**
     * Decodes a stored text; stored texts are shifted by 16 code points.
     *
     * @return The decoded text, or "" for null or empty input.
     */
    private static String decodeText(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder builder = new StringBuilder(text);
        for (int i = 0; i < text.length(); i++) {
            // The char cast wraps the shift modulo 65536, and encodeText wraps the other way. So
            // decodeText(encodeText(s)) returns s for every char. A surrogate pair is shifted as
            // two separate units.
            builder.setCharAt(i, (char) (builder.charAt(i) - 16));
        }
        return builder.toString();
    }

    /**
     * Encodes a text into the stored form by shifting each char by 16 code points.
     *
     * @return The encoded text, or "" for null or empty input.
     */
    private static String encodeText(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder builder = new StringBuilder(text);
        for (int i = 0; i < text.length(); i++) {
            builder.setCharAt(i, (char) (builder.charAt(i) + 16));
        }
        return builder.toString();
    }

    /**
     * The whole-word GLOB pattern: the encoded word with a space on each side, where a space is
     * either the plain one padding the stored text or an encoded word space inside it.
     */
    private static String wholeWordPattern(String word) {
        String space = "[ " + SPACE_MARK + "]";
        return "*" + space + encodeText(word) + space + "*";
    }

    // =========================================================================
    // Metadata & Breadcrumb Methods
    // =========================================================================

    /**
     * Fetches the breadcrumb path for a given title ID by walking up the Titles hierarchy.
     * The path is built as "Grandparent > Parent > Title" from root to leaf.
     *
     * @param titleId The title ID to compute the breadcrumb for.
     * @return The breadcrumb path string.
     */
    public String getBreadcrumb(long titleId) {
        // The walk starts at the title and prepends each ancestor until one has Parent_id 0: C
        // under B under A gives "A > B > C". An unknown ID returns "".
        String breadcrumb = "";
        String sql = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor titleRecord = db.rawQuery(sql, new String[]{String.valueOf(titleId)});
        try {
            long parentID = -1;
            if (titleRecord.moveToFirst()) {
                breadcrumb = decodeText(titleRecord.getString(titleRecord.getColumnIndex("Desc")));
                parentID = titleRecord.getLong(titleRecord.getColumnIndex("Parent_id"));
            }
            // loop on its parent(s) if exist
            if (parentID > 0) {
                do {
                    Cursor parentRecord = db.rawQuery(sql, new String[]{String.valueOf(parentID)});
                    try {
                        if (parentRecord.moveToFirst()) {
                            parentID = parentRecord.getLong(parentRecord.getColumnIndex("Parent_id"));
                            breadcrumb = decodeText(parentRecord.getString(parentRecord.getColumnIndex("Desc"))).concat(" > ").concat(breadcrumb);
                        }
                    } finally {
                        parentRecord.close();
                    }
                } while (parentID > 0);
            }
        } finally {
            titleRecord.close(); // don't forget, close the cursor
            // getReadableDatabase returns the helper's shared instance, so closing it here means
            // the next call opens the database again.
            db.close(); // might want to close the database
        }
        return breadcrumb;
    }

    /**
     * Fetches the full breadcrumb for a poem by combining its title path
     * with the poem name: "Title > ... > Name".
     *
     * @param nameId The poem (name) ID.
     * @return The full breadcrumb string.
     */
    public String getNameBreadcrumb(long nameId) {
        // The trail begins as "Title > Name" from the join, then the title's ancestors are
        // prepended the same way.
        String breadcrumb = "";
        String sql = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
        SQLiteDatabase db = getReadableDatabase();
        String nameBreadcrumb = "SELECT Names.Desc AS Name, Titles.Desc AS Title, Titles.Parent_id" +
                " FROM Names JOIN Titles ON Names.Title_id = Titles.ID WHERE Names.ID = ?;";
        Cursor nameRecord = db.rawQuery(nameBreadcrumb, new String[]{String.valueOf(nameId)});
        try {
            long parentID = -1;
            if (nameRecord.moveToFirst()) {
                breadcrumb = decodeText(nameRecord.getString(nameRecord.getColumnIndex("Title"))).concat(" > ").concat(decodeText(nameRecord.getString(nameRecord.getColumnIndex("Name"))));
                parentID = nameRecord.getLong(nameRecord.getColumnIndex("Parent_id"));
            }
            // loop on this parent(s) if exist
            if (parentID > 0) {
                do {
                    Cursor parentRecord = db.rawQuery(sql, new String[]{String.valueOf(parentID)});
                    try {
                        if (parentRecord.moveToFirst()) {
                            parentID = parentRecord.getLong(parentRecord.getColumnIndex("Parent_id"));
                            breadcrumb = decodeText(parentRecord.getString(parentRecord.getColumnIndex("Desc"))).concat(" > ").concat(breadcrumb);
                        }
                    } finally {
                        parentRecord.close();
                    }
                } while (parentID > 0);
            }
        } finally {
            nameRecord.close();
            db.close();
        }
        return breadcrumb;
    }

    /**
     * Same as {@link #getNameBreadcrumb(long)} but on an already open database,
     * which is left open.
     */
    private String queryBreadcrumb(SQLiteDatabase db, long nameId) {
        // db is left open because getPoemPage keeps querying it afterwards.
        String breadcrumb = "";
        String sql = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
        String nameBreadcrumb = "SELECT Names.Desc AS Name, Titles.Desc AS Title, Titles.Parent_id" +
                " FROM Names JOIN Titles ON Names.Title_id = Titles.ID WHERE Names.ID = ?;";
        Cursor nameRecord = db.rawQuery(nameBreadcrumb, new String[]{String.valueOf(nameId)});
        try {
            long parentID = -1;
            if (nameRecord.moveToFirst()) {
                breadcrumb = decodeText(nameRecord.getString(nameRecord.getColumnIndex("Title"))).concat(" > ").concat(decodeText(nameRecord.getString(nameRecord.getColumnIndex("Name"))));
                parentID = nameRecord.getLong(nameRecord.getColumnIndex("Parent_id"));
            }
            // loop on this parent(s) if exist
            if (parentID > 0) {
                do {
                    Cursor parentRecord = db.rawQuery(sql, new String[]{String.valueOf(parentID)});
                    try {
                        if (parentRecord.moveToFirst()) {
                            parentID = parentRecord.getLong(parentRecord.getColumnIndex("Parent_id"));
                            breadcrumb = decodeText(parentRecord.getString(parentRecord.getColumnIndex("Desc"))).concat(" > ").concat(breadcrumb);
                        }
                    } finally {
                        parentRecord.close();
                    }
                } while (parentID > 0);
            }
        } finally {
            nameRecord.close();
        }
        return breadcrumb;
    }

    /**
     * Fetches the title ID of the given poem, or -1 if the poem has no lines.
     */
    private long queryTitleId(SQLiteDatabase db, long nameId) {
        // Joining Lines means a poem without lines gives -1 even when its Names row exists. LIMIT
        // 1 is enough because all lines of a poem share one title.
        String sql = "SELECT Title_id FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? LIMIT 1;";
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(nameId)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches the poet ID of the given poem, or -1 if the poem has no lines.
     */
    private long queryPoetIdForName(SQLiteDatabase db, long nameId) {
        String sql = "SELECT Poet_id FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? LIMIT 1;";
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(nameId)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches the decoded name (Desc) of the given poem, or "" if not found.
     */
    private String queryNameDesc(SQLiteDatabase db, long nameId) {
        Cursor cursor = db.rawQuery("SELECT Desc FROM Names WHERE ID = ? LIMIT 1;", new String[] {String.valueOf(nameId)});
        try {
            return cursor.moveToFirst() ? decodeText(cursor.getString(0)) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches the ID of the next poem under the same title, or -1 if none.
     */
    private long queryNextNameId(SQLiteDatabase db, long titleId, long nameId) {
        // A titleId of -1 matches no row, so a poem without lines has no next or previous poem.
        Cursor cursor = db.rawQuery("SELECT ID FROM Names WHERE Title_id = ? AND ID > ? LIMIT 1;",
                new String[] {String.valueOf(titleId), String.valueOf(nameId)});
        try {
            return cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches the ID of the previous poem under the same title, or -1 if none.
     */
    private long queryPreviousNameId(SQLiteDatabase db, long titleId, long nameId) {
        // Descending order picks the closest lower ID.
        Cursor cursor = db.rawQuery("SELECT ID FROM Names WHERE Title_id = ? AND ID < ? ORDER BY ID DESC LIMIT 1;",
                new String[] {String.valueOf(titleId), String.valueOf(nameId)});
        try {
            return cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    // =========================================================================
    // Poem Display Methods
    // =========================================================================

    /**
     * Fetches the first two lines of a random poem for the image sample.
     * Falls back to the sample text from resources if nothing usable is found.
     *
     * @return A newline-separated string of up to 2 verse lines.
     */
    public String getImageVerseSample() {
        String verseSample = "";
        // The subquery picks one random poem, and the outer query takes at most two of its lines.
        String sql = "SELECT TOrder, Align, Text FROM Lines WHERE Name_id IN (" +
                "SELECT id FROM Names ORDER BY RANDOM() LIMIT 1" +
                ") LIMIT 2;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor queryResult = db.rawQuery(sql, null);
        try {
            if (queryResult.moveToFirst()) {
                do {
                    verseSample = verseSample.concat(decodeText(queryResult.getString(queryResult.getColumnIndex("Text"))).trim()).concat("\n");
                } while (queryResult.moveToNext());
            }
        } finally {
            queryResult.close();
            db.close();
        }
        // Fewer than 4 chars in total falls back to the resource sample. Two empty lines give
        // "\n\n", which has length 2.
        if (verseSample.trim().isEmpty() || verseSample.length() < 4)
            verseSample = context.getString(R.string.image_verse_sample);
        return verseSample;
    }

    /**
     * Fetches a preview of a poem's first lines formatted with alignment spans,
     * suitable for displaying in a small card or preview.
     *
     * @param nameId   The poem (name) ID.
     * @param fontSize The font size for the preview text.
     * @param hintedHeight The available box height; the number of lines is
     *                    calculated from it when > 0, else 16 lines are used.
     * @param hintedWidth The available width in pixels.
     * @return A Spannable with alignment spans.
     */
    public Spannable getPoemPreview(long nameId, float fontSize, float hintedHeight, float hintedWidth) {
        int approximatedCount = 16; // dummy default value
        if (hintedHeight > 0) {
            // measure the height of the available size, rough approach
            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) paint.setTypeface(FontLoader.loadFromResource(context, R.font.vazir));
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float singleHeight = fontMetrics.descent - fontMetrics.ascent;
            // Each line is estimated at 1.25 times the font height. A 40px height in a 500px box
            // gives 500 / 50 = 10 lines. A small box can round to 0, which fetches no lines. The
            // typeface is set only from API 28.
            approximatedCount = (int) Math.round(hintedHeight / (singleHeight * 1.25));
        }
        String sql = "SELECT Text, Align FROM Lines WHERE Name_id = ?" +
                " ORDER BY TOrder LIMIT " + approximatedCount + ";";
        SQLiteDatabase db = getReadableDatabase();
        Cursor dbRecord = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        ArrayList<AlignedLine> linesList = new ArrayList<>();
        try {
            if (dbRecord.moveToFirst()) {
                do {
                    String text = decodeText(dbRecord.getString(dbRecord.getColumnIndex("Text"))).trim();
                    int align = dbRecord.getInt(dbRecord.getColumnIndex("Align"));
                    linesList.add(new AlignedLine(text, align, -1));
                } while (dbRecord.moveToNext());
            }
        } finally {
            dbRecord.close();
            db.close();
        }
        return buildAlignedText(linesList, fontSize, hintedWidth);
    }

    /**
     * Fetches one page of poem lines with alignment, optionally adds verse numbers,
     * separators, bookmark spans and search highlighting, and collects metadata
     * (title ID, poet ID, breadcrumb, prev/next poem IDs).
     *
     * @param nameId       The poem (name) ID.
     * @param bookmarkPos  A line position whose page should be shown, or -1 to use pageNo.
     * @param filterText   An optional search term to highlight; empty/null to skip.
     * @param isHighlight  Passed to the highlighter to allow spaces between matched chars.
     * @param drawNumbers  Whether to insert verse numbers before each verse.
     * @param splitLines   Whether to insert a thin underline between verses.
     * @param alignMode    0 for side-by-side alignment of the verse halves, otherwise centered.
     * @param expWidth     The available text width; lines are stretched only if the widest fits.
     * @param fontSize     The font size.
     * @param pageNo       The desired page index (0-based).
     * @param bookmarksList List of Bookmark objects to mark, or null to skip.
     * @param cancellationToken Token for cooperative query cancellation.
     * @return A {@link LinesSpannableBuilder} containing styled text, offsets,
     *         and navigation metadata.
     */
    public LinesSpannableBuilder getPoemPage(long nameId,
                                             int bookmarkPos,
                                             String filterText,
                                             boolean isHighlight,
                                             boolean drawNumbers,
                                             boolean splitLines,
                                             int alignMode,
                                             int expWidth,
                                             float fontSize,
                                             int pageNo,
                                             ArrayList<Bookmark> bookmarksList,
                                             CancellationSignal cancellationToken) {
        SQLiteDatabase db = getReadableDatabase();
        // Every line's alignment is read once to decide whether the poem is laid out as verse
        // pairs. The list size also gives the poem's total line count.
        ArrayList<PoemLayout.LineInfo> lineInfoList = getLineAlignments(db, nameId);
        boolean alternating = PoemLayout.isAlternating(lineInfoList);
        // Fetch color
        int numberColor = ContextCompat.getColor(context, R.color.textSecondary);
        // maxLength counts all lines of the poem, not just this page, so hasMore and the page
        // count refer to the whole poem.
        int maxLength = lineInfoList.size();
        // Fetch poem data
        int recordMax = getRecordThreshold();
        // a given line position selects its page
        if (bookmarkPos >= 0) {
            // A line position replaces the pageNo passed in. TOrder counts from 1, so TOrder 450
            // at 200 lines per page gives page 2, and TOrder 200, the last line of page 0, page 0.
            pageNo = (bookmarkPos - 1) / recordMax;
        }
        // whether more pages follow this one
        boolean hasMore;
        if (maxLength <= recordMax) {
            hasMore = false; // we have just one page
        } else {
            // Take 450 lines at 200 per page. Page 1 holds lines 200–399, and 450 > 400 means more
            // follow. Page 2 holds 400–449, and 450 > 600 is false.
            hasMore = maxLength > (recordMax * (pageNo + 1));
        }
        // This is SQLite's "LIMIT offset, count" form. Page 2 at 200 per page gives "400, 200".
        String limit = String.valueOf(pageNo * recordMax).concat(", ").concat(String.valueOf(recordMax));
        String sql = "SELECT Text, TOrder, Align FROM Lines WHERE Name_id = ?" +
                " ORDER BY TOrder LIMIT " + limit + ";";
        Cursor queryResult = db.rawQuery(sql, new String[] {String.valueOf(nameId)}, cancellationToken);
        SpannableStringBuilder linesHolder = new SpannableStringBuilder();
        // orderLen is the row count of this page only, so the arrays are indexed by line within
        // the page.
        int orderLen = queryResult.getCount();
        // text offsets and orders
        float[] widthArray = new float[orderLen];
        int[] verseOffset = new int[orderLen];
        int[] verseTOrder = new int[orderLen];
        // measuring the space text width
        float spaceWidth = measureTextWidth(" ", fontSize);
        //
        float maxWidth = 0; // 0 is mainly important
        // The first pass measures every trimmed line of the page, so the widest is known before
        // any line is stretched. widthArray follows the same cursor order as the second pass.
        if (alternating && queryResult.moveToFirst()) {
            // measure the lines
            int count = 0;
            do {
                float w = measureTextWidth(decodeText(queryResult.getString(0)).trim(), fontSize);
                maxWidth = Math.max(w, maxWidth);
                widthArray[count++] = w;
            } while (queryResult.moveToNext());
        }
        //
        if (queryResult.moveToFirst()) {
            // verse number baseline
            int verseNumberIndex = recordMax / 2 * pageNo;
            // Verses before this page count as half its lines: page 2 at 200 lines starts after
            // verse 200, so its first complete verse is 201. linesIndex tracks the pair state. A
            // first half (0) resets it to "0" and a second half (1) appends "1", so "01" means a
            // second half came right after a first half.
            String linesIndex = ""; // "01" once a verse has both halves
            int verseStart = 0;
            int count = 0;
            do {
                // A cancelled token stops the loop. The arrays keep zeros for rows never reached.
                if (cancellationToken != null && cancellationToken.isCanceled())
                    break;
                // spanStart is taken before appending. Spans cover only the text, not the newline,
                // and the last row gets no newline.
                int spanStart = linesHolder.length();
                String currentLine = decodeText(queryResult.getString(0)).trim();
                linesHolder.append(currentLine).append(queryResult.isLast() ? "" : "\n");
                int align = queryResult.getInt(2);
                switch (align) {
                    case 0: {
                        // set alignment partial verse right
                        linesHolder.setSpan(new AlignmentSpan.Standard(alignMode == 0 ? ALIGN_NORMAL : ALIGN_CENTER),
                                spanStart,
                                spanStart + currentLine.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // A first half opens a new verse and records where its number will be
                        // inserted later.
                        linesIndex = "0";
                        // keep the record verse start position
                        verseStart = spanStart;
                        break;
                    }
                    case 1: {
                        // set alignment partial verse left
                        linesHolder.setSpan(new AlignmentSpan.Standard(alignMode == 0 ? ALIGN_OPPOSITE : ALIGN_CENTER),
                                spanStart,
                                spanStart + currentLine.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // A second half with no first half before it makes "1" or "011", so no
                        // number is drawn. verseNumberIndex still advances.
                        linesIndex = linesIndex.concat("1");
                        // count verse number
                        verseNumberIndex++;
                        break;
                    }
                    default:
                        linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_CENTER),
                                spanStart,
                                spanStart + currentLine.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Fit text width
                if (isFitWidthEnabled() && alternating && maxWidth <= expWidth) {
                    // Stretching needs three things: the preference, a verse-pair layout, and the
                    // widest line fitting expWidth. Every line is then widened to the widest line,
                    // not to expWidth.
                    justifySpaces(currentLine, widthArray[count], linesHolder, spanStart, maxWidth, spaceWidth);
                }
                // store this record tOrder for further information
                int tOrder = queryResult.getInt(1);
                // apply bookmarking
                if (bookmarksList != null && bookmarksList.size() > 0) {
                    // Bookmarks are matched by TOrder. Their start and end are offsets inside this
                    // line and are added to spanStart.
                    ArrayList<Bookmark> bookmarks = filterByTOrder(bookmarksList, tOrder);
                    if (bookmarks != null && bookmarks.size() > 0) {
                        for (Bookmark bk : bookmarks) {
                            appendMarkSpan(linesHolder, spanStart, bk);
                        }
                    }
                }
                // Insert the verse number, and separating line once the verse is complete
                if ("01".equalsIgnoreCase(linesIndex)) {
                    if (drawNumbers) {
                        // The number goes in at verseStart, before the first half.
                        // SpannableStringBuilder.insert moves the spans already set on the verse,
                        // so they stay on their text.
                        int before = linesHolder.length();
                        appendVerseNumber(linesHolder, verseNumberIndex, verseStart, numberColor);
                        // The ends already recorded for this verse move with the inserted number.
                        for (int k = count - 1; k >= 0 && verseOffset[k] > verseStart; k--)
                            verseOffset[k] += linesHolder.length() - before;
                    }
                    if (splitLines) {
                        // No separator is added after the last row of the page.
                        if (!queryResult.isLast())
                            appendUnderline(linesHolder, maxWidth);
                    }
                }
                // record the offset of the end of this line for later uses (selection board)
                verseOffset[count] = linesHolder.length();
                verseTOrder[count++] = tOrder;
            } while (queryResult.moveToNext());
        }
        // Only the cursor is closed here. The database stays open for the metadata queries below
        // and is closed at the end.
        queryResult.close();
        // Search & highlighting
        if (filterText != null && filterText.trim().length() > 0) {
            // Highlighting runs on the finished text, so match positions include inserted numbers
            // and separators. The new builder copies the existing spans.
            linesHolder = new SpannableStringBuilder(
                    highlightMatches(linesHolder,
                            filterText.trim(),
                            false,
                            isHighlight)
            );
        }
        // Return results
        LinesSpannableBuilder builder = new LinesSpannableBuilder();
        builder.setText(linesHolder);
        // Save other data
        builder.setTitleId(queryTitleId(db, nameId));
        builder.setPoetId(queryPoetIdForName(db, nameId));
        builder.setBreadcrumb(queryBreadcrumb(db, nameId));
        builder.setNameDesc(queryNameDesc(db, nameId));
        builder.setNextNameId(queryNextNameId(db, builder.getTitleId(), nameId));
        builder.setPrevNameId(queryPreviousNameId(db, builder.getTitleId(), nameId));
        builder.setPageIndex(pageNo);
        // This is a ceiling division: 450 lines at 200 per page give 2 + 1 = 3 pages. A poem
        // without lines gives 0.
        int pageCount = maxLength / recordMax + (maxLength % recordMax != 0 ? 1 : 0);
        builder.setPageCount(pageCount);
        builder.setHasNextPage(hasMore);
        builder.setLineEnds(verseOffset);
        builder.setTOrders(verseTOrder);
        //
        db.close();
        return builder;
    }

    /**
     * Fetches the alignment of every line of a poem as a list of
     * {@link PoemLayout.LineInfo} objects with empty text.
     *
     * @param db     An open readable SQLiteDatabase instance.
     * @param nameId The poem (name) ID.
     * @return A list of LineInfo objects representing every line of the poem.
     */
    public ArrayList<PoemLayout.LineInfo> getLineAlignments(SQLiteDatabase db, long nameId) {
        ArrayList<PoemLayout.LineInfo> list = new ArrayList<>();
        // Only Align is read, so each LineInfo has empty text and zero sizes. The caller owns db
        // and closes it.
        Cursor c = db.rawQuery("SELECT Align FROM Lines WHERE Name_id = ? ORDER BY TOrder;", new String[]{String.valueOf(nameId)});
        try {
            if (c.moveToFirst()) {
                do {
                    list.add(new PoemLayout.LineInfo("", 0f, 0f, c.getInt(0)));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Fetches the poem lines covered by the user's text selection.
     * Digits, brackets, new lines and underscores are removed by
     * {@link AppUtils#removeChars} on both sides before locating the selection.
     *
     * @param nameId            The poem (name) ID.
     * @param selectedText      The selected text; null or empty returns all lines.
     * @param cancellationToken Token for cooperative query cancellation.
     * @return A list of LineInfo objects for the selected lines only.
     */
    public ArrayList<PoemLayout.LineInfo> getSelectedLinesText(long nameId,
                                                               String selectedText,
                                                               CancellationSignal cancellationToken) {
        ArrayList<PoemLayout.LineInfo> selectedLines = new ArrayList<>();
        ArrayList<LineSegment> segments = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // get the lines
        String sql = "SELECT Text, Align FROM Lines WHERE Name_id = ? ORDER BY TOrder;";
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(nameId)}, cancellationToken);
        // The same separator set is applied to every line and to the selection, so both sides are
        // stripped alike before positions are compared.
        String separator = "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9( (\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)\n".concat("_");
        String targetText = "";
        try {
            if (c.moveToFirst()) {
                int lineIndex = 0;
                int start = 0;
                int align;
                do {
                    if (cancellationToken != null && cancellationToken.isCanceled())
                        break;
                    String txt = decodeText(c.getString(0)).trim();
                    align = c.getInt(1);
                    // add lines to lines list
                    selectedLines.add(new PoemLayout.LineInfo(txt, 0f, 0f, align));
                    // selectedLines keeps the whole text. Only the stripped text goes into
                    // targetText and the segments.
                    txt = AppUtils.removeChars(txt, separator);
                    // keep the text of all lines
                    targetText = targetText.concat(txt);
                    // save the end position
                    int end = start + txt.length();
                    // keep the text, align, index, start, length and end of line
                    segments.add(new LineSegment(txt,
                            align,
                            lineIndex,
                            start,
                            txt.length(),
                            end));
                    // Lines are joined with no separator, so the segments are contiguous: lengths
                    // 10 and 12 give [0,10) and [10,22).
                    lineIndex++;
                    start = end;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        // extracting lines
        if (selectedText != null && !selectedText.trim().isEmpty()) {
            try {
                selectedText = AppUtils.removeChars(selectedText, separator);
                // A selection equal to the whole stripped text returns every line without searching.
                // The comparison ignores case.
                if (selectedText.equalsIgnoreCase(targetText)) return selectedLines; // no selection needed
                // extracting using begin and ending
                int selectionStart = targetText.indexOf(selectedText);
                int selectionEnd = selectionStart + selectedText.length();
                int firstLine = -1;
                int lineEnd = -1;
                //
                for (int i = 0; i < segments.size(); i++) {
                    LineSegment line = segments.get(i);
                    // try to find the position of the first line by its start char position
                    if (selectionStart >= line.getStart() && selectionStart < line.getEnd() && firstLine == -1) {
                        firstLine = i;
                    }
                    // try to find the position of the end of the last line by its end char position
                    if (selectionEnd > line.getStart() && selectionEnd <= line.getEnd()) {
                        lineEnd = i + 1;
                        break;
                    }
                }
                // Removing
                selectedLines.subList(lineEnd, selectedLines.size()).clear(); // from End of the last line to its last
                selectedLines.subList(0, firstLine).clear(); // from first to start of the first selected line
            } catch (Exception ex) {
                throw new RuntimeException("DBMain, getLinesText, text selection extraction failed!\n" + ex.getMessage());
            }
        }
        // return the selected lines if all is ok
        return selectedLines;
    }

    /**
     * Fetches a random poem that has between 4 and 14 verse lines.
     *
     * @return The name ID of a randomly selected poem, or -1 if none found.
     */
    public long getRandomPoemId() {
        long nameID = -1;
        SQLiteDatabase db = getReadableDatabase();
        // Only half-verse lines (Align 0 or 1) are counted, and both bounds are inclusive. SQLite
        // accepts the Count alias inside WHERE.
        Cursor queryResult = db.rawQuery("SELECT ID," +
                " (SELECT COUNT(TOrder) FROM Lines WHERE Align IN (0,1) AND Name_id = n.ID) AS Count" +
                " FROM Names n" +
                " WHERE Count BETWEEN 4 AND 14" +
                " ORDER BY RANDOM() LIMIT 1;", null);
        try {
            if (queryResult.moveToFirst()) {
                nameID = queryResult.getLong(0);
            }

        } finally {
            queryResult.close();
            db.close();
        }
        return nameID;
    }

    // =========================================================================
    // Navigation & Browse Methods
    // =========================================================================

    /**
     * Fetches all top-level (root) titles (Parent_id = 0) as PoetItem objects.
     *
     * @return List of top-level titles.
     */
    public ArrayList<PoetItem> getTopTitles() {
        ArrayList<PoetItem> poetItems = new ArrayList<>();
        String sql = "SELECT ID, Desc FROM Titles WHERE Parent_id = 0 ORDER BY ID;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor topTitles = db.rawQuery(sql, null);
        try {
            if (topTitles.moveToFirst()) {
                do {
                    poetItems.add(new PoetItem(topTitles.getLong(0), decodeText(topTitles.getString(1))));
                } while (topTitles.moveToNext());
            }
        } finally {
            topTitles.close();
            db.close();
        }
        return poetItems;
    }

    /**
     * Fetches the first top-level title ID (Parent_id = 0), the poet of a single-poet build.
     *
     * @return The ID of the first top-level title, or -1 if none found.
     */
    public long getPoetId() {
        String sql = "SELECT ID FROM Titles WHERE Parent_id = 0;";
        long result = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor dbResult = db.rawQuery(sql, null);
        try {
            if (dbResult.moveToFirst()) result = dbResult.getLong(0);
        } finally {
            dbResult.close();
            db.close();
        }
        return result;
    }

    /**
     * Fetches top-level titles as checked CheckablePoet objects.
     *
     * @return List of top-level title items.
     */
    public ArrayList<CheckablePoet> getTopTitleItems() {
        ArrayList<CheckablePoet> titles = new ArrayList<>();
        String sql = "SELECT ID, Desc FROM Titles WHERE Parent_id = 0 ORDER BY ID;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor topTitles = db.rawQuery(sql, null);
        try {
            if (topTitles.moveToFirst()) {
                do {
                    titles.add(new CheckablePoet(topTitles.getLong(0), decodeText(topTitles.getString(1)), true));
                } while (topTitles.moveToNext());
            }
        } finally {
            topTitles.close();
            db.close();
        }
        return titles;
    }

    /**
     * Checks whether the given title has any child titles.
     *
     * @param titleId The parent title ID.
     * @return true if at least one child title exists.
     */
    public boolean hasChildTitles(Long titleId) {
        boolean hasChildren = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(ID) FROM Titles WHERE Parent_id = ?;", new String[] {String.valueOf(titleId)});
        try {
            // COUNT always returns exactly one row, so the loop runs once.
            if (c.moveToFirst()) {
                do {
                    hasChildren = c.getInt(0) > 0;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return hasChildren;
    }

    /**
     * Fetches all child titles and direct child names of a given parent title,
     * merged into a single sorted list. Each entry carries whether it is a poem
     * (name) or has sub-titles, and a localized item count.
     *
     * @param parentID The parent title ID.
     * @return List of child titles and names, ordered by their first name ID.
     */
    public ArrayList<TitleItem> getChildren(long parentID) {
        ArrayList<TitleItem> children = new ArrayList<>();
        // Sub-titles and the title's own poems are merged with UNION ALL and sorted by FirstID. A
        // sub-title sorts by the ID its name subquery returns and a poem by its own ID, so the two
        // interleave in name-ID order. A sub-title with no poems has a NULL FirstID, which SQLite
        // sorts first. Both ? bind parentID.
        String sql = "SELECT ID, Desc, (SELECT COUNT(ID) FROM Titles WHERE Parent_id = t.id) AS ChildCount, " +
                "(SELECT COUNT(ID) FROM Names WHERE Title_id = t.id) AS NameCount, " +
                "(SELECT ID FROM Names WHERE Title_id = t.id) AS FirstID, 'Titles' AS Source FROM Titles t" +
                " WHERE Parent_id = ? UNION ALL " +
                "SELECT ID, Desc, 0 AS ChildCount, " +
                "(SELECT COUNT(ID) FROM Names WHERE Title_id = n.id) AS NameCount, " +
                "n.ID AS FirstID, 'Names' AS Source FROM Names n" +
                " WHERE Title_id = ? ORDER BY FirstID, ID;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor dbResult = db.rawQuery(sql, new String[] {String.valueOf(parentID), String.valueOf(parentID)});
        try {
            if (dbResult.moveToFirst()) {
                do {
                    int childCount = dbResult.getInt(dbResult.getColumnIndex("ChildCount"));
                    int nameCount = dbResult.getInt(dbResult.getColumnIndex("NameCount"));
                    int recordsCount = childCount + nameCount;
                    // An entry with nothing under it still shows a count of 1.
                    if (recordsCount == 0) recordsCount = 1; // give me something to show
                    String info = "(".concat(AppUtils.toLocalDigits(String.valueOf(recordsCount))).concat(" \u0645\u0648\u0631\u062f)");
                    // Source tells the two row kinds apart. True marks a poem row, whose
                    // ChildCount is always 0.
                    boolean isPoem = dbResult.getString(dbResult.getColumnIndex("Source")).equalsIgnoreCase("Names");
                    children.add(new BrowseItem(
                            dbResult.getLong(0),
                            decodeText(dbResult.getString(dbResult.getColumnIndex("Desc"))),
                            dbResult.getInt(dbResult.getColumnIndex("ChildCount")) > 0,
                            info,
                            isPoem));
                } while (dbResult.moveToNext());
            }
        } finally {
            dbResult.close();
            db.close();
        }
        return children;
    }

    /**
     * Fetches the poems of a title with a short preview of their first line
     * and their line count.
     *
     * @param titleId The title ID.
     * @return List of poems ordered by ID.
     */
    public ArrayList<NameItem> getNames(long titleId) {
        ArrayList<NameItem> names = new ArrayList<>();
        // LEFT JOIN keeps poems without lines: Cnt is 0 and Text is NULL, which decodes to "" and
        // gets no preview. MIN(TOrder) is the only min/max aggregate, so SQLite takes the bare
        // Text from the row with the smallest TOrder, the first line. SUBSTR keeps 150 chars, and
        // the encoding is one stored char per decoded char, so the cut length holds after
        // decoding.
        String sql = "SELECT ID, Desc, SUBSTR(Text, 1, 150) AS Text, COUNT(Name_id) AS Cnt, MIN(TOrder)," +
                " CASE WHEN (LENGTH(Text) > 150) THEN 1 ELSE 0 END AS LC" +
                " FROM Names LEFT JOIN Lines ON Names.ID = Lines.Name_id" +
                " WHERE Title_id = ? GROUP BY Names.ID ORDER BY Names.ID;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor dbResult = db.rawQuery(sql, new String[] {String.valueOf(titleId)});
        try {
            if (dbResult.moveToFirst()) {
                do {
                    // LC flags first lines longer than 150 chars: a 180-char line shows 150 chars
                    // and an ellipsis.
                    boolean isCut = dbResult.getInt(dbResult.getColumnIndex("LC")) == 1;
                    String text = decodeText(dbResult.getString(dbResult.getColumnIndex("Text")));
                    String preview = "";
                    if (!text.isEmpty()) {
                        // add an ellipsis when the first line was cut
                        preview = "(" + text.concat(isCut ? "\u2026" : "") + ")";
                    }
                    names.add(new NameItem(dbResult.getLong(0),
                            decodeText(dbResult.getString(dbResult.getColumnIndex("Desc"))),
                            preview,
                            dbResult.getInt(dbResult.getColumnIndex("Cnt"))));
                } while (dbResult.moveToNext());
            }
        } finally {
            dbResult.close();
            db.close();
        }
        return names;
    }

    /**
     * Fetches all top-level poet items, in ID order or in the order given by a
     * CASE clause, with their bookmark, star and note counts.
     *
     * @param currentOrder The WHEN...THEN part of an ORDER BY CASE clause, or empty.
     * @return List of poets with full details.
     */
    public ArrayList<Poet> getPoetsList(String currentOrder) {
        ArrayList<Poet> poets = new ArrayList<>();
        // The GROUP_CONCAT separator is encoded like the stored Desc values, so decoding the whole
        // concatenation decodes the separator too. Titles without children give NULL, which
        // decodes as "".
        String sql = "SELECT ID, Poet_id, Desc, " +
                "(SELECT GROUP_CONCAT(Desc, '"+ encodeText("\u060c ") +"') FROM Titles " +
                "WHERE Parent_ID = t.ID) AS TitleNames " +
                "FROM Titles t WHERE Parent_id = 0 ";
        // currentOrder is spliced into the SQL as the WHEN...THEN part, as buildCaseWhen produces.
        // IDs it leaves out get NULL from CASE, which SQLite sorts first.
        if (currentOrder.trim().isEmpty())
            sql = sql.concat(" ORDER BY ID;");
        else
            sql = sql.concat(" ORDER BY CASE ID ").concat(currentOrder).concat(" END;");
        SQLiteDatabase db = getReadableDatabase();
        Cursor titleRecord = db.rawQuery(sql, null);
        try {
            ArrayList<Long> bookmarkPoetIds;
            ArrayList<Long> starPoetIds;
            ArrayList<Long> notePoetIds;
            // get bookmarked records to show number of bookmarks
            BookmarkDatabase bookmarkDB = new BookmarkDatabase(context);
            try {
                bookmarkPoetIds = bookmarkDB.getBookmarkPoetIds(); // poet ids of the bookmark items
                // get starred records to show number of starred items
                starPoetIds = bookmarkDB.getStarPoetIds(); // poet ids of the starred items
                // get note records
                notePoetIds = bookmarkDB.getNotePoetIds();
            } finally {
                bookmarkDB.close();
            }
            // generating the result
            if (titleRecord.moveToFirst()) {
                do {
                    poets.add(new Poet(
                            titleRecord.getLong(0), // Title ID
                            titleRecord.getLong(titleRecord.getColumnIndex("Poet_id")), // Poet ID
                            decodeText(titleRecord.getString(titleRecord.getColumnIndex("Desc"))), // Poet Desc
                            decodeText(titleRecord.getString(titleRecord.getColumnIndex("TitleNames"))), // Title Names
                            Collections.frequency(bookmarkPoetIds, titleRecord.getLong(titleRecord.getColumnIndex("Poet_id"))), // its bookmarks
                            Collections.frequency(starPoetIds, titleRecord.getLong(titleRecord.getColumnIndex("Poet_id"))), // its stars
                            Collections.frequency(notePoetIds, titleRecord.getLong(titleRecord.getColumnIndex("Poet_id"))) // its notes
                    ));
                } while (titleRecord.moveToNext());
            }
        } finally {
            titleRecord.close();
            db.close();
        }
        return poets;
    }

    /**
     * Fetches a random name (poem) ID from the entire Names table.
     *
     * @return A randomly selected poem ID, or -1 if none found.
     */
    public long getRandomNameId() {
        long poemID = -1;
        String sql = "SELECT ID FROM Names ORDER BY RANDOM() LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor titleRecords = db.rawQuery(sql, null);
        try {
            if (titleRecords.moveToFirst()) poemID = titleRecords.getLong(0);
        } finally {
            titleRecords.close();
            db.close();
        }
        return poemID;
    }

    /**
     * Fetches a random name (poem) ID from a specific set of poets.
     * If the poetsIDs string is null or empty, picks from all names.
     *
     * @param poetsIDs SQL-formatted string of poet IDs ("(1, 2, 3)").
     * @return A randomly selected poem ID, or -1 if none found.
     */
    public long getRandomNameIdForPoets(String poetsIDs) {
        long poemID = -1;
        // poetsIDs is spliced in as it is and must be a parenthesized list such as "(1, 2, 3)". No
        // space follows it, so it must end with ")" for "ORDER BY" to parse.
        String sql = "SELECT Names.ID FROM Names" +
                " JOIN Titles ON Names.Title_id = Titles.ID" +
                " JOIN Poets ON Titles.Poet_id = Poets.ID " +
                ((poetsIDs != null && !poetsIDs.trim().isEmpty()) ? " WHERE Poets.Title_id IN ".concat(poetsIDs) : "") +
                "ORDER BY RANDOM()" + " LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor titleRecords = db.rawQuery(sql, null);
        try {
            if (titleRecords.moveToFirst())
                poemID = titleRecords.getLong(0);
        } finally {
            titleRecords.close();
            db.close();
        }
        return poemID;
    }

    // =========================================================================
    // Poem Info Methods
    // =========================================================================

    /**
     * Fetches the first line of a poem.
     *
     * @param nameID The poem (name) ID.
     * @return The trimmed first line, or "" if not found.
     */
    public String getFirstLineText(long nameID) {
        String sql = "SELECT Text FROM Lines " +
                "WHERE Name_id = ? ORDER BY TOrder LIMIT 1;";
        SQLiteDatabase db =  getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(nameID)});
        try {
            return c.moveToFirst() ? decodeText(c.getString(0)).trim() : "";
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Fetches the poet ID that a given poem belongs to. A note linked to the poem keeps it as
     * its name order, which groups the notes by poet.
     *
     * @param nameId The poem (name) ID.
     * @return The poet ID, or -1 if not found.
     */
    public long getNameOrder(long nameId) {
        String sql = "SELECT Poet_id FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? LIMIT 1;";
        long result = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(nameId)});
        try {
            if (cursor.moveToFirst()) result = cursor.getLong(0);
        } finally {
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Fetches the title shown above a poem outside the app (the widget): its full breadcrumb.
     *
     * @param nameId The poem (name) ID.
     * @return "Title > ... > Name", or "" if not found.
     */
    public String getPoemTitle(long nameId) {
        return getNameBreadcrumb(nameId);
    }

    // =========================================================================
    // Search Methods
    // =========================================================================

    /**
     * Searches poem lines in the Lines table for a given text pattern
     * according to the specified search type, using GLOB matching.
     *
     * <ul>
     *   <li>SEARCH_TYPE_NORMAL: GLOB '*text*'.</li>
     *   <li>SEARCH_TYPE_START / SEARCH_TYPE_END: GLOB 'text*' / '*text'.</li>
     *   <li>SEARCH_TYPE_WHOLE_WORD: GLOB '* text *' on the space-padded line.</li>
     *   <li>SEARCH_TYPE_MANY_WORDS: GLOB with hyphens replaced by '*'.</li>
     *   <li>SEARCH_TYPE_MANY_WORDS_SINGLE_POEM: Concatenates all lines
     *       of each poem (GROUP_CONCAT) and applies GLOB to the whole
     *       poem text using HAVING.</li>
     * </ul>
     *
     * @param searchType   One of the SEARCH_TYPE_* constants.
     * @param poetsIDs     A SQL-formatted poet-IDs string for scoping, or null / "" for all.
     * @param searchString The raw search text.
     * @param removeSpaces Whether to ignore word spaces while matching.
     * @param cancellationToken Token for cooperative query cancellation.
     * @return A list of search results (SEARCH_REFERENCE entries).
     */
    public ArrayList<SearchResult> searchLines(final String searchType,
                                               final String poetsIDs,
                                               String searchString,
                                               final boolean removeSpaces,
                                               CancellationSignal cancellationToken) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();
        if (searchString == null || searchString.isEmpty())
            return searchResults;
        // check poets first part of sql
        String sql = "SELECT Name_id, COUNT(Name_id) AS Cnt, Poets.Name AS Poet," +
                " Titles.Desc AS Title, Names.Desc as Name, Text, TOrder FROM Lines" +
                " JOIN Names on Lines.Name_id = Names.ID" +
                " JOIN Titles ON Names.Title_id = Titles.id" +
                " JOIN Poets ON Titles.Poet_id = Poets.id" +
                " WHERE ";
        // poet's selected criteria
        String poetsCriteria = (poetsIDs == null || poetsIDs.isEmpty() ?
                "" : " Poets.Title_id IN ".concat(poetsIDs).concat(" AND "));
        // The poet filter ends with " AND " because the match condition always follows it.
        sql += poetsCriteria;
        // Word spaces removed
        String searchPattern = searchString;
        if (removeSpaces) searchPattern = searchString.replace(" ", "");
        // Search type
        String column;
        String[] selectionArgs;
        if (SEARCH_TYPE_NORMAL.equals(searchType)) {
            // Stored text is encoded, so REPLACE and the pattern both work on encoded forms.
            // SPACE_MARK is the encoded space: ' ' (0x20) becomes '0' (0x30), so the literal
            // inlined into the SQL holds no quote.
            sql += removeSpaces ? " REPLACE(Text, '" + SPACE_MARK + "', '') GLOB ? " : " Text GLOB ? ";
            // GROUP BY gives one row per poem. Cnt is its number of matching lines, and Text and
            // TOrder come from one of those lines.
            sql += " GROUP BY Name_id ORDER BY Name_id, TOrder ".concat(getSearchLimitClause());
            // The search text is encoded before the '*' wildcards are added. The wildcards
            // therefore stay GLOB syntax while the text is compared with the stored, shifted
            // characters.
            selectionArgs = new String[]{"*" + encodeText(searchPattern) + "*"};
            column = "Text";
        }
        else if (SEARCH_TYPE_START.equals(searchType)) {
            sql += removeSpaces ? " REPLACE(Text, '" + SPACE_MARK + "', '') GLOB ? " : " Text GLOB ? ";
            sql += " GROUP BY Name_id ORDER BY Name_id, TOrder ".concat(getSearchLimitClause());
            selectionArgs = new String[]{encodeText(searchPattern) + "*"};
            column = "Text";
        }
        else if (SEARCH_TYPE_END.equals(searchType)) {
            sql += removeSpaces ? " REPLACE(Text, '" + SPACE_MARK + "', '') GLOB ? " : " Text GLOB ? ";
            sql += " GROUP BY Name_id ORDER BY Name_id, TOrder ".concat(getSearchLimitClause());
            selectionArgs = new String[]{"*" + encodeText(searchPattern)};
            column = "Text";
        }
        else if (SEARCH_TYPE_WHOLE_WORD.equals(searchType)) {
            sql += removeSpaces ? " (' ' || REPLACE(Text, '" + SPACE_MARK + "', '') || ' ') GLOB ? " : " (' ' || Text || ' ') GLOB ? ";
            sql += " GROUP BY Name_id ORDER BY Name_id," +
                    " TOrder ".concat(getSearchLimitClause());
            selectionArgs = new String[]{wholeWordPattern(removeSpaces ? searchString.replace(" ", "") : searchString)};
            column = "Text";
        }
        else if (SEARCH_TYPE_MANY_WORDS.equals(searchType)) {
            sql += removeSpaces ? " REPLACE(Text, '" + SPACE_MARK + "', '') GLOB ? " : " Text GLOB ? ";
            sql += " GROUP BY Name_id ORDER BY Name_id, TOrder ".concat(getSearchLimitClause());
            // The hyphen is replaced after encoding, so it is the encoded hyphen that has to be
            // found: '-' (0x2D) is stored as '=' (0x3D). "ab-cd" becomes "*enc(ab)*enc(cd)*". That
            // pattern matches a line holding both parts in that order.
            selectionArgs = new String[]{"*" + encodeText(searchPattern).replace(encodeText("-").charAt(0), '*') + "*"}; // notice you must use char
            column = "Text";
        }
        else if (SEARCH_TYPE_MANY_WORDS_SINGLE_POEM.equals(searchType)) {
            // This type rebuilds the whole query. The poet filter is therefore a WHERE here, not
            // the " AND " prefix added above.
            String poetsFilter = (poetsIDs != null && !poetsIDs.isEmpty() ?
                    "WHERE Poets.Title_id IN ".concat(poetsIDs).concat(" ") : "");
            // Each poem's lines are joined with the encoded space, and HAVING tests the pattern on
            // the joined text, so the words may sit on different lines. Cnt and TOrder are fixed
            // at 1 here.
            sql = "SELECT Name_id, 1 AS Cnt, Poets.Name AS Poet," +
                    " Titles.Desc AS Title, Names.Desc as Name, GROUP_CONCAT(Text, '" + SPACE_MARK + "') AS AllText," +
                    " 1 AS TOrder FROM Lines" +
                    " JOIN Names on Lines.Name_id = Names.ID" +
                    " JOIN Titles ON Names.Title_id = Titles.id" +
                    " JOIN Poets ON Titles.Poet_id = Poets.id " + poetsFilter +
                    "GROUP BY Name_id HAVING ";
            sql += removeSpaces ? " REPLACE(AllText, '"+SPACE_MARK+"', '') GLOB ? " : " AllText GLOB ? ";
            sql += " ORDER BY Name_id " + getSearchLimitClause();
            selectionArgs = new String[]{"*" + encodeText(searchPattern).replace(encodeText("-").charAt(0), '*') + "*"};
            column = "AllText";
        } else {
            return searchResults; // empty for unknown search type
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor dbResult = db.rawQuery(sql, selectionArgs, cancellationToken);
        try {
            if (dbResult.moveToFirst()) {
                do {
                    if (cancellationToken != null && cancellationToken.isCanceled())
                        break;
                    // fetch records
                    String breadcrumb = decodeText(dbResult.getString(dbResult.getColumnIndex("Poet")))
                            .concat(" - ")
                            .concat(decodeText(dbResult.getString(dbResult.getColumnIndex("Title")))).concat(" - ");
                    breadcrumb += decodeText(dbResult.getString(dbResult.getColumnIndex("Name")));
                    String text = decodeText(dbResult.getString(dbResult.getColumnIndex(column)));
                    int cnt;
                    // For whole-poem matches Cnt is always 1, so the count is taken again from the
                    // decoded text, word by word.
                    if ("AllText".equalsIgnoreCase(column))
                        cnt = countOccurrences(text, searchString);
                    else
                        cnt = dbResult.getInt(dbResult.getColumnIndex("Cnt")); // matched count
                    // A count of 1 or less shows as an empty string. The excerpt is cut around the
                    // plain, unencoded search text, matching the decoded line.
                    searchResults.add(new SearchResult(SEARCH_REFERENCE,
                            dbResult.getLong(dbResult.getColumnIndex("Name_id")), // Name_id
                            cnt > 1 ? AppUtils.toLocalDigits(String.valueOf(cnt)) : "", // matched count
                            excerptAroundMatch(text, searchString),
                            breadcrumb,
                            dbResult.getInt(dbResult.getColumnIndex("TOrder"))));
                } while (dbResult.moveToNext());
            }
        } finally {
            dbResult.close();
            db.close();
        }
        return searchResults;
    }

    /**
     * Searches poem names (Desc field of the Names table) by text pattern.
     * Supports the same search types as {@link #searchLines} except SEARCH_TYPE_END;
     * SEARCH_TYPE_MANY_WORDS_SINGLE_POEM is handled like SEARCH_TYPE_MANY_WORDS.
     *
     * @param searchType    One of the SEARCH_TYPE_* constants.
     * @param poetsIDs      A SQL-formatted poet-IDs string for scoping, or null / "" for all.
     * @param searchString  The raw search text.
     * @param wordSpaceRemoved Whether to ignore word spaces while matching.
     * @param cancellationToken Token for cooperative query cancellation.
     * @return A list of search results (SEARCH_NAME entries).
     */
    public ArrayList<SearchResult> searchNames(final String searchType,
                                               final String poetsIDs,
                                               String searchString,
                                               final boolean wordSpaceRemoved,
                                               CancellationSignal cancellationToken) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();
        if (searchString == null || searchString.isEmpty())
            return searchResults;
        // check poets first part of sql
        String sql = "SELECT Names.ID, Poets.Name AS Poet," +
                " Names.Desc" +
                " FROM Names" +
                " JOIN Titles ON Names.Title_id = Titles.id" +
                " JOIN Poets ON Titles.Poet_id = Poets.id" +
                " WHERE ";
        // poet's selected criteria
        String poetsCriteria = (poetsIDs == null || poetsIDs.isEmpty() ?
                "" : " Poets.Title_id IN ".concat(poetsIDs).concat(" AND "));
        sql += poetsCriteria;
        // Word spaces removed
        String searchPattern = searchString;
        if (wordSpaceRemoved) searchPattern = searchString.replace(" ", "");
        // Search type
        String[] selectionArgs;
        if (SEARCH_TYPE_NORMAL.equals(searchType)) {
            sql += wordSpaceRemoved ? " REPLACE(Names.Desc, '" + SPACE_MARK + "', '') GLOB ? " : " Names.Desc GLOB ? ";
            sql += " ORDER BY Names.ID "+getSearchLimitClause();
            selectionArgs = new String[]{"*" + encodeText(searchPattern) + "*"};
        }
        else if (SEARCH_TYPE_START.equals(searchType)) {
            sql += wordSpaceRemoved ? " REPLACE(Names.Desc, '" + SPACE_MARK + "', '') GLOB ? " : " Names.Desc GLOB ? ";
            sql += " ORDER BY Names.ID "+getSearchLimitClause();
            selectionArgs = new String[]{encodeText(searchPattern) + "*"};
        }
        else if (SEARCH_TYPE_WHOLE_WORD.equals(searchType)) {
            sql += wordSpaceRemoved ? " (' ' || REPLACE(Names.Desc, '" + SPACE_MARK + "', '') || ' ') GLOB ? " : " (' ' || Names.Desc || ' ') GLOB ? ";
            sql += "  ORDER BY Names.ID "+getSearchLimitClause();
            selectionArgs = new String[]{wholeWordPattern(wordSpaceRemoved ? searchString.replace(" ", "") : searchString)};
        }
        else if (SEARCH_TYPE_MANY_WORDS.equals(searchType) || SEARCH_TYPE_MANY_WORDS_SINGLE_POEM.equals(searchType)) {
            // Names have nothing to join, so the single-poem type is treated as the many-words
            // type.
            sql += wordSpaceRemoved ? " REPLACE(Names.Desc, '" + SPACE_MARK + "', '') GLOB ? " : " Names.Desc GLOB ? ";
            sql += " ORDER BY Names.ID ".concat(getSearchLimitClause());
            selectionArgs = new String[]{"*" + encodeText(searchPattern).replace(encodeText("-").charAt(0), '*') + "*"}; // notice you must use char
        } else {
            // Unknown types, SEARCH_TYPE_END included, return an empty list before the database is
            // opened.
            return searchResults;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor dbResult = db.rawQuery(sql, selectionArgs, cancellationToken);
        try {
            if (dbResult.moveToFirst()) {
                do {
                    if (cancellationToken != null && cancellationToken.isCanceled())
                        break;
                    // fetch records
                    String text = excerptAroundMatch(decodeText(dbResult.getString(dbResult.getColumnIndex("Desc"))), searchString);
                    searchResults.add(new SearchResult(SEARCH_NAME,
                            dbResult.getLong(0), // Name_id
                            "", // matched count
                            text,
                            decodeText(dbResult.getString(dbResult.getColumnIndex("Poet"))),
                            -1));
                } while (dbResult.moveToNext());
            }
        } finally {
            dbResult.close();
            db.close();
        }
        return searchResults;
    }

    /**
     * Searches first hemistichs (Align = 0) starting with the given text and
     * returns them paired with their following second hemistich; lines without
     * a second hemistich are skipped.
     *
     * @param searchString The text the first hemistich starts with.
     * @param poetsIDs     A SQL-formatted poet-IDs string for scoping, or null / "" for all.
     * @return A list of verse pairs.
     */
    public ArrayList<LineMatch> searchLastLines(String searchString, String poetsIDs) {
        ArrayList<LineMatch> matches = new ArrayList<>();
        if (searchString == null || searchString.isEmpty())
            return matches;
        // check poets first part of sql
        String sql = "SELECT Name_id, Poets.Name AS Poet," +
                " Titles.Desc AS Title, Names.Desc as Name, TOrder, Align, Text AS Line1," +
                " (SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1) AS Line2 FROM Lines l" +
                " JOIN Names on l.Name_id = Names.ID" +
                " JOIN Titles ON Names.Title_id = Titles.id" +
                " JOIN Poets ON Titles.Poet_id = Poets.id" +
                " WHERE ";
        // poet's selected criteria
        String poetsCriteria = (poetsIDs == null || poetsIDs.isEmpty() ?
                "" : " Poets.Title_id IN ".concat(poetsIDs).concat(" AND "));
        sql += poetsCriteria;
        // Only first halves are searched, as a prefix GLOB on the encoded text. Spaces in the
        // search text are kept.
        sql += " Align = 0 AND Text GLOB ? ORDER BY Name_id ".concat(getSearchLimitClause());
        // encoding text
        searchString = encodeText(searchString);
        //
        SQLiteDatabase db = getReadableDatabase();
        // Line2 is the next line (TOrder + 1) only when it is a second half; otherwise it is NULL.
        // The LIMIT applies before rows without Line2 are skipped, so fewer results than the limit
        // can come back.
        Cursor c = db.rawQuery(sql, new String[] {searchString + "*"});
        try {
            if (c.moveToFirst()) {
                do {
                    String lineText = c.getString(c.getColumnIndex("Line2"));
                    // continue in a do-while jumps to the moveToNext() condition, so the cursor
                    // still moves past the skipped row.
                    if (lineText == null || lineText.isEmpty()) continue;
                    // fetch records
                    String breadcrumb = decodeText(c.getString(c.getColumnIndex("Poet")))
                            .concat(" - ")
                            .concat(decodeText(c.getString(c.getColumnIndex("Title")))).concat(" - ");
                    breadcrumb = breadcrumb.concat(decodeText(c.getString(c.getColumnIndex("Name"))));
                    matches.add(new LineMatch(
                            c.getLong(c.getColumnIndex("Name_id")),
                            c.getInt(c.getColumnIndex("TOrder")),
                            decodeText(c.getString(c.getColumnIndex("Line1"))),
                            decodeText(lineText),
                            breadcrumb
                    ));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return matches;
    }

    /**
     * Searches lines within a specific poet or title subtree (the title and its
     * direct sub-titles).
     *
     * @param poetId   The poet ID to scope by, or -1 to skip.
     * @param titleId  The title ID to scope by, or -1 to skip.
     * @param searchString     The raw search text.
     * @param wordSpaceRemoved Whether to ignore word spaces while matching.
     * @param cancellationToken Token for cooperative query cancellation.
     * @return A list of search results, or empty if both IDs are negative.
     */
    public ArrayList<SearchResult> searchInPoetOrTitle(long poetId,
                                                       long titleId,
                                                       String searchString,
                                                       boolean wordSpaceRemoved,
                                                       CancellationSignal cancellationToken) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();
        if (searchString == null || searchString.isEmpty() || (poetId < 0 && titleId < 0))
            return searchResults;
        // check poets first part of sql
        String sql = "SELECT Name_id, COUNT(Name_id) AS Cnt, Poets.Name AS Poet," +
                " Titles.Desc AS Title, Names.Desc as Name, Text, TOrder FROM Lines" +
                " JOIN Names on Lines.Name_id = Names.ID" +
                " JOIN Titles ON Names.Title_id = Titles.id" +
                " JOIN Poets ON Titles.Poet_id = Poets.id" +
                " WHERE ";
        // poet's selected criteria
        String poetsCriteria = poetId > 0 ? " Poets.Title_id = " + poetId : " 1 ";
        // The poet ID is written into the SQL as a number. An ID of 0 or below adds no poet
        // condition, only an always-true term that the conditions below join with AND.
        sql += poetsCriteria;
        // titles
        String titlesCriteria = titleId > 0 ? " AND (Titles.ID = " + titleId + " OR Titles.Parent_id = " + titleId + ") " : "";
        // The title scope covers the title and its direct sub-titles only, not deeper levels.
        sql += titlesCriteria;
        // check spaces
        sql += wordSpaceRemoved ? " AND REPLACE(Text, '" + SPACE_MARK + "', '') GLOB ? " : " AND Text GLOB ? ";
        //
        sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ".concat(getSearchLimitClause());
        // encoding text
        String encodedString = encodeText(wordSpaceRemoved ? searchString.replace(" ", "") : searchString);
        //
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[] {"*" + encodedString + "*"}, cancellationToken);
        try {
            if (c.moveToFirst()) {
                do {
                    if (cancellationToken != null && cancellationToken.isCanceled())
                        break;
                    // fetch records
                    String breadcrumb = decodeText(c.getString(c.getColumnIndex("Poet")))
                            .concat(" - ")
                            .concat(decodeText(c.getString(c.getColumnIndex("Title")))).concat(" - ");
                    breadcrumb = breadcrumb.concat(decodeText(c.getString(c.getColumnIndex("Name"))));
                    String text = excerptAroundMatch(decodeText(c.getString(c.getColumnIndex("Text"))), searchString);
                    int cnt = c.getInt(c.getColumnIndex("Cnt")); // matched count
                    searchResults.add(new SearchResult(SEARCH_REFERENCE,
                            c.getLong(c.getColumnIndex("Name_id")), // Name_id
                            cnt > 1 ? AppUtils.toLocalDigits(String.valueOf(cnt)) : "", // matched count
                            text,
                            breadcrumb,
                            c.getInt(c.getColumnIndex("TOrder"))));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return searchResults;
    }

    // =========================================================================
    // Data Verification
    // =========================================================================

    /**
     * Counts the records in the main tables and compares them with the
     * expected counts of this data set.
     *
     * @return "VERIFY_OK", or a human-readable report of the failure.
     */
    public String verifyData() {
        int[] counts = new int[4];
        // DataId is the ID from the first row of Poets. The four counts go into counts as lines,
        // names, poets and titles, in that order.
        String sql = "SELECT (SELECT ID FROM Poets) AS DataId, " +
                "(SELECT COUNT(Name_id) FROM Lines) AS LinesCount, " +
                "(SELECT COUNT(ID) FROM Names) AS NamesCount, " +
                "(SELECT COUNT(ID) FROM Poets) AS PoetsCount,  " +
                "(SELECT COUNT(ID) FROM Titles) AS TitlesCount;";
        // Query
        long dataId;
        boolean nonFerdosi;
        // Any failure, including opening the database, is returned as a report instead of being
        // thrown.
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor query = db.rawQuery(sql, null);
            dataId = -1;
            try {
                if (query.moveToFirst()) {
                    dataId = query.getLong(0);
                    counts[0] = query.getInt(1);
                    counts[1] = query.getInt(2);
                    counts[2] = query.getInt(3);
                    counts[3] = query.getInt(4);
                }
            } finally {
                query.close();
                db.close();
            }
            nonFerdosi = Nebesht.isNonDefaultFlavor();
        } catch (Exception e) {
            String report = "verifyData(), query failed!".concat("\n");
            report = report.concat("dataId: " + (-1) + "\n");
            report = report.concat(e.getMessage() == null ? "" : e.getMessage());
            return report;
        }
        //
        int dbID;
        // Other flavors take the data ID from the database. The default flavor uses its fixed ID.
        if (nonFerdosi) {
            dbID = (int) dataId;
        } else {
            dbID = 1818; // data id of the default flavor
        }
        // General Data Verification
        if (dbID < 0) {
            String report = "verifyData(), dataId error!".concat("\n");
            report = report.concat("dataId: " + dbID); // add data id
            return report;
        }
        // RangeResolver gives the expected counts for the data ID. The report lists them as
        // expected <-> found.
        DataSummary dataLoad = RangeResolver.getSummaryForDataId(context, dbID);
        if (dataLoad == null) {
            String report = "verifyData(), getDataLoad() failed!".concat("\n");
            report = report.concat("dataId: " + dbID); // add data id
            return report;
        }
        //
        String report = "";
        report += "\nrec Lines: " + dataLoad.getLineCount() + " <-> " + counts[0] + " :dat Lines";
        report += "\nrec Names: " + dataLoad.getNameCount() + " <-> " + counts[1] + " :dat Names";
        report += "\nrec Poets: " + dataLoad.getPoetCount() + " <-> " + counts[2] + " :dat Poets";
        report += "\nrec Titles: " + dataLoad.getTitleCount() + " <-> " + counts[3] + " :dat Titles";
        //
        if (dataLoad.getLineCount() != counts[0] ||
                dataLoad.getNameCount() != counts[1] ||
                dataLoad.getPoetCount() != counts[2] ||
                dataLoad.getTitleCount() != counts[3]) {
            return "verifyData(), comparison failed!".concat(report);
        } else {
            return "VERIFY_OK";
        }
    }

    // =========================================================================
    // Verse Formatting
    // =========================================================================

    /**
     * Checks whether lines should be stretched to the width of the widest line.
     */
    private boolean isFitWidthEnabled() {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference was never set.
        return mainPrefs.getBoolean("fitWidthLines", true);
    }

    /**
     * Returns the maximum number of records to fetch per page,
     * from user preferences.
     */
    private int getRecordThreshold() {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is doubled, so it reads as verses of two lines: 100 gives 200 lines per
        // page. getPoemPage divides by this value.
        int recordMax = mainPrefs.getInt("recordThreshold", 100);
        return recordMax * 2;
    }

    /**
     * Appends a small centered underline separating two verses.
     */
    private void appendUnderline(SpannableStringBuilder linesHolder, float widthLimit) {
        if (linesHolder == null) return;
        // Default color from resources
        int defaultColor = ContextCompat.getColor(context, R.color.textPrimary);
        // The line color comes from the preference, with the theme's primary text color as the
        // default.
        int textColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("linesTextColor", defaultColor);
        // The underline is built once per instance from the first width passed, then reused for
        // later verses and pages. It is measured at size 8 to match the AbsoluteSizeSpan below.
        underlineCache = underlineCache != null && !underlineCache.isEmpty() ? underlineCache : makeUnderline(widthLimit, 8);
        int spanStart = linesHolder.length();
        linesHolder.append(underlineCache);
        int spanEnd = spanStart + underlineCache.length();
        // first setting the typeface
        linesHolder.setSpan(new TypefaceSpan(Typeface.DEFAULT.toString()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linesHolder.setSpan(new AbsoluteSizeSpan(8), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // superscripting the text
        linesHolder.setSpan(new SuperscriptSpan(), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // centering the text
        linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_CENTER), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // coloring the text
        linesHolder.setSpan(new ForegroundColorSpan(textColor), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Generates an underline string ("_" repeated to two thirds of the width)
     * to be used as a visual separator between verses.
     */
    public String makeUnderline(float width, float fontSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
        // The loop appends before measuring, so the result has at least two underscores. It grows
        // until it is wider than two thirds of width: at 300px, until past 200px. A width of 0
        // gives "__". The closing newline puts the separator on its own line.
        String underline = "_";
        //
        do {
            underline = underline.concat("_");
        } while (textPaint.measureText(underline) <= (width/1.5f));
        //
        return underline.concat("\n");
    }

    /**
     * Inserts a bold verse number line, e.g. "(12)", at the start of a verse.
     */
    private void appendVerseNumber(SpannableStringBuilder linesHolder, int number, int position, int color) {
        if (linesHolder == null) return;

        // The number ends with a newline, so it sits on its own line above the verse. Every span
        // below covers the whole inserted text, newline included.
        String text = "(".concat(AppUtils.toLocalDigits(number)).concat(")\n");
        // inserting the number
        linesHolder.insert(position, text);
        // aligning the text
        linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_OPPOSITE), position, (position + text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setting the size
        linesHolder.setSpan(new RelativeSizeSpan(0.85f), position, (position + text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setting line spacing
        linesHolder.setSpan(new LineSpacingSpan(16, 18, -14, 0), position, (position + text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setting the color of the text
        linesHolder.setSpan(new ForegroundColorSpan(color), position, (position + text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setting the TextStyle
        linesHolder.setSpan(new StyleSpan(Typeface.BOLD), position, (position + text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // =========================================================================
    // Daily Poem Methods
    // =========================================================================

    /**
     * Fetches the details of the first verse of a poem: poet, title, parent title,
     * name, and the first verse pair text.
     *
     * @param nameId The poem (name) ID.
     * @param dailyPoem Data whose date is copied into the result.
     * @return A fully populated DailyPoem, or null if not found.
     */
    public DailyPoem getLineDetail(long nameId, DailyPoem dailyPoem) {
        // IDs below 1 return null without a query. dailyPoem must not be null; only its date is
        // used.
        if (nameId < 1) return null;
        // sql
        DailyPoem result = null;
        SQLiteDatabase db = getReadableDatabase();
        // Only the first line (TOrder 1) is read, and only when it is a first half. Line2 is the
        // following line when that is a second half. Title2 is the parent title's Desc and is NULL
        // for top titles.
        String sql = "SELECT Name_id, Poets.Name AS Poet," +
                " t.Desc AS Title," +
                " (SELECT Desc FROM Titles WHERE ID = t.Parent_id) AS Title2," +
                " Names.Desc as Name," +
                " TOrder, Align, Text AS Line1," +
                " (SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1)" +
                " AS Line2 FROM Lines l" +
                " JOIN Names on l.Name_id = Names.ID" +
                " JOIN Titles t ON Names.Title_id = t.id" +
                " JOIN Poets ON t.poet_id = Poets.id" +
                " WHERE Align = 0 AND TOrder = 1 AND Name_id = ?;";
        //
        String[] whereArgs = {String.valueOf(nameId)};
        Cursor c = db.rawQuery(sql, whereArgs);
        try {
            if (c.moveToFirst()) {
                // If several rows match, the last one wins.
                do {
                    String line;
                    line = decodeText(c.getString(c.getColumnIndex("Poet")))
                            .concat(" - ");
                    line += decodeText(c.getString(c.getColumnIndex("Title")))
                            .concat(" - ");
                    String parentTitle = decodeText(c.getString(c.getColumnIndex("Title2")));
                    // An empty parent title is left out, so the trail never shows a doubled " - ".
                    line += !parentTitle.isEmpty() ? parentTitle.concat(" - ") : "";
                    line += decodeText(c.getString(c.getColumnIndex("Name")));
                    String text2 = decodeText(c.getString(c.getColumnIndex("Line2")));
                    result = new DailyPoem(nameId, dailyPoem.getDate(), line,
                            decodeText(c.getString(c.getColumnIndex("Line1"))),
                            !text2.isEmpty() ? text2 : ""
                    );
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return result;
    }

    /**
     * Fetches the first-verse details of multiple poems. Uses a CASE expression
     * with the given IDs to preserve their order.
     *
     * @param nameIds   Ordered list of poem (name) IDs.
     * @param dailyPoems Parallel list whose dates are copied into the results.
     * @return A list of DailyPoem objects in the same order as nameIds, or null for empty input.
     */
    public ArrayList<DailyPoem> getLinesDetails(ArrayList<Long> nameIds, ArrayList<DailyPoem> dailyPoems) {
        // Returns null rather than an empty list when either list is missing or empty.
        if (nameIds == null || nameIds.isEmpty() || dailyPoems == null || dailyPoems.isEmpty())
            return null;
        //
        ArrayList<DailyPoem> details = new ArrayList<>();
        DailyPoem result;
        String sql = "SELECT Name_id, Poets.Name AS Poet," +
                " t.Desc AS Title," +
                " (SELECT Desc FROM Titles WHERE ID = t.Parent_id) AS Title2," +
                " Names.Desc as Name," +
                " TOrder, Align, Text AS Line1," +
                " (SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1)" +
                " AS Line2 FROM Lines l" +
                " JOIN Names on l.Name_id = Names.ID" +
                " JOIN Titles t ON Names.Title_id = t.id" +
                " JOIN Poets ON t.poet_id = Poets.id" +
                " WHERE Align = 0 AND TOrder = 1 AND Name_id IN (" + joinIds(nameIds) + ") ";
        // CASE orders rows by their position in nameIds: [42, 7] gives "WHEN 42 THEN 1 WHEN 7 THEN
        // 2", so 42 comes first.
        sql = sql.concat(" ORDER BY CASE Name_id ").concat(buildCaseWhen(nameIds)).concat(" END;");
        //
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        int index = 0;
        try {
            if (c.moveToFirst()) {
                do {
                    String line;
                    line = decodeText(c.getString(c.getColumnIndex("Poet")))
                            .concat(" - ");
                    line += decodeText(c.getString(c.getColumnIndex("Title")))
                            .concat(" - ");
                    String parentTitle = decodeText(c.getString(c.getColumnIndex("Title2")));
                    line += !parentTitle.isEmpty() ? parentTitle.concat(" - ") : "";
                    line += decodeText(c.getString(c.getColumnIndex("Name")));
                    String text2 = decodeText(c.getString(c.getColumnIndex("Line2")));
                    // Dates are taken by row position. dailyPoems has to line up with the
                    // rows returned, one entry per row, in nameIds order.
                    result = new DailyPoem(c.getLong(c.getColumnIndex("Name_id")),
                            dailyPoems.get(index).getDate(), line,
                            decodeText(c.getString(c.getColumnIndex("Line1"))),
                            !text2.isEmpty() ? text2 : ""
                    );
                    // add new item
                    details.add(result);
                    index++;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
        return details;
    }

    /**
     * Builds the WHEN...THEN part of a SQL CASE expression for ordering query
     * results according to the given ID list.
     *
     * @param nameIds The ordered list of IDs.
     * @return A multi-line WHEN...THEN...N string.
     */
    private String buildCaseWhen(ArrayList<Long> nameIds) {
        if (nameIds == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nameIds.size(); i++) {
            // THEN values start at 1. Entries are separated by newlines, which SQL reads as
            // whitespace.
            builder.append("WHEN ").append(nameIds.get(i)).append(" THEN ").append(i + 1).append("\n");
        }
        return builder.toString();
    }

    /**
     * Joins a list of IDs into a comma-separated string for SQL IN clauses.
     *
     * @param nameIds The list of IDs.
     * @return A comma-separated string like "1,2,3".
     */
    private String joinIds(ArrayList<Long> nameIds) {
        if (nameIds == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0, len = nameIds.size(); i < len; i++) {
            // No trailing comma is added: [1, 2, 3] gives "1,2,3". An empty list gives "", which
            // would leave an empty IN list, so callers check for that first.
            builder.append(nameIds.get(i)).append((i == len - 1) ? "" : ",");
        }
        return builder.toString();
    }

    /**
     * Picks a random name ID between 2130 and 2622 and fetches the first
     * lines (TOrder below 5) of that poem and of the following one.
     *
     * @return An OmenInfo containing the two aligned samples and their titles.
     */
    public OmenInfo getRandomVersePair() {
        OmenInfo omenInfo = new OmenInfo();
        SpannableStringBuilder linesHolder;
        // nextInt(493) returns 0..492, so IDs run from 2130 to 2622. The second part uses the next
        // ID, up to 2623.
        long omenId = new Random().nextInt(493) + 2130;
        String sql = "SELECT Text, Align, Desc FROM Lines" +
                " JOIN Names ON Lines.Name_id = Names.ID" +
                " WHERE Name_id = ?" +
                " AND TOrder < 5 ORDER BY TOrder;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(omenId)});
        //
        linesHolder = new SpannableStringBuilder();
        try {
            if (c.moveToFirst()) {
                // ID and title are set only when the poem has lines. Otherwise the part stays an
                // empty text.
                omenInfo.setOmenId(omenId);
                omenInfo.setOmenTitle(decodeText(c.getString(2)));
                do {
                    int spanStart = linesHolder.length();
                    String currentLine = decodeText(c.getString(0)).trim();
                    linesHolder.append(currentLine).append(c.isLast() ? "" : "\n");
                    int align = c.getInt(1);
                    switch (align) {
                        case 0: {
                            // set alignment partial verse right
                            linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_NORMAL),
                                    spanStart,
                                    spanStart + currentLine.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }
                        case 1: {
                            // set alignment partial verse left
                            linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_OPPOSITE),
                                    spanStart,
                                    spanStart + currentLine.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } while (c.moveToNext());
                //
                linesHolder.append("\n . . . . . ");
                // The marker "\n . . . . . " is 12 chars: the newline, five " ." pairs and a
                // trailing space. The span from length - 12 therefore covers all of it.
                linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_CENTER),
                        linesHolder.length() - 12,
                        linesHolder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            //
            omenInfo.setOmenText(linesHolder); // our first data is ready by now!
            // second part
            omenId++;
            // The first cursor is closed before it is replaced, and the finally block closes the
            // second one.
            c.close();
            c = db.rawQuery(sql, new String[]{String.valueOf(omenId)});
            //
            linesHolder = new SpannableStringBuilder();
            if (c.moveToFirst()) {
                omenInfo.setNextId(omenId);
                omenInfo.setNextTitle(decodeText(c.getString(2)));
                do {
                    int spanStart = linesHolder.length();
                    String currentLine = decodeText(c.getString(0)).trim();
                    linesHolder.append(currentLine).append(c.isLast() ? "" : "\n");
                    int align = c.getInt(1);
                    switch (align) {
                        case 0: {
                            // set alignment partial verse right
                            linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_NORMAL),
                                    spanStart,
                                    spanStart + currentLine.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }
                        case 1: {
                            // set alignment partial verse left
                            linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_OPPOSITE),
                                    spanStart,
                                    spanStart + currentLine.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } while (c.moveToNext());
                //
                linesHolder.append("\n . . . . . ");
                linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_CENTER),
                        linesHolder.length() - 12,
                        linesHolder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            //
            omenInfo.setNextText(linesHolder);

        } finally {
            c.close();
            db.close();
        }
        //
        return omenInfo;
    }

    // =========================================================================
    // Formatting & Utility Methods
    // =========================================================================

    /**
     * Converts a list of AlignedLine objects into aligned Spannable text.
     * Each line is measured first; when a width is given and the widest line is
     * narrower, the lines are widened by {@link #widenLinesToFit}.
     *
     * @return The lines joined by new lines, with alignment spans.
     */
    private Spannable buildAlignedText(ArrayList<AlignedLine> verses, float maxSize, float maxWidth) {
        // widestWidth holds the widest line's width. Lines are padded up to it, not to maxWidth, and
        // only when it is narrower than maxWidth. An empty list gives -1, and widenLinesToFit
        // then returns early.
        float widestWidth = measureMaxWidth(verses, maxSize);
        if (maxWidth > 0 && widestWidth < maxWidth) widenLinesToFit(verses, widestWidth, maxSize);
        //
        int align;
        String txt;
        SpannableStringBuilder linesHolder;
        int spanStart;
        linesHolder = new SpannableStringBuilder();
        for (int i = 0; i < verses.size(); i++) {
            spanStart = linesHolder.length();
            txt = verses.get(i).getText();
            // insert lines with the classic new line characters separator
            linesHolder.append(txt).append(i == verses.size() - 1 ? "" : "\n");
            //
            align = verses.get(i).getAlign();
            switch (align) {
                case 0: {
                    // set alignment partial verse right
                    linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_NORMAL),
                            spanStart,
                            spanStart + txt.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 1: {
                    // set alignment partial verse left
                    linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_OPPOSITE),
                            spanStart,
                            spanStart + txt.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                default:
                    // setting center alignment
                    linesHolder.setSpan(new AlignmentSpan.Standard(ALIGN_CENTER),
                            spanStart,
                            spanStart + txt.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
        return linesHolder;
    }

    /**
     * Widens every line towards the given width with hair spaces, but only when
     * the poem starts with a verse pair (alignments 0 then 1).
     *
     * @param lines          The lines (modified in place).
     * @param maxWidth       The target width in pixels.
     * @param maxSize        The font size.
     */
    private void widenLinesToFit(ArrayList<AlignedLine> lines, float maxWidth, float maxSize) {
        AlignedLine line;
        if (lines == null || lines.size() < 2) return;
        // Only poems that start with a first half followed by a second half are padded. Other
        // poems keep their text.
        if (!(lines.get(0).getAlign() == 0 && lines.get(1).getAlign() == 1)) return;
        //
        for (int i = 0; i < lines.size(); i++) {
            line = lines.get(i);
            line.setText(widenToWidth(maxWidth, line.getText(), maxSize));
        }
    }

    /**
     * Widens a line up to a pixel width by repeatedly appending hair-space
     * characters to its words. Lines already as wide as the width are returned as is.
     *
     * @param maxWidth The target width in pixels.
     * @param line     The raw line text.
     * @param fontSize The font size.
     * @return The possibly widened line text.
     */
    private String widenToWidth(float maxWidth, String line, float fontSize) {
        //
        Paint textPaint = new Paint();
        textPaint.setTextSize(fontSize);
        // The typeface is set only from API 28. Below that, the default typeface measures the
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) textPaint.setTypeface(FontLoader.loadFromResource(context, R.font.vazir));
        //
        float hairSpaceWidth = textPaint.measureText("\u200A") / 2;
        // check widening is required
        float textWidth = textPaint.measureText(line);
        if (textWidth >= maxWidth) return line;
        // split(" ") yields empty tokens for runs of spaces. joinWords puts single spaces back
        // between them, so such runs survive.
        String[] split = line.split(" ");
        // first try to get text with the mundane spaces
        String joined = joinWords(split);
        // Half a hair space is allowed as tolerance: a line within half a hair space of the target
        // counts as wide enough.
        float limit = maxWidth - hairSpaceWidth;
        do {
            float width = textPaint.measureText(joined.trim());
            if (width >= limit) return joined;
            // a single word has no place to add hair spaces
            if (split.length < 2) return joined;
            // Each pass adds one hair space after every word but the last and stops mid-pass once
            // the limit is reached. Earlier words can therefore hold one more hair space than
            // later ones.
            for (int i = 0; i < split.length - 1; i++) {
                split[i] = split[i].concat("\u200A");
                joined = joinWords(split);
                if (textPaint.measureText(joined.trim()) >= limit) break; // just one too many
            }
        } while (true);
    }

    /**
     * Joins a string array into a single space-delimited string.
     *
     * @param words        The words array.
     * @return The joined string.
     */
    private String joinWords(String[] words) {
        if (words == null || words.length < 1) return "";
        StringBuilder builder = new StringBuilder();
        for (String w : words) builder.append(w).append(" ");
        // The trim drops the trailing space, and also a leading one left by an empty first token.
        return builder.toString().trim();
    }

    /**
     * Measures the pixel width of the longest line in the collection
     * using the given font size. Sets each line's width as a side effect.
     *
     * @return The width of the widest line, or -1 if empty.
     */
    private float measureMaxWidth(ArrayList<AlignedLine> lines, float fontSizeSp) {
        float result = -1;
        if (lines == null || lines.size() < 1) return result;
        //
        Paint paint = new Paint();
        paint.setTextSize(fontSizeSp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            paint.setTypeface(FontLoader.loadFromResource(context, R.font.vazir));
        //
        for (int i = 0; i < lines.size(); i++) {
            float width = paint.measureText(lines.get(i).getText());
            // Each line's measured width is also stored on the line.
            lines.get(i).setWidth(width);
            //
            if (width > result) {
                result = width;
            }
        }
        return result;
    }

    /**
     * Distributes extra horizontal space among the spaces of a measured line
     * so the line fills the given width (justify effect).
     *
     * @param line       The current line text.
     * @param width      The measured width of the line before stretching.
     * @param values     The SpannableStringBuilder being modified.
     * @param start      The start position of the line in the Spannable.
     * @param lineWidth  The target width to fill to.
     * @param spaceWidth The measured single-space width.
     */
    private void justifySpaces(String line, float width,
                                             SpannableStringBuilder values,
                                             int start, float lineWidth, float spaceWidth) {
        if (values == null || line == null || line.length() < 1) return;
        // numberOfSpaces is really the word count, so numberOfSpaces - 1 is the gap count.
        // Example: a 300px line, 360px target, 3 spaces and a 10px space give 60 / 3 = 20 extra
        // per gap and a factor of (20 + 10) / 10 = 3.0. A line with no spaces divides by zero in
        // float, but then no span is set.
        int numberOfSpaces = AppUtils.countChar(line, ' ') + 1;
        float extraWidth = (lineWidth - width) / (numberOfSpaces - 1);
        float stretchFactor = (extraWidth + spaceWidth) / spaceWidth;
        //
        for (int i = 1; i < line.length() - 1; i++) {
            if (line.charAt(i) == ' ') {
                int pos = start + i;
                values.setSpan(new ScaleXSpan(stretchFactor), pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Measures the pixel width of a text string using the Vazir font and the given font size.
     *
     * @param line     The text to measure.
     * @param fontSize The font size.
     * @return The width in pixels, or -1 if the text is empty.
     */
    private float measureTextWidth(String line, float fontSize) {
        if (line == null || line.length() < 1) return -1;
        //
        TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        // Unlike the other measurements here, the typeface is set on every API level. Empty text
        // returns -1.
        paint.setTypeface(FontLoader.loadFromResource(context, R.font.vazir));
        return paint.measureText(line);
    }

    /**
     * Applies highlight spans to all occurrences of searchTerms within the given text.
     * Terms containing "-" or loose matching use a regular expression, others plain search.
     *
     * @param text              The Spannable to highlight.
     * @param searchTerms       The search term to highlight.
     * @param removeExisting    If true, existing background color spans are removed first.
     * @param enableRegex       If true, allows whitespace between the matched characters.
     * @return A Spannable with highlighting applied; an empty one for empty text.
     */
    public static Spannable highlightMatches(Spannable text, String searchTerms,
                                             boolean removeExisting, boolean enableRegex) {
        try {
            if (text != null && !text.toString().trim().isEmpty()) {
                // Plain search is used only when loose matching is off and the term has no hyphen.
                // Hyphenated terms need the regex so that each word becomes an alternative.
                if (searchTerms != null && !searchTerms.trim().isEmpty()) {
                    // call the appropriate method
                    if (!enableRegex && !searchTerms.contains("-"))
                        text = highlightPlain(text, searchTerms, removeExisting);
                    else
                        text = highlightRegex(text, searchTerms, removeExisting, enableRegex);
                }
                return text;
            }
            // Empty or blank text gives a new empty builder instead of the input.
            return new SpannableStringBuilder("");
        } catch (Exception ex) {
            // Any exception returns the input unchanged.
            return text;
        }
    }

    /**
     * Highlights every plain occurrence of the search pattern.
     *
     * @param text              text the pattern is searched in
     * @param searchTerms       pattern to find
     * @param removeExisting    true = clears current highlighted search patterns first
     * @return                  Spannable text with colored search, or null for empty text
     */
    private static Spannable highlightPlain(Spannable text, String searchTerms,
                                                     boolean removeExisting) {
        // check values
        if (text == null || text.toString().trim().isEmpty())
            return null;
        //
        if (searchTerms == null || searchTerms.trim().isEmpty())
            return text;
        // remove previous items if required
        if (removeExisting) {
            // Removal acts on the input, which must be mutable. The copy below is made after it,
            // so removed spans are not copied.
            BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spans) {
                text.removeSpan(span);
            }
        }
        // Checking for existence of the pattern in value string
        String value = text.toString();
        // Spans are set on this copy, and the input keeps only its own spans.
        SpannableStringBuilder coloredText = new SpannableStringBuilder(text);
        //
        int startPos = value.indexOf(searchTerms);
        int i = 0;
        while ((i < text.length()) && (startPos != -1)) {
            startPos = value.indexOf(searchTerms, i);
            //
            if (startPos == -1) break;
            // Advancing by one finds overlapping matches: "aa" in "aaa" is highlighted at 0 and at
            // 1.
            i = startPos + 1;
            //
            coloredText.setSpan(new BackgroundColorSpan(MainActivity.highlightColor),
                    startPos,
                    (startPos + searchTerms.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return coloredText;
    }

    /**
     * Highlights the search pattern by regex.
     *
     * @param text              text the pattern is searched in
     * @param searchTerms       pattern to find
     * @param removeExisting    true = clears current highlighted search patterns first
     * @param strictMode        passed to {@link #buildSearchRegex}
     * @return                  Spannable text with colored search pattern, or null for empty text
     */
    private static Spannable highlightRegex(Spannable text, String searchTerms,
                                                     boolean removeExisting, boolean strictMode) {
        // check values
        if (text == null || text.toString().trim().isEmpty())
            return null;
        //
        if (searchTerms == null || searchTerms.trim().isEmpty())
            return text;
        // remove previous items if required
        if (removeExisting) {
            BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spans) {
                text.removeSpan(span);
            }
        }
        String value = text.toString();

        // apply coloring
        SpannableStringBuilder coloredText = new SpannableStringBuilder(text);
        try {
            // Matching ignores case, Unicode letters included. A pattern that fails to compile is
            // caught below, and the copy is returned without highlights.
            Pattern pattern = Pattern.compile(buildSearchRegex(searchTerms, strictMode),
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(value);
            //
            int i = 0;
            boolean isFound = true;
            //
            while (isFound) {
                isFound = matcher.find(i);
                //
                if (isFound) {
                    // Searching resumes at the end of each match, so regex matches never overlap.
                    i = matcher.end();
                    coloredText.setSpan(new BackgroundColorSpan(MainActivity.highlightColor),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception ignored) {
            // if it fails to add highlighting, nothing is important than going on.
        }
        return coloredText;
    }

    /**
     * Builds a regex from the search text; hyphen-separated words become alternatives.
     *
     * @param plainText              the search text
     * @param strictMode             true = allow whitespace (\s*) between the characters
     * @return                       the regex, or "" for empty input
     */
    public static String buildSearchRegex(String plainText, boolean strictMode) {
        final String termSeparator = "-";
        // With strictMode true, \s* goes between every pair of chars, so "ab" becomes "a\s*b".
        // With false the chars stay adjacent.
        String regStart = strictMode ? "\\s*" : "";
        StringBuilder stringBuilder = new StringBuilder();
        if (plainText == null || plainText.trim().isEmpty()) return "";
        // Split search pattern
        if (plainText.contains(termSeparator)) {
            List<String> words = SearchFragment.splitWords(plainText.trim());
            if (words == null || words.size() < 1) return "";
            for (String word : words) {
                for (int i = 0; i < word.length() - 1; i++) {
                    char ch = word.charAt(i);
                    stringBuilder.append(ch).append(regStart);
                }
                // Each word becomes one alternative followed by "|", and the final "|" is deleted
                // below: words "ab" and "cd" give "ab|cd".
                stringBuilder.append(word.charAt(word.length() - 1)).append("|");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        } else {
            // build regex pattern
            for (int i = 0; i < plainText.length() - 1; i++) {
                char ch = plainText.charAt(i);
                stringBuilder.append(ch).append(regStart);
            }
            int plainTextLength = plainText.length();
            stringBuilder.append(plainText.charAt(plainTextLength - 1));
        }
        //
        return stringBuilder.toString();
    }

    /**
     * Shortens texts longer than 200 chars to the parts around the first match,
     * with ellipses where text was cut.
     */
    private String excerptAroundMatch(String fullText, String matchText) {
        if (fullText == null || fullText.isEmpty()) return "";
        // Texts up to 200 chars are returned whole. In longer ones, each side of the first match
        // is cut to 50 chars once it exceeds 75. A match at 300 in a 600-char text gives "…" +
        // chars 250–299 + chars 300–349 + "…".
        if (fullText.length() > 200) {
            // use the first word, if it is in many words type
            if (matchText.contains("-")) {
                // For hyphenated terms only the first word locates the excerpt.
                matchText = matchText.substring(0, matchText.indexOf("-"));
            }
            try {
                String before = fullText.substring(0, fullText.indexOf(matchText));

                if (before.length() > 75)
                    before = "\u2026".concat(fullText.substring(fullText.indexOf(matchText) - 50, fullText.indexOf(matchText)));
                else
                    before = fullText.substring(0, fullText.indexOf(matchText));
                //
                String after = fullText.substring(fullText.indexOf(matchText));
                after = (after.length() > 75 ? fullText.substring(fullText.indexOf(matchText), fullText.indexOf(matchText) + 50).concat("\u2026") : after);
                return before.concat(after);
            } catch (Exception e){
                // When the match is not in the text, indexOf returns -1, substring throws, and the
                // first 150 chars are returned.
                return fullText.substring(0, 150);
            }
        } else {
            return fullText;
        }
    }

    /**
     * Builds a LIMIT clause from the "searchLimit" preference; empty if not positive.
     */
    private String getSearchLimitClause() {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 100. A value of 0 or less drops the LIMIT entirely.
        int limit = mainPrefs.getInt("searchLimit", 100);
        //
        return (limit > 0 ? " LIMIT ".concat(String.valueOf(limit)) : "");
    }

    /**
     * Counts the occurrences of all words of the pattern inside the text.
     */
    private int countOccurrences(String text, String pattern) {
       List<String> patterns = SearchFragment.splitWords(pattern);
       int result = 0;
       if (patterns == null || patterns.size() < 1) return result;
       //
       for (String p : patterns) {
            // The counts of all words are added up: two hits of one word and one of another give
            // 3.
            result += AppUtils.countSubstring(text, p);
       }
       return result;
    }

    /**
     * Sets a colored marker span for a bookmark on its character range in the line.
     */
    private void appendMarkSpan(SpannableStringBuilder valuesHolder, int rowOffset, Bookmark mark) {
        if (valuesHolder == null) return;
        // Alpha 200 of 255 leaves the marker slightly see-through. The bookmark's start and end
        // are offsets within the line, shifted by rowOffset.
        int color = ColorUtils.setAlphaComponent(mark.getColor(), 200);
        valuesHolder.setSpan(new BookmarkSpan(color),
                mark.getStart() + rowOffset,
                rowOffset + mark.getEnd(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Filters a list of Bookmark objects to those on the given line order.
     *
     * @param bookmarks    The source list.
     * @param tOrder       The line order (TOrder) to filter by.
     * @return A filtered list of matching bookmarks, or null if input is empty/null or tOrder is negative.
     */
    private ArrayList<Bookmark> filterByTOrder(ArrayList<Bookmark> bookmarks, int tOrder) {
        // Returns null for an empty list or a negative TOrder, but an empty list when nothing
        // matches.
        if (bookmarks == null || bookmarks.size() < 1 || tOrder < 0) return null;
        ArrayList<Bookmark> result = new ArrayList<>();
        for (Bookmark mark : bookmarks) {
            if (mark.getTOrder() == tOrder)
                result.add(mark);
        }
        return result;
    }

    /**
     * Search result kinds and search types used by {@link #searchLines} and {@link #searchNames}.
     */
    private static final int SEARCH_REFERENCE = 0, SEARCH_NAME = 1;
    /**
     * Search types are compared with equals, so callers must pass exactly these strings.
     */
    private static final String SEARCH_TYPE_NORMAL = "SEARCH_TYPE_NORMAL";
    private static final String SEARCH_TYPE_START = "SEARCH_TYPE_START";
    private static final String SEARCH_TYPE_END = "SEARCH_TYPE_END";
    private static final String SEARCH_TYPE_MANY_WORDS = "SEARCH_TYPE_MANY_WORDS";
    private static final String SEARCH_TYPE_MANY_WORDS_SINGLE_POEM = "SEARCH_TYPE_MANY_WORDS_SINGLE_POEM";
    private static final String SEARCH_TYPE_WHOLE_WORD = "SEARCH_TYPE_WHOLE_WORD";

    /**
     * Adjusts the font metrics of the spanned lines by fixed amounts.
     */
    private static class LineSpacingSpan implements LineHeightSpan {
        private final float top;
        private final float ascent;
        private final float descent;
        private final float bottom;

        LineSpacingSpan(float top, float ascent, float descent, float bottom) {
            this.top = top;
            this.ascent = ascent;
            this.descent = descent;
            this.bottom = bottom;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                                 Paint.FontMetricsInt fm) {
            // top and ascent are negative above the baseline. Adding 16 and 18 shrinks the room
            // above the text, and adding -14 to descent shrinks it below, so the number line is
            // tighter than a normal line. Results are truncated to int.
            fm.top = (int) (fm.top + top);
            fm.ascent = (int) (fm.ascent + ascent);
            fm.descent = (int) (fm.descent + descent);
            fm.bottom = (int) (fm.bottom + bottom);
        }
    }
}
