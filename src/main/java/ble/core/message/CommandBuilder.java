/*
 * Splits a message's wire bytes into consecutive pieces of at most FRAGMENT_SIZE bytes, keeping
 * their order.
 */
package ble.core.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CommandBuilder {
    // the default ATT payload
    private static final int FRAGMENT_SIZE = 20;

    public static List<byte[]> buildFragments(BleMessage message) {
        List<byte[]> fragments = new ArrayList<>();

        // toBytes reads the BLE ID's length, so a missing message or ID returns an empty list
        // instead.
        if (message == null || message.getBleId() == null)
            return fragments;

        byte[] bytes = message.toBytes();

        // A 43-byte message gives pieces of 20, 20 and 3.
        for (int start = 0; start < bytes.length; start += FRAGMENT_SIZE)
            fragments.add(Arrays.copyOfRange(bytes, start, Math.min(start + FRAGMENT_SIZE, bytes.length)));

        return fragments;
    }
}
