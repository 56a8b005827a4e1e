/*
 * Runs a script of channel calls against one harness, so state such as a started receive session
 * carries from line to line. Each line's JSON arguments are turned into the plain maps, lists and
 * values the channel carries.
 */
package app.transfer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The example, the Flutter engine's part: sends each line `method {json arguments}` of the file in
 * system property `calls` through the channel and prints `method -> result`. Not run by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        PluginHarness harness = new PluginHarness();
        // Without the calls property, Paths.get receives null and throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // For example, castMedia {"path":"a.mp4"} gives method castMedia and the map
            // {path=a.mp4}; a line with no space is a call with null arguments.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // The text after the first space must be a JSON object; anything else makes the
            // JSONObject constructor throw.
            Object arguments = space < 0 ? null : plain(new JSONObject(line.substring(space + 1)));
            System.out.println(method + " -> " + harness.call(method, arguments));
        }
        harness.detach();
    }

    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null; strings, numbers and booleans pass through as they are.
        return json == JSONObject.NULL ? null : json;
    }
}
