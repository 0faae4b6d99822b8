package com.velnenor.mx.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.os.IInterface;
import android.os.Looper;

import com.velnenor.mx.android.device.MiscTaBinder;
import com.velnenor.mx.android.services.BackupService;
import com.velnenor.mx.android.services.NetworkService;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Plays the device for the tests: delivers broadcasts and starts, in turn, the services that the
 * code starts, waiting for those that work on their own thread to stop themselves.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every started service, and those they start, until none is left; returns their
     * intents in the order they ran.
     */
    public static List<Intent> runServices() {
        List<Intent> ran = new ArrayList<Intent>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!app().getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // another app's service that this one binds to
            }
            ran.add(intent);
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /** Starts one service with the intent, as the system does. */
    public static Service run(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent)
                .create().startCommand(0, 1);
        Service service = controller.get();
        if (service instanceof IntentService || service instanceof NetworkService
                || service instanceof BackupService || service instanceof MiscTaBinder) {
            // Real time: the clock of the sandbox stands still.
            for (int i = 0; !shadowOf(service).isStoppedBySelf(); i++) {
                if (i > 1000) {
                    throw new AssertionError(cls.getSimpleName() + " did not finish");
                }
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            controller.destroy();
        }
        return service;
    }

    /**
     * Plays the location service: only the given providers are enabled. (Robolectric's own
     * answers false for every provider.)
     */
    public static void locationProviders(String... enabled) {
        final List<String> on = Arrays.asList(enabled);
        Object service = Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isProviderEnabledForUser")) {
                        return on.contains(args[0]);
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class
                            ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (IInterface) service);
    }

    /** Waits for work done on other threads (AsyncTask) to reach the main thread. */
    public static void settle(long millis) {
        for (long i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
