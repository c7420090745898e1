/*
 * Finds gateways by running a UDP broadcast search and an MDNS search side by side, then merges
 * what both report into one result. The first sighting of each gateway uid goes straight to the
 * single-gateway onSearch hook. The merged list goes to the abstract list onSearch only after both
 * searchers have called their finish method. search() first tears down any earlier run, then
 * starts UDP and, 50 ms later, MDNS on a worker thread. Delivering the final list also stops both
 * searchers and clears the collected gateways.
 */
package com.zenlavex.searchgateway;

import android.content.Context;

import com.zenlavex.searchgateway.udp.UdpSearchGateway;
import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.mdns.MdnsSearcher;
import com.zenlavex.searchgateway.util.HLogUtil;
import com.zenlavex.searchgateway.util.HStringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SearchGateway implements UdpSearchGateway.UdpSearchListener, MdnsSearcher.OnMdnsListener {
    private static final String TAG = SearchGateway.class.getSimpleName();
    private Context mContext;
    /** 是否UDP搜索完毕 */
    private volatile boolean isUdpSearchFinish = true;
    /** 是否MDNS搜索完毕 */
    private volatile boolean isMDNSFinish = true;
    /**
     * Gateways from both searchers, keyed by uid. The final list is copied from this map, and
     * stopSearch clears it.
     */
    private ConcurrentHashMap<String, GatewayInfo> mGatewayInfos = new ConcurrentHashMap<String, GatewayInfo>();
    /**
     * Uids already passed to the single-gateway hook. Every read and write happens under this
     * object's lock, because HashSet itself does not lock.
     */
    private HashSet<String> mCallbackedUids = new HashSet<String>();
    private MdnsSearcher mMDNS;
    private UdpSearchGateway mUdpSearchGateway;
    /**
     * Worker started by the latest search(). stopSearch interrupts it unless stopSearch is running
     * on that worker.
     */
    private volatile Thread mSearchThread;

    public SearchGateway(Context context) {
        mContext = context;
        mMDNS = new MdnsSearcher();
        mUdpSearchGateway = new UdpSearchGateway(mContext);
    }

    /**
     * 搜索网关，MDNS和UDP广播都会被执行.
     */
    public void search() {
        HLogUtil.d(TAG, "search()-Start to search gateways.");
        // Both flags go false before the worker starts. isSearchFinish then reports false until
        // both finish callbacks have arrived.
        setUdpSearchFinish(false);
        setMDNSFinish(false);
        mSearchThread = new Thread() {
            @Override
            public void run() {
                // Ends any earlier UDP and MDNS run and drops its results before the new run
                // starts. The currentThread check in stopSearch keeps the worker from interrupting
                // itself.
                stopSearch();
                try {
                    mUdpSearchGateway.search(SearchGateway.this);
                    // 早几十毫秒执行UDP，然后再执行MDNS.
                    Thread.sleep(50);
                    mMDNS.start2(mContext, SearchGateway.this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mSearchThread.start();
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        HLogUtil.d(TAG, "stopSearch()-Stop search gateways.");
        // A stop from elsewhere during search()'s start keeps its MDNS half from starting after it.
        Thread searchThread = mSearchThread;
        if (searchThread != null && searchThread != Thread.currentThread()) {
            searchThread.interrupt();
        }
        // Both searchers are stopped and both result stores cleared. The finish flags are left as
        // they are.
        mMDNS.stop();

        mUdpSearchGateway.stop();
        mGatewayInfos.clear();
        // Under the same lock as processGatewayInfo's check-then-add.
        synchronized (this) {
            mCallbackedUids.clear();
        }
    }

    private synchronized void setMDNSFinish(boolean isFinish) {
        isMDNSFinish = isFinish;
    }

    public synchronized boolean isUdpSearchFinish() {
        return isUdpSearchFinish;
    }

    public synchronized void setUdpSearchFinish(boolean finish) {
        isUdpSearchFinish = finish;
    }

    public synchronized boolean isMDNSFinish() {
        return isMDNSFinish;
    }

    /**
     * Both flags start true, so this is also true before the first search().
     */
    public boolean isSearchFinish() {
        return isMDNSFinish() && isUdpSearchFinish();
    }

    /**
     * 当MDNS搜到网关信息时回调
     *
     * @param gatewayInfo 网关信息
     */
    @Override
    public final void onMDNSFound(GatewayInfo gatewayInfo) {
        HLogUtil.d(TAG, "onMDNSFound()-gatewayInfo:" + gatewayInfo);
        processGatewayInfo(gatewayInfo);
    }

    /**
     * MDNS搜索网关完毕，无论有没有搜索到.
     *
     * @param gatewayInfos 搜索网关信息
     */
    @Override
    public final void onMDNSFinish(List<GatewayInfo> gatewayInfos) {
        // The flag is set before the UDP flag is checked. Whichever finish callback comes second
        // sees the other flag already true and delivers the list.
        setMDNSFinish(true);
        HLogUtil.i(TAG, "onMDNSFinish()-gatewayInfos:" + gatewayInfos);
        // Entries already added through onMDNSFound pass through addGateway again, under its model
        // rule.
        addGateways(gatewayInfos);
        if (isUdpSearchFinish()) {     // UDP搜索完毕，才能调用callback()
            callbacks(0);
        }
    }

    /**
     * 当UDP搜到网关信息时回调
     *
     * @param gatewayInfo 网关信息
     */
    @Override
    public final void onUdpSearch(GatewayInfo gatewayInfo) {
        HLogUtil.d(TAG, "onUdpSearch()-gatewayInfo:" + gatewayInfo);
        processGatewayInfo(gatewayInfo);
    }

    /**
     * UDP搜索网关完毕，无论有没有搜索到.
     *
     * @param gatewayInfos 搜索网关信息
     */
    @Override
    public final void onUdpSearchGatewayResult(List<GatewayInfo> gatewayInfos) {
        setUdpSearchFinish(true);
        HLogUtil.i(TAG, "onUdpSearchGatewayResult()-gatewayInfos:" + gatewayInfos);
        addGateways(gatewayInfos);
        if (isMDNSFinish()) {     // MDNS搜索完毕，才能调用callback()
            callbacks(0);
        } else {
            HLogUtil.w(TAG, "onUdpSearchGatewayResult()-Waitting for mdns finish.");
        }
    }

    /**
     * 处理UDP或则MDNS搜索到的网关信息,并回调.
     *
     * @param gatewayInfo
     */
    private void processGatewayInfo(GatewayInfo gatewayInfo) {
        // The uid check, the add and the hook call all run under the lock that stopSearch uses to
        // clear the set. If both searchers report one uid at once, only one onSearch call results,
        // and that call runs while the lock is held.
        synchronized (this) {
            if (gatewayInfo == null || HStringUtil.isEmpty(gatewayInfo.uid)) {
                return;
            }
            String uid = gatewayInfo.uid;
            // 过滤掉重复的回调.
            if (!mCallbackedUids.contains(uid)) {
                mCallbackedUids.add(uid);
                addGateway(gatewayInfo);
                callback(gatewayInfo);
            }
        }
    }

    /**
     * 添加网关信息到集合中
     *
     * @param gatewayInfos
     */
    private void addGateways(List<GatewayInfo> gatewayInfos) {
        if (gatewayInfos != null && !gatewayInfos.isEmpty()) {
            for (GatewayInfo gatewayInfo : gatewayInfos) {
                addGateway(gatewayInfo);
            }
        }
    }

    /**
     * 添加网关信息到集合中
     *
     * @param gatewayInfo
     */
    private void addGateway(GatewayInfo gatewayInfo) {
        if (gatewayInfo == null || HStringUtil.isEmpty(gatewayInfo.uid)) {
            return;
        }
        String uid = gatewayInfo.uid;
        String model = gatewayInfo.model;
        // An entry with a model always replaces the stored one. An entry without a model only
        // fills an empty slot. Example: UDP reports uid A with no model, then MDNS reports A with
        // model X, and the X entry replaces it. In the reverse order the X entry is kept.
        if (!HStringUtil.isEmpty(model)) {
            mGatewayInfos.put(uid, gatewayInfo);
        } else if (!mGatewayInfos.containsKey(uid)) {   // 不包含该uid对应的网关信息,才添加.
            mGatewayInfos.put(uid, gatewayInfo);
        }
    }

    private void callbacks(int resultCode) {
        // The list is a snapshot copy of the map, empty rather than null when nothing was found.
        // stopSearch then stops both searchers and clears the map.
        onSearch(new ArrayList<GatewayInfo>(mGatewayInfos.values()));
        stopSearch();
    }

    /**
     * 回调单台网关信息.
     */
    private void callback(GatewayInfo gatewayInfo) {
        onSearch(gatewayInfo);
    }

    /**
     * 搜索一台网关时回调
     *
     * @param gatewayInfo
     */
    protected void onSearch(GatewayInfo gatewayInfo) {
    }

    /**
     * 搜索网关完毕
     *
     * @param gatewayInfos 返回搜索到的网关信息，如果没有搜索到返回一个空集合
     */
    public abstract void onSearch(List<GatewayInfo> gatewayInfos);
}
