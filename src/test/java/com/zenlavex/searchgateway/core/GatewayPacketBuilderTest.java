/*
 * Checks the query packet's layout and the encryption and byte helpers it is built from. The
 * packet is read as: head "hd" at byte 0, a two-byte total length at 2, "pk" at 4, the payload's
 * CRC-32 at 6 to 9, and the encrypted JSON payload from byte 42. The encryption tests round-trip
 * each key form, then check that failures return null or differing bytes instead of throwing. The
 * last test fixes edge cases of the hex, integer and CRC helpers.
 */
package com.zenlavex.searchgateway.core;

import static org.junit.Assert.*;

import com.zenlavex.searchgateway.util.HAppTool;
import com.zenlavex.searchgateway.util.HStringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import syledex.zenlavex.com.securitylibrary.SecurityAes;

@RunWith(RobolectricTestRunner.class)
public class GatewayPacketBuilderTest {
    private static final byte[] CLEAR = "{\"cmd\":86,\"serial\":12}".getBytes();
    private static final byte[] BLOCK = "exactly16bytes!!".getBytes();

    @Test
    public void queryPacketHasHeadTypeLengthCrcAndEncryptedJson() throws Exception {
        // A null camera id uses the public key, which isPk and the decrypt with null below
        // confirm.
        byte[] packet = GatewayPacketBuilder.buildQueryGatewayCmd(RuntimeEnvironment.getApplication(), null, 123456);
        assertEquals("hd", HStringUtil.bytesToString(packet, 2, 0));
        assertEquals(packet.length, HStringUtil.byte2Int(packet, 2));
        assertEquals("pk", HStringUtil.bytesToString(packet, 2, 4));
        byte[] payload = Arrays.copyOfRange(packet, 42, packet.length);
        // The CRC covers only the payload; its four stored bytes are compared as uppercase hex.
        assertEquals(HAppTool.getCrc32(payload), HStringUtil.bytesToHexString(packet, 6, 4));
        JSONObject json = new JSONObject(new String(GatewayAesCrypto.decrypt(payload, null, true)));
        assertEquals(86, json.getInt("cmd"));
        assertEquals(123456, json.getLong("serial"));
        // isPk treats null and empty as the public key and a camera id as not.
        assertTrue(SecurityAes.isPk(null) && SecurityAes.isPk("") && !SecurityAes.isPk("cam1"));
        // the serial is the last six digits of the time in milliseconds
        long serial = GatewayPacketBuilder.generateSerial();
        // floorMod covers a wrap past a multiple of a million between the two reads; for example
        // serial 999990 read back at a time ending 000005 gives 15.
        assertTrue(serial < 1000000 && Math.floorMod(System.currentTimeMillis() - serial, 1000000) < 1000);
    }

    @Test
    public void roundTripsWithEachKey() throws Exception {
        for (String camId : new String[]{"", "camera-id-longer-than-16"}) {
            byte[] encrypted = GatewayAesCrypto.encrypt(CLEAR, camId, true);
            // With padding on, the 22 bytes of JSON grow to two 16-byte blocks.
            assertEquals(32, encrypted.length);
            assertArrayEquals(CLEAR, GatewayAesCrypto.decrypt(encrypted, camId, true));
            // With padding off (last argument false), input must be whole blocks, so 16 bytes stay
            // 16.
            byte[] raw = SecurityAes.encrypt(BLOCK, camId, false);
            assertEquals(16, raw.length);
            assertArrayEquals(BLOCK, SecurityAes.decrypt(raw, camId, false));
        }
        // a null key is the public key ""
        assertArrayEquals(CLEAR, SecurityAes.decrypt(GatewayAesCrypto.encrypt(CLEAR, null, true), "", true));
        // only the first 16 bytes of a camID count
        assertArrayEquals(SecurityAes.encrypt(CLEAR, "0123456789abcdef", true),
                SecurityAes.encrypt(CLEAR, "0123456789abcdefXYZ", true));
        // The test string is cut to each AES key length, 16, 24 and 32 bytes, and each one
        // round-trips.
        for (int keyLength : new int[]{16, 24, 32}) {
            byte[] key = Arrays.copyOf("a raw key of thirty-two bytes!!!".getBytes(), keyLength);
            byte[] encrypted = SecurityAes.encryptKey(CLEAR, key);
            assertEquals(32, encrypted.length);
            assertArrayEquals(CLEAR, SecurityAes.decryptKey(encrypted, key));
        }
    }

    @Test
    public void failuresGiveNoClearText() throws Exception {
        byte[] encrypted = GatewayAesCrypto.encrypt(CLEAR, "cam1", true);
        byte[] wrong = GatewayAesCrypto.decrypt(encrypted, "cam2", true);
        // A wrong key may fail the padding check and give null, or give other bytes; either way
        // not the clear text.
        assertTrue(wrong == null || !Arrays.equals(CLEAR, wrong));
        assertNull("no padding needs whole blocks", SecurityAes.encrypt(CLEAR, "", false));
        // An unpadded block decrypted with padding on fails its padding check.
        assertNull("bad padding", SecurityAes.decrypt(SecurityAes.encrypt(BLOCK, "", false), "", true));
        assertNull("key length", SecurityAes.encryptKey(CLEAR, new byte[15]));
        // Empty input with padding on also gives null.
        assertNull(SecurityAes.encrypt(new byte[0], "", true));
        assertNull("not whole blocks", GatewayAesCrypto.decrypt(CLEAR, "", true));
    }

    @Test
    public void bytesHexAndCrcEdges() {
        byte[] two = new byte[2];
        // Only the low 16 bits are stored, big-endian: 0x12345 becomes 23 45.
        HStringUtil.intTobyte(two, 0x12345, 0);
        assertArrayEquals(new byte[]{0x23, 0x45}, two);
        // Read unsigned, so FF EE is 65518, not negative.
        assertEquals(0xFFEE, HStringUtil.byte2Int(new byte[]{(byte) 0xFF, (byte) 0xEE}, 0));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, HStringUtil.hexStringToBytes("0abc"));
        // Empty input gives null here and from bytesToHexString, but bytes2HexString gives "".
        assertNull(HStringUtil.hexStringToBytes(""));
        assertEquals("0ABC", HStringUtil.bytesToHexString(new byte[]{0x0A, (byte) 0xBC}));
        assertNull(HStringUtil.bytesToHexString(new byte[0]));
        assertEquals("", HStringUtil.bytes2HexString(new byte[0]));
        // bytesToHexString takes offset then length, while bytesToString takes length then offset.
        assertEquals("BC", HStringUtil.bytesToHexString(new byte[]{0x0A, (byte) 0xBC}, 1, 1));
        // Reads three bytes from offset 1 and drops the trailing zero byte.
        assertEquals("hd", HStringUtil.bytesToString("xhd\0".getBytes(), 3, 1));
        assertEquals("00000000", HAppTool.getCrc32(new byte[0]));
        // The standard CRC-32 check value for "123456789", which pins the CRC variant.
        assertEquals("CBF43926", HAppTool.getCrc32("123456789".getBytes()));
        // Always eight hex digits, zero-padded.
        assertEquals(8, HAppTool.getCrc32(new byte[]{0x25}).length());
        assertNull(HAppTool.getCrc32(null));
    }
}
