/*
 * Holds gateway hosts keyed by uid in process memory only. Nothing is persisted here, and the
 * Context arguments are not used.
 */
package com.zenlavex.searchgateway.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 网关ip管理类,保存、获取
 */

public class HGatewayHostManager {
    /**
     * Static, so every caller in the process shares one map. Entries last until the process ends.
     */
    private static ConcurrentHashMap<String, String> sGatewayHosts = new ConcurrentHashMap<String, String>();

    /**
     * 存储ip
     *
     * @param context
     * @param uid
     * @param gatewayHost
     */
    public static void saveGatewayHost(Context context, String uid, String gatewayHost) {
        // Empty uids and hosts are ignored, so a stored host can never be cleared through this
        // method. A repeated uid overwrites the earlier host.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(gatewayHost)) {
            sGatewayHosts.put(uid, gatewayHost);
        }
    }

    public static String getGatewayHost(Context context, String uid) {
        String gatewayHost = null;
        // Returns null for an empty uid or an unknown uid.
        if (!TextUtils.isEmpty(uid) && sGatewayHosts.containsKey(uid)) {
            gatewayHost = sGatewayHosts.get(uid);
        }
        return gatewayHost;
    }
}
