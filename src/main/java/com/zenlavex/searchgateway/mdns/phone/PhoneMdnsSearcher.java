/*
 * Searches the local network for gateways with a listening thread and a timer. startSearch starts
 * PhoneMdnsThread, which posts raw packets to SearchHandler on the main looper. The handler keeps
 * packets whose domain contains the signature, reads uid and model from the TXT text, saves them
 * to the caches and reports each gateway. The timeout thread ends listening after 1.2 s, or after
 * 2.4 s when the first round found nothing. It then posts message 0, which hands every collected
 * gateway to the callback and stops everything.
 */
package com.zenlavex.searchgateway.mdns.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.data.GatewaySocketModeCache;
import com.zenlavex.searchgateway.data.IpCache;
import com.zenlavex.searchgateway.data.ModelCache;
import com.zenlavex.searchgateway.data.WifiInfoCache;
import com.zenlavex.searchgateway.util.HLogUtil;
import com.zenlavex.searchgateway.util.HNetUtil;
import com.zenlavex.searchgateway.util.HStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class used to search gateway by phone.
 */
public class PhoneMdnsSearcher {
    private static final String logTag = PhoneMdnsSearcher.class.getSimpleName();
    private Context context;
    private Thread timeoutThread;
    private PhoneMdnsCallback callback;
    private PhoneMdnsThread listenThread;
    /**
     * Bound to the main looper, so packet parsing, cache writes and callbacks all run on the main
     * thread.
     */
    public SearchHandler handler;
    /**
     * Keyed by uid, so a gateway that answers several times appears once, holding its latest IP
     * and port.
     */
    private ConcurrentHashMap<String, GatewayInfo> gateways = new ConcurrentHashMap<>();
    private final String signature = "zenlavex";
    /**
     * Set to 1 by startSearch. The timer retries only while it is below 2, so there is at most one
     * extra round per search.
     */
    private volatile int searchRound = 0;

    public PhoneMdnsSearcher(Context context) {
        this.context = context;
        handler = new SearchHandler(Looper.getMainLooper());
    }

    /**
     * stopAll runs first so that threads and queued messages from an earlier search cannot mix
     * into this one.
     */
    public void startSearch() {
        HLogUtil.d(logTag, "startMDNSTask()-Start phone MDNS");
        stopAll();
        gateways.clear();
        searchRound = 1;
        startListenThread();
        startTimeoutThread();
    }

    /**
     * Start listen thread
     */
    private void startListenThread() {
        // Locks on this, matching stopListenThread, so a listen thread is never started and
        // cleared at the same moment.
        synchronized (this) {
            listenThread = new PhoneMdnsThread(context, this);
            listenThread.start();
        }
    }

    /**
     * Start a timeout thread
     */
    private void startTimeoutThread() {
        // For example, when the first 1200 ms round finds nothing, a second listener runs for
        // another 1200 ms before message 0. The second listener is not stopped here; finishSearch
        // stops it through stopAll.
        timeoutThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1200L);
                    stopListenThread();

                    // Nothing found in the first round: listen once more
                    if (searchRound < 2 && gateways.isEmpty()) {
                        startListenThread();
                        sleep(1200L);
                        searchRound = searchRound + 1;
                    }

                    if (handler != null) {
                        // search done
                        handler.sendEmptyMessage(0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        timeoutThread.start();
    }

    /**
     * Stop listen thread
     */
    private void stopListenThread() {
        // The socket is closed before interrupt, which ends a blocking receive that an interrupt
        // alone might not end.
        synchronized (this) {
            try {
                if (listenThread != null) {
                    HLogUtil.d(logTag, "stopMDNSSocket()-Stop mDns");
                    listenThread.closeSocket();
                    listenThread.interrupt();
                    listenThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopTimeoutThread() {
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }

    /**
     * Stop all thread.
     */
    public void stopAll() {
        // running is static on PhoneMdnsThread, so clearing it affects every listen thread in the
        // process.
        PhoneMdnsThread.running = false;
        stopListenThread();
        stopTimeoutThread();

        if (handler != null) {
            // Drops queued packets and a pending finish message, so none of them is handled after
            // the stop.
            handler.removeCallbacksAndMessages(null);
        }

        PhoneMdnsThread.running = false;
    }

    /**
     * Message codes: 0 means search done, 1 and 3 are status messages that are ignored, 2 is an
     * incoming packet and 4 is a found gateway.
     */
    class SearchHandler extends Handler {
        SearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // search done
                case 0:
                    finishSearch();
                    break;

                // status messages
                case 1:
                case 3:
                    break;

                // incoming packet
                case 2:
                    Packet packet = (Packet) msg.obj;
                    if (packet != null) {
                        String txt = packet.txt;
                        if (HStringUtil.isEmpty(txt)) {
                            break;
                        }

                        String domain = packet.domain;
                        if (HStringUtil.isEmpty(domain)) {
                            break;
                        }

                        // Only packets whose domain contains "zenlavex" count as gateways; all
                        // others are dropped.
                        if (!domain.contains(signature)) {
                            break;
                        }

                        HLogUtil.i(logTag, "handleMessage()-packet:" + packet);
                        String uid = null;
                        String model = null;
                        // Example: "uid=abc//model=X1" gives uid "abc" and model "X1". A packet
                        // with no uid segment is discarded.
                        String array[] = txt.split("//");
                        if (array == null || array.length <= 0) {
                            break;
                        }

                        for (String string : array) {
                            if (string.contains("uid")) {
                                uid = string.replace("uid=", "").trim();
                            } else if (string.contains("model")) {
                                model = string.replace("model=", "").trim();
                            }
                        }

                        if (HStringUtil.isEmpty(uid)) {
                            HLogUtil.w(logTag, "handleMessage()-uid is null.");
                            break;
                        }

                        String ip = packet.src.getHostAddress();
                        int port = packet.srcPort;
                        // The caches are written before the gateway is reported, so listeners can
                        // read the model, IP and SSID for it at once.
                        ModelCache.saveGatewayModel(context, uid, model);
                        GatewaySocketModeCache.setLocal(context, uid);
                        IpCache.saveGatewayIp(context, uid, ip);
                        WifiInfoCache.saveGatewayWifiSSID(context, uid, HNetUtil.getWifiSSID(context));
                        GatewayInfo gateway = new GatewayInfo(uid, model, ip, port);
                        gateways.put(uid, gateway);

                        // 通知新增网关
                        Message msgFound = obtainMessage(4);
                        msgFound.obj = gateway;
                        msgFound.arg1 = 1;
                        sendMessage(msgFound);
                    }

                    break;

                // gateway found
                case 4:
                    GatewayInfo gateway = (GatewayInfo) msg.obj;
                    if (gateway != null) {
                        notifyFound(gateway);
                    }
                    break;

                default:
                    Log.w(logTag, "unknown activity message code: " + msg);
                    break;
            }
        }

        public void postStatus(String string) {
            HLogUtil.d(logTag, "handleMessage()-status:" + string);
            // Uses the outer handler field as the target, which is this same handler.
            sendMessage(Message.obtain(handler, 1, string));
        }

        public void postPacket(Packet packet) {
            sendMessage(Message.obtain(handler, 2, packet));
        }

        public void logError(Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void finishSearch() {
        if (callback != null) {
            // The list is a snapshot, so clearing the map afterwards does not empty the list that
            // was handed to the callback.
            List<GatewayInfo> gatewayList = new ArrayList<>(gateways.values());
            callback.onSearchFinished(gatewayList);
        }
        gateways.clear();
        stopAll();
    }

    /**
     * Does nothing if no callback is set, so gateways found before setCallback are not reported
     * one by one.
     */
    private void notifyFound(GatewayInfo gatewayInfo) {
        if (callback != null) {
            callback.onGatewayFound(gatewayInfo);
        }
    }

    /**
     * Set callback.
     *
     * @param callback
     */
    public void setCallback(PhoneMdnsCallback callback) {
        this.callback = callback;
    }

    /**
     * The callback interface. To receive the result of phone_searcher.
     */
    public interface PhoneMdnsCallback {

        /**
         * This method will invoke by phone_searcher when find new gateway.
         *
         * @param gatewayInfo
         */
        void onGatewayFound(GatewayInfo gatewayInfo);

        /**
         * This method will invoke by phone_searcher when phone_searcher finished.
         *
         * @param gateways
         */
        void onSearchFinished(List<GatewayInfo> gateways);
    }
}
