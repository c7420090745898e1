package syledex.zenlavex.com.securitylibrary;

public class SecurityAes {
    static{
        // Loaded when the class initialises; if the library is absent, first use of the class
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("HomeMate_Security");
    }
    private native static byte[] encryptByte(byte[] datain, int szin, boolean b, String camID);
    private native static byte[] decryptByte(byte[] datain, int szin, boolean b, String camID);
    private native static byte[] encryptByteKey(byte[] datain, int szin, byte[] Key);
    private native static byte[] decryptByteKey(byte[] datain, int szin, byte[] Key);
    private native static boolean nativeIsPk(String camID);
    public static byte[] encrypt(byte[] datain, String camID, boolean b) {
        // Null or empty input returns null without calling native code.
        if (null == datain || datain.length == 0) {
            return null;
        }
        // The native side always receives a non-null camID.
        if (camID == null) {
            camID = "";
        }
        return encryptByte(datain,  datain.length, b, camID);
    }
    public static byte[] decrypt(byte[] datain, String camID, boolean b) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        if (camID == null) {
            camID = "";
        }
        return decryptByte(datain,  datain.length, b, camID);
    }
    public static byte[] encryptKey(byte[] datain, byte[] Key) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        // Key is passed to native code without any null or length check.
        return encryptByteKey(datain, datain.length, Key);
    }
    public static byte[] decryptKey(byte[] datain, byte[] Key) {
        if (null == datain || datain.length == 0) {
            return null;
        }
        return decryptByteKey(datain, datain.length, Key);
    }
    public static boolean isPk(String camID) {
        // Unlike encrypt and decrypt, camID is not replaced when null.
        return nativeIsPk(camID);
    }
}
