/*
 * Marks a gateway as reachable in local mode by writing "local" into a private SharedPreferences
 * file, under a key built from the gateway id.
 */
package com.zenlavex.searchgateway.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keys for the gateway connection mode.
 */
public class GatewaySocketModeCache {
    private static final String TAG = GatewaySocketModeCache.class.getSimpleName();
    private static final String NAME = "Gateway_Socket_Mode";
    private static final String MODE_LOCAL = "local";

    public static void setLocal(Context context, String gatewayId) {
        // A null context or an empty id makes this a silent no-op.
        if (context == null || TextUtils.isEmpty(gatewayId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(getKey(gatewayId), MODE_LOCAL);
        // commit() writes synchronously, so the call blocks until the preference file is saved.
        editor.commit();
    }


    /**
     * Key is "socketModel_" + gatewayId;
     *
     * @param gatewayId
     * @return
     */
    protected static String getKey(String gatewayId) {
        // Example: gatewayId "abc" maps to key "socketModel_abc".
        return "socketModel_" + gatewayId;
    }
}
