/*
 * Checks ConvertUtils's static byte, MAC and text helpers against hand-worked values, including
 * the null results of buildUuid for bad MACs.
 */
package com.dravanex.scale.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.UUID;

/** The byte and MAC conversions that the decoders and the enhanced broadcast rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConvertUtilsTest {

    @Test
    public void bytesReadUnsignedBigEndian() {
        assertEquals(255, ConvertUtils.byte2Int((byte) 0xff));
        // 0x01 0x2C = 256 + 44 = 300, e.g. a weight of 3.00 kg at ratio 0.01
        assertEquals(300, ConvertUtils.bytes2Int((byte) 0x01, (byte) 0x2c));
        // 0xff 0xfe gives 65534, not a negative number, because each byte is read unsigned.
        assertEquals(0xfffe, ConvertUtils.bytes2Int((byte) 0xff, (byte) 0xfe));
        assertEquals(0x012c05, ConvertUtils.bytes2Int((byte) 0x01, (byte) 0x2c, (byte) 0x05));
        assertEquals(0x01020304L, ConvertUtils.bytes2Long((byte) 1, (byte) 2, (byte) 3, (byte) 4));
        // Unlike byte2Int, bytes2Ints keeps Java's signed byte, so 0xff becomes -1.
        assertArrayEquals(new int[]{1, -1}, ConvertUtils.bytes2Ints(new byte[]{1, (byte) 0xff}));
    }

    @Test
    public void valuesWriteBigEndianIntoTheGivenLength() {
        // A length longer than the value pads at the front with zero bytes, high byte first.
        assertArrayEquals(new byte[]{0x00, 0x12, 0x34}, ConvertUtils.int2Bytes(0x1234, 3));
        // A length shorter than the value keeps only the low bytes, so 0x12 is dropped.
        assertArrayEquals(new byte[]{0x34}, ConvertUtils.int2Bytes(0x1234, 1));
        // 946684672 is 0x386D4300, written high byte first into four bytes.
        assertArrayEquals(new byte[]{0x38, (byte) 0x6d, 0x43, 0x00}, ConvertUtils.long2Bytes(946684672L, 4));
    }

    @Test
    public void splitArrayCutsFirstPieceThenMtuPieces() {
        // 50 bytes with a first piece of 20 and MTU 20: 20, then 20, then the 10 left over.
        ArrayList<byte[]> pieces = ConvertUtils.splitArray(new byte[50], 20, 20);
        assertEquals(3, pieces.size());
        assertEquals(20, pieces.get(0).length);
        assertEquals(20, pieces.get(1).length);
        assertEquals(10, pieces.get(2).length);
        // An array of exactly one piece gives no empty trailing piece.
        assertEquals(1, ConvertUtils.splitArray(new byte[20], 20, 20).size());
    }

    @Test
    public void macConversions() {
        assertArrayEquals(new int[]{0xc4, 0xa9, 0x01, 0x02, 0x03, 0x0f},
                ConvertUtils.convertMacToInts("C4:A9:01:02:03:0F"));
        // fefe + MAC reversed + model + unit (2 hex digits) + ten zeros, split 8-4-4-4-12
        UUID uuid = ConvertUtils.buildUuid("C4:A9:01:02:03:0F", "0001", 2);
        assertEquals(UUID.fromString("fefe0f03-0201-a9c4-0001-020000000000"), uuid);
        // A MAC with only five parts gives null instead of a UUID.
        assertNull(ConvertUtils.buildUuid("C4:A9:01:02:03", "0001", 2));
        assertNull(ConvertUtils.buildUuid("", "0001", 2));
    }

    @Test
    public void hexAndAsciiText() {
        // Each byte becomes two upper-case hex digits followed by a space, including after the
        // last.
        assertEquals("0A FF ", ConvertUtils.bytesToHexStr(new byte[]{0x0a, (byte) 0xff}));
        assertArrayEquals(new byte[]{'Q', 'N', '1'}, ConvertUtils.strToAscii("QN1"));
    }
}
