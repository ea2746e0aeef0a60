/*
 * Runs the main screen: a navigation drawer of categories beside a Channels fragment whose content
 * changes through setPosition. onCreate reads preferences, opens database access and sets up the
 * drawer, and may open the Updater dialog. Choosing a drawer item stores the position and title.
 * The search action swaps the action bar title for a custom search view and calls setPosition(1,
 * view); the clear button or Back restores the bar and reloads the stored position. Outside
 * search, Back must be pressed twice within two seconds to exit.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private NavigationDrawerFragment mNavigationDrawerFragment;
    DbRequests db;
    private CharSequence mTitle;
    public SharedPreferences mSettings;
    int position = 0;
    /**
     * Static, so the last Back press time is kept across recreated instances of this activity in
     * the same process.
     */
    private static long back_pressed;
    /**
     * Set when a drawer item is selected; search and Back handling reuse it.
     */
    private Channels fragment;
    Menu menu;
    String updateurl, lastUpdateurl, chView;

    Bundle savedInstanceState;
    /**
     * True while the search view replaces the title; onBackPressed checks it to leave search
     * instead of counting toward exit.
     */
    boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        db = new DbRequests(this);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        chView = mSettings.getString("chView", "list");
        updateurl = mSettings.getString("updateurl", null);
        lastUpdateurl = mSettings.getString("lastUpdateurl", null);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        mNavigationDrawerFragment.GetCat();
        // The dialog opens at startup only when an update URL is stored and differs from
        // lastUpdateurl, e.g. stored "u2" with last "u1" opens it, while both "u2" does not.
        if(updateurl != null && !updateurl.equals(lastUpdateurl)){
            showUpdater();
        }

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Kept so the list can be reloaded at this position once search ends.
        this.position = position;

        onSectionAttached(position);
        fragment = (Channels) getSupportFragmentManager()
                .findFragmentById(R.id.channels);
        fragment.setPosition(position, null);
    }

    public void onSectionAttached(int number) {
        // The title is the category at the drawer index, e.g. categories {"News","Sport"} with
        // number 1 gives "Sport"; with no categories the fixed app name is used.
        String[] categories = db.getCategories();
        if(categories.length > 0) {
            mTitle = categories[number];
        } else mTitle = "X-Stream TV";
    }

    /**
     * Undoes searchActionBar: hides the custom view and shows the up button and the mTitle title
     * again.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @SuppressLint("InflateParams")
    public void searchActionBar() {
        mNavigationDrawerFragment.setMenuVisibility(true);
        mNavigationDrawerFragment.setAllowEnterTransitionOverlap(false);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the action bar attaches it through setCustomView, which
        // is why the lint warning is suppressed.
        final View v = inflater.inflate(R.layout.search, null);
        actionBar.setCustomView(v);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v.findViewById(R.id.search), InputMethodManager.SHOW_IMPLICIT);

        ImageButton ib = (ImageButton) v.findViewById(R.id.removeSearch);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit steps as Back during search; the button's window token is used to hide
                // the keyboard.
                menu.findItem(R.id.action_search).setVisible(true);
                restoreActionBar();
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                fragment.setPosition(position, null);
                isSearch=false;
            }
        });
        // Position 1 together with the search view hands that view to the fragment.
        fragment.setPosition(1, v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so leaving search can make the search item visible again.
        this.menu = menu;
        // Only show items in the action bar relevant to this screen
        // if the drawer is not showing. Otherwise, let the drawer
        // decide what to show in the action bar.
        boolean b;
         if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            // The update item is shown whenever an update URL is stored, even if it was already
            // offered at startup.
            if(updateurl!=null){
                MenuItem update = menu.findItem(R.id.action_update);
                update.setVisible(true);
            }
            b = true;
        } else b = super.onCreateOptionsMenu(menu);

        return b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), Settings.class);
            startActivity(intent);
            flag = true;
        }
        else if (id == R.id.action_update){
            showUpdater();
            flag = true;
        }
        else if (id == R.id.action_search){
            isSearch = true;
            // Hidden while the search bar is open; both exit paths make it visible again.
            item.setVisible(false);
            searchActionBar();
            flag = true;
        }
        else{
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        if (isSearch) {
            menu.findItem(R.id.action_search).setVisible(true);
            restoreActionBar();
            fragment.setPosition(position, null);
            isSearch=false;
        }
        else
        {
            // E.g. previous press at 10000 ms and now 11500: 12000 > 11500, so the activity exits;
            // at 12500 only the toast appears.
            if (back_pressed + 2000 > System.currentTimeMillis()){
                super.onBackPressed();
            }
            else {
                Toast.makeText(getBaseContext(), "Нажмите ещё раз для выхода", Toast.LENGTH_SHORT).show();
            }
                // Updated on every press outside search, so the next press is measured from this
                // one.
                back_pressed = System.currentTimeMillis();
        }

    }

    public void showUpdater(){
        // The dialog gets the URL through its arguments under the same "updateurl" key and is
        // shown with tag "dlg".
        Bundle args = new Bundle();
        args.putString("updateurl", updateurl);
        Updater up = new Updater();
        up.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        up.setArguments(args);
        up.show(getSupportFragmentManager(), "dlg");
    }

}
