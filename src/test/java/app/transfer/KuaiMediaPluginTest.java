/*
 * Checks the three ways a call ends on the channel: an unhandled method answers notImplemented,
 * stopReceiving with no session started succeeds with null, and a failing task reaches error with
 * the exception's class name.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KuaiMediaPluginTest {
    @Test
    public void channelAnswersThroughResult() throws Exception {
        PluginHarness harness = new PluginHarness();
        assertEquals(PluginHarness.NOT_IMPLEMENTED, harness.call("rename", null));
        assertNull(harness.call("stopReceiving", null));
        // arguments that are not a map make the task throw, which reaches result.error
        assertTrue(String.valueOf(harness.call("sendFiles", "x")).startsWith("error: ClassCastException"));
        harness.detach();
    }
}
