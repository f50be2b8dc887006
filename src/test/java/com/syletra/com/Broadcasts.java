/*
 * Records the intents sent through LocalBroadcastManager for a set of actions, and lets tests poll
 * for them while pumping the Robolectric main looper. Each recorder registers itself when built
 * and is kept in a static list, so that unregisterAll, run after each test, can remove every one.
 * awaitThat idles the main looper between checks, because that is where local broadcasts get
 * delivered, and fails with an AssertionError after ten seconds.
 */
package com.syletra.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Records the local broadcasts of the given actions, and runs the main looper until what a test
 * waits for has happened on the services' own threads.
 */
class Broadcasts extends BroadcastReceiver {
    /**
     * Every recorder built so far. It is shared by all tests until unregisterAll clears it.
     */
    private static final List<Broadcasts> registered = new ArrayList<>();
    /**
     * Intents in the order they were received. Tests clear it directly so that an earlier step's
     * broadcasts are not counted.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches, and this also admits intents that carry the
        // DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        registered.add(this);
    }

    /** LocalBroadcastManager outlives each test, so no recorder of one test may stay registered. */
    static void unregisterAll() {
        for (Broadcasts broadcasts : registered) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(broadcasts);
        }
        registered.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> all(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Waits for the first broadcast of the action and gives it. */
    Intent await(String action) throws Exception {
        // all is evaluated again on each poll, so the condition holds as soon as one matching
        // intent has arrived.
        awaitThat(() -> !all(action).isEmpty());
        // The earliest matching intent in the received list.
        return all(action).get(0);
    }

    static void awaitThat(Callable<Boolean> condition) throws Exception {
        // Deadline ten seconds from the start of the wait.
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so broadcasts already queued are counted and a
        // condition that is already met returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives the service's own threads time to post, and the next idle delivers
            // what they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
