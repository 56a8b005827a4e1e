/*
 * Runs one of four plugin operations chosen by caseIndex when invoke is called, reading its
 * arguments from the Flutter MethodCall and returning a result map with success and message keys.
 * Case 0 deletes a received file from the transfer cache folder while holding the transfer lock.
 * Case 1 streams local files over a TCP socket to a remote session. Case 2 serves a file over an
 * on-demand HTTP socket and asks a DLNA renderer to play it. Any other index sends a playback
 * command. State is shared through owner.localTransfer and owner.dlnaCast, and any checked
 * exception escapes through sneakyThrow.
 */
package app.transfer;

import android.content.Context;
import android.webkit.MimeTypeMap;

import tasks.ServerRunnable;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import streams.StreamUtils;

import core.Failure;
import core.Pair;

import strings.XmlBuilder;

import resources.ResourceUtils;

import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.EmptyList;
import collections.MapUtils;

import text.StringUtils;

import checks.Checks;

import functions.Producer;

public final class PluginCallHandler implements Producer {
    /**
     * Chooses the branch in invoke: 0 deletes, 1 sends, 2 casts, and any other value sends a
     * playback command.
     */
    public final int caseIndex;
    public final KuaiMediaPlugin owner;
    public final MethodCall call;

    public PluginCallHandler(KuaiMediaPlugin owner, MethodCall call, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = owner;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        // Every branch runs inside this try, so an IOException that no branch catches, such as one
        // from canonicalizing transferDir or opening the ServerSocket, reaches the rethrow at the
        // end unchanged.
        try {
            switch (this.caseIndex) {
                case 0: {
                    // Delete a received file, but only if it lives directly in the transfer cache folder.
                    LocalTransferServer transfer = owner.localTransfer;
                    File file = null;
                    if (transfer == null) {
                        Checks.throwUninitialized("localTransfer");
                        throw null;
                    }
                    String path = (String) call.argument("path");
                    boolean deleted;
                    synchronized (transfer.lock) {
                        // A null or blank path leaves file null, so the branch returns false
                        // without touching the disk.
                        if (path != null && !StringUtils.isBlank(path)) {
                            // The folder is canonicalized so that it can be compared with the
                            // canonical candidate: "cache/kuai_media_transfer/../x.mp4" resolves
                            // to "cache/x.mp4", whose parent is not transferDir, so it is
                            // rejected.
                            File transferDir = new File(transfer.context.getCacheDir(), "kuai_media_transfer")
                                    .getCanonicalFile();
                            Object resolved;
                            // If resolution fails, the Failure is turned into a null candidate and
                            // the result is false instead of an exception.
                            try {
                                resolved = new File(path).getCanonicalFile();
                            } catch (Throwable e) {
                                resolved = new Failure(e);
                            }
                            File candidate = (File) (resolved instanceof Failure ? null : resolved);
                            // The parent must match exactly, so files in subfolders of the
                            // transfer folder are refused as well.
                            if (candidate != null && Checks.areEqual(candidate.getParentFile(), transferDir)) {
                                file = candidate;
                            }
                        }
                        deleted = false;
                        // A file that is already gone counts as deleted and returns true; only a
                        // failed delete returns false.
                        if (file != null && (!file.exists() || file.delete())) {
                            deleted = true;
                        }
                    }
                    return deleted;
                }
                case 1: {
                    // Send local files to a remote transfer session.
                    if (owner.localTransfer == null) {
                        Checks.throwUninitialized("localTransfer");
                        throw null;
                    }
                    // call.arguments must be a Map; anything else throws ClassCastException, which
                    // is rethrown.
                    Map arguments = (Map) call.arguments;
                    Object addressValue = arguments.get("address");
                    String address = addressValue instanceof String ? (String) addressValue : null;
                    Object portValue = arguments.get("port");
                    Number portNumber = portValue instanceof Number ? (Number) portValue : null;
                    // A missing or non-numeric port becomes 0, which the range check below rejects
                    // as INVALID_SESSION.
                    int port = portNumber != null ? portNumber.intValue() : 0;
                    Object tokenValue = arguments.get("token");
                    String token = tokenValue instanceof String ? (String) tokenValue : null;
                    Object pathsValue = arguments.get("paths");
                    // A value that is not a List becomes an empty list, which then fails the file
                    // count check with INVALID_FILES.
                    Iterable paths = pathsValue instanceof List ? (List) pathsValue : null;
                    if (paths == null) {
                        paths = EmptyList.INSTANCE;
                    }
                    if (address == null || StringUtils.isBlank(address)) {
                        return LocalTransferServer.errorResult("INVALID_SESSION");
                    }
                    Object addressCheck;
                    try {
                        InetAddress resolved = InetAddress.getByName(address);
                        addressCheck = resolved instanceof Inet4Address && !resolved.isLoopbackAddress()
                                && !resolved.isAnyLocalAddress();
                    } catch (Throwable e) {
                        addressCheck = new Failure(e);
                    }
                    boolean validAddress = (Boolean) (addressCheck instanceof Failure ? Boolean.FALSE : addressCheck);
                    // The port must be in 1..65535, and the token must be exactly 32 lowercase hex
                    // characters, the form of a UUID without dashes; an uppercase token is
                    // rejected.
                    if (!validAddress || port < 1 || port >= 65536 || token == null
                            || !Pattern.compile("[0-9a-f]{32}").matcher(token).matches()) {
                        return LocalTransferServer.errorResult("INVALID_SESSION");
                    }
                    ArrayList<File> files = new ArrayList<>();
                    for (Object item : paths) {
                        // Entries that are not strings are dropped silently, so the count check
                        // below sees only string paths.
                        String filePath = item instanceof String ? (String) item : null;
                        File file = filePath != null ? new File(filePath) : null;
                        if (file != null) {
                            files.add(file);
                        }
                    }
                    // Between 1 and 20 files are accepted.
                    if (files.isEmpty() || files.size() > 20) {
                        return LocalTransferServer.errorResult("INVALID_FILES");
                    }
                    // 100 MB per file
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                        // A missing path or a directory also fails this check and reports
                        // FILE_TOO_LARGE; 104857600 is 100 × 1024 × 1024.
                        if (!file.isFile() || file.length() > 104857600L) {
                            return LocalTransferServer.errorResult("FILE_TOO_LARGE");
                        }
                    }
                    // 524288000 is 500 × 1024 × 1024, so six files of 90 MB each pass the per-file
                    // check but total 540 MB and return TOTAL_TOO_LARGE.
                    long totalLength = 0L;
                    for (int i = 0; i < files.size(); i++) {
                        totalLength += files.get(i).length();
                    }
                    // 500 MB in total
                    if (totalLength > 524288000L) {
                        return LocalTransferServer.errorResult("TOTAL_TOO_LARGE");
                    }
                    Socket socket;
                    try {
                        socket = new Socket();
                    } catch (Exception e) {
                        return LocalTransferServer.errorResult("NETWORK_ERROR");
                    }
                    try {
                        boolean accepted;
                        try {
                            // The 20-second limits apply to the connect and to each blocking read,
                            // so a silent peer ends in NETWORK_ERROR instead of hanging.
                            socket.connect(new InetSocketAddress(address, port), 20000);
                            socket.setSoTimeout(20000);
                            DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                            // The wire format is the magic header bytes, the token, the file
                            // count, and then for each file its sanitized name, its length as a
                            // long and its raw bytes; writeUTF writes a two-byte length followed
                            // by modified UTF-8.
                            stream.write(LocalTransferServer.MAGIC_HEADER);
                            stream.writeUTF(token);
                            stream.writeInt(files.size());
                            int count = files.size();
                            for (int i = 0; i < count; i++) {
                                File file = files.get(i);
                                // sanitizeFileName keeps only the part after the last slash or
                                // backslash, trims it, replaces control characters with '_' and
                                // cuts it to 180 characters.
                                stream.writeUTF(LocalTransferServer.sanitizeFileName(file.getName()));
                                stream.writeLong(file.length());
                                FileInputStream input = new FileInputStream(file);
                                try {
                                    // Copies with a 64 KiB buffer.
                                    StreamUtils.copy(input, stream, 65536);
                                } catch (Throwable error) {
                                    // Closes the file while preserving the copy error, which is
                                    // then rethrown.
                                    ResourceUtils.closeFinally(input, error);
                                    throw error;
                                }
                                // Each file is closed before the next one opens, so at most one
                                // input is held open at a time.
                                input.close();
                            }
                            // The stream is buffered, so without this flush the tail of the data
                            // could stay local while both sides wait for the read timeout.
                            stream.flush();
                            // The peer must answer with exactly the string "OK"; any other reply
                            // leads to REMOTE_REJECTED.
                            accepted = Checks.areEqual(new DataInputStream(new BufferedInputStream(socket.getInputStream()))
                                    .readUTF(), "OK");
                        } catch (Throwable error) {
                            // The socket is closed before the error propagates to the catch below,
                            // where any Exception becomes NETWORK_ERROR.
                            ResourceUtils.closeFinally(socket, error);
                            throw error;
                        }
                        if (!accepted) {
                            Map rejected = LocalTransferServer.errorResult("REMOTE_REJECTED");
                            socket.close();
                            return rejected;
                        }
                        socket.close();
                        Pair[] pairs = new Pair[2];
                        pairs[0] = new Pair("success", Boolean.TRUE);
                        pairs[1] = new Pair("message", "\u4f20\u8f93\u5b8c\u6210");
                        return MapUtils.mapOf(pairs);
                    } catch (Exception e) {
                        return LocalTransferServer.errorResult("NETWORK_ERROR");
                    }
                }
                case 2: {
                    // Share a local file over HTTP and cast it to a DLNA renderer.
                    DlnaCast dlnaCast = owner.dlnaCast;
                    String mediaUrl = null;
                    if (dlnaCast == null) {
                        Checks.throwUninitialized("dlnaCast");
                        throw null;
                    }
                    Map arguments = (Map) call.arguments;
                    Object deviceIdValue = arguments.get("deviceId");
                    String deviceId = deviceIdValue instanceof String ? (String) deviceIdValue : null;
                    // Returns as soon as a required argument is missing or has the wrong type,
                    // before any file or network work.
                    if (deviceId == null) {
                        return DlnaCast.errorResult("INVALID_DEVICE");
                    }
                    // Looks up the renderer by id in the ConcurrentHashMap held by dlnaCast; an
                    // unknown id gives DEVICE_NOT_FOUND.
                    DlnaDevice device = (DlnaDevice) dlnaCast.devices.get(deviceId);
                    if (device == null) {
                        return DlnaCast.errorResult("DEVICE_NOT_FOUND");
                    }
                    Object pathValue = arguments.get("path");
                    String path = pathValue instanceof String ? (String) pathValue : null;
                    if (path == null) {
                        return DlnaCast.errorResult("INVALID_FILE");
                    }
                    Object titleValue = arguments.get("title");
                    String rawTitle = titleValue instanceof String ? (String) titleValue : null;
                    // The title is trimmed, and a missing or blank title is replaced by a fixed
                    // default.
                    String title = rawTitle != null ? StringUtils.trim(rawTitle).toString() : null;
                    if (title == null) {
                        title = "";
                    }
                    if (title.length() == 0) {
                        title = "\u672c\u5730\u5a92\u4f53";
                    }
                    Object typeValue = arguments.get("type");
                    String type = typeValue instanceof String ? (String) typeValue : null;
                    if (type == null) {
                        return DlnaCast.errorResult("INVALID_TYPE");
                    }
                    // The type must be exactly "audio", "image" or "video"; the check is
                    // case-sensitive.
                    if (!ArrayUtils.toSet(new String[]{"audio", "image", "video"}).contains(type)) {
                        return DlnaCast.errorResult("INVALID_TYPE");
                    }
                    Context context = dlnaCast.context;
                    Object resolved;
                    try {
                        resolved = new File(path).getCanonicalFile();
                    } catch (Throwable e) {
                        resolved = new Failure(e);
                    }
                    File file = (File) (resolved instanceof Failure ? null : resolved);
                    // Only files inside the app's own storage folders may be shared.
                    boolean allowed = false;
                    // The candidate roots are the data, files, cache and external files folders,
                    // with null entries removed; getExternalFilesDir returns null when external
                    // storage is unavailable.
                    if (file != null) {
                        ArrayList roots = ArrayUtils.filterNotNull(new File[]{context.getDataDir(),
                                context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null)});
                        ArrayList<String> prefixes = new ArrayList<>(CollectionUtils.collectionSize(roots));
                        int rootCount = roots.size();
                        for (int i = 0; i < rootCount; i++) {
                            // Each root is canonicalized and gets a trailing separator, so a root
                            // ".../cache" matches ".../cache/a.mp4" but not ".../cache2/a.mp4".
                            prefixes.add(((File) roots.get(i)).getCanonicalFile().getPath() + File.separator);
                        }
                        // Only a regular file under one of the roots is allowed; file is already
                        // canonical, so ".." segments cannot climb out of a root.
                        if (file.isFile() && !prefixes.isEmpty()) {
                            int prefixCount = prefixes.size();
                            for (int i = 0; i < prefixCount; i++) {
                                if (file.getPath().startsWith(prefixes.get(i))) {
                                    allowed = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!allowed) {
                        file = null;
                    }
                    if (file == null) {
                        return DlnaCast.errorResult("INVALID_FILE");
                    }
                    MediaHttpServer server = dlnaCast.mediaServer;
                    // Holding the server's monitor keeps two concurrent casts from each opening a
                    // listening socket or overwriting currentMedia partway through.
                    synchronized (server) {
                        String host = server.localAddress();
                        // A null host leaves mediaUrl null, which becomes NETWORK_UNAVAILABLE
                        // below.
                        if (host != null) {
                            ServerSocket current = server.serverSocket;
                            // Starts the listener on first use or after it was closed: port 0
                            // picks a free port, the backlog is 4, and it binds on all interfaces.
                            if (current == null || current.isClosed()) {
                                ServerSocket socket = new ServerSocket(0, 4, InetAddress.getByName("0.0.0.0"));
                                // With a one-second timeout, accept throws SocketTimeoutException
                                // each second instead of blocking indefinitely.
                                socket.setSoTimeout(1000);
                                server.serverSocket = socket;
                                Thread thread = new Thread(new ServerRunnable(server, socket), "KuaiMediaDlnaHttp");
                                // As a daemon thread it does not keep the process alive.
                                thread.setDaemon(true);
                                thread.start();
                            }
                            // Each cast gets a new 32-character token from a UUID with its dashes
                            // removed, replacing the previous value of currentMedia.
                            String mediaToken = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
                            server.currentMedia = new SharedMedia(file, mediaToken);
                            mediaUrl = "http://" + host + ":" + server.serverSocket.getLocalPort() + "/media/" + mediaToken;
                        }
                    }
                    if (mediaUrl == null) {
                        return DlnaCast.errorResult("NETWORK_UNAVAILABLE");
                    }
                    String controlUrl = device.controlUrl;
                    String escapedUrl = DlnaCast.escapeXml(mediaUrl);
                    // The type has already been validated, so the last alternative is reached only
                    // for "video".
                    String upnpClass = type.equals("audio") ? "object.item.audioItem.musicTrack"
                            : type.equals("image") ? "object.item.imageItem.photo"
                            : "object.item.videoItem";
                    MimeTypeMap singleton = MimeTypeMap.getSingleton();
                    // The extension is the text after the last '.': "clip.mp4" yields "mp4"; a
                    // name with no dot yields "", for which no MIME type is found, so
                    // application/octet-stream is used.
                    String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(
                            StringUtils.substringAfterLast('.', file.getName(), ""));
                    String mimeType = mimeTypeFromExtension == null ? "application/octet-stream" : mimeTypeFromExtension;
                    String escapedTitle = DlnaCast.escapeXml(title);
                    String escapedResource = DlnaCast.escapeXml(mediaUrl);
                    // The renderer is given the URI first and told to play afterwards; the
                    // DIDL-Lite metadata carries the title, UPnP class and MIME type, and the
                    // whole document goes through escapeXml before being placed in
                    // CurrentURIMetaData.
                    if (!DlnaCast.sendAction(controlUrl, "SetAVTransportURI",
                            "<InstanceID>0</InstanceID><CurrentURI>" + escapedUrl
                            + "</CurrentURI><CurrentURIMetaData>"
                            + DlnaCast.escapeXml(XmlBuilder.concat("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>",
                            escapedTitle, "</dc:title><upnp:class>", upnpClass,
                            "</upnp:class><res protocolInfo=\"http-get:*:").append(mimeType)
                            .append(":*\">").append(escapedResource).append("</res></item></DIDL-Lite>")
                            .toString()) + "</CurrentURIMetaData>")) {
                        return DlnaCast.errorResult("DEVICE_REJECTED");
                    }
                    // Play is sent only after SetAVTransportURI has succeeded, at normal speed 1.
                    if (!DlnaCast.sendAction(device.controlUrl, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")) {
                        return DlnaCast.errorResult("DEVICE_REJECTED");
                    }
                    Pair[] pairs = new Pair[2];
                    pairs[0] = new Pair("success", Boolean.TRUE);
                    // The success message ends with the renderer's name.
                    pairs[1] = new Pair("message", "\u5df2\u6295\u9001\u5230 ".concat(device.name));
                    return MapUtils.mapOf(pairs);
                }
                default: {
                    // Send a playback command to a DLNA renderer.
                    DlnaCast dlnaCast = owner.dlnaCast;
                    String action = null;
                    if (dlnaCast == null) {
                        Checks.throwUninitialized("dlnaCast");
                        throw null;
                    }
                    Map arguments = (Map) call.arguments;
                    ConcurrentHashMap devices = dlnaCast.devices;
                    Object deviceIdValue = arguments.get("deviceId");
                    String deviceId = deviceIdValue instanceof String ? (String) deviceIdValue : null;
                    // A missing id returns DEVICE_NOT_FOUND here, whereas the cast branch returns
                    // INVALID_DEVICE for the same input.
                    DlnaDevice device = deviceId == null ? null : (DlnaDevice) devices.get(deviceId);
                    if (device == null) {
                        return DlnaCast.errorResult("DEVICE_NOT_FOUND");
                    }
                    Object actionValue = arguments.get("action");
                    if (actionValue instanceof String) {
                        action = (String) actionValue;
                    }
                    if (action == null) {
                        return DlnaCast.errorResult("INVALID_ACTION");
                    }
                    String command;
                    // Only the lowercase strings play, stop and pause are accepted; "resume" or
                    // "Play" returns INVALID_ACTION.
                    switch (action) {
                        case "play":
                            command = "Play";
                            break;
                        case "stop":
                            command = "Stop";
                            break;
                        case "pause":
                            command = "Pause";
                            break;
                        default:
                            return DlnaCast.errorResult("INVALID_ACTION");
                    }
                    // Only Play carries a Speed argument.
                    String body = command.equals("Play") ? "<InstanceID>0</InstanceID><Speed>1</Speed>"
                            : "<InstanceID>0</InstanceID>";
                    if (DlnaCast.sendAction(device.controlUrl, command, body)) {
                        Pair[] pairs = new Pair[2];
                        pairs[0] = new Pair("success", Boolean.TRUE);
                        pairs[1] = new Pair("message", "\u64cd\u4f5c\u5b8c\u6210");
                        return MapUtils.mapOf(pairs);
                    }
                    return DlnaCast.errorResult("DEVICE_REJECTED");
                }
            }
        } catch (Throwable error) {
            // The throw keyword marks this path as ending for the compiler; sneakyThrow itself
            // never returns normally and rethrows the original throwable.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged,
        // without a wrapper and without a ClassCastException.
        throw (T) thrown;
    }
}
