/*
 * Wraps every query and update the app makes on the channels database: drawer titles, channel
 * lists for a drawer position with an optional search, favourites, the programme guide and a
 * channel's links. Each request goes through db(), which opens the helper's writable database on
 * first use or after close(), so callers never open it themselves. Favourites are kept in two
 * places that must stay in step: the liked column of the channel row and a "liked" list of cids in
 * shared preferences, which the refresh uses to mark the new rows again.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Requests to the channels database. MainActivity, StartPlayer and the loaders never call openDb(),
 * so every request opens the database when it is not open.
 */
public class DbRequests {

    private Context context;
    private DbHelper dbHelper;
    private SQLiteDatabase db;
    private mySharedPreferences sPref;

    public DbRequests(Context context) {
        this.context = context;
        sPref = new mySharedPreferences(context);
    }

    /**
     * Makes a new helper on each call; close() shuts only the latest one.
     */
    public void openDb() {
        dbHelper = new DbHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        if (dbHelper != null) dbHelper.close();
    }

    /**
     * Reopens lazily, so a request made after close() still runs instead of failing on a closed
     * database.
     */
    private SQLiteDatabase db() {
        if (db == null || !db.isOpen()) openDb();
        return db;
    }

    // drawer titles in position order: favourites, all channels, then the categories
    public String[] getCategories() {
        Cursor c = db().query(DbHelper.TABLE_CAT, new String[]{DbHelper.CATEGORY}, null, null, null, null, DbHelper.KEY_ID);
        // The array is sized to the row count, and each row lands at its cursor position, so index
        // i is drawer position i.
        String[] categories = new String[c.getCount()];
        while (c.moveToNext()) categories[c.getPosition()] = c.getString(0);
        c.close();
        return categories;
    }

    // channels of a drawer position: 0 favourites, 1 all channels, 2.. a category
    public Cursor getCursor(int position, CharSequence searchQuery) {
        String selection;
        ArrayList<String> args = new ArrayList<>();
        if (position == 0) {
            selection = DbHelper.KEY_LIKED + " = 1";
        } else if (position == 1) {
            // An always-true condition, so that every branch can take the search clause below with
            // AND.
            selection = "1";
        } else {
            selection = DbHelper.KEY_CATEGORY + " = ?";
            // Finds the category name for the drawer position with a second query; position must
            // be below the category count.
            args.add(getCategories()[position]);
        }
        if (searchQuery != null) {
            selection += " AND " + DbHelper.KEY_SEARCH + " LIKE ?";
            // Wraps the query in % wildcards, so "перв" matches any search text that contains it.
            args.add("%" + searchQuery + "%");
        }
        return db().query(DbHelper.TABLE_NAME, null, selection, args.toArray(new String[args.size()]), null, null, DbHelper.KEY_ID);
    }

    // {cid, 1 if the channel is a favourite else 0}
    public int[] getForPopUp(long _id) {
        Cursor c = db().query(DbHelper.TABLE_NAME, new String[]{DbHelper.KEY_CID, DbHelper.KEY_LIKED},
                DbHelper.KEY_ID + " = ?", new String[]{String.valueOf(_id)}, null, null, null);
        // Stays {0, 0} when no row has this _id, which reads as cid 0 and not a favourite.
        int[] param = new int[2];
        if (c.moveToFirst()) param = new int[]{c.getInt(0), c.getInt(1)};
        c.close();
        return param;
    }

    // restore: the refresh applies a saved favourite again, which is already in the saved list
    public boolean setLiked(long _id, int cid, boolean restore) {
        boolean result = updateLiked(_id, 1);
        // With restore the cid is already in the saved list, so it is not added again.
        if (result && !restore) {
            ArrayList<String> liked = sPref.loadArrayList("liked");
            liked.remove("");
            liked.add(String.valueOf(cid));
            sPref.saveArrayList("liked", liked);
        }
        return result;
    }

    public boolean removeLiked(long _id, int cid) {
        boolean result = updateLiked(_id, 0);
        if (result) {
            ArrayList<String> liked = sPref.loadArrayList("liked");
            // Takes one occurrence of the cid off the list, so the next refresh will not mark the
            // channel again.
            liked.remove(String.valueOf(cid));
            sPref.saveArrayList("liked", liked);
        }
        return result;
    }

    private boolean updateLiked(long _id, int liked) {
        ContentValues cv = new ContentValues();
        cv.put(DbHelper.KEY_LIKED, liked);
        // True only when a row with this _id was updated; an unknown _id gives false, and the
        // callers then leave preferences untouched.
        return db().update(DbHelper.TABLE_NAME, cv, DbHelper.KEY_ID + " = ?", new String[]{String.valueOf(_id)}) > 0;
    }

    // the title on air now, or ""
    public String getProgramme(int cid) {
        // Unix seconds, the same unit the programme rows store.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // Start is inclusive and stop exclusive: with start 100 and stop 200, now 150 matches and
        // now 200 does not, so two back-to-back programmes never both match.
        return getString(DbHelper.TABLE_PROGRAMME, DbHelper.TITLE,
                DbHelper.KEY_CID + " = ? AND " + DbHelper.START + " <= ? AND " + DbHelper.STOP + " > ?",
                new String[]{String.valueOf(cid), now, now});
    }

    public Cursor getAllProgramme(int cid) {
        return db().query(DbHelper.TABLE_PROGRAMME, new String[]{DbHelper.KEY_ID, DbHelper.START, DbHelper.TITLE},
                DbHelper.KEY_CID + " = ?", new String[]{String.valueOf(cid)}, null, null, DbHelper.START);
    }

    public String getNameChannel(int cid) {
        return getString(DbHelper.TABLE_NAME, DbHelper.KEY_NAME, DbHelper.KEY_CID + " = ?", new String[]{String.valueOf(cid)});
    }

    private String getString(String table, String column, String selection, String[] args) {
        Cursor c = db().query(table, new String[]{column}, selection, args, null, null, null);
        // Only the first matching row is read; no match gives "".
        String s = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return s;
    }

    @SuppressLint("SimpleDateFormat")
    public String tsToTime(long ts) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        // Seconds are turned to milliseconds and shown in the device's zone; for example ts 3600
        // in a UTC zone gives "01:00".
        return sdf.format(new Date(ts * 1000L));
    }

    // {name, encoded link list}
    public String[] getLink(long _id) {
        Cursor c = db().query(DbHelper.TABLE_NAME, new String[]{DbHelper.KEY_NAME, DbHelper.KEY_LINK},
                DbHelper.KEY_ID + " = ?", new String[]{String.valueOf(_id)}, null, null, null);
        // Stays {"", ""} when the _id has no row.
        String[] link = new String[]{"", ""};
        if (c.moveToFirst()) link = new String[]{c.getString(0), c.getString(1)};
        c.close();
        return link;
    }
}
