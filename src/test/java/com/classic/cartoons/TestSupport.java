package com.classic.cartoons;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The tests' one helper: the stand-in servers, the app's start and waiting for its background work. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startServers() {
        app.stub.feed.FeedServer.start();
        app.stub.forum.ForumServer.start();
    }

    /** Starts the servers and MainActivity, and lets the first loads finish. */
    public static MainActivity launch() {
        startServers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Waits until no feed sync runs, then lets the lists load what it stored. */
    public static void waitForSync() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        waitFor(() -> app.getRunningSyncCount() == 0);
        settle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            idle();
            sleep(10);
        }
    }

    /** Runs the main looper until no background task is left and the looper stays idle. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            idle();
            sleep(20);
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
