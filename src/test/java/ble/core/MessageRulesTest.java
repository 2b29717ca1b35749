/*
 * Checks the message rules that need no Android: cutting a command into pieces, joining response
 * fragments by index with the length-byte completeness rule, and the hex round trip.
 */
package ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ble.core.codec.HexCodec;
import ble.core.message.BleMessage;
import ble.core.message.CommandBuilder;
import ble.core.message.command.CommandMessage;
import ble.core.message.response.ResponseMessage;

public class MessageRulesTest {
    @Test
    public void commandBuilderCutsIntoOrderedPiecesOfTwentyBytes() {
        // A 40-byte ID, the 2-byte header and 1 length byte make 43 bytes: 20, 20, 3.
        byte[] bleId = new byte[40];
        for (int i = 0; i < bleId.length; i++)
            bleId[i] = (byte) i;
        BleMessage message = new CommandMessage();
        message.setBleId(bleId);

        List<byte[]> fragments = CommandBuilder.buildFragments(message);

        assertEquals(Arrays.asList(20, 20, 3), fragments.stream().map(f -> f.length).collect(Collectors.toList()));
        byte[] joined = new byte[43];
        for (int i = 0; i < fragments.size(); i++)
            System.arraycopy(fragments.get(i), 0, joined, 20 * i, fragments.get(i).length);
        assertArrayEquals(message.toBytes(), joined);
        assertTrue(CommandBuilder.buildFragments(null).isEmpty());
        // No BLE ID gives no fragments rather than failing inside toBytes.
        assertTrue(CommandBuilder.buildFragments(new ResponseMessage()).isEmpty());
    }

    @Test
    public void messageJoinsFragmentsInIndexOrderAndTellsCompleteness() {
        BleMessage message = new ResponseMessage();
        // An empty value fails the length > 0 test.
        assertFalse(message.isComplete());

        message.addFragment((short) 1, new byte[]{0x33});
        message.addFragment((short) 0, new byte[]{0x03, 0x11, 0x22});
        assertArrayEquals(new byte[]{0x03, 0x11, 0x22, 0x33}, message.getValue());
        // 03 announces three bytes and three follow: 4 > 3.
        assertTrue(message.isComplete());

        BleMessage partial = new ResponseMessage();
        partial.addFragment((short) 0, new byte[]{(byte) 0x80, 0x11});
        // 0x80 & 0xff is 128, not -128; one byte follows, so it is incomplete.
        assertFalse(partial.isComplete());
    }

    @Test
    public void hexRoundTrip() {
        byte[] bytes = {0x00, 0x7f, (byte) 0x80, (byte) 0xff};

        assertEquals("007f80ff", HexCodec.toHex(bytes));
        assertArrayEquals(bytes, HexCodec.fromHex("007f80ff"));
        // Radix-16 parseInt accepts upper-case digits, though toHex writes lower case.
        assertArrayEquals(bytes, HexCodec.fromHex("007F80FF"));
    }
}
