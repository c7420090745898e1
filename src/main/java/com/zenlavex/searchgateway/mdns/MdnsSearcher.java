/*
 * Runs at most one mDNS gateway search at a time and spreads its results to every listener that
 * asked for it. start2 registers a listener and starts a search only when none is running. Each
 * search builds a fresh PhoneMdnsSearcher whose callbacks feed notifyFound and notifyFinished.
 * Listeners are dropped once the search finishes or stop is called, so a listener must call start2
 * again to join the next search.
 */
package com.zenlavex.searchgateway.mdns;

import android.content.Context;

import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.mdns.phone.PhoneMdnsSearcher;
import com.zenlavex.searchgateway.util.HLogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 搜索管理类
 */
public class MdnsSearcher {
    private static final String logTag = MdnsSearcher.class.getSimpleName();
    private Context context;

    private PhoneMdnsSearcher phoneSearcher;

    /**
     * The map works as a set; adding the same listener twice leaves a single entry.
     */
    private volatile ConcurrentHashMap<OnMdnsListener, OnMdnsListener> listeners = new ConcurrentHashMap<>();

    /**
     * Guards against overlapping searches. start2 sets it, and notifyFinished or stop clears it.
     */
    private volatile boolean searching = false;

    /**
     * Reset by start2 and incremented on each launchSearch. Nothing shown reads it.
     */
    private volatile int attempts = 0;


    /**
     * 搜索mdns
     *
     * @param context
     * @param listener
     */
    public void start2(Context context, OnMdnsListener listener) {
        HLogUtil.d(logTag, "start()-Start MDNS.onMDNSListener:" + listener);
        if (listener == null) {
            throw new NullPointerException("onMDNSListener is null");
        }
        // The listener is added before the busy check, so a caller who arrives during a running
        // search still gets that search's results.
        addListener(listener);
        // The "" literal is interned, so this lock is shared by every MdnsSearcher instance and by
        // any other code that locks the same literal.
        synchronized ("") {
            if (searching) {
                HLogUtil.w(logTag, "start()-已经有mDNS在运行");
                return;
            }
            searching = true;
        }

        attempts = 0;
        this.context = context;

        launchSearch();
    }

    /**
     * Launch a new searching.
     */
    private void launchSearch() {
        attempts++;
        createPhoneSearcher();
        phoneSearcher.startSearch();
    }

    /**
     * Stopping the phone searcher first removes its queued messages. Listeners are then cleared
     * without being called back, so they never receive onMDNSFinish.
     */
    public void stop() {
        if (phoneSearcher != null) {
            phoneSearcher.stopAll();
        }

        synchronized ("") {
            searching = false;
            if (listeners != null) {
                listeners.clear();
            }
        }
    }

    /**
     * Create phone searcher for finding gateways by mdns protocol.
     */
    private void createPhoneSearcher() {
        // A new searcher replaces the field on each launch. A searcher from an earlier launch is
        // not stopped here.
        phoneSearcher = new PhoneMdnsSearcher(context);
        phoneSearcher.setCallback(new PhoneMdnsSearcher.PhoneMdnsCallback() {
            @Override
            public void onGatewayFound(GatewayInfo gatewayInfo) {
                notifyFound(gatewayInfo);
            }

            @Override
            public void onSearchFinished(List<GatewayInfo> gatewaysInfos) {
                HLogUtil.i(logTag, "onMDNSFinish(phone)-gatewayInfos:" + gatewaysInfos + ",isMDNSSearching:" + searching);
                // Skips finish results that arrive after stop() has already reset the flag.
                if (searching) {
                    notifyFinished(gatewaysInfos);
                } else {
                    HLogUtil.w(logTag, "onMDNSFinish(phone)-MDNS has been finish.");
                }
            }
        });
    }

    private void notifyFound(GatewayInfo gatewayInfo) {
        synchronized ("") {
            for (Map.Entry<OnMdnsListener, OnMdnsListener> entry : listeners.entrySet()) {
                OnMdnsListener listener = entry.getValue();
                if (listener != null) {
                    listener.onMDNSFound(gatewayInfo);
                }
            }
        }
    }

    /**
     * Clears the flag and the listener set under one lock, so each listener gets at most one
     * onMDNSFinish per search.
     */
    private void notifyFinished(List<GatewayInfo> gatewayInfos) {
        synchronized ("") {
            HLogUtil.i(logTag, "callBacks()-MDNS finish.onMDNSListeners:" + listeners);
            searching = false;
            for (Map.Entry<OnMdnsListener, OnMdnsListener> entry : listeners.entrySet()) {
                OnMdnsListener listener = entry.getValue();
                if (listener != null) {
                    listener.onMDNSFinish(gatewayInfos);
                }
            }
            listeners.clear();
        }
    }


    private void addListener(OnMdnsListener onMdnsListener) {
        synchronized ("") {
            listeners.put(onMdnsListener, onMdnsListener);
        }
    }

    /**
     * Both callbacks are made on the main looper, because PhoneMdnsSearcher delivers them through
     * its main-thread handler.
     */
    public interface OnMdnsListener {

        /**
         * On gateway found.
         *
         * @param gatewayInfo
         */
        public void onMDNSFound(GatewayInfo gatewayInfo);

        /**
         * 回调搜索到的网关
         *
         * @param gatewayInfos
         */
        public void onMDNSFinish(List<GatewayInfo> gatewayInfos);
    }
}
