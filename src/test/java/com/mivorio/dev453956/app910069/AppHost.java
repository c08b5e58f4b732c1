package com.mivorio.dev453956.app910069;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system for the app under Robolectric, which records service starts
 * and binds but runs none: it creates the app's services once each, hands their binders to
 * bindService, and delivers the start intents, as the system would.
 */
final class AppHost {
    /**
     * Static, so one instance per class serves every start and bind in a test. newProcess empties
     * it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private AppHost() {
    }

    /** The one running instance of a service class, created on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once. Start intents reach the instance later, through settle.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Starts a test as a new process starts: Robolectric keeps the statics of the app and of the
     * support library from one test to the next, so the running services, the broadcast
     * manager (with earlier tests' receivers), the cache registry and the current playlist go.
     */
    static void newProcess() {
        services.clear();
        try {
            // With mInstance null, getInstance builds a new manager, so receivers from earlier
            // tests hear nothing in this one.
            field(LocalBroadcastManager.class, "mInstance").set(null, null);
            // The next service to ask for its cache registry starts from nothing, as in a new
            // process.
            field(AudioCacheService.class, "caches").set(null, null);
            ((List<?>) field(AudioService.class, "services").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // An absent field fails every test at once rather than letting state carry over
            // unseen.
            throw new AssertionError(e);
        }
        Podcast35519_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Records the app's local broadcasts of these actions (category DEFAULT), in order. */
    static List<Intent> record(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category an intent carries must be in the filter, so broadcasts sent with DEFAULT
        // would not match without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The list is filled as LocalBroadcastManager delivers on the main looper. Read it only
        // after that looper has run.
        return heard;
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
        // This is the general answer for AudioService. The intent-specific entry below covers the
        // cache service's START bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    }

    /**
     * Delivers every start intent the app has sent, and lets the worker and main loopers run,
     * until two rounds in a row find no start to deliver and nothing queued on the main looper.
     */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        // Two quiet rounds are needed because a worker may post to the main looper just after one
        // quiet round. The cap of 500 rounds ends a loop that keeps restarting itself instead of
        // hanging the test.
        for (int round = 0, quiet = 0; round < 500 && quiet < 2; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // startId is the round number, so intents delivered in the same round share
                    // it.
                    service(serviceClass).onStartCommand(intent, 0, round);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Worker loopers run before the main one, so what they post to main runs in the same
            // round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main) {
                    shadowOf(looper).idle();
                }
            }
            // Read before idle(), since afterwards the main looper is always idle.
            busy |= !shadowOf(main).isIdle();
            shadowOf(main).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                // Gives real threads, such as downloads and the HTTP server, time to progress. 500
                // rounds sleep at least 2.5 s in all.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends settling early.
                return;
            }
        }
    }
}
