/*
 * On process start, activates the analytics library with a key and turns on automatic activity
 * tracking.
 */
package ru.telmenix;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetrica.activate(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
