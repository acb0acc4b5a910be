/*
 * Wraps received bytes with their sender address and port, which go to the shared iExEnginePacket
 * base, and hands the bytes to a private parse step during construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;

/**
 * iExchange engine IE packet
 * 
 */
public class iExEngineIEPacket extends iExEnginePacket implements iExEngineConst {

    public iExEngineIEPacket(byte data[], InetAddress address, int port) {
        super(address, port);
        parse(data);
    }

    private void parse(byte data[]) {
        ByteArrayInputStream b = new ByteArrayInputStream(data);
    }
}
