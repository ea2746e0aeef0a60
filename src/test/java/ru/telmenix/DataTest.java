/*
 * Robolectric tests of the data path: the refresh from the server into the database, its behaviour
 * when the server is unreachable or unchanged, favourites kept across a refresh, search on
 * lower-cased names, and which programme counts as on air. Most tests start MainActivity through
 * Host, so the database already holds the server's seven channels.
 */
package ru.telmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Drawer titles expected after a refresh: the favourites and all-channels entries, then the
     * file's categories in order.
     */
    private static final String[] CATEGORIES = {"Избранное", "Все каналы", "Общие", "Спорт", "Новости"};

    private static void refresh(MainActivity activity) throws Exception {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Runs a fresh GetData and blocks until its background work ends; idling the main looper
        // then runs onPostExecute.
        drawer.new GetData(activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Position 1 with no search is every channel.
     */
    private static int channelCount(DbRequests db) {
        Cursor c = db.getCursor(1, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void getCatFillsDrawerAndChannelsFromServer() throws Exception {
        MainActivity activity = Host.startMain().get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(CATEGORIES.length, drawer.getCount());
        assertEquals("Спорт", drawer.getItemAtPosition(3));
        assertEquals(7, Host.channelList(activity).getCount());
        assertEquals("Все каналы", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void unreachableServerShowsWhatTheDatabaseHolds() throws Exception {
        // Port 1 makes the refresh's connections fail, so no data arrives.
        System.setProperty("http.proxyPort", "1");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        refresh(first);
        // With an empty database the drawer selection never replaces the default title.
        assertEquals("X-Stream TV", first.getSupportActionBar().getTitle());

        // Fills the database from the server, reaching it again through startServer.
        Host.startMain();
        System.setProperty("http.proxyPort", "1");
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        refresh(offline);
        assertArrayEquals(CATEGORIES, offline.db.getCategories());
        assertEquals(7, channelCount(offline.db));
        // Points back at the server so that later tests in the same JVM can reach it.
        Host.startServer();
    }

    @Test
    public void unchangedLastModifiedDownloadsNothing() throws Exception {
        MainActivity activity = Host.startMain().get();
        // Empties the channel table directly; the stored Last-Modified stays unchanged.
        new DbHelper(activity).getWritableDatabase().delete(DbHelper.TABLE_NAME, null, null);
        refresh(activity);
        assertEquals(0, channelCount(activity.db));

        // A stored 0 is older than any server date, so the next refresh downloads the channels
        // again.
        new mySharedPreferences(activity).saveLastmod("channels.txt", 0L);
        refresh(activity);
        assertEquals(7, channelCount(activity.db));
    }

    @Test
    public void favouritesSurviveRefresh() throws Exception {
        MainActivity activity = Host.startMain().get();
        DbRequests db = activity.db;
        Cursor c = db.getCursor(1, "россия");
        c.moveToFirst();
        // Passes the row's column 5 as the cid, which the refresh uses to find the channel again.
        db.setLiked(c.getLong(0), c.getInt(5), false);
        c.close();
        new mySharedPreferences(activity).saveLastmod("channels.txt", 0L);
        // The refresh gives the channel a new row _id, and the cid in the saved list marks it
        // again.
        refresh(activity);

        Cursor liked = db.getCursor(0, null);
        assertEquals(1, liked.getCount());
        liked.moveToFirst();
        assertEquals("Россия 1", liked.getString(liked.getColumnIndex(DbHelper.KEY_NAME)));
        assertEquals(1, db.getForPopUp(liked.getLong(0))[1]);

        // Takes the cid off the saved list, so the following refresh leaves no favourite.
        db.removeLiked(liked.getLong(0), liked.getInt(5));
        liked.close();
        new mySharedPreferences(activity).saveLastmod("channels.txt", 0L);
        refresh(activity);
        assertEquals(0, db.getCursor(0, null).getCount());
    }

    @Test
    public void searchFindsCyrillicNameInLowerCase() throws Exception {
        MainActivity activity = Host.startMain().get();
        // A lower-case query against the lower-cased search column.
        Cursor c = activity.db.getCursor(1, "перв");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Первый канал HD", c.getString(c.getColumnIndex(DbHelper.KEY_NAME)));
        c.close();
    }

    @Test
    public void programmeOnAirIsTheOneEnclosingNow() {
        DbRequests db = new DbRequests(RuntimeEnvironment.getApplication());
        SQLiteDatabase sdb = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        String[] titles = {"Было", "Идёт", "Будет"};
        for (int i = 0; i < 3; i++) {
            ContentValues cv = new ContentValues();
            cv.put(DbHelper.KEY_CID, 9);
            // The rows run from now-7140 to now-3540, now-3540 to now+60 and now+60 to now+3660,
            // so only the middle one encloses now; the 60 s margin covers the time between this
            // line and getProgramme's own clock.
            cv.put(DbHelper.START, now + (i - 2) * 3600 + 60);
            cv.put(DbHelper.STOP, now + (i - 1) * 3600 + 60);
            cv.put(DbHelper.TITLE, titles[i]);
            sdb.insert(DbHelper.TABLE_PROGRAMME, null, cv);
        }
        assertEquals("Идёт", db.getProgramme(9));
        // A cid with no rows gives the empty string.
        assertEquals("", db.getProgramme(8));
    }
}
