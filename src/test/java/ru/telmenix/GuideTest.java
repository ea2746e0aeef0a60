/*
 * Robolectric tests of the programme guide opened from a channel logo, and of the update offer:
 * accepting it, showing it again from the menu, and which URLs are offered again after one is
 * dismissed.
 */
package ru.telmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Must equal the first line of the server's update file.
     */
    private static final String UPDATE_URL = "http://app-host.example/download/telmenix-1.1.apk";

    private static String text(ListView rows, int position, int id) {
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Both the update offer and the ads list are shown under this tag.
     */
    private static Fragment dialog(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dlg");
    }

    @Test
    public void logoOpensChannelGuide() throws Exception {
        MainActivity activity = Host.startMain().get();
        // Rows appear only after the channel list has loaded in the background.
        Host.waitFor(() -> Host.channelList(activity).getChildCount() > 0);
        Host.channelList(activity).getChildAt(0).findViewById(R.id.icon).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TvProgramm guide = Robolectric.buildActivity(TvProgramm.class, intent).setup().get();
        ListView rows = (ListView) guide.findViewById(R.id.listTvProgramm);
        // The guide's rows load in the background; four are expected for this channel.
        Host.waitFor(() -> rows.getChildCount() == 4);

        assertEquals("Первый канал HD - Телепрограмма", guide.getSupportActionBar().getTitle());
        // A programme today shows only its time followed by " - ".
        assertEquals("00:00 - ", text(rows, 0, R.id.startProgramme));
        assertEquals("Доброе утро", text(rows, 0, R.id.titleProgramme));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A programme on another day gets the day of month and the weekday before its time.
        assertEquals(new SimpleDateFormat("dd, E").format(tomorrow.getTime()) + " 12:00 - ", text(rows, 3, R.id.startProgramme));

        shadowOf(guide).clickMenuItem(android.R.id.home);
        // Home finishes the guide.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void updateOfferOpensNewVersionAndMenuShowsItAgain() throws Exception {
        // The first start downloads the update URL; the offer comes on the second start.
        Host.startMain();
        MainActivity activity = Host.startMain().get();
        Updater updater = (Updater) dialog(activity);
        updater.getView().findViewById(R.id.update).performClick();
        // Accepting opens the URL in another activity and closes the offer.
        assertEquals(UPDATE_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        Host.waitFor(() -> dialog(activity) == null);

        // Once the offer is closed, the menu keeps an update item that shows it again.
        assertTrue(activity.menu.findItem(R.id.action_update).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Host.waitFor(() -> dialog(activity) instanceof Updater);
    }

    @Test
    public void dismissedUrlIsNotOfferedAgainButNewOneIs() throws Exception {
        Host.startMain();
        MainActivity activity = Host.startMain().get();
        dialog(activity).getView().findViewById(R.id.closeUpdater).performClick();
        Host.waitFor(() -> dialog(activity) == null);
        // A new activity does not offer the URL the user dismissed.
        assertNull(dialog(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // A different URL is offered again.
        new mySharedPreferences(activity).saveUpdateUrl("http://app-host.example/download/telmenix-1.2.apk");
        assertNotNull(dialog(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
