/*
 * Holds one found gateway's uid, model, IP address and port as public mutable fields,
 * serializable, with toString giving all four for logs.
 */
package com.zenlavex.searchgateway.bo;

import java.io.Serializable;

/**
 * 网关信息
 */
public class GatewayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uid;
    public String model;
    public String ip;
    /**
     * Zero until set when the no-argument constructor is used.
     */
    public int port;

    public GatewayInfo() {
    }

    public GatewayInfo(String uid, String model, String ip, int port) {
        this.uid = uid;
        this.model = model;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return "GatewayInfo [uid=" + uid + ", model=" + model + ", ip=" + ip + ", port=" + port + "]";
    }
}
