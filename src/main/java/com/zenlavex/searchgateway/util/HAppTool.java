/*
 * Computes the CRC32 checksum of a byte array and returns it as an eight-character uppercase hex
 * string, or null when the array is null.
 */
package com.zenlavex.searchgateway.util;

import java.util.zip.CRC32;

public class HAppTool {
	private static final String TAG = HAppTool.class.getSimpleName();

	public static String getCrc32(byte[] bytes) {
		if (bytes != null) {
			CRC32 crc32 = new CRC32();
			crc32.update(bytes);
			long crc32Value = crc32.getValue();
			String string = Long.toHexString(crc32Value).toUpperCase();
			StringBuffer crcBuffer = new StringBuffer();
			// Left-pads with zeros to eight digits; for example a checksum of 0xABC becomes
			// "00000ABC".
			for (int i = 0; i < 8 - string.length(); i++) {
				crcBuffer.append("0");
			}
			crcBuffer.append(string);
			return crcBuffer.toString();
		}
		return null;
	}
}
