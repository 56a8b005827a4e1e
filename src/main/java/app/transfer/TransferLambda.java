package app.transfer;

import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import core.Pair;

import functions.Transformer;

/*
 * The small functions of the transfer side, chosen by variant: 6 writes a byte as two lowercase hex
 * digits; 7 keeps network interfaces that are up and not loopback; 8 maps an interface to a Pair of
 * it and its first IPv4 address as text, or null when it has none; 9 and 10 are the sort keys of
 * such candidates: the address of the Wi-Fi connection first, then wlan interfaces first.
 */
public final class TransferLambda implements Transformer {
    public final int variant;
    public final LocalTransferServer server;

    public TransferLambda(int variant) {
        this(variant, null);
    }

    public TransferLambda(int variant, LocalTransferServer server) {
        this.variant = variant;
        this.server = server;
    }

    @Override
    public Object invoke(Object value) {
        switch (variant) {
            case 6:
                return String.format("%02x", ((Byte) value) & 0xff);
            case 7: {
                NetworkInterface networkInterface = (NetworkInterface) value;
                try {
                    return networkInterface.isUp() && !networkInterface.isLoopback();
                } catch (SocketException e) {
                    return false;
                }
            }
            case 8: {
                NetworkInterface networkInterface = (NetworkInterface) value;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return new Pair(networkInterface, address.getHostAddress());
                    }
                }
                return null;
            }
            case 9: {
                Object service = server.context.getSystemService("wifi");
                int ip = service instanceof WifiManager ? ((WifiManager) service).getConnectionInfo().getIpAddress() : 0;
                String wifiAddress = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
                return ((Pair) value).second.equals(wifiAddress) ? 0 : 1;
            }
            default:
                return ((NetworkInterface) ((Pair) value).first).getName().startsWith("wlan") ? 0 : 1;
        }
    }
}
