package app.transfer;

import android.content.Context;

import java.net.ServerSocket;

// The small HTTP server from which a renderer fetches the cast media; tasks.ServerRunnable runs its accept loop.
public final class MediaHttpServer {
    private final LocalTransferServer addresses;
    public ServerSocket serverSocket;
    public SharedMedia currentMedia;

    public MediaHttpServer(Context context) {
        this.addresses = new LocalTransferServer(context);
    }

    // The same address the transfer receiver offers.
    public String localAddress() {
        return addresses.localAddress();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {
            // Errors while closing are ignored.
        }
        serverSocket = null;
        currentMedia = null;
    }
}
