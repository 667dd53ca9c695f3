package com.galvolix.kumpulanlaguminang;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device can do right now, for the cache sync.
 */
final class DeviceState {
    private DeviceState() {
    }

    static boolean isStorageAvailable() {
        return CachePolicy.isStorageAvailable();
    }

    /**
     * True when any network interface is up.
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            return false;
        }
        return false;
    }
}
