package app.transfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import text.StringUtils;

/*
 * The receiver of one transfer session. It accepts connections until the socket closes or the
 * session expires (accept times out every 2 s, so it checks again) and ends the session then. Each
 * connection carries MAGIC_HEADER, the token, the file count and per file its name, its length and
 * its bytes; each file is written as a .part file in cache/kuai_media_transfer and renamed to
 * <prefix>_<name> when complete, and the sender is answered "OK". A wrong header or token gets
 * another answer and nothing is kept.
 */
public final class TransferReceiver implements Runnable {
    private final LocalTransferServer server;
    private final ServerSocket serverSocket;
    private final String token;
    private final long expires;

    public TransferReceiver(LocalTransferServer server, ServerSocket serverSocket, String token, long expires) {
        this.server = server;
        this.serverSocket = serverSocket;
        this.token = token;
        this.expires = expires;
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed() && System.currentTimeMillis() < expires) {
            try {
                Socket socket = serverSocket.accept();
                server.executor.execute(() -> receive(socket));
            } catch (SocketTimeoutException e) {
                // checks the session again
            } catch (IOException e) {
                break;
            }
        }
        synchronized (server.lock) {
            if (server.serverSocket == serverSocket) {
                server.stopServer();
            }
        }
    }

    private void receive(Socket socket) {
        File part = null;
        try (Socket connection = socket) {
            connection.setSoTimeout(20000);
            DataInputStream input = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            byte[] header = new byte[LocalTransferServer.MAGIC_HEADER.length];
            input.readFully(header);
            if (!Arrays.equals(header, LocalTransferServer.MAGIC_HEADER)) {
                answer(output, "BAD_HEADER");
                return;
            }
            if (!server.isSessionValid(input.readUTF())) {
                answer(output, "INVALID_SESSION");
                return;
            }
            File folder = new File(server.context.getCacheDir(), "kuai_media_transfer");
            folder.mkdirs();
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                String name = LocalTransferServer.sanitizeFileName(input.readUTF());
                if (StringUtils.isBlank(name)) {
                    name = "file";
                }
                long length = input.readLong();
                File target;
                synchronized (server.pathLock) {
                    long prefix = System.currentTimeMillis();
                    while (new File(folder, prefix + "_" + name).exists() || new File(folder, prefix + "_" + name + ".part").exists()) {
                        prefix++;
                    }
                    target = new File(folder, prefix + "_" + name);
                    part = new File(folder, target.getName() + ".part");
                    part.createNewFile();
                }
                try (OutputStream file = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (long left = length; left > 0; ) {
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            throw new EOFException();
                        }
                        file.write(buffer, 0, read);
                        left -= read;
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot store " + target);
                }
                part = null;
            }
            answer(output, "OK");
        } catch (IOException e) {
            if (part != null) {
                part.delete();
            }
        }
    }

    private static void answer(DataOutputStream output, String reply) throws IOException {
        output.writeUTF(reply);
        output.flush();
    }
}
