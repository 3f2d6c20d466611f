/*
 * Test code calls heard before starting anything, starts intents with app.startService, and then
 * calls until or settle. These run step, which drains Robolectric's queue of started intents into
 * one shared instance per service class and idles the main looper between hand-overs. bindable
 * registers the binders of those same instances, so a bound service and a started service are one
 * object. startId grows across every hand-over made by this instance.
 */
package com.za2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the system's part that Robolectric leaves undone, and no more: one instance of each of the
 * app's services, created on first use; each started intent handed to it; the binder of each bound
 * service registered; the main looper idled; the device's media player able to play any source.
 */
final class SystemPart {
    final Application app;
    /**
     * Shared by service, bindable and step, and kept for the life of this SystemPart.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Incremented before each use, so the first start id is 1.
     */
    private int startId;

    SystemPart(Application app) {
        this.app = app;
        // Robolectric's media player stands in for the device's decoder: each track lasts a
        // minute and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Collects the app's local broadcasts of these actions, in the order they arrive. */
    List<Intent> heard(String... actions) {
        // The returned list is the one the receiver appends to, so callers see later broadcasts
        // through it without asking again.
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Starts the stub web host on the shipped folder and points the HTTP proxy setting at it. */
    static StubWebHost webHost() throws IOException {
        // The relative path is resolved against the working directory, so runs must start from the
        // project root.
        StubWebHost host = new StubWebHost(new File("stubs/webhost"));
        host.useAsProxy();
        return host;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // computeIfAbsent builds and creates a service only on its first request. Later calls
        // return the same, already created instance.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Lets the app bind its services, with the actions it binds with, to their one instance. */
    SystemPart bindable() {
        bindable(AudioService.class, "com.za2.audio.action.START");
        bindable(AudioService.class, "com.za2.audio.action.PLAY");
        return bindable(AudioCacheService.class, "com.za2.AudioCache.action.START");
    }

    private SystemPart bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        // Intent matching includes the action, so each action the app binds with needs its own
        // registration of the binder that onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(serviceClass).onBind(intent));
        return this;
    }

    /** Hands every intent started so far to its service and idles the main looper; true if any. */
    boolean step() {
        // Idling first runs work posted before this call, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = false;
        Intent intent;
        Intent last = null;
        // getNextStartedService removes each intent from Robolectric's queue, so no intent is
        // handed over twice by later steps.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            // Robolectric records a bind as a start too: the app binds with the intent it has
            // just started, which is not started twice.
            if (intent == last) {
                continue;
            }
            last = intent;
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // A component whose class cannot be loaded fails the test at once.
                throw new AssertionError(e);
            }
            // Idling after each hand-over runs that service's posted work and broadcasts, which
            // may queue further intents for this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return any;
    }

    /** Runs the system's part until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier condition) {
        // The deadline is wall-clock time because work can finish on background threads. The short
        // pauses give those threads time to run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            // The condition is checked only after a step, so even a condition that already holds
            // costs one step.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            pause(10);
        }
    }

    /** Runs the system's part until nothing new has happened for a quarter of a second. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        // The loop ends after 250 ms in which no step handed anything over, or after ten seconds
        // at most. Unlike until, reaching the limit here does not fail.
        while (System.currentTimeMillis() - quietSince < 250 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            pause(10);
        }
        // A final step catches anything queued during the last pause.
        step();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can see it, and the loops carry on.
            Thread.currentThread().interrupt();
        }
    }
}
