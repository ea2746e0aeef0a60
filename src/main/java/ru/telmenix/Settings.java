package ru.telmenix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings read by the app: the view mode (chView) and the player for SD, HD and RTMP streams.
 */
public class Settings extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
