package ru.telmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import stubs.AppHostServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    // a player installed on the device that takes HLS addresses and rtmp links
    private static void installPlayer(String packageName) throws Exception {
        // One activity gets two filters: http links match only when the intent carries the HLS
        // type, while rtmp links match with no type at all.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName player = new ComponentName(packageName, packageName + ".Player");
        pm.addActivityIfNotPresent(player);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        http.addDataType("application/vnd.apple.mpegurl");
        pm.addIntentFilterForActivity(player, http);
        IntentFilter rtmp = new IntentFilter(Intent.ACTION_VIEW);
        rtmp.addCategory(Intent.CATEGORY_DEFAULT);
        rtmp.addDataScheme("rtmp");
        pm.addIntentFilterForActivity(player, rtmp);
    }

    private static Intent tap(MainActivity activity, int position) throws Exception {
        shadowOf(Host.channelList(activity)).performItemClick(position);
        // peek leaves the intent queued, so the getNext call below still returns the same intent
        // once the wait ends.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    // coming back from the player closes the dialog and its local server
    private static void backFromPlayer(ActivityController<MainActivity> controller) throws Exception {
        // Pausing then resuming is how Robolectric mimics returning from the player's activity.
        controller.pause().resume();
        Host.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("dlg") == null);
        portFreed();
    }

    // the port closes once the server's thread leaves accept()
    private static void portFreed() throws Exception {
        Host.waitFor(() -> {
            try {
                // The bind succeeds only once nothing holds 6969; it is closed at once so this
                // check doesn't itself keep the port busy.
                new ServerSocket(6969).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Only the n bytes actually read are copied, until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void tapStartsPlayerOnRelayedStream() throws Exception {
        installPlayer("org.example.player");
        ActivityController<MainActivity> controller = Host.startMain();
        Intent intent = tap(controller.get(), 1);
        assertEquals("http://localhost:6969/rossiya_1.stream", intent.getDataString());
        assertEquals("application/vnd.apple.mpegurl", intent.getType());

        byte[] relayed = fetch(intent.getDataString());
        byte[] media = AppHostServer.media("/streams/russia1.ts");
        assertTrue(relayed.length > 0);
        // The relay may start partway into the stream but must be an unbroken tail: media is 400 ×
        // 188 = 75200 bytes, so an 18800-byte relay must equal bytes 56400 to 75200.
        assertArrayEquals(Arrays.copyOfRange(media, media.length - relayed.length, media.length), relayed);
        backFromPlayer(controller);
    }

    @Test
    public void longTapListsEveryWorkingStream() throws Exception {
        installPlayer("org.example.player");
        ActivityController<MainActivity> controller = Host.startMain();
        MainActivity activity = controller.get();
        ListView list = Host.channelList(activity);
        // The listener is called directly with a null view for row 5, so it must not depend on the
        // row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 5, list.getItemIdAtPosition(5));
        Host.waitFor(() -> {
            StartPlayer dlg = (StartPlayer) activity.getSupportFragmentManager().findFragmentByTag("dlg");
            // The dialog fills asynchronously, so the wait also requires both working streams of
            // that channel to be listed.
            return dlg != null && dlg.listChannels.getCount() == 2;
        });
        StartPlayer dlg = (StartPlayer) activity.getSupportFragmentManager().findFragmentByTag("dlg");
        assertEquals("Потоки телеканала «Euronews»", dlg.listChannelsTitle.getText().toString());
        assertEquals("Поток телеканала № 2", dlg.listChannels.getItemAtPosition(1));

        // Choosing an entry in the dialog starts the player with that stream's relayed local
        // address.
        shadowOf(dlg.listChannels).performItemClick(1);
        assertEquals("http://localhost:6969/euronews.stream", shadowOf(activity).getNextStartedActivity().getDataString());
        backFromPlayer(controller);
    }

    @Test
    public void settingsChoosePlayerByHdSdAndRtmp() throws Exception {
        ActivityController<MainActivity> controller = Host.startMain();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent the menu click queued, so it gets the same
        // extras the app sends.
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((ListPreference) settings.findPreference("listPlayersHd")).setValue("com.mxtech.videoplayer.ad.SW");
        ((ListPreference) settings.findPreference("listPlayersSd")).setValue("org.videolan.vlc");
        ((ListPreference) settings.findPreference("listPlayersRtmp")).setValue("com.mxtech.videoplayer.ad");
        // Players are installed after the choices are stored, so only the stored values decide
        // which package is picked.
        installPlayer("com.mxtech.videoplayer.ad");
        installPlayer("org.videolan.vlc");

        // dead link and HTML page skipped, playlist followed; the local server sends the player on to it
        Intent hd = tap(activity, 0);
        assertEquals("com.mxtech.videoplayer.ad", hd.getPackage());
        // The HD choice carries a ".SW" suffix; the intent names the bare package and gets
        // decode_mode 2, whereas the rtmp choice below, with no suffix, gets no such extra.
        assertEquals(2, hd.getByteExtra("decode_mode", (byte) 0));
        assertEquals("Первый канал HD", hd.getStringExtra("title"));
        assertEquals("http://localhost:6969/pervyi_kanal_hd.stream", hd.getDataString());
        assertTrue(new String(fetch(hd.getDataString()), "UTF-8").startsWith("#EXTM3U"));
        backFromPlayer(controller);

        // a playlist with a relative line
        Intent sd = tap(activity, 2);
        assertEquals("org.videolan.vlc", sd.getPackage());
        assertEquals("http://localhost:6969/ntv.stream", sd.getDataString());
        backFromPlayer(controller);

        Intent rtmp = tap(activity, 3);
        assertEquals("com.mxtech.videoplayer.ad", rtmp.getPackage());
        // rtmp links are handed over as they are, not through the local server.
        assertEquals("rtmp://app-host.example/live/sport", rtmp.getDataString());
        assertFalse(rtmp.hasExtra("decode_mode"));
        backFromPlayer(controller);
    }

    @Test
    public void noWorkingStreamOrNoPlayerIsToldAndCloses() throws Exception {
        // No player is installed here, so both cases below end with a toast and the dialog
        // closing.
        MainActivity activity = Host.startMain().get();
        shadowOf(Host.channelList(activity)).performItemClick(4);
        Host.waitFor(() -> "Нет доступных потоков".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dlg") == null);

        // the chosen player is not installed and nothing else takes the stream
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("listPlayersSd", "org.videolan.vlc").commit();
        shadowOf(Host.channelList(activity)).performItemClick(1);
        Host.waitFor(() -> "Нет подходящих приложений для воспроизведения".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dlg") == null);
        // Nothing is started, yet the local server must still release the port.
        assertNull(shadowOf(activity).getNextStartedActivity());
        portFreed();
    }
}
