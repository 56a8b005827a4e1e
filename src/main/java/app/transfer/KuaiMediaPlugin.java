/*
 * Connects the Flutter channel to the transfer and cast sides. onAttachedToEngine builds both
 * sides and registers this handler, so it has to run before any call arrives. onMethodCall maps
 * each method name to a task object and a variant number. onDetachedFromEngine unregisters the
 * handler and stops both servers.
 */
package app.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import functions.Producer;

/*
 * The plugin's start: the channel "kuai_media". Each call runs its task off the main thread; the
 * value goes to result.success and a thrown exception to result.error, posted on the main looper.
 */
public final class KuaiMediaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public LocalTransferServer localTransfer;
    public DlnaCast dlnaCast;
    private MethodChannel channel;
    /**
     * A cached pool gives each concurrent call its own thread, so one waiting call does not hold
     * up the others.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Replies are posted to the main looper because Flutter expects results on the platform
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        localTransfer = new LocalTransferServer(context);
        dlnaCast = new DlnaCast(context);
        channel = new MethodChannel(binding.getBinaryMessenger(), "kuai_media");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // stopServer runs under localTransfer.lock, the same lock TransferReceiver holds when it
        // ends an expired session.
        synchronized (localTransfer.lock) {
            localTransfer.stopServer();
        }
        dlnaCast.mediaServer.stop();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Producer task;
        // The number selects the work inside MediaTransferTask or PluginCallHandler. An unknown
        // name is answered at once with notImplemented and never reaches the pool.
        switch (call.method) {
            case "startReceiving": task = new MediaTransferTask(this, 0); break;
            case "stopReceiving": task = new MediaTransferTask(this, 1); break;
            case "listReceivedFiles": task = new MediaTransferTask(this, 2); break;
            case "discoverDevices": task = new MediaTransferTask(this, 3); break;
            case "deleteReceivedFile": task = new PluginCallHandler(this, call, 0); break;
            case "sendFiles": task = new PluginCallHandler(this, call, 1); break;
            case "castMedia": task = new PluginCallHandler(this, call, 2); break;
            case "controlPlayback": task = new PluginCallHandler(this, call, 3); break;
            default:
                result.notImplemented();
                return;
        }
        worker.execute(() -> {
            try {
                Object value = task.invoke();
                mainHandler.post(() -> result.success(value));
            } catch (Throwable error) {
                // The error code is only the simple class name, for example "IOException"; the
                // message goes along as the error's details.
                mainHandler.post(() -> result.error(error.getClass().getSimpleName(), error.getMessage(), null));
            }
        });
    }
}
