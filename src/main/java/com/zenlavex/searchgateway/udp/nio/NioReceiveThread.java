/*
 * Receives UDP datagrams on a non-blocking channel through a Selector and turns gateway replies
 * into broadcast intents. The selector loop in run() copies each datagram and its sender address
 * into a Message for a Handler on a separate looper thread started by the constructor. That
 * handler skips the phone's own packets while on Wi-Fi and passes the rest to parseMessage.
 * parseMessage checks the header, length and CRC32 of the payload, decrypts it and reads the JSON.
 * When a uid is present, it broadcasts a GatewayInfo under the intent action that UdpSearchGateway
 * listens for. stopReceive() ends both the selector loop and the looper.
 */
package com.zenlavex.searchgateway.udp.nio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.searchgateway.bo.GatewayInfo;
import com.zenlavex.searchgateway.core.GatewayAesCrypto;
import com.zenlavex.searchgateway.util.HAppTool;
import com.zenlavex.searchgateway.util.HBroadcastUtil;
import com.zenlavex.searchgateway.util.HLogUtil;
import com.zenlavex.searchgateway.util.HNetUtil;
import com.zenlavex.searchgateway.util.HStringUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过NIO接收UDP数据的线程.
 */
public class NioReceiveThread extends Thread {
    private String TAG = "NioReceiveThread";
    /**
     * Static, so it holds the channel given to the most recently built instance. run() registers
     * whatever it holds when the thread starts.
     */
    private static DatagramChannel channel = null;
    /**
     * Written by stopReceive on another thread and read by the loop, hence volatile.
     */
    private volatile boolean running = true;
    /**
     * Set on the looper thread, not in the constructor, so it is null until that thread runs.
     * Datagrams read while it is null are dropped.
     */
    private Handler handler;   //handle the receving message
    private Context context;

    public NioReceiveThread(Context c, DatagramChannel ch) {
        this.context = c.getApplicationContext();
        channel = ch;
        LooperThread looperThread = new LooperThread();
        looperThread.start();
    }

    public void stopReceive() {

        running = false;
        if (handler != null) {
            try {
                // Quitting the looper ends LooperThread, and messages still queued are discarded.
                handler.getLooper().quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler = null;
        }

        try {
            // Interrupting a thread blocked in Selector.select wakes the selector, so the loop
            // rechecks running and exits.
            this.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        HLogUtil.d(TAG, "stopReceive()");
    }

    @Override
    public void run() {
        HLogUtil.d(TAG, "run()-start receive thread");

        Selector selector = null;
        try {
            // If opening fails, selector stays null and the first select throws, which ends the
            // loop. If channel is null, nothing is registered and select blocks until the thread
            // is interrupted.
            selector = Selector.open();
            if (channel != null) {
                channel.register(selector, SelectionKey.OP_READ);//the channel regist in the selector for reading
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One 5120-byte buffer is reused for every datagram. As DatagramChannel.receive works, any
        // part of a larger datagram that does not fit is discarded.
        byte[] bytes = new byte[5120];
        ByteBuffer bufferReceiver = ByteBuffer.wrap(bytes);

        while (running) {
            try {
                // A timeout of 0 blocks until a key is ready or the selector is woken. A zero
                // count just rechecks running.
                int readyChannels = selector.select(0);

                if (readyChannels == 0) {
                    continue;
                }
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // The key has to be removed from the selected set, or it stays there and is
                    // handled again after the next select.
                    keyIterator.remove();

                    if (key.isReadable()) {
                        DatagramChannel channel = (DatagramChannel) key.channel();
                        String ip = null;
                        int port = 0;
                        try {
                            // On a non-blocking channel receive returns null when no datagram is
                            // waiting. The exception that follows is swallowed, leaving ip null
                            // and port 0. The buffer then holds no bytes, so no message is sent.
                            InetSocketAddress socketAddress = (InetSocketAddress) channel.receive(bufferReceiver);
                            ip = socketAddress.getAddress().getHostAddress().trim();
                            port = socketAddress.getPort();
                        } catch (Exception e) {
                            // 取不到来源地址时忽略，ip和port保持默认值
                        }
                        // flip sets the limit to the bytes just written and the position to 0, so
                        // valueLength is the datagram's size.
                        bufferReceiver.flip(); // set pointer to the first position.
                        int valueLength = bufferReceiver.limit();
                        byte[] value = new byte[valueLength];
                        // With position 0, this copies all valueLength bytes into value from index
                        // 0.
                        bufferReceiver.get(value, bufferReceiver.position(), bufferReceiver.limit());
                        try {
                            // Datagrams that arrive while no handler exists are dropped. A failure
                            // while posting one is printed and the loop goes on.
                            if (handler != null) {
                                if (valueLength > 0) {
                                    Message message = handler.obtainMessage();
                                    Bundle bundle = message.getData();
                                    bundle.putString("ip", ip);
                                    bundle.putInt("port", port);
                                    bundle.putByteArray("buf", value);
                                    message.setData(bundle);
                                    handler.sendMessage(message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // set the pointer to first position and clear the limit.
                        bufferReceiver.clear();
                    }
                }
            } catch (Exception e) {
                // Any other failure in select or key handling ends the loop, and this thread then
                // finishes.
                e.printStackTrace();
                this.running = false;
                break;
            }
        }
        this.running = false;
        // Closing the selector also releases the channel that was closed while registered with it.
        try {
            if (selector != null) {
                selector.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stopReceive() may null handler at any time.
        Handler looperHandler = handler;
        if (looperHandler != null) {
            looperHandler.getLooper().quit();
            handler = null;
        }
        HLogUtil.w(TAG, "run()-NioReceiveThread has been stop.");
    }

    private class LooperThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must run before the Handler below is built, because its no-argument
            // constructor binds to this thread's looper.
            Looper.prepare();     // prepare Looper for this thread

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    byte[] bytes = bundle.getByteArray("buf");
                    String ip = bundle.getString("ip");
                    int port = bundle.getInt("port");

                    // Without bytes there is nothing to parse.
                    if (bytes != null) {
                        try {
                            // 连接Wi-Fi时
                            if (HNetUtil.isWifi(context)) {
                                String myIPV4 = HNetUtil.getPhoneIpv4(context);

                                // 是否收到了自己的数据包
                                if (myIPV4 != null && (ip == null || ip.equals(myIPV4))) {
                                    HLogUtil.w(TAG, "handleMessage()-Receive myself data.");
                                    return;
                                }
                            }
                            //处理接收到的数据
                            parseMessage(bytes, ip, port);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Runs this thread's message loop until stopReceive or the end of run() quits it.
            Looper.loop();
        }
    }

    /**
     * 处理收到的消息
     *
     * @param bytes 消息
     */
    public void parseMessage(byte[] bytes, String ip, int port) throws Exception {
        try {
            // Fewer than 4 bytes cannot hold the head and length fields, so such data is only
            // logged.
            if (bytes != null && bytes.length >= 4) {
                // "hd" 2byte
                String head = HStringUtil.bytesToString(bytes, 2, 0);

                if (!"hd".equals(head)) {
                    HLogUtil.e(TAG, "progressMessage()-head is wrong[" + head + "],head:" + HStringUtil.bytesToHexString(bytes));
                    return;
                }

                // 报文长度
                int len = HStringUtil.byte2Int(bytes, 2);

                // A length field below 42 is dropped, since the JSON starts at byte 42. Only
                // length 18 is dropped without a log line.
                if (len < 42) {
                    if (len != 18) {
                        HLogUtil.e(TAG, "progressMessage()-length is wrong.len[" + len + "]");
                    }
                    return;
                }

                // 协议类型 2byte
                String messageType = HStringUtil.bytesToString(bytes, 2, 4);
                // crc校验
                String crc = HStringUtil.bytesToHexString(bytes, 6, 4);
                String sessionId = HStringUtil.bytesToString(bytes, 32, 10);
                // 提取json
                byte[] jsonBytes = Arrays.copyOfRange(bytes, 42, bytes.length);
                String reCrc = HAppTool.getCrc32(jsonBytes);
                boolean isQa = false;

                if ("qa".equals(messageType)) {//此处是心跳包为了避免log过多，就不打印了
                    isQa = true;
                }

                if (!isQa)
                    HLogUtil.d("Receive", "protocolType[" + messageType + "],crc:"
                            + crc + ",sessionId:"
                            + sessionId + ",jsonLen:"
                            + jsonBytes.length + ",ip:"
                            + ip + ",port:"
                            + port + ",\nBefore decrypt json[" + HStringUtil.bytesToHexString(jsonBytes) + "]");
                // crc校验
                if (crc == null || !crc.equalsIgnoreCase(reCrc)) {
                    if (!isQa)
                        HLogUtil.e(TAG, "messageReceived()-crc isn't equal.crc:"
                                + crc + ",reCrc:" + reCrc);
                    return;
                }

                // Decryption runs only after the CRC over the still-encrypted payload has matched.
                // A null result drops the message.
                jsonBytes = GatewayAesCrypto.decrypt(jsonBytes, null, true);
                if (jsonBytes == null) {
                    HLogUtil.e(TAG, "progressMessage()-jsonBytes is null after decrypt.");
                    return;
                }
                String json = new String(jsonBytes);

                if (!isQa)
                    HLogUtil.i("Receive", "After decrypt json[" + json + "]");
                JSONObject object = new JSONObject(json);

                // isNull is true both when uid is missing and when it is JSON null. Either way
                // nothing is broadcast.
                if (object.isNull("uid")) return;

                // GatewayInfo类储存json包信息
                GatewayInfo gatewayInfo = new GatewayInfo();

                // uid
                String uid = object.getString("uid");

                // An empty uid is logged and dropped.
                if (!HStringUtil.isEmpty(uid)) {
                    gatewayInfo.uid = uid;
                    // model
                    if (!object.isNull("model")) {
                        gatewayInfo.model = object.getString("model");
                    }
                    // ip
                    if (!HStringUtil.isEmpty(ip)) {
                        // The gateway IP comes from the datagram's sender address, not from the
                        // JSON. The port comes from the JSON servicePort field.
                        gatewayInfo.ip = ip;
                    }
                    // port
                    if (!object.isNull("servicePort")) {
                        gatewayInfo.port = object.getInt("servicePort");
                    }
                    // The action matches the one UdpSearchGateway.search registers its receiver
                    // for. GatewayInfo travels as a Serializable extra.
                    Intent intent = new Intent("UDP_BROADCAST_SEARCH_GATEWAY");
                    intent.putExtra("gatewayInfo", gatewayInfo);
                    HBroadcastUtil.sendBroadcast(context, intent);
                } else {
                    HLogUtil.w(TAG, "udpSearchGateway()-Data is wrong.");
                }
            } else {
                HLogUtil.w(TAG, "progressMessage()-message is null or message's length less 4.");
                return;
            }
        } catch (JSONException e) {
            // JSON errors and any other failure only print the stack trace, so callers never get
            // an exception from this method.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
