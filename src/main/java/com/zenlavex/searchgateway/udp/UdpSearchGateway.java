/*
 * Sends a UDP gateway query and collects the replies. Each new gateway uid is reported to a
 * listener, and the whole set is reported when the search ends. search() replaces the receive
 * thread and the channel, registers a receiver for the intent the receive thread broadcasts for
 * each parsed reply, and runs one send round on a worker thread. Each round queues main-looper
 * message 1 for 1200 ms later. That message either starts another round or, once searchCount
 * reaches retryThreshold, posts message 2, which reports the collected gateways and calls stop().
 * Every reply also writes the gateway's model, IP, local socket mode and current Wi-Fi SSID to the
 * caches.
 */
package com.zenlavex.searchgateway.udp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenlavex.searchgateway.udp.nio.NioReceiveThread;
import com.zenlavex.searchgateway.udp.nio.UdpChannel;
import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.core.GatewayPacketBuilder;
import com.zenlavex.searchgateway.data.GatewaySocketModeCache;
import com.zenlavex.searchgateway.data.IpCache;
import com.zenlavex.searchgateway.data.ModelCache;
import com.zenlavex.searchgateway.data.WifiInfoCache;
import com.zenlavex.searchgateway.util.HBroadcastUtil;
import com.zenlavex.searchgateway.util.HLogUtil;
import com.zenlavex.searchgateway.util.HNetUtil;
import com.zenlavex.searchgateway.util.HStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP发送查询网关的指令.
 */
public class UdpSearchGateway {

    private static final String TAG = UdpSearchGateway.class.getSimpleName();
    /**
     * Wait after a send round before the next round or the finish check.
     */
    private static final long DELAY_TIME_TO_NEXT_SEARCH = 1200L;
    private static final int RETRY_THRESHOLD = 1;
    private Context context;
    private Handler handler;
    private NioReceiveThread receiveThread;
    // 一次UDP搜索的命令可以执行几轮搜索(查询网关的指令)
    private int retryThreshold = RETRY_THRESHOLD;
    private int searchCount = 0;
    /**
     * Serial put into the query packet. search() takes a new one each time, and every round of
     * that search reuses it.
     */
    private long searchSerial = 8L;
    private UdpSearchListener listener;
    // 过滤掉已经回调的网关信息
    private ConcurrentHashMap<String, GatewayInfo> gatewayInfos = new ConcurrentHashMap<>();

    public UdpSearchGateway(Context context) {
        this.context = context;
        initHandler();
    }

    /**
     * 开始局域网搜索gateway
     *
     * @param listener
     */
    public void search(UdpSearchListener listener) {
        // A null listener throws before any thread, channel or receiver is touched.
        if (listener == null) {
            throw new NullPointerException("OnUdpSearchGatewayListener is null");
        }
        this.listener = listener;

        // 关闭掉receiveThread，再起一个新的receiveThread
        if (receiveThread != null) {
            receiveThread.stopReceive();
        }
        // The channel is closed and reopened before the new receive thread is built, so that
        // thread registers the fresh channel.
        UdpChannel.reset();
        receiveThread = new NioReceiveThread(context, UdpChannel.getChannel());
        receiveThread.start();

        // 监听网关信息
        HBroadcastUtil.recBroadcast(receiver, context, "UDP_BROADCAST_SEARCH_GATEWAY");

        // 清空已搜到的网关并取消待执行的搜索
        resetSearch();
        searchSerial = GatewayPacketBuilder.generateSerial();
        doSearch();
    }

    /**
     * 发送UDP命令
     */
    private void doSearch() {
        // Counted on the calling thread before the worker starts, so the timer check already sees
        // this round while its sends are still going.
        incrementCount();
        new Thread() {
            @Override
            public void run() {
                // A null packet skips sending and posts the finish message at once. The listener
                // still gets a result, which is empty unless replies already arrived.
                byte[] qData = GatewayPacketBuilder.buildQueryGatewayCmd(context, null, searchSerial);
                if (qData != null) {
                    // 优先使用255.255.255.255广播
                    String broadcast = "255.255.255.255";
                    // Targets in order: the limited broadcast address, the addresses from
                    // getClientAddresses, then the subnet broadcast IP. The subnet IP is added
                    // only if it is non-empty, not already listed and not 0.0.0.0.
                    List<String> broadcastIps = new ArrayList<>();
                    broadcastIps.add(broadcast);
                    broadcastIps.addAll(HNetUtil.getClientAddresses());
                    String broadcastIp = HNetUtil.getBroadcastIp(context);
                    if (!TextUtils.isEmpty(broadcastIp)
                            && !broadcastIps.contains(broadcastIp)
                            && !"0.0.0.0".equals(broadcastIp)) {
                        broadcastIps.add(broadcastIp);

                    }

                    HLogUtil.d(TAG, "doSearch()-broadcastIps:" + broadcastIps);

                    try {
                        for (String addr : broadcastIps) {
                            // 同一个包，实际发送2次.
                            for (int i = 0; i < 2; i++) {
                                // The return code is not read, so one target's send result does
                                // not stop the loop. With three targets, the two sends and 20 ms
                                // sleeps each make a round last at least 120 ms.
                                UdpChannel.sendWithContext(context, qData, addr);
                                Thread.sleep(20L);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    scheduleSearch();
                } else {
                    HLogUtil.e(TAG, "doSearch()-Could't obtain command.");
                    notifyFinish();
                }
            }
        }.start();
    }

    /**
     * 定时循环搜索网关
     */
    private void scheduleSearch() {
        // Removing any pending message 1 first leaves at most one timer queued.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,
                DELAY_TIME_TO_NEXT_SEARCH);
    }

    private void notifyFinish() {
        // Likewise keeps at most one finish message pending.
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    private void resetSearch() {
        gatewayInfos.clear();
        // Cancels a timer left from an earlier search, so that timer cannot end or extend this
        // one.
        handler.removeMessages(1);
    }

    public void stop() {
        if (handler != null) {
            // Drops both timer and finish messages, so no further round or result follows a stop.
            handler.removeCallbacksAndMessages(null);
        }
        if (receiveThread != null) {
            receiveThread.stopReceive();
        }
        UdpChannel.closeChannel();
        HBroadcastUtil.unregisterReceiver(context, receiver);
    }

    private synchronized void incrementCount() {
        searchCount++;
    }

    /**
     * 判断执行搜索的次数是否达到指定的阈值.
     *
     * @return
     */
    private synchronized boolean isSearchDone() {
        // With a threshold of 1, the first tick after a round already finds searchCount at 1 or
        // more. A search therefore sends one round and finishes about 1.2 s after that round's
        // sends.
        return searchCount >= retryThreshold;
    }

    private void notifyFound(GatewayInfo gatewayInfo) {
        if (listener != null) {
            listener.onUdpSearch(gatewayInfo);
        }
    }

    private void notifyResult(int resultCode) {

        if (listener != null) {
            ArrayList<GatewayInfo> gatewayInfos = new ArrayList<>();
            // The listener always gets a non-null list: a copy of the values, or empty when
            // nothing was found.
            if (!this.gatewayInfos.isEmpty()) {
                gatewayInfos = new ArrayList<>(
                        this.gatewayInfos.values());
            }
            listener.onUdpSearchGatewayResult(gatewayInfos);
        }
    }

    private void initHandler() {
        // Bound to the main looper, so rounds are scheduled, and the final result and stop run, on
        // the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (isSearchDone()) {
                            notifyFinish();
                        } else {
                            doSearch();
                        }
                        break;
                    case 2:
                        // The result is reported before stop() unregisters this receiver and
                        // closes the channel.
                        notifyResult(322);
                        stop();
                        break;
                }
            }
        };
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The receive thread puts the parsed gateway in this extra. Entries without a uid
                // are ignored.
                GatewayInfo gatewayInfo = (GatewayInfo) intent.getSerializableExtra("gatewayInfo");
                if (gatewayInfo != null && !HStringUtil.isEmpty(gatewayInfo.uid)) {
                    String uid = gatewayInfo.uid;
                    // 需要保存model到文件，因为变量值丢了，后面要利用model.
                    ModelCache.saveGatewayModel(UdpSearchGateway.this.context, uid, gatewayInfo.model);
                    GatewaySocketModeCache.setLocal(UdpSearchGateway.this.context, uid);
                    IpCache.saveGatewayIp(UdpSearchGateway.this.context, uid, gatewayInfo.ip);
                    WifiInfoCache.saveGatewayWifiSSID(UdpSearchGateway.this.context, uid, HNetUtil.getWifiSSID(UdpSearchGateway.this.context));
                    // Only the first reply per uid since the last resetSearch reaches the
                    // listener. Repeats only refresh the caches above.
                    if (!gatewayInfos.containsKey(uid)) {
                        gatewayInfos.put(uid, gatewayInfo);
                        notifyFound(gatewayInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public interface UdpSearchListener {
        /**
         * 当搜到网关时回调
         *
         * @param gatewayInfo
         */
        void onUdpSearch(GatewayInfo gatewayInfo);

        /**
         * 网关搜索完毕
         *
         * @param gatewayInfos 返回搜索到的网关信息集合，如果没有搜索到返回一个空集合
         */
        void onUdpSearchGatewayResult(List<GatewayInfo> gatewayInfos);
    }
}
