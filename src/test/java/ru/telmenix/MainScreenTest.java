/*
 * Robolectric tests of the main screen: drawer navigation, list or grid view, channel rows and
 * their reuse, search, the favourites popup, the ad banner and its list across a rotation, and the
 * double back press that exits. Each test starts MainActivity through Host with the server's seven
 * channels and waits on the main looper for the background loads.
 */
package ru.telmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// tall enough for every channel row
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static void waitForRows(ListView list, int count) throws Exception {
        // Both the adapter's count and the laid-out children must match, so the rows are drawn and
        // can be found.
        Host.waitFor(() -> list.getCount() == count && list.getChildCount() == count);
    }

    // the drawer slides as it is drawn (scrolled)
    private static void drawerSettles(DrawerLayout drawerLayout, boolean open) throws Exception {
        Host.waitFor(() -> {
            // Called on each poll to move the slide forward.
            drawerLayout.computeScroll();
            // Visible and open must both match, so a drawer that is still sliding fails the check.
            return drawerLayout.isDrawerVisible(GravityCompat.START) == open && drawerLayout.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    /**
     * Finds a drawn row by its channel name; throws with the name when no row shows it.
     */
    private static View row(MainActivity activity, String name) {
        ListView list = Host.channelList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvText)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name);
    }

    private static ListView popup(View row) {
        row.findViewById(R.id.popup).performClick();
        // The popup menu is the latest PopupWindow the application opened.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) window.getContentView();
    }

    @Test
    public void drawerSelectsCategory() throws Exception {
        MainActivity activity = Host.startMain().get();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Home opens the drawer through the toggle.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        drawerSettles(drawerLayout, true);

        // Position 3 is the second file category after favourites and all channels; it holds two
        // channels.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(3);
        waitForRows(Host.channelList(activity), 2);
        assertEquals("Спорт (SD)", ((TextView) Host.channelList(activity).getChildAt(0).findViewById(R.id.tvText)).getText());
        drawerSettles(drawerLayout, false);
        // The title changes to the category once the drawer has closed.
        Host.waitFor(() -> "Спорт".equals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void settingSwitchesListAndGrid() throws Exception {
        ActivityController<MainActivity> controller = Host.startMain();
        MainActivity activity = controller.get();
        // The list is the default view mode.
        assertEquals(View.GONE, activity.findViewById(R.id.gridMainLayout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ((ListPreference) settings.findPreference("chView")).setValue("grid");
        // Pausing and resuming makes the activity read the new chView value.
        controller.pause().resume();

        GridView grid = (GridView) activity.findViewById(R.id.gridMain);
        // The grid gets all seven channels.
        Host.waitFor(() -> grid.getCount() == 7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridMainLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listMainLayout).getVisibility());
    }

    @Test
    public void rowShowsNameProgrammeAndLogo() throws Exception {
        MainActivity activity = Host.startMain().get();
        waitForRows(Host.channelList(activity), 7);
        final View row = row(activity, "Россия 1");
        // The programme text comes from the guide row on air now.
        assertFalse(((TextView) row.findViewById(R.id.tvProgramm)).getText().toString().isEmpty());
        // the server's logos are 64 px wide, the noicon placeholder 48
        Host.waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
        // A 64 px bitmap shows that the server's logo replaced the placeholder.
        assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, row.findViewById(R.id.noic).getVisibility());
        View noIcon = row(activity, "НТВ");
        // A channel without a logo shows its name in the noic text instead.
        assertEquals(View.VISIBLE, noIcon.findViewById(R.id.noic).getVisibility());
        assertEquals("НТВ", ((TextView) noIcon.findViewById(R.id.noic)).getText());

        // rows reused for another channel keep nothing of the last one
        ListView list = Host.channelList(activity);
        // Binding another channel into the reused view hides the name placeholder.
        list.getAdapter().getView(1, noIcon, list);
        assertEquals(View.GONE, noIcon.findViewById(R.id.noic).getVisibility());
        list.getAdapter().getView(2, row, list);
        // Binding another channel also clears the logo left from the last one.
        assertNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void searchFiltersAndLeavesToCategory() throws Exception {
        MainActivity activity = Host.startMain().get();
        ListView list = Host.channelList(activity);
        // Position 4 is the last file category, with two channels.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(4);
        waitForRows(list, 2);

        // Opening search shows all seven channels, whatever the category.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        View search = activity.getSupportActionBar().getCustomView();
        EditText field = (EditText) search.findViewById(R.id.search);
        waitForRows(list, 7);
        // Upper-case input still matches.
        field.setText("РОССИЯ");
        waitForRows(list, 1);
        assertEquals("Россия 1", ((TextView) list.getChildAt(0).findViewById(R.id.tvText)).getText());

        // Clearing the field shows all channels again, with search still open.
        search.findViewById(R.id.clearSearch).performClick();
        waitForRows(list, 7);
        // Leaving search goes back to the category chosen before it, with that category's title.
        search.findViewById(R.id.removeSearch).performClick();
        waitForRows(list, 2);
        assertEquals("Новости", activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // Back with search open closes search and keeps the activity.
        activity.onBackPressed();
        waitForRows(list, 2);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void popupAddsAndRemovesFavourite() throws Exception {
        MainActivity activity = Host.startMain().get();
        ListView list = Host.channelList(activity);
        waitForRows(list, 7);
        ListView menu = popup(row(activity, "Мир 24"));
        // For a channel that is not a favourite, the first popup item adds it.
        assertEquals("Добавить в избранное", ((MenuItem) menu.getItemAtPosition(0)).getTitle());
        shadowOf(menu).performItemClick(0);
        assertEquals("Канал добавлен в избранное", ShadowToast.getTextOfLatestToast());

        // Position 0 shows favourites only.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(0);
        waitForRows(list, 1);
        menu = popup(row(activity, "Мир 24"));
        // In the favourites the first item removes the channel, and its row disappears.
        shadowOf(menu).performItemClick(0);
        waitForRows(list, 0);
    }

    @Test
    public void adBannerAndAllAdsOpenTheirLinks() throws Exception {
        ActivityController<MainActivity> controller = Host.startMain();
        MainActivity activity = controller.get();
        View banner = activity.findViewById(R.id.advLayout);
        // The banner appears once its ads have loaded.
        Host.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        String text = ((TextView) activity.findViewById(R.id.adv)).getText().toString();
        banner.performClick();
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        // Either ad may be shown, so the expected link follows the banner's text.
        assertEquals(text.startsWith("Все каналы") ? "http://app-host.example/promo/hd" : "http://app-host.example/promo/epg", link);

        activity.findViewById(R.id.advall).performClick();
        // The full ad list opens as a dialog under the "dlg" tag.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dlg") != null);

        // turning the screen keeps the channels and the open dialog
        controller.recreate();
        // After recreate the controller holds a new activity instance.
        MainActivity rotated = controller.get();
        waitForRows(Host.channelList(rotated), 7);
        DialogFragment ads = allAds(rotated);
        ListView listAds = (ListView) ads.getView().findViewById(R.id.listAds);
        // The list holds two ads; the second one opens its link.
        assertEquals(2, listAds.getCount());
        shadowOf(listAds).performItemClick(1);
        assertEquals("http://app-host.example/promo/epg", shadowOf(rotated).getNextStartedActivity().getDataString());
        ads.getView().findViewById(R.id.closeAds).performClick();
        // The close button dismisses the ad list.
        Host.waitFor(() -> allAds(rotated) == null);
    }

    // the second start after the refresh also offers the update under the same tag
    private static DialogFragment allAds(MainActivity activity) {
        // Searches all fragments by type rather than by tag; gives null when none is open.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AdLoader.allAdvertising) return (DialogFragment) fragment;
        }
        return null;
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        MainActivity activity = Host.startMain().get();
        // The first press only shows a toast.
        activity.onBackPressed();
        assertEquals("Нажмите ещё раз для выхода", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A second press soon after the first finishes the activity.
        assertTrue(activity.isFinishing());

        // closed before its channel list has loaded
        Robolectric.buildActivity(MainActivity.class).create().destroy();
    }
}
