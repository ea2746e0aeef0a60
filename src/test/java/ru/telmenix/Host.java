package ru.telmenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.AppHostServer;

/** What the device does for the app in tests: the server's stand-in, the start, the waiting. */
public final class Host {

    private static AppHostServer server;

    public static void startServer() throws IOException {
        if (server == null) server = new AppHostServer(new File("stubs/data"));
        server.useAsProxy();
    }

    /** Starts the launcher activity against the stand-in and waits for GetCat's refresh. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(() -> channelList(activity).getCount() > 0);
        return controller;
    }

    public static ListView channelList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listMain);
    }

    /** Runs the main looper until the app's background work gives the condition. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
