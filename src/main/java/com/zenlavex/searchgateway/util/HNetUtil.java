/*
 * Reads the phone's current network state: the Wi-Fi SSID and BSSID from WifiManager's connection
 * info, whether the active connection is Wi-Fi, another type or absent, the phone's Wi-Fi IPv4
 * address, and IPv4 broadcast addresses taken either from DHCP data or from every network
 * interface. Each method queries the system services afresh and keeps no state. The SSID and BSSID
 * getters return null when the context, the service or the connection info is missing. isWifi is
 * built on judgeNetConnect's integer code.
 */
package com.zenlavex.searchgateway.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HNetUtil {
	private static final String TAG = HNetUtil.class.getSimpleName();

	/**
	 * 获取连接WiFi的名称openssid
	 *
	 * @return
	 */
	public static String getWifiSSID(Context context) {
		if (context == null) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}
		// WifiInfo may report the SSID wrapped in double quotes, so surrounding quotes are
		// stripped; for example "\"abc\"" becomes abc.
		String gatewaySSID = wifiInfo.getSSID();
		if (!TextUtils.isEmpty(gatewaySSID)) {
			gatewaySSID = removeDoubleQuotes(gatewaySSID);
		}
		return gatewaySSID;
	}

	public static String removeDoubleQuotes(String string) {
		if (string == null) return null;
		// Strings of length 0 or 1 are returned unchanged, so a lone quote character stays as it
		// is, while the two-character string "\"\"" becomes the empty string.
		final int lengthMinusOne = string.length() - 1;
		if (lengthMinusOne <= 0) return string;

		if (string.charAt(0) == '"' && string.charAt(lengthMinusOne) == '"') {
			return string.substring(1, lengthMinusOne);
		}
		return string;
	}

	/**
	 * 获取手机连上当前路由器的MAC地址
	 * @param context
	 * @return
     */
	public static String getWifiMAC(Context context) {
		if (context == null) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}

		// The BSSID identifies the access point the phone is associated with; WifiInfo can return
		// null here when there is no association.
		return wifiInfo.getBSSID();
	}

	/**
	 * 0:没有网络 1:wifi方式 2:手机网络方式
	 *
	 * @param context
	 * @return
	 */
	public static int judgeNetConnect(Context context) {
		// Result codes are 0 for no context, no active network, an unavailable network or one not
		// yet connected; 1 for Wi-Fi; and 2 for any other connected type, not only mobile.
		if (context == null) {
			return 0;
		}
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		if (net == null) {
			return 0;
		} else if (!net.isAvailable()) {
			return 0;
		}
		// A network can be available while still connecting; only a fully connected one yields 1
		// or 2.
		if (net.isConnected()) {
			if (net.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * 当前是否是wifi
	 *
	 * @param context
	 * @return
	 */
	public static boolean isWifi(Context context) {
		return judgeNetConnect(context) == 1;
	}

	/**
	 * 获取手机在wifi下的ip地址
	 *
	 * @param context
	 * @return
	 */
	public static String getPhoneIpv4(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getIpAddress keeps the first octet in the low byte, so the octets are read from low to
		// high; for example 0x0100A8C0 gives 192.168.0.1.
		int ipInt = wifiInfo.getIpAddress();
		String ipStr = String.format("%d.%d.%d.%d",
				0xff & ipInt,
				0xff & ipInt >> 8,
				0xff & ipInt >> 16,
				ipInt >> 24 & 0xff);
		return ipStr;
	}

	public static String getBroadcastIp(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		if (dhcpInfo == null) {
			HLogUtil.w(TAG, "getBroadcastIp()-dhcp is null.");
			return null;
		}
		int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask)
				| ~dhcpInfo.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		String ip = null;
		try {
			ip = InetAddress.getByAddress(quads).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			// If the bytes cannot be turned into an address, the limited broadcast address is
			// returned instead.
			ip = "255.255.255.255";
		}
		return ip;
	}

    /**
     * 获取所有的广播地址
     *
     * @return
     */
    public static List<String> getClientAddresses() {
        // Collects one broadcast address for each non-loopback IPv4 interface address that has
        // one; IPv6 addresses carry no broadcast and are skipped. Any error while listing the
        // interfaces ends the scan, and whatever was collected so far is returned, possibly an
        // empty list but never null.
        List<String> lstAddress = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (null != enumeration) {
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration
                            .nextElement();
                    List<InterfaceAddress> lstInterfaceAddress = networkInterface
                            .getInterfaceAddresses();
                    for (InterfaceAddress interfaceAddress : lstInterfaceAddress) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        if (inetAddress != null) {
                            if (inetAddress instanceof Inet4Address
                                    && !inetAddress.isLoopbackAddress()) {
                                InetAddress broadcast = interfaceAddress.getBroadcast();
                                if (broadcast != null) {
                                    lstAddress.add(broadcast.getHostAddress());
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lstAddress;
    }
}
