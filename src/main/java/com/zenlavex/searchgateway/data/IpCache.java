/*
 * Stores a gateway's IP per uid in two places: the in-memory map of HGatewayHostManager and a
 * private SharedPreferences file. Reads come only from the preference file, so saved values
 * outlive the process.
 */
package com.zenlavex.searchgateway.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenlavex.searchgateway.core.HGatewayHostManager;
import com.zenlavex.searchgateway.util.HLogUtil;

public class IpCache {

    private static final String TAG = IpCache.class.getSimpleName();
    private static final String NAME = "HomeMate_Gateway_Host";

    /**
     * Any missing argument skips both stores and only logs a warning.
     */
    public static void saveGatewayIp(Context context, String uid, String ip) {
        if (context != null && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ip)) {
            // The memory map is updated before the file, so HGatewayHostManager sees the IP even
            // if the commit later fails.
            HGatewayHostManager.saveGatewayHost(context, uid, ip);
            SharedPreferences sp = context.getSharedPreferences(NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(getIPKey(uid), ip);
            editor.commit();
            HLogUtil.i(TAG, "Save " + uid + "" + ip);
        } else {
            HLogUtil.w(TAG, "context:"
                    + context + ",uid:" + uid + "" + ip);
        }
    }

    public static String getGatewayIp(Context context, String uid) {
        if (context != null && !TextUtils.isEmpty(uid)) {
            SharedPreferences sp = context.getSharedPreferences(NAME,
                    Context.MODE_PRIVATE);
            // Returns null when no IP has been saved for this uid.
            String ip = sp.getString(getIPKey(uid), null);
            HLogUtil.i(TAG, "Get " + uid + "" + ip);
            return ip;
        } else {
            HLogUtil.w(TAG, "context:" + context + ",uid:" + uid);
        }
        return null;
    }

    /**
     * Example: uid "abc" maps to key "gatewayCache_ip_abc".
     */
    private static String getIPKey(String uid) {
        return "gatewayCache_ip_" + uid;
    }
}
