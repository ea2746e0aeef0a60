/*
 * Shows channels from a local database as a list or a grid, chosen by the "chView" preference,
 * filtered by a category index and a search text. onAttach opens the fragment's DbRequests and
 * builds one StartPlayer dialog; onCreateView creates the adapter with no cursor. setPosition
 * stores the category and query in static fields and restarts the loader; MyCursorLoader reads
 * those fields on its background thread, and onLoadFinished swaps the result into the adapter.
 * listListener attaches that adapter to the visible view and sends taps and long taps to showDlg.
 * Each row gets programme text, an icon or a colored letter placeholder, and a popup for
 * favorites, guide and streams.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.Random;

public class Channels extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static so the static MyCursorLoader can read it without a fragment reference; every Channels
     * instance shares it. The popup treats category 0 as the one to reload after a favorite is
     * removed.
     */
    static int position = 0;
    /**
     * Replaced on each onAttach and closed in onDestroy; the adapter uses it for programme text
     * and popup data, while the loader works on its own instance.
     */
    private static DbRequests db;
    /**
     * The icon file name from cursor column 3 is appended to this base.
     */
    private static final String ICON_PUTH = "http://app-host.example/v1.3/logo/";
    /**
     * One Bundle reused by every showDlg call, so each call overwrites the previous id and mode.
     */
    Bundle args;
    public SharedPreferences mSettings;
    private String[] from;
    private int[] to;
    /**
     * Reset to null by setPosition, set to the lowercased search text on each edit, and passed to
     * db.getCursor unchanged.
     */
    static CharSequence searchQuery;
    LinearLayout gridMainLayout, listMainLayout, advLayout;
    MySimpleCursorAdapter scAdapter;
    ListView lvData;
    GridView gvData;
    DialogFragment dlg;
    View v;
    /**
     * The view type last applied; onResume compares it with the current preference to decide
     * whether to rebuild.
     */
    String chView;
    ImageView advclose;
    // loader constant
    private static final int CHANNELS_LOADER = 0;

    /**
     * Runs before onCreateView, so db, dlg, args and mSettings exist before any view or listener
     * uses them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // init db
        db = new DbRequests(getActivity());
        // dlg to start Activity with player
        dlg = new StartPlayer();
        dlg.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        args = new Bundle();
        // get settings from SharedPreferences
        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to "list" when unset; any other stored value selects the grid.
        chView = mSettings.getString("chView","list");
        // open db
        db.openDb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept as a field because listListener and AdLoader look up child views in it later.
        v = inflater.inflate(R.layout.fragment_main, container, false);
        from = new String[] { DbHelper.KEY_NAME };
        to = new int[] { R.id.tvText };
        listMainLayout = (LinearLayout) v.findViewById(R.id.listMainLayout);
        gridMainLayout = (LinearLayout) v.findViewById(R.id.gridMainLayout);
        // Starts with no cursor, so nothing shows until onLoadFinished; listListener replaces the
        // row layout later.
        scAdapter = new MySimpleCursorAdapter(getActivity(), R.layout.list_item, null, from, to, 0);

        return v;
    }

    // set category in ListView/GridView
    public void setPosition(int p, View v) {
        // A null v skips wiring the search listeners, as when the popup reloads category 0.
        position = p;
        
        searchQuery = null;
        // load advertising into fragment
        new AdLoader(getActivity(), this.v);
        // update Cursor
        restartCursorLoader();
        // add EditText listener
        if(v != null){
            // Final so the anonymous listeners below can capture them.
            final EditText et = (EditText) v.findViewById(R.id.search);
            final ImageButton ib = (ImageButton) v.findViewById(R.id.clearSearch);

            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                // Each edit lowercases the text in the default locale, e.g. "BBC" becomes "bbc",
                // stores it in the static query and restarts the loader, so the data is queried
                // again per keystroke.
                @SuppressLint("DefaultLocale")
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // get data from EditText
                    searchQuery = s.toString().toLowerCase();
                    // set button clear visibility
                    if(searchQuery.length() > 0){
                        // INVISIBLE keeps the button's space in the layout, so the search field
                        // does not shift.
                        ib.setVisibility(View.VISIBLE);
                    }else{
                        ib.setVisibility(View.INVISIBLE);
                    }
                    // update Cursor
                    restartCursorLoader();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // add clear EditText listener
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing fires onTextChanged with empty text, which hides the button and
                    // reloads with an empty query.
                    et.getText().clear();
                }
            });
        }
        // show ListView or GridView
        listListener();
    }

    /**
     * restartLoader drops the current loader and calls onCreateLoader again, so the values of
     * position and searchQuery at that moment are the ones queried.
     */
    public void restartCursorLoader() {
        getLoaderManager().restartLoader(CHANNELS_LOADER, null, this);
    }

    /**
     * initLoader reuses a loader with the same id that survived rotation, so onCreateLoader runs
     * only when none exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // start LoaderManager
        getLoaderManager().initLoader(CHANNELS_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
        // the loader outlives the fragment of a rotated screen, so it gets a database of its own
        return new MyCursorLoader(getActivity(), new DbRequests(getActivity().getApplicationContext()));
    }

    /**
     * CursorLoader closes the previous cursor itself when delivering a new one, so swapCursor,
     * which does not close the old one, avoids a double close.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swap Cursor in ListView/GridView
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    // set ListView or GridView
    public void listListener(){
        // Refreshed here so onResume can later detect a changed preference.
        chView = mSettings.getString("chView", "list");
        if (mSettings.getString("chView", "list").equals("list")) {
            // setup ListView
            listMainLayout.setVisibility(View.VISIBLE);
            gridMainLayout.setVisibility(View.GONE);
            // Both branches share one adapter; switching only changes the row layout and the view
            // hosting it.
            scAdapter.setViewResource(R.layout.list_item);
            lvData = (ListView) v.findViewById(R.id.listMain);
            lvData.setAdapter(scAdapter);
            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // id is the row id the adapter takes from the cursor; mode 0 marks a tap and
                    // mode 1 a long tap for StartPlayer.
                    showDlg(id,0);
                }
            });
            lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id) {
                    showDlg(id, 1);
                    // Returning true consumes the long tap so the tap listener does not also fire.
                    return true;
                }
            });
        }else {
            // setup GridView
            gridMainLayout.setVisibility(View.VISIBLE);
            listMainLayout.setVisibility(View.GONE);
            scAdapter.setViewResource(R.layout.grid_item);
            gvData = (GridView) v.findViewById(R.id.gridMain);
            gvData.setAdapter(scAdapter);
            gvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showDlg(id,0);
                }
            });
            gvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id) {
                    showDlg(id, 1);
                    return true;
                }
            });
        }
    }
    // start Dialog with list
    public void showDlg(long id, int mode){


        // The same dialog and Bundle are reused; mode is stored with putLong although the
        // parameter is an int.
        args.putLong("id",id);
        args.putLong("mode",mode);
        dlg.setArguments(args);
        dlg.show(getFragmentManager(), "dlg");
    }

    @Override
    public void onResume() {
        // Rebuilds only when the preference changed while away, e.g. chView "list" and preference
        // "grid" restarts the loader and switches to the grid.
        super.onResume();
        // update Cursor and ListView/GridView when returning to this Activity

        if(!chView.equals(mSettings.getString("chView", "list"))){
            restartCursorLoader();
            listListener();
        }

    }

    @Override
    public void onDestroy() {
        // Closes only the fragment's own DbRequests; the loader's instance is closed in
        // MyCursorLoader.onReset.
        super.onDestroy();
        // close Cursor, unless the loader keeps it for the fragment of a rotated screen
        if (scAdapter.getCursor() != null && !getActivity().isChangingConfigurations()) scAdapter.getCursor().close();
        // close db
        db.close();
    }

    /**
     * Static so it keeps no fragment reference when it outlives a rotated fragment; it reads the
     * static filter fields when each load runs.
     */
    static class MyCursorLoader extends CursorLoader {

        DbRequests db;

        public MyCursorLoader(Context context, DbRequests db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = db.getCursor(position, searchQuery);
            return cursor;
        }

        @Override
        protected void onReset() {
            // super.onReset stops loading and closes the cursor before the database that produced
            // it is closed.
            super.onReset();
            db.close();
        }
    }

    /**
     * An inner class because it uses getActivity, db, showDlg and position of the enclosing
     * fragment.
     */
    public class MySimpleCursorAdapter extends SimpleCursorAdapter {
        String filterStr;
        String gp;

        /**
         * Drawn on every bind, so a placeholder's color can change when its row is rebound while
         * scrolling.
         */
        Random rand = new Random();

        String[] noIconColor = { "#FF7F50", "#DAA520",
                "#9ACD32", "#87CEFA","#BA55D3", "#DB7093" };

        /**
         * Stored in the row's tag so lookups and listener setup happen once per row view, not on
         * every rebind.
         */
        public class ViewHolder {
            public TextView tvProgramm,noic;
            public ImageView icon,popup;
        }

        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The superclass binds the name column to tvText as mapped by from and to.
            super.bindView(view, context, cursor);

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.tvProgramm = (TextView) view.findViewById(R.id.tvProgramm);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.noic = (TextView) view.findViewById(R.id.noic);
                holder.popup = (ImageView) view.findViewById(R.id.popup);
                view.setTag(holder);

                // Attached once per row view; the channel comes from the tag set at each bind, so
                // a recycled view opens its current row.
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),TvProgramm.class);
                        intent.putExtra("cid", v.getTag().toString());
                        startActivity(intent);
                    }
                });
                // PopupMenu init
                holder.popup.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_menu, popup.getMenu());
                        //get data for PopUpMenu
                        final int[] param = db.getForPopUp(Long.parseLong(v.getTag().toString()));
                        final MenuItem liked = popup.getMenu().findItem(R.id.popupliked);
                        // change title in Menu
                        if(param[1] == 1) liked.setTitle(R.string.popupremoveliked);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            public boolean onMenuItemClick(MenuItem item) {
                                boolean result = false;
                                // v is the popup anchor; its tag is read when the item is clicked.
                                final long longId = Long.parseLong(v.getTag().toString());

                                switch (item.getItemId()) {
                                    case R.id.popupliked:

                                        if (param[1] == 1) {

                                            result = db.removeLiked(longId, param[0]);

                                            // Outside category 0 only a toast confirms the
                                            // removal.
                                            if (result && position != 0) {
                                                Toast.makeText(
                                                        getActivity(),
                                                        "Канал удалён из избранного",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            // if remove a channel from favorites update ListView or GridView
                                            if(result && position == 0){
                                                // In category 0 the removed channel must disappear,
                                                // so the data is reloaded with a null view to avoid
                                                // adding search listeners again.
                                                setPosition(0,null);
                                            }

                                        } else {
                                            if (db.setLiked(longId, param[0], false)) {
                                                Toast.makeText(
                                                        getActivity(),
                                                        "Канал добавлен в избранное",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        // Marked handled whatever the database calls returned.
                                        result = true;
                                        break;
                                    case R.id.popupepg:
                                        Intent intent = new Intent(getActivity(),TvProgramm.class);
                                        intent.putExtra("cid", String.valueOf(param[0]));
                                        startActivity(intent);
                                        result = true;
                                        break;
                                    case R.id.popupstreams:
                                        // Mode 1, the same as a long tap.
                                        showDlg(longId, 1);
                                        result = true;
                                        break;
                                }
                                return result;
                            }
                        });
                        popup.show();
                    }
                });
            }

            // Columns are read by index: 0 is the row id for the popup, 1 the name, 3 the icon
            // file or "no", 5 the id for programme text and the icon tag.
            holder.tvProgramm.setText(db.getProgramme(cursor.getInt(5)));
            holder.icon.setTag(cursor.getInt(5));
            holder.popup.setTag(cursor.getInt(0));
            // set No Icon
            if(cursor.getString(3).equals("no")) {
                // Stops a Picasso load still pending for this recycled view from replacing the
                // placeholder.
                Picasso.with(getActivity()).cancelRequest(holder.icon);
                holder.icon.setImageDrawable(null);
                // Only Latin letters, digits and Cyrillic А-Я/а-я are kept, then the first three,
                // e.g. "MTV-Hits 24" gives "MTVHits24" then "MTV"; a shorter result stays whole
                // and an empty one leaves the placeholder blank.
                filterStr = cursor.getString(1).replaceAll("[^0-9a-zA-ZА-Яа-я]",
                        "").trim();
                if(filterStr.length() > 3){
                    filterStr = filterStr.substring(0, 3);
                }

                holder.noic.setVisibility(View.VISIBLE);
                holder.noic.setTextColor(Color.parseColor(noIconColor[rand.nextInt(noIconColor.length)]));
                holder.noic.setText(filterStr.toUpperCase());
            }else {
                // Picasso shows the noicon drawable if the load fails.
                holder.noic.setVisibility(View.GONE);
                Picasso.with(getActivity()).load(ICON_PUTH+cursor.getString(3)).error(R.drawable.noicon).into(holder.icon);
            }
        }
    }
}
