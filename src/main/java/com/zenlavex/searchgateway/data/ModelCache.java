/*
 * Persists each gateway's model string per uid in a private SharedPreferences file and reads it
 * back.
 */
package com.zenlavex.searchgateway.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ModelCache {

    private static final String TAG = ModelCache.class.getSimpleName();
    private static final String NAME = "HomeMate_Gateway_Model";

    /**
     * Null context, empty uid or empty model means nothing is written, so an existing model is
     * never erased here.
     */
    public static void saveGatewayModel(Context context, String uid, String model) {
        if (context != null && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(model)) {
            SharedPreferences sp = context.getSharedPreferences(NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(getModelKey(uid), model);
            editor.commit();
        }
    }

    public static String getGatewayModel(Context context, String uid) {
        if (context != null && !TextUtils.isEmpty(uid)) {
            SharedPreferences sp = context.getSharedPreferences(NAME,
                    Context.MODE_PRIVATE);
            // Returns null for a uid that has never been saved.
            return sp.getString(getModelKey(uid), null);
        }
        return null;
    }

    /**
     * Example: uid "abc" maps to key "gatewayCache_model_abc".
     */
    private static String getModelKey(String uid) {
        return "gatewayCache_model_" + uid;
    }
}
