/*
 * Tests the UDP half of the search in four ways. It runs a full search against gateway processes,
 * checks that file descriptors are freed between searches, and checks the receive thread's reply
 * filters. It also checks that replies from the phone's own Wi-Fi address are ignored. packet()
 * builds replies in the layout GatewayPacketBuilderTest checks, with head, length and CRC chosen
 * per case so each filter can be hit on its own.
 */
package com.zenlavex.searchgateway.udp;

import static com.zenlavex.searchgateway.StandInGateways.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.searchgateway.StandInGateways;
import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.core.GatewayAesCrypto;
import com.zenlavex.searchgateway.core.HGatewayHostManager;
import com.zenlavex.searchgateway.data.IpCache;
import com.zenlavex.searchgateway.data.ModelCache;
import com.zenlavex.searchgateway.data.WifiInfoCache;
import com.zenlavex.searchgateway.udp.nio.NioReceiveThread;
import com.zenlavex.searchgateway.udp.nio.UdpChannel;
import com.zenlavex.searchgateway.util.HAppTool;
import com.zenlavex.searchgateway.util.HStringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UdpSearchGatewayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<GatewayInfo> found = Collections.synchronizedList(new ArrayList<>());
    private final List<List<GatewayInfo>> results = Collections.synchronizedList(new ArrayList<>());
    private final UdpSearchGateway.UdpSearchListener listener = new UdpSearchGateway.UdpSearchListener() {
        public void onUdpSearch(GatewayInfo gatewayInfo) {
            found.add(gatewayInfo);
        }

        public void onUdpSearchGatewayResult(List<GatewayInfo> gatewayInfos) {
            results.add(gatewayInfos);
        }
    };

    @Test
    public void searchReportsEachGatewayOnceThenTheListAndRemembersThem() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");  // the platform quotes it
        // The SSID set here is what WifiInfoCache must record for each gateway, without the
        // quotes.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The mdns-only gateway must not appear in UDP results.
        try (StandInGateways gateways = new StandInGateways("udp:A1:modelA", "udp:B2", "mdns:C3")) {
            new UdpSearchGateway(app).search(listener);
            idleUntil(() -> !results.isEmpty(), 10000);
        }
        assertEquals(2, found.size());
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).size());
        for (GatewayInfo g : found) {
            assertEquals(g.uid.equals("A1") ? "modelA" : null, g.model);
            assertTrue(g.uid.equals("A1") || g.uid.equals("B2"));
            assertEquals("10.213.0.2", g.ip);
            assertEquals(10001, g.port);
            assertEquals("10.213.0.2", IpCache.getGatewayIp(app, g.uid));
            // Besides IP and model, the search records host, SSID and socket mode under each uid.
            assertEquals("10.213.0.2", HGatewayHostManager.getGatewayHost(app, g.uid));
            assertEquals(g.model, ModelCache.getGatewayModel(app, g.uid));
            assertEquals("home", WifiInfoCache.getGatewayWifiSSID(app, g.uid));
            // Read straight from the Gateway_Socket_Mode preferences under socketModel_ plus the
            // uid.
            assertEquals("local", app.getSharedPreferences("Gateway_Socket_Mode", 0)
                    .getString("socketModel_" + g.uid, null));
        }
    }

    private static int openFiles() {
        // Counts this process's open descriptors through /proc, so the test needs Linux.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void finishedSearchesReleaseTheirSocketsAndSelectors() throws Exception {
        UdpSearchGateway search = new UdpSearchGateway(app);
        search.search(listener);
        idleUntil(() -> results.size() == 1, 5000);
        // Taken after one search has finished, so a second search that releases its sockets and
        // selectors ends at or below it.
        int before = openFiles();
        search.search(listener);
        idleUntil(() -> results.size() == 2, 5000);
        // Allows up to two more seconds for the closing to take effect.
        idleUntil(() -> openFiles() <= before, 2000);
        assertEquals(2, results.size());
        int after = openFiles();
        assertTrue(after + " files open, " + before + " before", after <= before);
    }

    /** A reply the way a gateway sends it, with the given head, length and CRC. */
    private static byte[] packet(String head, int length, String json, boolean goodCrc) throws Exception {
        // Encrypted with the public key, as a null key selects.
        byte[] payload = GatewayAesCrypto.encrypt(json.getBytes(), null, true);
        // 42 header bytes precede the payload, as in the query packet.
        byte[] packet = new byte[42 + payload.length];
        packet[0] = (byte) head.charAt(0);
        packet[1] = (byte) head.charAt(1);
        // Two-byte big-endian length, set per case so a wrong length can be tested.
        HStringUtil.intTobyte(packet, length, 2);
        packet[4] = 'p';
        packet[5] = 'k';
        // A bad CRC is taken from a different one-byte array instead of the payload.
        System.arraycopy(HStringUtil.hexStringToBytes(HAppTool.getCrc32(goodCrc ? payload : new byte[1])), 0, packet, 6, 4);
        System.arraycopy(payload, 0, packet, 42, payload.length);
        return packet;
    }

    @Test
    public void parseMessageReportsOnlyWellFormedReplies() throws Exception {
        UdpSearchGateway search = new UdpSearchGateway(app);
        search.search(listener);
        // A receive thread built directly on the shared channel, so parseMessage can be fed
        // packets without a network.
        NioReceiveThread thread = new NioReceiveThread(app, UdpChannel.getChannel());
        // Rejected in order: wrong head, length 41, bad CRC, and JSON without a uid; only U1 is
        // well formed.
        thread.parseMessage(packet("hx", 80, "{\"uid\":\"X1\"}", true), "10.0.0.9", 1);
        thread.parseMessage(packet("hd", 41, "{\"uid\":\"X2\"}", true), "10.0.0.9", 1);
        thread.parseMessage(packet("hd", 80, "{\"uid\":\"X3\"}", false), "10.0.0.9", 1);
        thread.parseMessage(packet("hd", 80, "{\"model\":\"m\"}", true), "10.0.0.9", 1);
        thread.parseMessage(packet("hd", 80, "{\"uid\":\"U1\",\"servicePort\":7}", true), "10.0.0.9", 1);
        idleUntil(() -> !found.isEmpty(), 2000);
        assertEquals(1, found.size());
        assertEquals("U1", found.get(0).uid);
        assertEquals("10.0.0.9", found.get(0).ip);
        // The reported port comes from servicePort in the JSON.
        assertEquals(7, found.get(0).port);
        search.stop();
        // The hand-built thread is stopped as well as the search.
        thread.stopReceive();
    }

    private static void send(byte[] data, String from) throws Exception {
        InetAddress address = InetAddress.getByName(from);
        // Binding to the given address makes it the packet's source; the test relies on the search
        // receiving on port 10000.
        try (DatagramSocket socket = new DatagramSocket(0, address)) {
            socket.send(new DatagramPacket(data, data.length, address, 10000));
        }
    }

    @Test
    public void ownPacketsAreIgnoredOnWifi() throws Exception {
        // Makes Wi-Fi the active network, the case in which own packets are filtered.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's own Wi-Fi address; a reply from it must be dropped.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.213.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        UdpSearchGateway search = new UdpSearchGateway(app);
        search.search(listener);
        send(packet("hd", 80, "{\"uid\":\"OWN\"}", true), "10.213.0.1");
        // The same kind of packet from another source is kept.
        send(packet("hd", 80, "{\"uid\":\"OTHER\"}", true), "127.0.0.1");
        idleUntil(() -> !found.isEmpty(), 2000);
        assertEquals(1, found.size());
        assertEquals("OTHER", found.get(0).uid);
        search.stop();
    }
}
