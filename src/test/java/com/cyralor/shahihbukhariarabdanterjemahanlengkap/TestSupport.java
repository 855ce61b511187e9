/*
 * Gives the Robolectric tests the app's name prefixes, main-looper idling, a fresh
 * LocalBroadcastManager, a started and bound AudioCacheService, broadcast recording, and a way to
 * run started IntentServices by hand. Robolectric queues a startService call instead of running
 * it. runNextStartedService therefore pops each queued intent and runs its service to completion.
 * It idles before and after, so that broadcasts which start more services, and the broadcasts the
 * service sends, get delivered.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app's services as Android would and records what they broadcast. */
final class TestSupport {
    static final String PREFIX = "com.cyralor.shahihbukhariarabdanterjemahanlengkap.";
    static final String EXTRA = PREFIX + "extra.";

    private TestSupport() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where LocalBroadcastManager delivers
        // broadcasts sent with sendBroadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LocalBroadcastManager is a process singleton: a test starts with no receivers of earlier tests. */
    static void resetBroadcasts() {
        // Clearing the private mInstance field makes the next getInstance create a new manager;
        // this depends on that field name in the support library.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Started with AudioCache.action.START and bound; storage mounted. */
    @SuppressWarnings("unchecked")
    static AudioCacheService startCacheService() {
        resetBroadcasts();
        // Storage is marked as mounted before the service is created, so the service sees it that
        // way from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent start = new Intent(PREFIX + "AudioCache.action.START");
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    /** Every local broadcast of the given AudioCache.broadcast names, in order. */
    static List<Intent> record(String... names) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            // A name with a dot is taken as a full action, and a short one is put under the
            // AudioCache.broadcast prefix.
            filter.addAction(name.contains(".") ? name : PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this also lets broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; resetBroadcasts drops it along with the whole
        // manager.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the part after the last dot, so PREFIX + "AudioCache.broadcast.LOADED" becomes
            // LOADED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Runs the next service that was started, as Android would, and delivers its broadcasts. */
    static boolean runNextStartedService() throws Exception {
        idle();
        // getNextStartedService removes the intent from the queue, so each intent runs once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Class<? extends IntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
        return true;
    }

    static void runStartedServices() throws Exception {
        while (runNextStartedService()) {
            // Their broadcasts may start more
        }
    }

    /** Idles the main looper until done holds, for work on other threads. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Tries at most 500 rounds of 10 ms, about five seconds, before the assertion below fails.
        for (int i = 0; (i < 500) && (!done.getAsBoolean()); ++i) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
