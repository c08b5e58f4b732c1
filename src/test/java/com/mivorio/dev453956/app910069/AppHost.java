package com.mivorio.dev453956.app910069;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system for the app under Robolectric, which records service starts
 * and binds but runs none: it creates the app's services once each, hands their binders to
 * bindService, and delivers the start intents, as the system would.
 */
final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application servicesApp;

    private AppHost() {
    }

    /** The one running instance of a service class, created on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            // A new test runs with a new application: its services start afresh.
            services.clear();
            servicesApp = RuntimeEnvironment.getApplication();
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Makes bindService connect the screens to the real services: the cache service for its START
     * intent, the player for every other bind (the screens bind it with START and PLAY intents).
     */
    static void bindAudioServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService player = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        Intent cacheIntent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    }

    /**
     * Delivers every start intent the app has sent, and lets the main and worker loopers run, until
     * no start is left and nothing runs any more.
     */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass).onStartCommand(intent, 0, round);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                }
                shadowOf(looper).idle();
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
