/*
 * Builds the binary request that asks gateways to identify themselves. buildQueryGatewayCmd wraps
 * a JSON body in AES through GatewayAesCrypto, takes a CRC32 of the ciphertext and puts a 42-byte
 * header in front of it, which buildHead fills in. generateSerial supplies the serial that goes
 * into the JSON body.
 */
package com.zenlavex.searchgateway.core;

import android.content.Context;

import com.zenlavex.searchgateway.exception.HEncryptException;
import com.zenlavex.searchgateway.util.HAppTool;
import com.zenlavex.searchgateway.util.HLogUtil;
import com.zenlavex.searchgateway.util.HStringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayPacketBuilder {
    private static final String logTag = GatewayPacketBuilder.class.getSimpleName();

    public GatewayPacketBuilder() {
    }

    /**
     * Header layout: bytes 0-1 are "hd", the length field starts at byte 2, bytes 4-5 hold the
     * two-character cmd, and bytes 10-41 hold a 32-byte session id. cmd must have at least two
     * characters.
     */
    private static byte[] buildHead(int dataLength, String cmd,
                                    String crc, String sessionId) {
        byte[] head = new byte[42];
        char[] headerChar = "hd".toCharArray();
        head[0] = (byte) headerChar[0];
        head[1] = (byte) headerChar[1];

        HStringUtil.intTobyte(head, dataLength, 2); // total lenth

        headerChar = cmd.toCharArray();// cmd number
        head[4] = (byte) headerChar[0];
        head[5] = (byte) headerChar[1];

        byte[] crcBytes = HStringUtil
                .hexStringToBytes(crc);
        // CRC bytes are written from index 6, but only bytes 0-9 are copied into fullHead, so only
        // the first four CRC bytes reach the result. A CRC that decodes to more than 36 bytes
        // would overrun head.
        for (int i = 0, j = 6; i < crcBytes.length; i++, j++) {
            head[j] = crcBytes[i]; // CRC
        }

        // A null sessionId becomes 32 spaces, so the header's session field is filled with spaces.
        if (sessionId == null) {
            sessionId = "";
            for (int i = 0; i < 32; i++) {
                sessionId += " ";
            }
        }
        byte[] fullHead = new byte[42];
        System.arraycopy(head, 0, fullHead, 0, 10);
        // sessionId.getBytes() must give at least 32 bytes, or arraycopy throws. When it is empty,
        // bytes 10-41 stay zero.
        if (!HStringUtil.isEmpty(sessionId)) {
            System.arraycopy(sessionId.getBytes(), 0, fullHead, 10, 32);
        } else {
            HLogUtil.w(logTag, "getHead()-sessionId is empty");
        }
        return fullHead;
    }
    /**
     * Keeps the last six digits of the millisecond clock. For example, 1234567890123 gives
     * "890123", which gives 890123, so the serial is always in 0..999999. It stays 8 if parsing
     * throws.
     */
    public static long generateSerial() {
        String timeStamp = System.currentTimeMillis() + "";
        int length = timeStamp.length();
        int serial = 8;
        try {
            if (length <= 6) {
                serial = Integer.valueOf(timeStamp);
            } else {
                serial = Integer.valueOf(timeStamp.substring(length - 6));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    /**
     * 组SearchGateway包数据
     *
     * @param context
     * @param uid
     * @param serial
     * @return
     */
    public static byte[] buildQueryGatewayCmd(Context context, String uid, long serial) {
        if (uid == null) {
            uid = "";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", 86);
            jsonObject.put("serial", serial);

            byte[] clearData = jsonObject.toString().getBytes();
            // The null key is passed straight through; GatewayAesCrypto replaces null before
            // calling SecurityAes.
            byte[] encryptedData = GatewayAesCrypto.encrypt(clearData, null, true);

            String crc = HAppTool.getCrc32(encryptedData);
            // Total length includes the header. For example, 48 bytes of ciphertext give
            // dataLength 90, and that value is written into the header itself.
            int dataLength = 42 + encryptedData.length;
            byte[] head = buildHead(dataLength, "pk", crc, null);
            byte[] data = new byte[dataLength];
            System.arraycopy(head, 0, data, 0, 42);// 不是加密数据
            System.arraycopy(encryptedData, 0, data, 42, encryptedData.length);

            HLogUtil.d(logTag, "queryGatewayCmd()-jsonObject:" + jsonObject);
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (HEncryptException e) {
            e.printStackTrace();
        }
        // Null means the JSON could not be built or encryption failed; callers must check for it.
        return null;
    }
}
