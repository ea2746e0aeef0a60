/*
 * Creates the app's SQLite database with three tables on first open: channels, categories with a
 * count for each, and programme entries keyed by channel cid with start and stop values. The name
 * constants are shared with the query code; for example, Channels maps KEY_NAME to a row's text.
 */
package ru.telmenix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's private storage.
     */
    private static final String DATABASE_NAME = "channels.db";
    // DB version
    private static final int DATABASE_VERSION = 1;
    // Table name
    public static final String TABLE_NAME = "channels";
    // Table columns
    public static final String KEY_ID = "_id";
    /**
     * Channel number that links a channel to its programme rows and the programme screen.
     */
    public static final String KEY_CID = "cid";
    public static final String KEY_NAME = "name";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ICON = "icon";
    public static final String KEY_LINK = "link";
    public static final String KEY_LIKED = "liked";
    // lower-case name, searched case-insensitively for Cyrillic too
    public static final String KEY_SEARCH = "search";
    // Table categories
    public static final String TABLE_CAT = "categories";
    // Table columns
    public static final String CATEGORY = "category";
    /**
     * Stored count for each category row.
     */
    public static final String COUNT = "count";
    // Table programme
    public static final String TABLE_PROGRAMME = "programme";
    // Table columns
    public static final String TITLE = "title";
    public static final String START = "start";
    public static final String STOP = "stop";

    public DbHelper(Context context) {
        // The null factory gives standard cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Channels reads columns by index: 0 is _id, 3 the icon and 5 the cid
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_CATEGORY + " TEXT, " + KEY_ICON + " TEXT, " + KEY_LINK + " TEXT, "
                + KEY_CID + " INTEGER, " + KEY_LIKED + " INTEGER DEFAULT 0, " + KEY_SEARCH + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CAT + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CATEGORY + " TEXT, " + COUNT + " INTEGER)");
        // Programme rows refer to channels by cid, not by _id.
        db.execSQL("CREATE TABLE " + TABLE_PROGRAMME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_CID + " INTEGER, " + START + " INTEGER, " + STOP + " INTEGER, " + TITLE + " TEXT)");
    }

    /**
     * Does nothing, so raising DATABASE_VERSION leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
