/*
 * Stand-in for the gateway device, which can't be had here. Run it inside sgw-gw:
 *   ip netns exec sgw-gw java -cp target/classes -Djava.library.path=target/native stubs/Gateway.java both:A1:modelA udp:B2 mdns:C3:modelC
 * Each argument is one gateway: udp:, mdns: or both:, its uid and an optional model.
 * On UDP port 10000 it answers a query (head "hd", a matching CRC, a payload that decrypts to JSON
 * with "cmd":86) from each UDP gateway with a packet built the same way, holding uid, model,
 * servicePort and the query's serial. On 224.0.0.251:5353 it answers an mDNS query for a name
 * that holds "zenlavex" from each mDNS gateway with a PTR record and a TXT record uid=...//model=...
 * It prints a line for each query it answers.
 */
import com.zenlavex.searchgateway.core.GatewayAesCrypto;
import com.zenlavex.searchgateway.util.HAppTool;
import com.zenlavex.searchgateway.util.HStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")  // MulticastSocket.joinGroup(InetAddress)
public class Gateway {
    static final int SERVICE_PORT = 10001;
    static final String SERVICE = "_zenlavex._tcp.local";

    public static void main(String[] args) throws Exception {
        List<String[]> udp = new ArrayList<>(), mdns = new ArrayList<>();
        for (String arg : args) {
            String[] p = arg.split(":");
            String[] gateway = {p[1], p.length > 2 ? p[2] : null};
            if (!p[0].equals("mdns")) udp.add(gateway);
            if (!p[0].equals("udp")) mdns.add(gateway);
        }
        DatagramSocket udpSocket = new DatagramSocket(10000);
        MulticastSocket mdnsSocket = new MulticastSocket(5353);
        mdnsSocket.joinGroup(InetAddress.getByName("224.0.0.251"));
        new Thread(() -> serve(mdnsSocket, mdns, false)).start();
        System.out.println("gateways ready: udp " + names(udp) + ", mdns " + names(mdns));
        serve(udpSocket, udp, true);
    }

    static String names(List<String[]> gateways) {
        List<String> uids = new ArrayList<>();
        for (String[] g : gateways) uids.add(g[0]);
        return uids.toString();
    }

    static void serve(DatagramSocket socket, List<String[]> gateways, boolean udp) {
        byte[] buf = new byte[9000];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                Long serial = udp ? udpQuerySerial(data) : null;
                if (gateways.isEmpty() || (udp ? serial == null : !isMdnsQuery(data))) continue;
                for (String[] g : gateways) {
                    byte[] reply = udp ? udpReply(g[0], g[1], serial) : mdnsReply(g[0], g[1]);
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
                System.out.println((udp ? "udp" : "mdns") + " query from " + in.getSocketAddress()
                        + (udp ? " serial " + serial : "") + ": answered " + names(gateways));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The serial of a valid query, or null. */
    static Long udpQuerySerial(byte[] data) throws Exception {
        if (data.length < 42 || !"hd".equals(HStringUtil.bytesToString(data, 2, 0))) return null;
        byte[] payload = Arrays.copyOfRange(data, 42, data.length);
        if (!HAppTool.getCrc32(payload).equalsIgnoreCase(HStringUtil.bytesToHexString(data, 6, 4))) return null;
        byte[] clear = GatewayAesCrypto.decrypt(payload, null, true);
        if (clear == null) return null;
        String json = new String(clear, StandardCharsets.UTF_8);
        Matcher serial = Pattern.compile("\"serial\":(\\d+)").matcher(json);
        return json.contains("\"cmd\":86") && serial.find() ? Long.valueOf(serial.group(1)) : null;
    }

    static byte[] udpReply(String uid, String model, long serial) throws Exception {
        String json = "{\"uid\":\"" + uid + "\"" + (model == null ? "" : ",\"model\":\"" + model + "\"")
                + ",\"servicePort\":" + SERVICE_PORT + ",\"serial\":" + serial + "}";
        byte[] payload = GatewayAesCrypto.encrypt(json.getBytes(StandardCharsets.UTF_8), null, true);
        byte[] packet = new byte[42 + payload.length];
        packet[0] = 'h';
        packet[1] = 'd';
        HStringUtil.intTobyte(packet, packet.length, 2);
        packet[4] = 'p';
        packet[5] = 'k';
        System.arraycopy(HStringUtil.hexStringToBytes(HAppTool.getCrc32(payload)), 0, packet, 6, 4);
        Arrays.fill(packet, 10, 42, (byte) ' ');
        System.arraycopy(payload, 0, packet, 42, payload.length);
        return packet;
    }

    /** A query (top bit of the flags clear) whose question names the service. */
    static boolean isMdnsQuery(byte[] data) {
        return data.length > 12 && (data[2] & 0x80) == 0
                && new String(data, StandardCharsets.ISO_8859_1).contains("zenlavex");
    }

    /** A reply with a PTR record to uid.SERVICE and a TXT record, names compressed. */
    static byte[] mdnsReply(String uid, String model) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0x8400);  // response, authoritative
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(0);
        for (String label : SERVICE.split("\\.")) {  // the PTR record's name, at offset 12
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        out.writeByte(0);
        byte[] target = uid.getBytes(StandardCharsets.UTF_8);
        out.writeShort(12);
        out.writeShort(1);
        out.writeInt(120);
        out.writeShort(1 + target.length + 2);
        int targetOffset = out.size();
        out.writeByte(target.length);
        out.write(target);
        out.writeShort(0xC000 | 12);  // pointer to SERVICE
        out.writeShort(0xC000 | targetOffset);  // the TXT record's name: pointer to the PTR target
        out.writeShort(16);
        out.writeShort(0x8001);  // class IN with the cache-flush bit
        out.writeInt(120);
        List<byte[]> strings = new ArrayList<>();
        strings.add(("uid=" + uid).getBytes(StandardCharsets.UTF_8));
        if (model != null) strings.add(("model=" + model).getBytes(StandardCharsets.UTF_8));
        int length = 0;
        for (byte[] s : strings) length += 1 + s.length;
        out.writeShort(length);
        for (byte[] s : strings) {
            out.writeByte(s.length);
            out.write(s);
        }
        return bytes.toByteArray();
    }
}
