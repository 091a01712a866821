// Stand-in for the AppMetrica analytics SDK (com.yandex.metrica). The served library refuses the
// app's placeholder API key, and analytics is an outside service: this keeps the configuration and
// sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private static YandexMetricaConfig activeConfig;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }

    /**
     * An empty body, whereas the SDK's call starts tracking activity sessions.
     */
    public static void enableActivityAutoTracking(Application application) {
    }
}
