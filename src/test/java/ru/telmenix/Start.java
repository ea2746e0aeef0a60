package ru.telmenix;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the host does it: Robolectric launches the launcher activity with MyApp against
 * the stand-in of the app's server and this prints what the main screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.startMain().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getCount(); i++) System.out.println("  " + drawer.getItemAtPosition(i));
        ListView list = Host.channelList(activity);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Channels:");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tvText)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tvProgramm)).getText());
        }
    }
}
