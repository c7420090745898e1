/*
 * Tests the whole search end to end against a gateway process started by StandInGateways, which
 * answers over UDP, mDNS or both. The first test checks that each uid is reported once even when
 * both methods find it. It also checks that the final list takes the model from whichever reply
 * carries one. The second test checks that stopSearch() ends a search without a final list, both
 * before any report and after one.
 */
package com.zenlavex.searchgateway;

import static com.zenlavex.searchgateway.StandInGateways.idleUntil;
import static org.junit.Assert.*;

import com.zenlavex.searchgateway.bo.GatewayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SearchGatewayTest {
    private final List<String> reported = Collections.synchronizedList(new ArrayList<>());
    private final List<List<GatewayInfo>> lists = Collections.synchronizedList(new ArrayList<>());
    private final SearchGateway search = new SearchGateway(RuntimeEnvironment.getApplication()) {
        @Override
        protected void onSearch(GatewayInfo gatewayInfo) {
            reported.add(gatewayInfo.uid);
        }

        @Override
        public void onSearch(List<GatewayInfo> gatewayInfos) {
            lists.add(gatewayInfos);
        }
    };

    @Test
    public void searchReportsEachUidOnceThenAllWithTheirModels() throws Exception {
        // D4 answers UDP without a model and mDNS with one
        try (StandInGateways gateways = new StandInGateways("both:A1:modelA", "udp:B2", "mdns:C3:modelC",
                "udp:D4", "mdns:D4:modelD")) {
            search.search();
            assertFalse(search.isSearchFinish());
            // Drives the main looper while waiting, for up to ten seconds; the search counts as
            // finished once its list has arrived.
            idleUntil(() -> !lists.isEmpty(), 10000);
            assertTrue(search.isSearchFinish());
        }
        // Sorted because the order of replies from the two methods is not fixed.
        Collections.sort(reported);
        assertEquals(List.of("A1", "B2", "C3", "D4"), reported);
        assertEquals(1, lists.size());
        Map<String, String> models = new TreeMap<>();
        for (GatewayInfo g : lists.get(0)) {
            models.put(g.uid, g.model);
            assertEquals("10.213.0.2", g.ip);
        }
        // TreeMap orders by uid so the string compares exactly; B2 answered only over UDP without
        // a model, hence null.
        assertEquals("{A1=modelA, B2=null, C3=modelC, D4=modelD}", models.toString());
    }

    @Test
    public void stopSearchEndsItWithNoList() throws Exception {
        try (StandInGateways gateways = new StandInGateways("both:A1")) {
            search.search();
            search.stopSearch();  // before search() has started its MDNS half
            // The condition never becomes true, so this idles the full three seconds to give any
            // late list the chance to appear.
            idleUntil(() -> false, 3000);
            assertTrue(lists.isEmpty());
            // Cleared so only a report from the second search ends the next wait.
            reported.clear();
            search.search();
            idleUntil(() -> !reported.isEmpty(), 5000);
            search.stopSearch();
            idleUntil(() -> false, 3000);
        }
        assertTrue(lists.isEmpty());
        // A stopped search does not count as finished.
        assertFalse(search.isSearchFinish());
    }
}
