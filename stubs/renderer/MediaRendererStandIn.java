/*
 * Stand-in of a DLNA media renderer (a device, not rebuilt): it answers an SSDP M-SEARCH on UDP port
 * 1900 of the address it is given with a LOCATION per renderer, serves each renderer's description
 * (UDN, friendlyName, AVTransport controlURL), takes the SOAP actions SetAVTransportURI, Play, Pause
 * and Stop with 200 and any other action with a UPnP error; on Play it GETs the CurrentURI and
 * prints the status and the byte count. One process stands for one renderer per name.
 * Run: java renderer.MediaRendererStandIn ADDRESS NAME [NAME ...]
 */
package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaRendererStandIn implements Closeable {
    public final List<Renderer> renderers = new ArrayList<>();
    private final DatagramSocket ssdp;

    public MediaRendererStandIn(String address, String... names) throws IOException {
        for (String name : names) {
            renderers.add(new Renderer(address, name));
        }
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 1900));
        Thread thread = new Thread(this::answerSearches, "renderer-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        MediaRendererStandIn standIn = new MediaRendererStandIn(args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
        for (Renderer renderer : standIn.renderers) {
            System.out.println(renderer.name + " " + renderer.id + " at " + renderer.location);
        }
    }

    private void answerSearches() {
        byte[] buffer = new byte[8192];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                // Every M-SEARCH gets one answer per renderer whatever its ST target, while a UPnP
                // device answers only searches for ssdp:all or a target it matches.
                if (!search.startsWith("M-SEARCH")) {
                    continue;
                }
                for (Renderer renderer : renderers) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + renderer.location
                            + "\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: " + renderer.id
                            + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or one answer failed
            }
        }
    }

    @Override
    public void close() {
        ssdp.close();
        for (Renderer renderer : renderers) {
            renderer.http.stop(0);
        }
    }

    public static final class Renderer {
        public final String id;
        public final String name;
        public final String location;
        public volatile String currentUri;
        public volatile int lastStatus = -1;
        public volatile long lastBytes = -1;
        private final HttpServer http;

        Renderer(String address, String name) throws IOException {
            this.name = name;
            this.id = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 0), 8);
            location = "http://" + address + ":" + http.getAddress().getPort() + "/description.xml";
            http.createContext("/description.xml", exchange -> reply(exchange, 200, "<?xml version=\"1.0\"?>"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>" + name + "</friendlyName><UDN>" + id + "</UDN><serviceList><service>"
                    + "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                    + "<controlURL>/upnp/control/AVTransport1</controlURL></service></serviceList></device></root>"));
            http.createContext("/upnp/control/AVTransport1", this::control);
            http.start();
        }

        private void control(HttpExchange exchange) throws IOException {
            String body;
            try (InputStream input = exchange.getRequestBody()) {
                body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            String action = soapAction.substring(soapAction.indexOf('#') + 1);
            switch (action) {
                case "SetAVTransportURI": {
                    Matcher uri = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL).matcher(body);
                    currentUri = uri.find() ? uri.group(1).replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
                    break;
                }
                case "Play":
                    // Play here only downloads the current URI once and counts its bytes, where a
                    // real renderer plays the stream.
                    fetch();
                    break;
                case "Pause":
                // Pause and Stop change nothing and just answer 200, unlike a real renderer, which
                // pauses or ends playback.
                case "Stop":
                    break;
                default:
                    reply(exchange, 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                            + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                            + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                            + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
                    return;
            }
            reply(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                    + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>");
        }

        private void fetch() {
            if (currentUri == null) {
                return;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(currentUri).openConnection();
                lastStatus = connection.getResponseCode();
                long count = 0;
                try (InputStream input = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    byte[] buffer = new byte[65536];
                    for (int read; input != null && (read = input.read(buffer)) >= 0; ) {
                        count += read;
                    }
                }
                lastBytes = count;
            } catch (IOException e) {
                lastStatus = -1;
                lastBytes = -1;
            }
            System.out.println(name + ": GET " + currentUri + " -> status " + lastStatus + ", " + lastBytes + " bytes");
        }

        private static void reply(HttpExchange exchange, int status, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
    }
}
