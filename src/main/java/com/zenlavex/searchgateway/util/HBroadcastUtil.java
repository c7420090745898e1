/*
 * Wraps Android broadcast registration and sending. Receivers are registered with an IntentFilter
 * built from one action, from several actions, or from the screen-on action, and are later removed
 * through one of the two unregister helpers. Outgoing broadcasts either pass on a caller-built
 * Intent or pack crc, status, json and cmd values under the shared KEY_ constants, so receivers
 * must read extras with those same keys. Unregistration errors are caught, and so are registration
 * errors except in the single-action form.
 */
package com.zenlavex.searchgateway.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 1.关于广播的接收器的注册和反注册
 * <p/>
 * 2.发送广播 如需传输数据字段 添加广播码，及数据的key 规则为：KEY_ + 传输类型 + 变量名 示例：public static final
 * String KEY_JSON = "json";
 */
public class HBroadcastUtil {
    /**
     * 注册广播
     *
     * @param receiver
     * @param context
     * @param action
     */
    public static void recBroadcast(BroadcastReceiver receiver,
                                    Context context, String action) {
        // Returns silently on any null argument, so the caller cannot tell that nothing was
        // registered; unlike the varargs form, an exception from registerReceiver propagates to
        // the caller.
        if (receiver == null || context == null || action == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        context.registerReceiver(receiver, filter);
    }

    /**
     * 注册广播
     *
     * @param context
     * @param receiver
     * @param actions
     */
    public static void recBroadcast(Context context,
                                    BroadcastReceiver receiver, String... actions) {
        if (receiver == null || context == null) {
            return;
        }
        // A null or empty action list registers nothing and returns without notice.
        if (null == actions || actions.length == 0) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        try {
            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no null check, so a null context throws NullPointerException inside the try; that is
     * swallowed along with the IllegalArgumentException Android throws for a receiver that is not
     * registered.
     */
    public static void unregisterBroadcast(BroadcastReceiver receiver,
                                           Context context) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Keys for the extras written by sendBroadcast; status is stored as an int extra and the
     * others as strings, so readers must use getIntExtra for KEY_STATUS.
     */
    public static final String KEY_STATUS = "status";
    public static final String KEY_JSON = "json";
    //cmd
    public static final String KEY_CMD = "cmd";
  //crc
    public static final String KEY_CRC = "crc";
  

    /**
     * 发送广播
     */
    public static void sendBroadcast(Context context, String action,
                                      String crc, int status, String json, String cmd) {
        // All four extras are always put, even when a value is null, so the key is present on the
        // receiving side.
        Intent intent = new Intent(action);
        intent.putExtra(KEY_CRC, crc);
        intent.putExtra(KEY_STATUS, status);
        intent.putExtra(KEY_JSON, json);
        intent.putExtra(KEY_CMD, cmd);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }
    

    /**
     * 注册屏幕状态监听广播 屏幕亮
     *
     * @param context
     */
    public static void registerScreenActionReceiver(Context context, BroadcastReceiver screenActionReceiver) {
        // Only screen-on is added to the filter; no other screen events reach this receiver
        // through it.
        if (context == null || screenActionReceiver == null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON); //开屏
        try {
            context.registerReceiver(screenActionReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe counterpart of unregisterBroadcast, with the arguments in the opposite order; a
     * second call for the same receiver is harmless because its failure is swallowed.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        if (context == null || broadcastReceiver == null)
            return;
        try {
            context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }
}
