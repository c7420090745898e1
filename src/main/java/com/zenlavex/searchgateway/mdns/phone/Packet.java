/*
 * Holds the source and destination endpoints of a received UDP datagram, plus domain, txt and
 * description strings that callers fill in. The two-argument constructor takes the peer address
 * and port from the datagram and the local address and port from the socket, and toString prints
 * every field.
 */
package com.zenlavex.searchgateway.mdns.phone;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Packet {
    public InetAddress src;
    public int srcPort;

    public InetAddress dst;
    public int dstPort;

    public String domain;
    public String txt;
    public String description;

    public Packet(){}

    /**
     * Only the four endpoint fields are set here; domain, txt and description stay null until
     * assigned.
     */
    public Packet(DatagramPacket packet, DatagramSocket socket){
        src = packet.getAddress();
        srcPort = packet.getPort();
        dst = socket.getLocalAddress();
        dstPort = socket.getLocalPort();
    }

    @Override
    public String toString() {
        return "Packet [src=" + src + ", srcPort=" + srcPort + ", dst=" + dst
                + ", dstPort=" + dstPort + ", domain=" + domain + ", txt="
                + txt + ", description=" + description + "]";
    }
}
