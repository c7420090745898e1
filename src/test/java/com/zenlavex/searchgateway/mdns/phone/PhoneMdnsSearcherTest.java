/*
 * Tests the mDNS half of the search in three ways. One runs a full round against gateway
 * processes; another hears an unsolicited reply during a second round; a third checks the
 * handler's filtering of parsed packets. Each found gateway must be reported once and carry its
 * model when its TXT has one. It must also be stored in IpCache and ModelCache under its uid.
 */
package com.zenlavex.searchgateway.mdns.phone;

import static com.zenlavex.searchgateway.StandInGateways.idleUntil;
import static org.junit.Assert.*;

import android.app.Application;

import com.zenlavex.searchgateway.StandInGateways;
import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.data.IpCache;
import com.zenlavex.searchgateway.data.ModelCache;
import com.zenlavex.searchgateway.mdns.MdnsSearcher;
import com.zenlavex.searchgateway.mdns.phone.dns.DNSMessageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneMdnsSearcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<GatewayInfo> found = Collections.synchronizedList(new ArrayList<>());
    private final List<List<GatewayInfo>> results = Collections.synchronizedList(new ArrayList<>());
    private final MdnsSearcher.OnMdnsListener listener = new MdnsSearcher.OnMdnsListener() {
        public void onMDNSFound(GatewayInfo gatewayInfo) {
            found.add(gatewayInfo);
        }

        public void onMDNSFinish(List<GatewayInfo> gatewayInfos) {
            results.add(gatewayInfos);
        }
    };

    @Test
    public void searchReportsEachGatewayOnceThenTheListAndRemembersThem() throws Exception {
        // The udp-only gateway must not appear, so two are expected.
        try (StandInGateways gateways = new StandInGateways("mdns:M1:modelM", "mdns:M2", "udp:U9")) {
            new MdnsSearcher().start2(app, listener);
            idleUntil(() -> !results.isEmpty(), 10000);
        }
        assertEquals(2, found.size());
        assertEquals(2, results.get(0).size());
        for (GatewayInfo g : found) {
            // M2's TXT has no model, so its model stays null.
            assertEquals(g.uid.equals("M1") ? "modelM" : null, g.model);
            assertTrue(g.uid.equals("M1") || g.uid.equals("M2"));
            assertEquals("10.213.0.2", g.ip);
            // Each found gateway's address and model are stored under its uid.
            assertEquals("10.213.0.2", IpCache.getGatewayIp(app, g.uid));
            assertEquals(g.model, ModelCache.getGatewayModel(app, g.uid));
        }
    }

    @Test
    public void secondRoundListensWhenTheFirstFoundNothing() throws Exception {
        // No gateway process runs, so the first round finds nothing.
        new MdnsSearcher().start2(app, listener);
        // No list is expected yet; the searcher must still be listening after this.
        idleUntil(() -> false, 1500);
        assertTrue(results.isEmpty());
        byte[] reply = DNSMessageTest.REPLY;
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sends DNSMessageTest's parsed reply to the mDNS port unasked, not as an answer to a
            // query.
            socket.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("10.213.0.1"), 5353));
        }
        idleUntil(() -> !results.isEmpty(), 3000);
        assertEquals(1, results.get(0).size());
        // The model comes from the TXT string model=mm.
        assertEquals("mm", found.get(0).model);
    }

    @Test
    public void handlerReportsOnlySignedPacketsWithAUid() throws Exception {
        PhoneMdnsSearcher searcher = new PhoneMdnsSearcher(app);
        searcher.setCallback(new PhoneMdnsSearcher.PhoneMdnsCallback() {
            public void onGatewayFound(GatewayInfo gatewayInfo) {
                found.add(gatewayInfo);
            }

            public void onSearchFinished(List<GatewayInfo> gateways) {
            }
        });
        // Only the last packet passes: the first names another service, the second has no uid, the
        // third has no TXT.
        String[][] packets = {{"x._other._tcp.local", "uid=X1"}, {"x._zenlavex._tcp.local", "model=m"},
                {"x._zenlavex._tcp.local", null}, {"x._zenlavex._tcp.local", "uid=G1//model=m"}};
        for (String[] p : packets) {
            // Built by hand with only source, domain and txt; no socket is involved.
            Packet packet = new Packet();
            packet.src = InetAddress.getByName("10.0.0.7");
            packet.domain = p[0];
            packet.txt = p[1];
            searcher.handler.postPacket(packet);
        }
        // Short idle so the posted packets are handled before the checks.
        idleUntil(() -> false, 100);
        assertEquals(1, found.size());
        assertEquals("G1", found.get(0).uid);
        // The TXT strings split on // into uid and model.
        assertEquals("m", found.get(0).model);
        assertEquals("10.0.0.7", found.get(0).ip);
    }
}
