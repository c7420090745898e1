package com.zenlavex.searchgateway.data;

import android.content.Context;
import android.text.TextUtils;

/**
 * Keys for the gateway connection mode.
 */
public class GatewaySocketModeCache {
    private static final String TAG = GatewaySocketModeCache.class.getSimpleName();

    public static void setLocal(Context context, String gatewayId) {
        if (context == null || TextUtils.isEmpty(gatewayId)) {
            return;
        }
        // The local connection mode is not stored.
    }


    /**
     * Key is "socketModel_" + gatewayId;
     *
     * @param gatewayId
     * @return
     */
    protected static String getKey(String gatewayId) {
        return "socketModel_" + gatewayId;
    }
}
