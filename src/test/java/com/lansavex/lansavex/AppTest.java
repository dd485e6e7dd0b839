/*
 * Base for the screen tests. Before each test it clears two process-wide singletons by reflection,
 * starts a PlantServer on the port of lansavex.baseUrl with data from lansavex.data, and takes the
 * application context; afterwards it stops the server. await and awaitGivingUp pump Robolectric's
 * paused main looper while real threads do the network work.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.net.ActivityTracker;
import server.PlantServer;

/**
 * Runs each test against a fresh stand-in plant server on this machine, at the address the
 * lansavex.baseUrl setting gives the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DashboardWebViewShadow.class)
public abstract class AppTest {
    protected PlantServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Both are process-wide singletons: a new test's Application and subscribers need new ones.
        setStatic(ActivityTracker.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        // Both system properties must be set; a baseUrl with no explicit port makes getPort return
        // -1.
        server = new PlantServer(URI.create(System.getProperty("lansavex.baseUrl")).getPort(),
                Paths.get(System.getProperty("lansavex.data")));
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Needs a static field, since set is given a null receiver; setAccessible opens private
     * fields.
     */
    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper while network and timer threads work, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time, not a count of rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The clock moves on too, so short delays between sequenced requests pass.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here with the test failed.
                fail("condition not met in time");
            }
            try {
                // The real sleep gives background threads time to work between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets a failing request sequence retry, three seconds at a time, until the condition holds. */
    static void awaitGivingUp(BooleanSupplier condition) {
        // At most 100 rounds, each pumping the looper once, sleeping 100 ms of real time and
        // moving the clock 3 s, which gives about 300 s of simulated time; the final await still
        // fails after its own ten seconds.
        for (int retry = 0; retry < 100 && !condition.getAsBoolean(); retry++) {
            // An always-true condition makes await idle once and return.
            await(() -> true);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        }
        await(condition);
    }

    void saveLogin(String username, String password) {
        // commit stores synchronously, and a later call overwrites both values, as
        // failedRequestShowsErrorDialog does.
        context.getSharedPreferences("login", 0).edit()
                .putString("username", username).putString("password", password).commit();
    }
}
