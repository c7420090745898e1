package com.zenlavex.searchgateway;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.zenlavex.searchgateway.bo.GatewayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The library's example: an app's search for gateways. Robolectric is its Android host; start the
 * gateway stand-in in sgw-gw first (README), then: mvn -B test -Dtest=SearchGatewayExample
 */
@RunWith(RobolectricTestRunner.class)
public class SearchGatewayExample {

    @Test
    public void searchGateways() throws InterruptedException {
        SearchGateway searchGateway = new SearchGateway(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSearch(GatewayInfo gatewayInfo) {
                System.out.println("Found: " + gatewayInfo);
            }

            @Override
            public void onSearch(List<GatewayInfo> gatewayInfos) {
                System.out.println("All " + gatewayInfos.size() + " gateways:");
                for (GatewayInfo gatewayInfo : gatewayInfos) {
                    System.out.println("  " + gatewayInfo);
                }
            }
        };
        searchGateway.search();
        // The host's part: an app's main looper runs by itself.
        while (!searchGateway.isSearchFinish()) {
            ShadowLooper.idleMainLooper(20, MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
