package app.transfer;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import comparators.ChainedComparator;

import collections.MapUtils;

import core.Failure;
import core.Pair;

import checks.Checks;

import functions.Transformer;

import sequences.FilteringSequence;
import sequences.IterableSequence;
import sequences.MappingSequence;
import sequences.SequenceIterator;

import text.StringUtils;
import text.TextEncodings;

public final class LocalTransferServer {
    public final Context context;
    public final ExecutorService executor;
    public final Object lock;
    public final Object pathLock;
    public String token;
    public long expiresAt;
    public ServerSocket serverSocket;

    public static final byte[] MAGIC_HEADER;

    static {
        byte[] magicBytes = "KTRANSFER1".getBytes(TextEncodings.DEFAULT);
        MAGIC_HEADER = magicBytes;
    }

    public LocalTransferServer(Context context) {
        this.context = context;
        ExecutorService executorService = Executors.newCachedThreadPool(new NamedThreadFactory());
        this.executor = executorService;
        this.lock = new Object();
        this.pathLock = new Object();
        this.token = "";
    }

    public static Map errorResult(String code) {
        Pair[] pairs = new Pair[3];
        Boolean success = Boolean.FALSE;
        pairs[0] = new Pair("success", success);
        pairs[1] = new Pair("errorCode", code);
        pairs[2] = new Pair("message", "\u4f20\u8f93\u5931\u8d25");
        return MapUtils.mapOf(pairs);
    }

    public static String sanitizeFileName(String name) {
        String afterSlash = StringUtils.substringAfterLast('/', name, name);
        String trimmed = StringUtils.trim(StringUtils.substringAfterLast('\\', afterSlash, afterSlash)).toString();
        Pattern pattern = Pattern.compile("[\\u0000-\\u001f]");
        String noControlChars = pattern.matcher(trimmed).replaceAll("_");

        int length = noControlChars.length();
        return noControlChars.substring(0, 180 <= length ? 180 : length);
    }

    public final boolean isSessionValid(String session) {
        Object lock = this.lock;
        synchronized (lock) {
            ServerSocket socket = serverSocket;
            boolean valid = Checks.areEqual(this.token, session)
                && this.expiresAt > System.currentTimeMillis()
                && socket != null
                && !socket.isClosed();
            return valid;
        }
    }

    public final String localAddress() {
        Object result;
        try {
            ArrayList list = Collections.list(NetworkInterface.getNetworkInterfaces());
            IterableSequence interfaces = new IterableSequence(list);
            TransferLambda interfaceFilter = new TransferLambda(7);
            FilteringSequence filtered = new FilteringSequence(interfaces, true, interfaceFilter);
            TransferLambda addressMapper = new TransferLambda(8);
            MappingSequence candidates = new MappingSequence(filtered, addressMapper);
            Transformer[] selectors = {new TransferLambda(9, this), new TransferLambda(10)};
            ChainedComparator comparator = new ChainedComparator(selectors);
            ArrayList sorted = new ArrayList<>();
            SequenceIterator iterator = new SequenceIterator(candidates);
            while (iterator.hasNext()) {
                sorted.add(iterator.next());
            }
            if (sorted.size() > 1) {
                Collections.sort(sorted, comparator);
            }
            Iterator it = sorted.iterator();
            Pair best = (Pair) (!it.hasNext() ? null : it.next());
            if (best != null) {
                result = (String) best.second;
            } else {
                result = null;
            }
        } catch (Throwable throwable) {
            result = new Failure(throwable);
        }
        return (String) (!(result instanceof Failure) ? result : null);
    }

    public final void stopServer() {
        try {
            ServerSocket socket = serverSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable ignored) {
            // Errors while closing are ignored.
        }
        serverSocket = null;
        token = "";
        expiresAt = 0L;
    }
}
