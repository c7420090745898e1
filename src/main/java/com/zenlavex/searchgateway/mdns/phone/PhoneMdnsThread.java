/*
 * Runs one mDNS search on its own thread. It holds a Wi-Fi multicast lock, joins the mDNS group
 * and sends a single query for the service name. It then parses each received datagram and posts
 * the result as a Packet to the searcher's handler. The static running flag and closeSocket() both
 * end the loop, and closeSocket() may come from another thread. For that reason, opening and
 * closing the socket share this object's lock and the closed flag. The finally block frees the
 * socket and the lock however the run ends.
 */
package com.zenlavex.searchgateway.mdns.phone;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenlavex.searchgateway.mdns.phone.dns.DNSException;
import com.zenlavex.searchgateway.mdns.phone.dns.DNSMessage;
import com.zenlavex.searchgateway.util.HLogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Sends one mDNS query and hands every datagram received on 224.0.0.251:5353 to the searcher's
 * handler, until running drops or the socket is closed.
 */
public class PhoneMdnsThread extends Thread {
    private static final String logTag = PhoneMdnsThread.class.getSimpleName();
    private static final String MDNS_GROUP = "224.0.0.251";
    private static final int MDNS_PORT = 5353;
    private static final String SERVICE_NAME = "_zenlavex._tcp.local";
    /**
     * Static, so one assignment stops every instance, and volatile so the loop sees it. A receive
     * that is already blocked only returns when a datagram arrives or the socket closes.
     */
    public static volatile boolean running = false;
    private Context context;
    private PhoneMdnsSearcher searcher;
    private MulticastSocket socket;
    /**
     * Guarded by this object's lock, so a close that comes before the socket exists keeps run()
     * from opening one.
     */
    private boolean closed = false;

    public PhoneMdnsThread(Context context, PhoneMdnsSearcher searcher) {
        this.context = context;
        this.searcher = searcher;
    }

    @Override
    public void run() {
        running = true;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock(logTag);
        // Android drops multicast datagrams unless this lock is held; it is released in finally.
        lock.acquire();
        try {
            InetAddress group = InetAddress.getByName(MDNS_GROUP);
            synchronized (this) {
                // closeSocket() came first, so return without a socket; finally still releases the
                // lock.
                if (closed) return;
                socket = new MulticastSocket(MDNS_PORT);
            }
            socket.joinGroup(group);
            byte[] query = new DNSMessage(SERVICE_NAME).toBytes();
            socket.send(new DatagramPacket(query, query.length, group, MDNS_PORT));

            byte[] buf = new byte[9000];
            while (running && !socket.isClosed()) {
                DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                // Blocks here; closeSocket() from another thread makes this throw, which is the
                // usual way out of the loop.
                socket.receive(datagram);
                try {
                    DNSMessage message = new DNSMessage(datagram.getData(), datagram.getOffset(), datagram.getLength());
                    Packet packet = new Packet(datagram, socket);
                    packet.domain = message.domain;
                    packet.txt = message.txt;
                    packet.description = message.toString();
                    searcher.handler.postPacket(packet);
                } catch (DNSException e) {
                    HLogUtil.w(logTag, "run()-Skip a datagram that is not DNS:" + e.getMessage());
                }
            }
        } catch (IOException e) {
            HLogUtil.d(logTag, "run()-Socket closed:" + e.getMessage());
        } finally {
            closeSocket();
            lock.release();
        }
    }

    /**
     * Callable from any thread, before or after run() opens the socket; a second call only closes
     * an already closed socket again.
     */
    public synchronized void closeSocket() {
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }
}
