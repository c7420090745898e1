/*
 * Persists, per gateway uid, the Wi-Fi SSID the phone was on when it found that gateway, and reads
 * it back.
 */
package com.zenlavex.searchgateway.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class WifiInfoCache {

    private static final String NAME = "HomeMate_Gateway_WIFI_MAC";


    /**
     * An empty SSID, for example when there is no Wi-Fi, is not stored, and the earlier value is
     * kept.
     */
    public static void saveGatewayWifiSSID(Context context, String uid, String wifiSSID) {
        if (context != null && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(wifiSSID)) {
            SharedPreferences sp = context.getSharedPreferences(NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(getWifiSSIDKey(uid), wifiSSID);
            editor.commit();
        }
    }

    public static String getGatewayWifiSSID(Context context, String uid) {
        if (context != null && !TextUtils.isEmpty(uid)) {
            SharedPreferences sp = context.getSharedPreferences(NAME,
                    Context.MODE_PRIVATE);
            // Returns null when nothing has been saved for this uid.
            return sp.getString(getWifiSSIDKey(uid), null);
        }
        return null;
    }

    /**
     * The key contains "mac", but the value stored under it is the SSID. Example: uid "abc" maps
     * to key "gatewayCache_wifi_mac_abc".
     */
    private static String getWifiSSIDKey(String uid) {
        return "gatewayCache_wifi_mac_" + uid;
    }
}
