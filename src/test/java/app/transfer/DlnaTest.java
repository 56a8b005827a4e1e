/*
 * Tests DLNA casting through the plugin channel against a MediaRendererStandIn with two renderers
 * on 10.77.0.2. The renderers are created fresh before each test and closed after the plugin is
 * detached. Error codes are reached by putting devices straight into the plugin's device map, so
 * that test needs no discovery.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renderer.MediaRendererStandIn;

@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    private final PluginHarness harness = new PluginHarness();
    private MediaRendererStandIn renderers;

    @Before
    public void startRenderers() throws Exception {
        renderers = new MediaRendererStandIn("10.77.0.2", "Living Room", "Bedroom");
    }

    @After
    public void stop() {
        harness.detach();
        renderers.close();
    }

    private Map cast(String deviceId, String path, String type) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("deviceId", deviceId);
        arguments.put("path", path);
        arguments.put("title", "Clip");
        arguments.put("type", type);
        return (Map) harness.call("castMedia", arguments);
    }

    private Object control(String deviceId, String action) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("deviceId", deviceId);
        arguments.put("action", action);
        // Gives only the errorCode entry; null is what the tests expect when the action succeeded.
        return ((Map) harness.call("controlPlayback", arguments)).get("errorCode");
    }

    private File media() throws Exception {
        // Writes 1234 zero bytes to the app cache dir; the cast test expects the renderer to
        // download exactly this many.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), new byte[1234]);
        return file;
    }

    @Test
    public void discoveryFindsEveryRenderer() throws Exception {
        List<Map> devices = (List<Map>) harness.call("discoverDevices", null);
        assertEquals(2, devices.size());
        Map<Object, Map> byName = new HashMap<>();
        for (Map device : devices) {
            byName.put(device.get("name"), device);
        }
        for (MediaRendererStandIn.Renderer renderer : renderers.renderers) {
            assertEquals(renderer.id, byName.get(renderer.name).get("id"));
            assertEquals("10.77.0.2", byName.get(renderer.name).get("address"));
        }
    }

    @Test
    public void castMediaIsFetchedAndPlaybackIsControlled() throws Exception {
        harness.call("discoverDevices", null);
        MediaRendererStandIn.Renderer renderer = renderers.renderers.get(1);
        Map result = cast(renderer.id, media().getPath(), "video");
        assertEquals(Boolean.TRUE, result.get("success"));
        assertTrue(((String) result.get("message")).endsWith(renderer.name));
        assertEquals(200, renderer.lastStatus);
        assertEquals(1234L, renderer.lastBytes);
        assertEquals(null, control(renderer.id, "pause"));
        assertEquals(null, control(renderer.id, "play"));
        assertEquals(null, control(renderer.id, "stop"));
    }

    @Test
    public void castAndControlReportEachErrorCode() throws Exception {
        MediaRendererStandIn.Renderer renderer = renderers.renderers.get(0);
        Map devices = harness.plugin.dlnaCast.devices;
        devices.put("found", new DlnaDevice("found", renderer.name, "10.77.0.2", renderer.location.replace("description.xml", "upnp/control/AVTransport1")));
        devices.put("refusing", new DlnaDevice("refusing", "Refusing", "10.77.0.2", renderer.location.replace("description.xml", "missing")));
        String path = media().getPath();
        // A temp file outside the app cache dir, which castMedia must refuse as INVALID_FILE.
        File outside = File.createTempFile("outside", ".mp4");
        outside.deleteOnExit();

        assertEquals("INVALID_DEVICE", cast(null, path, "video").get("errorCode"));
        assertEquals("DEVICE_NOT_FOUND", cast("unknown", path, "video").get("errorCode"));
        assertEquals("INVALID_TYPE", cast("found", path, "movie").get("errorCode"));
        assertEquals("INVALID_FILE", cast("found", outside.getPath(), "video").get("errorCode"));
        assertEquals("DEVICE_REJECTED", cast("refusing", path, "video").get("errorCode"));
        assertEquals("INVALID_ACTION", control("found", "resume"));
        assertEquals("DEVICE_NOT_FOUND", control("unknown", "play"));
        assertEquals("DEVICE_REJECTED", control("refusing", "stop"));
    }
}
