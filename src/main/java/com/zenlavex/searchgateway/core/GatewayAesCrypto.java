package com.zenlavex.searchgateway.core;

import com.zenlavex.searchgateway.exception.HDecryptException;
import com.zenlavex.searchgateway.exception.HEncryptException;

import syledex.zenlavex.com.securitylibrary.SecurityAes;

/**
 * 加解密类
 */

public class GatewayAesCrypto {

    /**
     * @param clear   data to encrypt
     * @param key     key; null is used as an empty key
     * @param padding passed on to SecurityAes
     * @return encrypted data
     * @throws HEncryptException if encryption fails
     */
    public static byte[] encrypt(byte[] clear, String key, boolean padding)
            throws HEncryptException {
        try {
            if (key == null) {
                key = "";
            }
            return SecurityAes.encrypt(clear, key, padding);
        } catch (Exception e) {
            e.printStackTrace();
            throw new HEncryptException("Encrypt fail");
        }
    }

    public static byte[] decrypt(byte[] encrypted, String key,
                                 boolean padding) throws HDecryptException {
        byte[] originalData = null;

        try {
            if (key == null) {
                key = "";
            }

            originalData = SecurityAes.decrypt(encrypted,
                    key, padding);
        } catch (Exception e) {
            e.printStackTrace();
            throw new HDecryptException("Decrypt fail.key:" + key);
        }
        return originalData;
    }
}
