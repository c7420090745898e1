/*
 * Converts between byte arrays and hex strings, two-byte big-endian integers and trimmed UTF-8
 * text slices. Hex output is uppercase with two digits per byte, and hex input is upper-cased
 * first, so either case parses.
 */
package com.zenlavex.searchgateway.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class HStringUtil {

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Writes the low 16 bits of value big-endian into data[pos] and data[pos+1]; for example
     * 0x1234 gives 0x12 then 0x34, higher bits are dropped, and byte2Int reads the pair back.
     */
    public static void intTobyte(byte[] data, int value, int pos) {
        data[pos] = (byte) ((value >> 8) & 0xFF);
        data[pos + 1] = (byte) (value & 0xFF);
    }

    /**
     * @param hexString 16进制的字符串
     * @return
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase(Locale.getDefault());
        // Two characters make one byte, so with an odd length the last character is never read;
        // for example "ABC" yields the single byte 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 将byte转换为16进制的字符串
     *
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not an empty string, so the ranged overload with a
        // length of 0 also returns null.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }


    /**
     * Convert bytes to hex-decimal string
     *
     * @return
     */
    public static String bytesToHexString(byte[] src, int offset, int length) {
        byte[] subBytes = new byte[length];
        System.arraycopy(src, offset, subBytes, 0, length);
        return bytesToHexString(subBytes);
    }

    /**
     * Maps an uppercase hex digit to a value from 0 to 15 by its position in the digit string.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }


    /**
     * byte转ＩＤ
     *
     * @param buf
     * @param length
     * @param pos
     * @return
     */
    public static String bytesToString(byte[] buf, int length, int pos) {
        byte[] realByte = new byte[length];
        for (int i = 0; i < length; i++) {
            realByte[i] = buf[pos + i];
        }
        String result = "";
        try {
            // trim removes leading and trailing characters up to the space, including zero bytes,
            // which strips padding from a fixed-width field; buf must hold at least pos + length
            // bytes.
            result = new String(realByte, "utf-8").trim();
        } catch (UnsupportedEncodingException e1) {
            result = new String(realByte).trim();
        }
        return result;
    }

    /**
     * byte[] to int ,占两个字节
     *
     * @param buf
     * @param pos 一般为0
     * @return
     */
    public static int byte2Int(byte buf[], int pos) {
        // Masking with 0xFF00 and 0xFF undoes sign extension, so the bytes 0xFF 0xFE give 65534
        // and not a negative value; the result always lies between 0 and 65535.
        return (buf[pos] << 8 & 0xFF00) | (buf[pos + 1] & 0xFF);
    }
    
    /**
     * Produces the same text as bytesToHexString, but an empty array gives an empty string and a
     * null array throws.
     */
    public static String bytes2HexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            String hexString = Integer.toHexString(b[i] & 0xFF);
            if (hexString.length() == 1) {
                buffer.append("0");
            }
            buffer.append(hexString.toUpperCase());
        }
        return buffer.toString();
    }


}
