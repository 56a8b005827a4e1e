/*
 * Tests receiving and sending through the channel on one plugin that sends to itself.
 * startReceiving opens a session with address, port and token, sendFiles to that session delivers
 * files, listReceivedFiles reports them, and deleteReceivedFile removes only received files. The
 * plugin is detached after each test.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private final PluginHarness harness = new PluginHarness();

    @After
    public void detach() {
        harness.detach();
    }

    /**
     * Writes a zero-filled file of the given size in the app files dir; the sizes later tell the
     * received files apart.
     */
    private File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private Map send(Map session, Object token, Object... paths) throws Exception {
        // Copies the session's address, port and token, then overrides token and paths so a test
        // can vary one of them; passing no paths gives an empty list.
        Map<String, Object> arguments = new HashMap<>(session);
        arguments.put("token", token);
        arguments.put("paths", Arrays.asList(paths));
        return (Map) harness.call("sendFiles", arguments);
    }

    @Test
    public void sentFilesAreReceivedAndListedNewestFirst() throws Exception {
        Map session = (Map) harness.call("startReceiving", null);
        assertTrue(((String) session.get("token")).matches("[0-9a-f]{32}"));
        Map sent = send(session, session.get("token"), file("a.txt", 3).getPath(), file("b.mp4", 5).getPath());
        assertEquals(Boolean.TRUE, sent.get("success"));
        // Makes c.jpg arrive measurably later, so newest first puts it at index 0; a.txt and b.mp4
        // are then checked by name only, since their order is not asserted.
        Thread.sleep(50);
        assertEquals(Boolean.TRUE, send(session, session.get("token"), file("c.jpg", 7).getPath()).get("success"));

        List<Map> files = (List<Map>) harness.call("listReceivedFiles", null);
        assertEquals(3, files.size());
        assertEquals("c.jpg", files.get(0).get("name"));
        // The type follows the .jpg extension, and sizes come back as Long.
        assertEquals("image/jpeg", files.get(0).get("mimeType"));
        assertEquals(7L, files.get(0).get("size"));
        Map<Object, Object> sizes = new HashMap<>();
        for (Map entry : files) {
            sizes.put(entry.get("name"), entry.get("size"));
        }
        assertEquals(3L, sizes.get("a.txt"));
        assertEquals(5L, sizes.get("b.mp4"));
    }

    @Test
    public void stoppedSessionRefusesConnections() throws Exception {
        Map session = (Map) harness.call("startReceiving", null);
        harness.call("stopReceiving", null);
        // Connecting to the stopped session's port must throw ConnectException; a successful
        // connect reaches fail.
        try (Socket socket = new Socket((String) session.get("address"), (Integer) session.get("port"))) {
            fail("the port still accepts");
        } catch (ConnectException expected) {
            // refused
        }
    }

    @Test
    public void sendFilesReportsEachErrorCode() throws Exception {
        Map session = (Map) harness.call("startReceiving", null);
        String path = file("d.txt", 2).getPath();
        // Well-formed, 32 hex digits, but not the session's token, so the failures below come from
        // the files or, last, from the receiver refusing the token.
        String otherToken = "0123456789abcdef0123456789abcdef";
        Map loopback = new HashMap(session);
        loopback.put("address", "127.0.0.1");
        // The right token still fails as INVALID_SESSION when the address is 127.0.0.1.
        assertEquals("INVALID_SESSION", send(loopback, session.get("token"), path).get("errorCode"));
        assertEquals("INVALID_SESSION", send(session, "ABC", path).get("errorCode"));
        assertEquals("INVALID_FILES", send(session, otherToken).get("errorCode"));
        // A file that does not exist is reported as FILE_TOO_LARGE.
        assertEquals("FILE_TOO_LARGE", send(session, otherToken, path + ".missing").get("errorCode"));
        assertEquals("REMOTE_REJECTED", send(session, otherToken, path).get("errorCode"));
        // None of the refused sends stored a file.
        assertEquals(0, ((List) harness.call("listReceivedFiles", null)).size());
        harness.call("stopReceiving", null);
        // With the receiver stopped, even the right token fails with NETWORK_ERROR.
        assertEquals("NETWORK_ERROR", send(session, session.get("token"), path).get("errorCode"));
    }

    @Test
    public void deleteOnlyTouchesFilesInTheTransferFolder() throws Exception {
        Map session = (Map) harness.call("startReceiving", null);
        send(session, session.get("token"), file("e.txt", 4).getPath());
        String received = (String) ((List<Map>) harness.call("listReceivedFiles", null)).get(0).get("path");
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keep.txt");
        Files.write(outside.toPath(), new byte[1]);

        assertEquals(false, harness.call("deleteReceivedFile", Map.of("path", outside.getPath())));
        assertEquals(false, harness.call("deleteReceivedFile",
                Map.of("path", new File(received).getParent() + "/../keep.txt")));
        assertEquals(false, harness.call("deleteReceivedFile", Map.of("path", " ")));
        assertTrue(outside.exists());
        assertEquals(true, harness.call("deleteReceivedFile", Map.of("path", received)));
        assertFalse(new File(received).exists());
    }
}
