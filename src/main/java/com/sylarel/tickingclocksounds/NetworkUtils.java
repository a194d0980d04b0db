/*
 * Gives a coarse connectivity check that looks only at the local network interfaces and sends no
 * request.
 */
package com.sylarel.tickingclocksounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isNetworkAvailable() {
        return isConnected();
    }

    /// True when some interface other than loopback is up
    static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            // An interface being up says nothing about whether the internet can be reached; a
            // failure to list the interfaces counts as offline.
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
