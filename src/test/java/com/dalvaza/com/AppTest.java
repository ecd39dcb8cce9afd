/*
 * Base class for the Robolectric tests. It gives each test the application, a fresh
 * LocalBroadcastManager and helpers to record local broadcasts, wait for them by running the main
 * looper, and find and run the services the app started. Robolectric only records a startService
 * call and does not run the service, so tests run a service by hand with run(type,
 * lastStarted(type)). The usual order is record, then the command, then run, then awaitBroadcast.
 * Registering after the command can miss broadcasts sent before the receiver existed.
 */
package com.dalvaza.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric: services as Android starts them, local broadcasts as they arrive. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Prefix of the extra keys; tests append a name such as FILENAME.
     */
    static final String EXTRA = "com.dalvaza.com.extra.";

    final Application app = RuntimeEnvironment.getApplication();

    /** LocalBroadcastManager is one per process; each test gets a new one, free of earlier receivers. */
    AppTest() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static field makes the next getInstance build a new manager, so this
            // test's broadcasts never reach receivers that an earlier test registered in the same
            // process.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field can't be found or set, the test fails while it is being built instead
            // of running with shared receivers.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) {
        // Deadline of 10000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // LocalBroadcastManager delivers through a main-looper handler, so idling here
            // delivers pending broadcasts before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on a timeout.
                fail("timed out");
            }
            try {
                // The short sleep lets service worker threads and the test server make progress
                // between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts of these actions, in the order they arrive. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only when it holds every category of the intent, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver fills the list on the main thread, and only while await idles the looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Returns the live list, which keeps growing as broadcasts arrive.
        return received;
    }

    /** The first recorded broadcast of action, once it has come. */
    static Intent awaitBroadcast(List<Intent> received, String action) {
        // The first broadcast of that action in arrival order; find runs once in the condition and
        // again for the result.
        await(() -> find(received, action) != null);
        return find(received, action);
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The intents that started a service of this type, oldest first. */
    List<Intent> started(Class<? extends Service> type) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Intents without a component, such as implicit ones, are skipped.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The last intent that started a service of this type. */
    Intent lastStarted(Class<? extends Service> type) {
        List<Intent> intents = started(type);
        if (intents.isEmpty()) {
            // fail throws, so get is never reached on an empty list.
            fail(type.getSimpleName() + " was not started");
        }
        return intents.get(intents.size() - 1);
    }

    /** Creates the service and hands it the intent, as Android does. */
    static <T extends Service> T run(Class<T> type, Intent intent) {
        // startCommand passes flags 0 and start id 1; the returned instance lets a test send it
        // more commands, such as a CANCEL.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
