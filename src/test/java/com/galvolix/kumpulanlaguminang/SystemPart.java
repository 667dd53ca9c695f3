package com.galvolix.kumpulanlaguminang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the part of the system that Robolectric leaves out, and no more: starts from a new
 * broadcast manager, as a new process would, creates each service that
 * the app starts or binds, hands it the started intents, connects the bindings of the player and
 * the cache service, and gives the media player shadow media info (every track lasts
 * TRACK_MILLIS).
 */
final class SystemPart {
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    SystemPart() {
        // The support library's broadcast manager would outlive a test with the receivers of its
        // services; each test starts with a new one, as a new process would.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, "com.galvolix.kumpulanlaguminang.audio.action.START",
                "com.galvolix.kumpulanlaguminang.audio.action.PLAY");
        bind(AudioCacheService.class, "com.example.kumpulanlaguminang.AudioCache.action.START");
    }

    /**
     * The running instance of a service, created on first use.
     */
    <T extends Service> T service(final Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    private void bind(final Class<? extends Service> serviceClass, final String... actions) {
        bound.add(serviceClass);
        final Service service = service(serviceClass);
        for (String action : actions) {
            final Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /**
     * Hands every intent started since the last call to its service.
     */
    boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                final Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Runs main-thread tasks that are due and started services until nothing has happened for a
     * while, so background work (service threads, tasks, downloads) has finished. A service that
     * stopped itself and is not bound is then destroyed, as the system would.
     */
    void settle() {
        settleUntil(() -> false, 400);
    }

    /**
     * As settle, but ends as soon as the condition holds; fails after a minute.
     */
    void settleUntil(final BooleanSupplier condition) {
        if (!settleUntil(condition, 60000)) {
            throw new AssertionError("condition not reached");
        }
    }

    private boolean settleUntil(final BooleanSupplier condition, final long quietMillis) {
        final long deadline = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            final boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (deliverStartedServices() || busy) {
                quietSince = System.currentTimeMillis();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() - quietSince > quietMillis) {
                stopFinishedServices();
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    private void stopFinishedServices() {
        for (Class<?> serviceClass : new HashSet<>(services.keySet())) {
            final ServiceController<? extends Service> controller = services.get(serviceClass);
            if (!bound.contains(serviceClass) && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(serviceClass);
            }
        }
    }
}
