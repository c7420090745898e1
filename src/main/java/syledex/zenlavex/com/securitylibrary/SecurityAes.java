/*
 * Encrypts and decrypts byte arrays through native methods in a library loaded when the class is
 * initialized. One pair of methods works from a camID and a padding flag, the other from an
 * explicit key, and isPk asks the native side about a camID. The encrypt and decrypt wrappers
 * return null for null or empty data without calling native code, and they pass the array length
 * as the size argument.
 */
package syledex.zenlavex.com.securitylibrary;

public class SecurityAes {
    static{
        // If the library cannot be loaded, class initialization fails and every use of the class
        // throws an error.
        System.loadLibrary("HomeMate_Security");
    }
    private native static byte[] encryptByte(byte[] datain, int szin, boolean padding, String camID);
    private native static byte[] decryptByte(byte[] datain, int szin, boolean padding, String camID);
    private native static byte[] encryptByteKey(byte[] datain, int szin, byte[] key);
    private native static byte[] decryptByteKey(byte[] datain, int szin, byte[] key);
    private native static boolean nativeIsPk(String camID);
    public static byte[] encrypt(byte[] datain, String camID, boolean padding) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        // A null camID is replaced by an empty string before the call crosses into native code.
        if (camID == null) {
            camID = "";
        }
        return encryptByte(datain,  datain.length, padding, camID);
    }
    public static byte[] decrypt(byte[] datain, String camID, boolean padding) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        if (camID == null) {
            camID = "";
        }
        return decryptByte(datain,  datain.length, padding, camID);
    }
    public static byte[] encryptKey(byte[] datain, byte[] key) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        // The key is passed to native code without any null or length check.
        return encryptByteKey(datain, datain.length, key);
    }
    public static byte[] decryptKey(byte[] datain, byte[] key) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        return decryptByteKey(datain, datain.length, key);
    }
    public static boolean isPk(String camID) {
        // Unlike the other wrappers, this passes camID through unchanged, even when it is null.
        return nativeIsPk(camID);
    }
}
