/*
 * Robolectric helpers that play the Android system's part for tests of the app's services. reset
 * clears static singletons between tests. startCacheService builds, starts and binds
 * AudioCacheService and stores it in a shared static field, so it must run before command, which
 * hands that same instance further intents. record collects matching local broadcasts. run and
 * runNext start an IntentService and pump the main looper until the service stops itself.
 */
package com.sellevel.lagufelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the system's part for the services under test. */
final class TestSupport {
    /**
     * Prefix that command puts before each short extra name, so a pair ("name", value) is stored
     * under EXTRA + "name".
     */
    static final String EXTRA = "com.sellevel.lagufelix.extra.";
    static final String CACHE = "com.sellevel.lagufelix.AudioCache.";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state as a new process has it. */
    static void reset() {
        // Dropping the LocalBroadcastManager singleton also drops receivers that record registered
        // in earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
    }

    /**
     * Stays null until startCacheService runs, so calling command first throws
     * NullPointerException.
     */
    static AudioCacheService service;

    /** Creates, starts and binds AudioCacheService; returns what a bound client gets. */
    @SuppressWarnings("unchecked")
    static AudioCacheController startCacheService() {
        // Goes through create and then onStartCommand with flags 0 and start id 1, as the system
        // would before a client binds.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START")).create().startCommand(0, 1).get();
        return ((ServiceBinder<AudioCacheController>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
    }

    /** Hands AudioCacheService an intent with the action and extras (name, value, ...). */
    static void command(String action, Object... extras) {
        Intent intent = new Intent(CACHE + "action." + action);
        // Extras come in name/value pairs: an odd count makes extras[i + 1] go out of bounds, and
        // a value that is neither Boolean nor String fails the cast.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        // Calls the stored instance directly, so the command reaches the same service the bound
        // controller came from.
        service.onStartCommand(intent, 0, 1);
    }

    /** Every local broadcast with one of the actions, in the order it arrives. */
    static List<Intent> record(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent passes a filter only if every one of its categories is in the filter, so
        // broadcasts tagged DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; reset discards it together with the manager.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time so
        // work posted from worker threads gets delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // delivers what was posted between the last idle and the check
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the service with the intent, waits for its worker, then delivers its broadcasts. */
    static <T extends IntentService> T run(Class<T> type, Intent intent) throws InterruptedException {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // An IntentService stops itself once its worker thread has handled the intent, which marks
        // the end of the work.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    static Intent nextStarted(Class<?> type) {
        // Takes the next started-service intent from the application's queue, so each call
        // consumes one.
        Intent next = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the service that the code under test started next. */
    static <T extends IntentService> T runNext(Class<T> type) throws InterruptedException {
        return run(type, nextStarted(type));
    }
}
