/*
 * Derives addresses from the current Wi-Fi DHCP lease, where each int holds the first octet in its
 * low byte. getCode gives the host part of this device's address as a plain number, and
 * getRemoteIpAddress rebuilds a peer's address from such a code plus this network's prefix.
 */
package network.link.networking;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import network.link.platform.AndroidContext;

/**
 * Provides utilities which derive Android specific DHCP information
 * and can introduce it into the world of conventional JavaSe.
 */
final class AndroidDhcp {

    static String getLocalIpAddress() {
        return shiftedIpIntToString(getDhcpInfo().ipAddress);
    }

    static int getCode() {
        return reverseIpByteOrder(getWifiHostIdentifier());
    }

    static String getRemoteIpAddress(int remoteCode) {
        return shiftedIpIntToString(getWifiNetworkIdentifier()
                + reverseIpByteOrder(remoteCode));
    }

    static Set<InetAddress> getBroadcastAddress() throws UnknownHostException {
        DhcpInfo dhcpInfo = getDhcpInfo();

        Set<InetAddress> inetAddresses = new HashSet<>();

        int networkPrefix = dhcpInfo.ipAddress & dhcpInfo.netmask;
        int broadcastSuffix = ~dhcpInfo.netmask;
        // Prefix OR inverted mask sets every host bit, so the example network yields
        // 192.168.1.255.
        inetAddresses.add(InetAddress.getByName(shiftedIpIntToString(networkPrefix | broadcastSuffix)));

        return inetAddresses;
    }

    private static int getWifiHostIdentifier() {
        DhcpInfo dhcpInfo = getDhcpInfo();
        return ~dhcpInfo.netmask & dhcpInfo.ipAddress;
    }

    private static int getWifiNetworkIdentifier() {
        DhcpInfo dhcpInfo = getDhcpInfo();
        return dhcpInfo.netmask & dhcpInfo.ipAddress;
    }

    private static DhcpInfo getDhcpInfo() {
        WifiManager wifiManager = (WifiManager) AndroidContext.getContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getDhcpInfo();
    }

    private static String shiftedIpIntToString(int shiftedIpInt) {
        return (shiftedIpInt & 0xff) + "." +
                ((shiftedIpInt >> 8) & 0xff) + "." +
                ((shiftedIpInt >> 16) & 0xff) + "." +
                ((shiftedIpInt >> 24) & 0xff);
    }

    private static int reverseIpByteOrder(int ip) {
        return ((ip & 0xff) << 24) |
                ((ip & 0xff00) << 8) |
                ((ip & 0xff0000) >> 8) |
                ((ip >> 24) & 0xff);
    }

}
