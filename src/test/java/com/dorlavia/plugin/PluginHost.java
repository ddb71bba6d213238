package com.dorlavia.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Plays the game's part for the tests: a Robolectric activity, Plugin set up, messages kept. */
public final class PluginHost {
    public static final String APP_ID = "demo-app";
    public static final String SERVICE_KEY = "demo-service-key";
    public static final String SECRET_KEY = "demo-secret-key";

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Each message the game received, as "TARGET event arguments". */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private int received;

    /** Sets up Plugin as a game does; Plugin keeps its first activity, so the last test's goes. */
    public PluginHost(String userID) throws Exception {
        Field kept = Plugin.class.getDeclaredField("_activity");
        kept.setAccessible(true);
        kept.set(null, null);
        Plugin._optional.clear();
        Plugin.setAppID(APP_ID);
        Plugin.setServiceKey(SERVICE_KEY);
        Plugin.setSecretKey(SECRET_KEY);
        Plugin.setUniqueUserID(userID);
        Plugin.setUserName("player " + userID);
        Plugin.setOnSendMessage((target, event, arguments) -> messages.add(target + " " + event + " " + arguments));
        Plugin.setInit(activity);
    }

    /** Runs the main looper until the game has received its next message, and returns it. */
    public String next() throws InterruptedException {
        int seen = received;
        idleUntil(() -> messages.size() > seen, 10_000);
        if (messages.size() <= seen) throw new AssertionError("no message; got " + messages);
        return messages.get(received++);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
