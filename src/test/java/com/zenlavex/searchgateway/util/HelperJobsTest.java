/*
 * Robolectric tests for the util helpers: Wi-Fi and DHCP facts set on shadowed system services and
 * read back through HNetUtil, broadcasts sent through HBroadcastUtil and counted by one shared
 * receiver, log levels captured by ShadowLog, and the gateway caches rejecting empty values. JUnit
 * builds a fresh instance for each test, so the received list starts empty in every test.
 */
package com.zenlavex.searchgateway.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import com.zenlavex.searchgateway.core.HGatewayHostManager;
import com.zenlavex.searchgateway.data.IpCache;
import com.zenlavex.searchgateway.data.ModelCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Records each delivered intent in order, so tests check both how many arrived and which
     * action came at which index.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * A null state clears the active network entirely, giving judgeNetConnect the no-network case;
     * otherwise a connected-or-not network of the given type is installed.
     */
    private void network(int type, NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                state == null ? null : ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test
    public void networkFacts() throws Exception {
        assertEquals("Home", HNetUtil.removeDoubleQuotes("\"Home\""));
        // Only a pair of quotes wrapping the text is stripped; a lone quote or one inside the name
        // is left as it is.
        assertEquals("\"", HNetUtil.removeDoubleQuotes("\""));
        assertEquals("Ho\"me", HNetUtil.removeDoubleQuotes("Ho\"me"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("02:00:00:aa:bb:cc");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.7.23"));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        assertEquals("Home", HNetUtil.getWifiSSID(app));
        assertEquals("02:00:00:aa:bb:cc", HNetUtil.getWifiMAC(app));
        assertEquals("192.168.7.23", HNetUtil.getPhoneIpv4(app));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 23 << 24 | 7 << 16 | 168 << 8 | 192;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        assertEquals("192.168.7.255", HNetUtil.getBroadcastIp(app));
        assertEquals(List.of("10.213.0.255"), HNetUtil.getClientAddresses());

        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // The asserts fix the codes: 1 for connected Wi-Fi, 2 for connected mobile, 0 for
        // disconnected, absent or null context.
        assertEquals(1, HNetUtil.judgeNetConnect(app));
        assertTrue(HNetUtil.isWifi(app));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals(2, HNetUtil.judgeNetConnect(app));
        assertFalse(HNetUtil.isWifi(app));
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, HNetUtil.judgeNetConnect(app));
        network(0, null);
        assertEquals(0, HNetUtil.judgeNetConnect(app));
        assertEquals(0, HNetUtil.judgeNetConnect(null));
    }

    private void send(String action) {
        HBroadcastUtil.sendBroadcast(app, action, "CRC", 3, "{}", "qg");
        // Broadcast delivery is posted to the main looper, so it must be drained before counting,
        // or received would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsReachRegisteredReceiversOnly() {
        HBroadcastUtil.recBroadcast(app, receiver, "A", "B");
        send("A");
        send("B");
        // C was never registered, so only A and B reach the receiver.
        send("C");
        assertEquals(2, received.size());
        Intent b = received.get(1);
        assertEquals("B", b.getAction());
        assertEquals("CRC", b.getStringExtra(HBroadcastUtil.KEY_CRC));
        assertEquals(3, b.getIntExtra(HBroadcastUtil.KEY_STATUS, 0));
        assertEquals("{}", b.getStringExtra(HBroadcastUtil.KEY_JSON));
        assertEquals("qg", b.getStringExtra(HBroadcastUtil.KEY_CMD));
        HBroadcastUtil.unregisterReceiver(app, receiver);
        HBroadcastUtil.unregisterBroadcast(receiver, app);  // twice: no error
        send("A");
        assertEquals(2, received.size());

        HBroadcastUtil.recBroadcast(receiver, app, "D");
        HBroadcastUtil.registerScreenActionReceiver(app, receiver);
        send("D");
        send(Intent.ACTION_SCREEN_ON);
        send(Intent.ACTION_SCREEN_OFF);
        // Two intents arrived earlier; the total and the action at index 3 fix which of D,
        // SCREEN_ON and SCREEN_OFF are delivered.
        assertEquals(4, received.size());
        assertEquals(Intent.ACTION_SCREEN_ON, received.get(3).getAction());
    }

    @Test
    public void logsTextAndStringResources() {
        // The warning is logged with the resource's resolved text, not its id.
        HLogUtil.w(app, "T", android.R.string.ok);
        HLogUtil.e("T", "text");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(app.getString(android.R.string.ok), logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("text", logs.get(1).msg);
    }

    @Test
    public void cachesKeepOnlyWholeEntries() {
        // An empty IP and a null model must not be stored; reads then return null, and
        // getGatewayHost follows the IP cache.
        IpCache.saveGatewayIp(app, "U", "");
        ModelCache.saveGatewayModel(app, "U", null);
        assertNull(IpCache.getGatewayIp(app, "U"));
        assertNull(HGatewayHostManager.getGatewayHost(app, "U"));
        assertNull(ModelCache.getGatewayModel(app, "U"));
        IpCache.saveGatewayIp(app, "U", "10.0.0.5");
        assertEquals("10.0.0.5", IpCache.getGatewayIp(app, "U"));
        assertEquals("10.0.0.5", HGatewayHostManager.getGatewayHost(app, "U"));
    }
}
