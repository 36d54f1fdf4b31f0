/*
 * Walks the device's network interfaces and stops at the first that is up and not loopback.
 */
package com.sellevel.lagufelix;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether this device has a network.
 */
public class ConnectivityChecker {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, which counts as no
            // network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface being up says nothing about whether any remote host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read, so none counts as up
        }
        return false;
    }
}
