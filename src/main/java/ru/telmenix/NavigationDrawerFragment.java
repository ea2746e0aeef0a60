/*
 * Hosts the category drawer and the data refresh that feeds it. GetCat() starts GetData, which
 * checks each server file's Last-Modified against the stored one, downloads only newer files, and
 * rewrites the channel, category or programme tables or the saved update URL. When the task ends,
 * the drawer is filled from whatever the database holds and the current position is selected
 * again, which tells the activity through NavigationDrawerCallbacks. setUp() must run before the
 * drawer can be opened or closed, and onAttach() before GetCat(), since onAttach() supplies the
 * callbacks and the DbRequests that both the task and the drawer use.
 */
package ru.telmenix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drawer with the categories. GetCat() refreshes the data from the server, then fills the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String DATA_URL = "http://app-host.example/v1.3/";
    /**
     * Read in this order; an IOException on one file skips the files after it until the next
     * refresh.
     */
    private static final String[] FILES = {"channels.txt", "programme.txt", "update.txt"};

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    // all channels until the user picks a category
    private int mCurrentSelectedPosition = 1;
    /**
     * Set in onAttach and closed in onDetach; the background task also uses it to restore
     * favourites.
     */
    DbRequests db;

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Needs setUp() first; the layout and the container view are null before it runs.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posted so that the toggle's indicator is synced after the layout has run.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Home opens the drawer through onOptionsItemSelected
        setHasOptionsMenu(true);
    }

    // refreshes the data from the server in the background, then fills the drawer
    public void GetCat() {
        // The application context outlives the activity, and the task's database work may still
        // use it after the activity is gone.
        new GetData(getActivity().getApplicationContext()).execute();
    }

    /**
     * Records the position first, so that the refresh's onPostExecute selects it again; then it
     * checks the row, closes the drawer and tells the activity which channels to show.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host activity implements NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
        db = new DbRequests(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        db.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles Home first, opening or closing the drawer; other items fall through.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Downloads each file whose Last-Modified is newer than the stored one and keeps its data.
     * When the server can't be reached, the drawer shows what the database holds.
     */
    class GetData extends AsyncTask<Void, Void, Void> {
        private Context context;
        private mySharedPreferences sPref;

        GetData(Context context) {
            this.context = context;
            sPref = new mySharedPreferences(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (String name : FILES) {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(DATA_URL + name).openConnection();
                    // Last-Modified in milliseconds, or 0 when the header is absent; reading it
                    // sends the request.
                    long lastmod = urlConnection.getLastModified();
                    // Only a newer time downloads: with a stored 0 any dated file is fetched,
                    // while an unchanged date fetches nothing and leaves the tables as they are.
                    if (lastmod > sPref.loadLastmod(name)) {
                        ArrayList<String> lines = new ArrayList<>();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Blank lines are dropped and the rest trimmed, so spaces at the ends
                            // never reach the split fields.
                            if (line.trim().length() > 0) lines.add(line.trim());
                        }
                        reader.close();
                        if (name.equals("channels.txt")) saveChannels(lines);
                        else if (name.equals("programme.txt")) saveProgramme(lines);
                        else sPref.saveUpdateUrl(lines.isEmpty() ? null : lines.get(0));
                        // Stored only after the data is kept, so a failed read leaves the old time
                        // and the file is fetched again on the next refresh.
                        sPref.saveLastmod(name, lastmod);
                    }
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        // lines cid|name|category|icon|link; the categories are rebuilt from them
        private void saveChannels(ArrayList<String> lines) {
            // Maps each new row _id to its cid, for every saved favourite found in the new list.
            HashMap<Long, Integer> liked = new HashMap<>();
            ArrayList<String> likedCids = sPref.loadArrayList("liked");
            // Keeps insertion order, so the categories appear in the drawer in the order they
            // first occur in the file.
            LinkedHashMap<String, Integer> categories = new LinkedHashMap<>();
            DbHelper dbHelper = new DbHelper(context);
            SQLiteDatabase sdb = dbHelper.getWritableDatabase();
            // One transaction: the old channels and categories are deleted and the new ones
            // inserted together, or nothing changes if an exception ends it early.
            sdb.beginTransaction();
            try {
                sdb.delete(DbHelper.TABLE_NAME, null, null);
                sdb.delete(DbHelper.TABLE_CAT, null, null);
                for (String line : lines) {
                    // The pipe is escaped because split takes a regex; each line needs at least
                    // five fields.
                    String[] s = line.split("\\|");
                    ContentValues cv = new ContentValues();
                    cv.put(DbHelper.KEY_CID, Integer.parseInt(s[0]));
                    cv.put(DbHelper.KEY_NAME, s[1]);
                    // A lower-cased copy of the name, which getCursor's search matches against.
                    cv.put(DbHelper.KEY_SEARCH, s[1].toLowerCase());
                    cv.put(DbHelper.KEY_CATEGORY, s[2]);
                    cv.put(DbHelper.KEY_ICON, s[3]);
                    cv.put(DbHelper.KEY_LINK, s[4]);
                    long id = sdb.insert(DbHelper.TABLE_NAME, null, cv);
                    // Compares the cid text as written in the file with the saved cid strings.
                    if (likedCids.contains(s[0])) liked.put(id, Integer.parseInt(s[0]));
                    Integer count = categories.get(s[2]);
                    // Counts the channels in each category; for example, lines in categories X, Y,
                    // X give X=2 and Y=1, with 3 for all channels.
                    categories.put(s[2], count == null ? 1 : count + 1);
                }
                // Inserted before the file's categories, so that they take drawer positions 0 and
                // 1, which getCursor treats as favourites and all channels.
                insertCategory(sdb, "Избранное", liked.size());
                insertCategory(sdb, "Все каналы", lines.size());
                for (Map.Entry<String, Integer> category : categories.entrySet()) {
                    insertCategory(sdb, category.getKey(), category.getValue());
                }
                sdb.setTransactionSuccessful();
            } finally {
                sdb.endTransaction();
                dbHelper.close();
            }
            // favourites are kept by cid and applied again to the new rows
            for (Map.Entry<Long, Integer> channel : liked.entrySet()) {
                // Runs after the transaction has ended and the helper is closed; it goes through
                // DbRequests with restore true, so the cid is not added to the saved list twice.
                db.setLiked(channel.getKey(), channel.getValue(), true);
            }
        }

        private void insertCategory(SQLiteDatabase sdb, String category, int count) {
            ContentValues cv = new ContentValues();
            cv.put(DbHelper.CATEGORY, category);
            cv.put(DbHelper.COUNT, count);
            sdb.insert(DbHelper.TABLE_CAT, null, cv);
        }

        // lines cid|start|stop|title, unix seconds
        private void saveProgramme(ArrayList<String> lines) {
            DbHelper dbHelper = new DbHelper(context);
            SQLiteDatabase sdb = dbHelper.getWritableDatabase();
            sdb.beginTransaction();
            try {
                // The guide is replaced whole; each line needs cid, start, stop and title, with
                // start and stop parsing as longs.
                sdb.delete(DbHelper.TABLE_PROGRAMME, null, null);
                for (String line : lines) {
                    String[] s = line.split("\\|");
                    ContentValues cv = new ContentValues();
                    cv.put(DbHelper.KEY_CID, Integer.parseInt(s[0]));
                    cv.put(DbHelper.START, Long.parseLong(s[1]));
                    cv.put(DbHelper.STOP, Long.parseLong(s[2]));
                    cv.put(DbHelper.TITLE, s[3]);
                    sdb.insert(DbHelper.TABLE_PROGRAMME, null, cv);
                }
                sdb.setTransactionSuccessful();
            } finally {
                sdb.endTransaction();
                dbHelper.close();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may be detached by the time the download ends, and then its list and
            // activity can no longer be used.
            if (!isAdded()) return;
            // Filled from the database even when nothing was downloaded, so an unreachable server
            // still shows the last data.
            mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_activated_1, android.R.id.text1, db.getCategories()));
            // Selects the saved position again, so the activity shows that position's channels
            // from the new data.
            selectItem(mCurrentSelectedPosition);
        }
    }
}
