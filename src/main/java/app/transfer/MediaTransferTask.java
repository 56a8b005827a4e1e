/*
 * Runs one of four actions chosen by a mode number and returns plain maps and lists built from
 * string keys. Modes 0 and 1 start and stop a local TCP transfer listener held by the owner's
 * localTransfer server. Mode 2 lists received files from an app cache folder. Any other mode sends
 * an SSDP multicast search and replaces the owner's shared device map with the renderers that
 * answer. Starting, stopping and listing all run under the server's lock, so they never
 * interleave, and every failure is rethrown unchecked from invoke.
 */
package app.transfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import checks.Checks;

import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.EmptyList;
import collections.MapUtils;

import core.Pair;

import functions.Producer;

import resources.ResourceUtils;

import text.StringUtils;

public final class MediaTransferTask implements Producer {

    /**
     * Chooses the branch in invoke: 0 starts the listener, 1 stops it, 2 lists received files, and
     * any other value (for example 3) runs renderer discovery.
     */
    public final int mode;
    /**
     * Supplies localTransfer and dlnaCast, which are read each time invoke runs rather than at
     * construction, so they only need to be set before the task runs.
     */
    public final KuaiMediaPlugin owner;

    public MediaTransferTask(KuaiMediaPlugin owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Each branch returns its own result shape, and any exception thrown inside is caught once at
     * the bottom and passed to sneakyThrow.
     */
    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0: {
                            // If localTransfer is unset, Checks.throwUninitialized is called with the field name
                            // and the branch ends by throwing; cases 1 and 2 open with the same
                            // guard.
                            LocalTransferServer server = this.owner.localTransfer;
                            if (server == null) {
                                Checks.throwUninitialized("localTransfer");
                                throw null;
                            }
                            // Holding server.lock across the stop, the bind and the field updates
                            // means a concurrent stop or file listing never sees a half-started
                            // server.
                            synchronized (server.lock) {
                                // A start always goes through stopServer first, the same path case
                                // 1 uses, so a repeated start begins from the stopped state.
                                server.stopServer();
                                String address = server.localAddress();
                                // The address is checked before any socket exists, so a device
                                // with no local IPv4 address fails here without binding a port.
                                if (address == null) throw new IOException("No local IPv4 network address");
                                ServerSocket serverSocket = new ServerSocket(0, 8, InetAddress.getByName("0.0.0.0"));
                                // An accept on this socket throws SocketTimeoutException after
                                // 2000 ms instead of blocking indefinitely.
                                serverSocket.setSoTimeout(2000);
                                // random access token, valid for 15 minutes
                                byte[] randomBytes = new byte[16];
                                new SecureRandom().nextBytes(randomBytes);
                                // ArrayUtils.joinToString turns the 16 random bytes into a string with an empty
                                // separator; that same string is stored on the server, handed to
                                // the background task and returned as the token.
                                String token = ArrayUtils.joinToString(randomBytes, "", new TransferLambda(6));
                                // For example, if the clock reads 1,000,000 ms, expiresAt becomes
                                // 1,900,000 ms.
                                long expires = System.currentTimeMillis() + 900000L;
                                // The socket, token and expiry are stored on the server before the
                                // executor task starts, and the same three values are also passed
                                // to that task directly.
                                server.serverSocket = serverSocket;
                                server.token = token;
                                server.expiresAt = expires;
                                server.executor.execute(new TransferReceiver(server, serverSocket, token, expires));
                                // The caller receives the address to connect to, the port the
                                // system chose, the token and the expiry in epoch milliseconds.
                                Map result = MapUtils.mapOf(
                                        new Pair("address", address),
                                        new Pair("port", Integer.valueOf(serverSocket.getLocalPort())),
                                        new Pair("token", token),
                                        new Pair("expiresAtMs", Long.valueOf(expires))
                                );
                                return result;
                            }
                        }
                case 1: {
                            LocalTransferServer server = this.owner.localTransfer;
                            if (server == null) {
                                Checks.throwUninitialized("localTransfer");
                                throw null;
                            }
                            // Stopping takes the same lock as starting, so it waits for a start in
                            // progress to finish rather than racing it.
                            synchronized (server.lock) {
                                server.stopServer();
                            }
                            return null;
                        }
                case 2: {
                            LocalTransferServer server = this.owner.localTransfer;
                            if (server == null) {
                                Checks.throwUninitialized("localTransfer");
                                throw null;
                            }
                            synchronized (server.lock) {
                                // listFiles returns null when the folder does not exist or cannot
                                // be read, and that case falls through to return EmptyList.INSTANCE below.
                                File[] files = new File(server.context.getCacheDir(), "kuai_media_transfer").listFiles();
                                if (files != null) {
                                    // completed files only; ".part" files are still being received
                                    ArrayList receivedFiles = new ArrayList();
                                    int length = files.length;
                                    for (int i = 0; i < length; i++) {
                                        File file = files[i];
                                        if (file.isFile()) {
                                            String name = file.getName();
                                            if (!name.endsWith(".part")) {
                                                receivedFiles.add(file);
                                            }
                                        }
                                    }
                                    Comparator comparator = new LastModifiedComparator();
                                    List sorted;
                                    // A list of zero or one file is not sorted and goes through
                                    // CollectionUtils.toList; longer lists are copied to an array and sorted
                                    // with the comparator.
                                    if (receivedFiles.size() <= 1) {
                                        sorted = CollectionUtils.toList(receivedFiles);
                                    } else {
                                        Object[] array = receivedFiles.toArray(new Object[0]);
                                        if (array.length > 1) {
                                            Arrays.sort(array, comparator);
                                        }
                                        sorted = Arrays.asList(array);
                                    }
                                    // at most 20 files, in comparator order
                                    Iterable selected;
                                    // With 25 files, the first 20 in sorted order are kept and the
                                    // last 5 are dropped; with 20 or fewer, the whole sorted list
                                    // is used.
                                    if (20 < sorted.size()) {
                                        ArrayList taken = new ArrayList(20);
                                        Iterator takeIterator = sorted.iterator();
                                        int count = 0;
                                        while (takeIterator.hasNext()) {
                                            taken.add(takeIterator.next());
                                            if (++count == 20) {
                                                break;
                                            }
                                        }
                                        int size = taken.size();
                                        if (size != 0) {
                                            if (size != 1) {
                                                selected = taken;
                                            } else {
                                                selected = CollectionUtils.listOf(taken.get(0));
                                            }
                                        } else {
                                            selected = EmptyList.INSTANCE;
                                        }
                                    } else {
                                        selected = CollectionUtils.toList(sorted);
                                    }
                                    // The list is sized from the count of selected files given by
                                    // CollectionUtils.collectionSize, and one map is added per file.
                                    List result = new ArrayList(CollectionUtils.collectionSize(selected));
                                    Iterator iterator = selected.iterator();
                                    while (iterator.hasNext()) {
                                        File file = (File) iterator.next();
                                        String name = file.getAbsolutePath();
                                        Pair[] pairArr = new Pair[4];
                                        pairArr[0] = new Pair("path", name);
                                        String fileName = file.getName();
                                        String displayName = file.getName();
                                        // the display name follows the first '_' of the stored file name
                                        int separator = fileName.indexOf('_', 0);
                                        if (separator != -1) {
                                            displayName = fileName.substring(separator + 1, fileName.length());
                                        }
                                        pairArr[1] = new Pair("name", displayName);
                                        String fileName2 = file.getName();
                                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtils.substringAfterLast('.', fileName2, ""));
                                        // MimeTypeMap returns null for an unknown or missing
                                        // extension, so such files are reported as
                                        // application/octet-stream.
                                        pairArr[2] = new Pair("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
                                        // The size is the file length in bytes at the moment of
                                        // listing.
                                        pairArr[3] = new Pair("size", Long.valueOf(file.length()));
                                        Map entry = MapUtils.mapOf(pairArr);
                                        result.add(entry);
                                    }
                                    return result;
                                }
                                return EmptyList.INSTANCE;
                            }
                        }
                default: {
                            DlnaCast dlna = this.owner.dlnaCast;
                            if (dlna == null) {
                                Checks.throwUninitialized("dlnaCast");
                                throw null;
                            }
                            ConcurrentHashMap devices = dlna.devices;
                            LinkedHashMap names = new LinkedHashMap();
                            Object wifiService = dlna.context.getSystemService("wifi");
                            WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
                            // Android filters incoming multicast on Wi-Fi unless a MulticastLock
                            // is held; when no WifiManager is available, discovery still runs
                            // without the lock.
                            WifiManager.MulticastLock multicastLock = wifiManager != null
                                    ? wifiManager.createMulticastLock("KuaiMediaDlnaDiscovery")
                                    : null;
                            if (multicastLock != null) {
                                // With reference counting off, one release frees the lock however
                                // many times it was acquired.
                                multicastLock.setReferenceCounted(false);
                                multicastLock.acquire();
                            }
                            // SSDP search for media renderers on the local network
                            try {
                                DatagramSocket socket = new DatagramSocket();
                                try {
                                    // Each receive waits at most 3500 ms, so the loop ends only
                                    // after 3.5 seconds with no packet, and the total time grows
                                    // while devices keep answering.
                                    socket.setSoTimeout(3500);
                                    Charset charset = StandardCharsets.US_ASCII;
                                    // MX: 2 asks renderers to reply within 2 seconds, which fits
                                    // inside the 3500 ms receive wait; the ST line limits answers
                                    // to MediaRenderer devices.
                                    byte[] request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n".getBytes(charset);
                                    socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(System.getProperty("kuai_media.ssdp.host", "239.255.255.250")), 1900));
                                    byte[] buffer = new byte[8192];
                                    while (true) {
                                        try {
                                            // A fresh packet on each pass resets its length to the
                                            // full 8192 bytes while the buffer is reused; any
                                            // reply longer than that is cut off.
                                            DatagramPacket packet = new DatagramPacket(buffer, 8192);
                                            socket.receive(packet);
                                            byte[] data = packet.getData();
                                            int length = packet.getLength();
                                            Charset ascii = StandardCharsets.US_ASCII;
                                            // Only the received length is decoded, so bytes left
                                            // in the buffer from an earlier, longer reply are
                                            // ignored.
                                            String response = new String(data, 0, length, ascii);
                                            Map headers = DlnaCast.parseHeaders(response);
                                            String location = (String) headers.get("location");
                                            if (location != null && location.startsWith("http://")) {
                                                DlnaDevice device = DlnaCast.readDevice(location);
                                                if (device != null) {
                                                    // Entries are keyed by device id, so repeated
                                                    // answers from one device overwrite its entry but
                                                    // keep its first position in the LinkedHashMap.
                                                    names.put(device.id, device);
                                                }
                                            }
                                        } catch (SocketTimeoutException ex) {
                                            // no more answers within the timeout
                                            break;
                                        }
                                    }
                                } catch (Throwable th) {
                                    try {
                                        throw th;
                                    } catch (Throwable th2) {
                                        // On failure, the socket and the error go to ResourceUtils.closeFinally
                                        // before the error is rethrown; the normal path closes the
                                        // socket below.
                                        ResourceUtils.closeFinally(socket, th);
                                        throw th2;
                                    }
                                }
                                socket.close();
                            } catch (Throwable th3) {
                                // The multicast lock is released on both the failure path and the
                                // normal path, each time only if it is still held.
                                if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
                                throw th3;
                            }
                            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
                            // The shared map is replaced only after discovery completes, so a
                            // failed search leaves the previously found devices in place.
                            devices.clear();
                            devices.putAll(names);
                            Collection values = names.values();
                            List result = new ArrayList(CollectionUtils.collectionSize(values));
                            Iterator iterator = values.iterator();
                            while (iterator.hasNext()) {
                                // Each device is reported as its id, name and address, in the
                                // order it first answered.
                                Pair[] pairArr = new Pair[3];
                                DlnaDevice current = (DlnaDevice) iterator.next();
                                String str = current.id;
                                pairArr[0] = new Pair("id", str);
                                String entry = current.name;
                                pairArr[1] = new Pair("name", entry);
                                String address = current.address;
                                pairArr[2] = new Pair("address", address);
                                Map entryMap = MapUtils.mapOf(pairArr);
                                result.add(entryMap);
                            }
                            return result;
                        }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler requires no
        // declaration; the cast is erased at runtime, so the original throwable propagates
        // unchanged and the throw in invoke is never reached.
        throw (T) thrown;
    }
}
