/*
 * Keeps the renderers found by discovery in a concurrent map and owns the media server that a
 * renderer fetches cast files from. readDevice downloads a device description, takes its UDN and
 * the control URL of its first AVTransport service, and resolves that URL against the
 * description's address. sendAction then posts a SOAP envelope to that control URL. errorResult
 * gives failures one map shape.
 */
package app.transfer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.Pair;

import collections.MapUtils;

import streams.StreamUtils;

import text.TextEncodings;

/*
 * The DLNA side of the plugin: the context, the renderers found by discovery by id, and the HTTP
 * server that shares the cast media. Its static helpers parse SSDP answers, read device
 * descriptions, escape XML and send AVTransport SOAP actions.
 */
public final class DlnaCast {
    public final Context context;
    /**
     * The map is concurrent because plugin calls run on a cached thread pool, so several calls may
     * read and write it at once.
     */
    public final ConcurrentHashMap devices;
    public final MediaHttpServer mediaServer;

    public DlnaCast(Context context) {
        this.context = context;
        this.devices = new ConcurrentHashMap();
        // Built from the same context; the plugin closes its socket through stop when it detaches
        // from the engine.
        this.mediaServer = new MediaHttpServer(context);
    }

    // The error result of the DLNA side, in the shape of LocalTransferServer.errorResult.
    public static Map errorResult(String code) {
        return MapUtils.mapOf(new Pair("success", Boolean.FALSE), new Pair("errorCode", code),
                new Pair("message", "\u6295\u5c4f\u5931\u8d25"));
    }

    public static String escapeXml(String text) {
        // "&" is replaced first so that the entities added by the later replacements are not
        // escaped again: "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // The header lines of an SSDP answer, by lower-case name.
    public static Map parseHeaders(String response) {
        LinkedHashMap headers = new LinkedHashMap();
        // Splitting on \r?\n accepts both CRLF and LF answers. Lines with no colon, such as the
        // status line "HTTP/1.1 200 OK", are skipped. A later duplicate name overwrites the
        // earlier one.
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    // The renderer that the description at location tells of, or null when it can't be read.
    public static DlnaDevice readDevice(String location) {
        try {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both waits are capped at 3 s, so a renderer that never answers costs at most about 6
            // s.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            String description;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                StreamUtils.copy(input, bytes, 8192);
                description = bytes.toString(TextEncodings.DEFAULT.name());
            } finally {
                connection.disconnect();
            }
            String id = element(description, "UDN");
            String controlUrl = null;
            Matcher services = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(description);
            // The loop stops at the first service whose type contains ":AVTransport:"; any later
            // services are not read.
            while (controlUrl == null && services.find()) {
                String serviceType = element(services.group(1), "serviceType");
                if (serviceType != null && serviceType.contains(":AVTransport:")) {
                    controlUrl = element(services.group(1), "controlURL");
                }
            }
            // A device without a UDN or without an AVTransport control URL cannot be keyed or
            // controlled, so it is dropped.
            if (id == null || controlUrl == null) {
                return null;
            }
            String name = element(description, "friendlyName");
            // The name falls back to the UDN. A relative control URL such as "/ctl/AVT" is
            // resolved against the description URL, so it gains that URL's host and port.
            return new DlnaDevice(id, name == null ? id : name, url.getHost(), new URL(url, controlUrl).toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static String element(String xml, String tag) {
        // Returns the first occurrence anywhere in the text, with surrounding whitespace trimmed.
        // DOTALL lets a value span lines.
        Matcher matcher = Pattern.compile("<" + tag + ">\\s*(.*?)\\s*</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    // Posts the AVTransport action to the renderer; true when it answers 2xx.
    public static boolean sendAction(String controlUrl, String action, String body) {
        // The body is inserted unescaped, so any text values in it have to go through escapeXml
        // beforehand.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + body
                + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // The SOAPACTION header names the same service type and action as the body
                // element.
                connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(envelope.getBytes(TextEncodings.DEFAULT));
                }
                int status = connection.getResponseCode();
                // A 4xx or 5xx status, which is how a renderer rejects an action, gives false.
                return status >= 200 && status < 300;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A MalformedURLException is an IOException, so a bad control URL also returns false.
            return false;
        }
    }
}
