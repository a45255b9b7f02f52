/*
 * Runs as one Robolectric test that turns a script of JSON lines into method-channel calls and
 * writes every outcome to standard output, so another process can drive the activity and read its
 * results line by line. The engine, the printing sink and the main looper are shared across the
 * whole script. Each step ends with idle, so the replies and events it causes are printed before
 * the next line is read.
 */
package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.channel.ChannelHost;
import app.channel.EventSink;
import app.channel.MethodCall;
import app.channel.Result;

import dev.nikaj.noxaplayer.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The UI's side for the README's start command: launches MainActivity under Robolectric, listens
 * on the event channel, sends each call of the file named by -Dcalls (one JSON object a line,
 * {"method": ..., "arguments": {...}}, {"wait": ms}, or {"cancel": true} and {"listen": true} to
 * cancel the event stream and listen again) over the method channel and prints every reply, error
 * and event as one line.
 */
@RunWith(RobolectricTestRunner.class)
public class UiHost {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChannelHost engine = activity.engine;
        EventSink printer = event -> print("event", event);
        // Listening before the first call means events raised by the earliest calls already reach
        // the printer; the same printer is reused when the script listens again.
        engine.listen(MainActivity.EVENT_CHANNEL, null, printer);
        idle(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            if (call.has("wait")) {
                idle(call.getLong("wait"));
                continue;
            }
            // When a line has both keys, cancel wins.
            if (call.has("cancel") || call.has("listen")) {
                if (call.has("cancel")) {
                    engine.cancel(MainActivity.EVENT_CHANNEL, null);
                } else {
                    engine.listen(MainActivity.EVENT_CHANNEL, null, printer);
                }
                idle(0);
                continue;
            }
            String method = call.getString("method");
            // A missing arguments key makes opt return null, which toJava passes through, so the
            // call carries null arguments.
            engine.invokeMethod(MainActivity.METHOD_CHANNEL, new MethodCall(method, toJava(call.opt("arguments"))),
                    new Result() {
                        @Override
                        public void success(Object result) {
                            print("reply " + method, result);
                        }

                        @Override
                        public void error(String code, String message, Object details) {
                            // The message is JSON-quoted so that spaces inside it stay within one
                            // token after the error code.
                            print("error " + method + " " + code + " " + JSONObject.quote(message), details);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("notImplemented " + method);
                        }
                    });
            // Lets replies posted to the main looper print before the next script line runs.
            idle(0);
        }
    }

    /** Lets the main looper run for ms of its clock, in steps, while the player's thread works. */
    public static void idle(long ms) throws InterruptedException {
        // Runs everything due now, then advances 100 ms of looper time per step with a 50 ms real
        // sleep; steps repeat while done is below ms, so 250 gives three steps and 300 ms of
        // looper time, and 0 gives only this first idle.
        shadowOf(Looper.getMainLooper()).idle();
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static void print(String label, Object value) {
        // JSONObject.wrap turns maps, lists and arrays into JSON so each value prints on one line
        // after its label.
        System.out.println(label + " " + JSONObject.wrap(value));
    }

    /**
     * Converts parsed JSON into plain Java values recursively: objects become a LinkedHashMap in
     * key iteration order, arrays become an ArrayList, JSONObject.NULL becomes null, and other
     * values pass through; {"a":[1,null]} becomes a map from a to the list [1, null].
     */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
