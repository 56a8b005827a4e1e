/*
 * Each instance attaches one plugin at construction to a local messenger. call sends a MethodCall
 * on the kuai_media channel and waits for whichever Result callback fires, and detach must follow
 * once the test is done.
 */
package app.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

// The engine's side for the tests: attaches KuaiMediaPlugin and sends calls through its channel.
final class PluginHarness {
    static final String NOT_IMPLEMENTED = "not implemented";

    final KuaiMediaPlugin plugin = new KuaiMediaPlugin();
    /**
     * If no handler is registered for kuai_media, this messenger answers every call with
     * notImplemented.
     */
    final BinaryMessenger messenger = new BinaryMessenger.Local();
    final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);

    PluginHarness() {
        plugin.onAttachedToEngine(binding);
    }

    // The success value, "error: CODE message" on an error, or NOT_IMPLEMENTED.
    Object call(String method, Object arguments) throws InterruptedException {
        // Atomic because the plugin may answer from another thread; the one-element array tells a
        // null success apart from no answer yet.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        messenger.send("kuai_media", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.set(new Object[] {result});
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.set(new Object[] {"error: " + errorCode + " " + errorMessage});
            }

            @Override
            public void notImplemented() {
                answer.set(new Object[] {NOT_IMPLEMENTED});
            }
        });
        // Waits up to 60 seconds. Each pass idles the Robolectric main looper so answers posted to
        // the main thread are delivered, then sleeps 5 ms for background work.
        long deadline = System.currentTimeMillis() + 60000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (answer.get() == null) {
            throw new AssertionError(method + " gave no answer");
        }
        return answer.get()[0];
    }

    void detach() {
        plugin.onDetachedFromEngine(binding);
    }
}
