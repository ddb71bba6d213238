/*
 * Runs a console for the plug-in inside a Robolectric test, so Android classes work on a plain
 * JVM. main starts play() through JUnitCore. play builds an Activity, installs a listener that
 * prints and counts each message, and hands every line that is not blank or a # comment to call.
 * call uses convert to find a static Plugin method whose parameters the line's words fit, invokes
 * it and, for names other than get* and set*, idles the main looper until a message arrives, a new
 * dialog shows or WAIT_MILLIS runs out. The received counter links the listener to that wait.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.dorlavia.plugin.Plugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's part for the plug-in: Robolectric hosts an Activity as the game's, and each
 * line read (from the file named by -Dexample.input, else from standard input) calls a public
 * static method of Plugin: "methodName arg ...". Each message the plug-in sends back is printed
 * as "TARGET event arguments", and a dialog that a call opens as "PNWView showing". Started by
 * main(), through JUnitCore (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Upper bound on the wait for a reply to one line; after it the next line runs with nothing
     * printed for this one.
     */
    private static final long WAIT_MILLIS = 5_000;

    /**
     * Bumped by the listener for each message; call compares it with its value from before the
     * invoke to tell that a reply came.
     */
    private final AtomicInteger received = new AtomicInteger();
    private Activity activity;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleGame.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 when every test passed, else 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // setup() drives the activity through create, start and resume, so it is ready to be
        // passed to Plugin methods.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plugin.setOnSendMessage((target, event, arguments) -> {
            System.out.println(target + " " + event + " " + arguments);
            received.incrementAndGet();
        });
        // The empty default selects standard input.
        String input = System.getProperty("example.input", "");
        try (BufferedReader lines = new BufferedReader(
                input.isEmpty() ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) call(line);
            }
        }
    }

    /** Calls the Plugin method the line names, with its words converted to the parameters. */
    private void call(String line) throws Exception {
        String[] words = line.split("\\s+");
        for (Method method : Plugin.class.getMethods()) {
            // Only static methods are taken, because invoke is called with a null receiver.
            if (!method.getName().equals(words[0]) || !Modifier.isStatic(method.getModifiers())) continue;
            List<Object> args = convert(method.getParameterTypes(), words);
            // An overload whose parameters the words don't fit is skipped. For example,
            // "forumThread 2" fails forumThread(String, int), with no word left for the int, but
            // fits forumThread(int).
            if (args == null) continue;
            System.out.println("> " + line);
            int before = received.get();
            // The dialog already showing is kept so that only a dialog opened by this call ends
            // the wait.
            Dialog shownBefore = ShadowDialog.getLatestDialog();
            try {
                Object result = method.invoke(null, args.toArray());
                // get* results are printed at once, and set* calls return without waiting for a
                // message.
                if (words[0].startsWith("get")) {
                    System.out.println(result);
                } else if (!words[0].startsWith("set")) {
                    long end = System.currentTimeMillis() + WAIT_MILLIS;
                    while (received.get() == before && System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                        // ApiLoader reports through runOnUiThread, and under Robolectric such
                        // posted callbacks run only when the main looper is idled, so without this
                        // no reply would arrive during the wait.
                        shadowOf(getMainLooper()).idle();
                        Dialog latest = ShadowDialog.getLatestDialog();
                        if (latest != null && latest != shownBefore && latest.isShowing()) {
                            System.out.println(latest.getClass().getSimpleName() + " showing");
                            break;
                        }
                    }
                }
            } catch (InvocationTargetException e) {
                // An exception thrown inside the Plugin method is printed and the next line still
                // runs; other reflection errors propagate and fail play.
                System.out.println("error: " + e.getCause());
            }
            return;
        }
        // Reached when no static method has that name or no overload fits the words.
        System.out.println("error: no Plugin method fits \"" + line + "\"");
    }

    /** The arguments for these parameter types, or null when the words don't fit them. */
    private List<Object> convert(Class<?>[] types, String[] words) {
        List<Object> args = new ArrayList<>();
        // Word 0 is the method name, so arguments start at 1.
        int next = 1;
        for (Class<?> type : types) {
            // Activity parameters take the host activity and use up no word.
            if (type == Activity.class) {
                args.add(activity);
                continue;
            }
            if (next >= words.length) return null;
            String word = words[next++];
            try {
                if (type == int.class) args.add(Integer.parseInt(word));
                else if (type == long.class) args.add(Long.parseLong(word));
                else if (type == double.class) args.add(Double.parseDouble(word));
                else if (type == boolean.class || type == Boolean.class) {
                    // Boolean.parseBoolean turns any other text into false, so only the exact
                    // words are accepted.
                    if (!word.equals("true") && !word.equals("false")) return null;
                    args.add(Boolean.parseBoolean(word));
                }
                else if (type == String.class) args.add(word);
                else return null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Leftover words reject the overload; "accessEvent extra" ends with next 1 against length
        // 2 and returns null.
        return next == words.length ? args : null;
    }
}
