/*
 * Holds one static non-blocking UDP channel, bound to port 10000 with broadcast enabled. Queries
 * are sent from it, and NioReceiveThread reads the replies on it. reset() closes and reopens the
 * channel. send() sends a datagram to port 10000 of the given address and returns 0 or 258.
 */
package com.zenlavex.searchgateway.udp.nio;

import android.content.Context;

import com.zenlavex.searchgateway.util.HLogUtil;
import com.zenlavex.searchgateway.util.HStringUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

public class UdpChannel {
    private static final String TAG = UdpChannel.class.getSimpleName();
    private static DatagramChannel channel = null;

    public static void reset() {
        closeChannel();
        openChannel();
    }

    /**
     * UDP发送指令
     *
     * @param sendData
     */
    public static int send(byte[] sendData, String address) {

        try {
            if (channel != null) {
                int port = 10000;
                InetSocketAddress serviceAddress = new InetSocketAddress(address, port);
                // 发送UDP广播
                int sendRet = channel.send(ByteBuffer.wrap(sendData), serviceAddress);
                HLogUtil.i(TAG, "udpSend()-" + HStringUtil.bytes2HexString(sendData) + ","
                        + "udpHost=" + address.trim() + ","
                        + "udpPort=" + port + ","
                        + "len:" + sendData.length + ","
                        + "sendRet:" + sendRet);
            } else {
                HLogUtil.e(TAG, "udpSend()-receiveChannel is null.");
                return 258;
            }
        } catch (ClosedChannelException e) {
            // The channel is reopened only when isOpen reports it closed. The call still returns
            // 0, and this datagram is not resent.
            if (!isOpen()) {
                reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 258;
        } catch (Exception e) {
            return 258;
        }
        return 0;
    }

    public static int sendWithContext(Context context, byte[] sendData, String address) {
        return send(sendData, address);
    }

    /**
     * Close channel safely
     */
    public static void closeChannel() {
        if (channel != null) {
            try {
                // disconnect has no effect on a channel that was never connected. close then also
                // cancels the channel's selector registrations.
                channel.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void openChannel() {
        try {
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            DatagramSocket socket = channel.socket();
            if (socket != null) {
                // Address reuse is set before bind, so the port can be bound again soon after an
                // earlier channel on it has closed.
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                // Binds port 10000 on all local addresses. If this throws, the error is printed
                // and the field keeps the unbound channel.
                socket.bind(new InetSocketAddress(10000));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {// 打开通道时也可能抛出Error，需要捕获一下
            e.printStackTrace();
        }
    }

    public static boolean isOpen() {
        return channel != null && channel.isOpen();
    }

    public static DatagramChannel getChannel() {
        return channel;
    }
}
