package com.mivorio.dev854418.app980447;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Looks at interfaces only. An interface being up says nothing about reaching any host.
 */
final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * Whether a network interface other than the loopback one is up.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces.
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // no interfaces can be listed: offline
        }
        return false;
    }
}
