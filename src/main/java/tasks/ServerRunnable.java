package tasks;

import android.webkit.MimeTypeMap;

import app.transfer.MediaHttpServer;
import app.transfer.SharedMedia;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import streams.StreamUtils;
import text.StringUtils;

/*
 * The accept loop of the media HTTP server: accept times out each second and the loop
 * ends when the socket is closed. GET /media/<token of currentMedia> answers 200 with the file's
 * bytes, Content-Type and Content-Length; any other request answers 404.
 */
public final class ServerRunnable implements Runnable {
    private final MediaHttpServer server;
    private final ServerSocket socket;

    public ServerRunnable(MediaHttpServer server, ServerSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                connection.setSoTimeout(20000);
                serve(connection);
            } catch (SocketTimeoutException e) {
                // accepts again unless the socket was closed
            } catch (IOException e) {
                // a failed request or a closed socket; the loop condition decides
            }
        }
    }

    private void serve(Socket connection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            // headers are not needed
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        SharedMedia media = server.currentMedia;
        OutputStream output = new BufferedOutputStream(connection.getOutputStream());
        if (parts.length < 2 || !parts[0].equals("GET") || media == null || !parts[1].equals("/media/" + media.token)
                || !media.file.isFile()) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            return;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtils.substringAfterLast('.', media.file.getName(), ""));
        output.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                + "\r\nContent-Length: " + media.file.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        try (InputStream input = new FileInputStream(media.file)) {
            StreamUtils.copy(input, output, 65536);
        }
        output.flush();
    }
}
