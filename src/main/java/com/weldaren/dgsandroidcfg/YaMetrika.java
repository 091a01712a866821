/*
 * Application subclass that activates the AppMetrica SDK with its API key once the process starts,
 * and then turns on automatic tracking of activity lifecycle events.
 */
package com.weldaren.dgsandroidcfg;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class YaMetrika extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Создание конфигурационного объекта
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();

        // Инициализация AppMetrica SDK
        YandexMetrica.activate(getApplicationContext(), config);

        // Отслеживание активности пользователей
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
