/*
 * Checks DNSMessage building a query and parsing a reply. The query test fixes every byte after
 * the two-byte ID and shows that consecutive queries get consecutive IDs. The reply test parses
 * REPLY placed at offset 3, so pointer offsets must count from the message start. It then writes
 * the reply back uncompressed and parses it again. The last test shows that a non-IN class and a
 * truncated reply both throw DNSException.
 */
package com.zenlavex.searchgateway.mdns.phone.dns;

import static org.junit.Assert.*;

import com.zenlavex.searchgateway.util.HStringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DNSMessageTest {
    /** A gateway's reply: PTR _zenlavex._tcp.local -> M1._zenlavex._tcp.local, TXT uid=M1, model=mm; names compressed. */
    public static final byte[] REPLY = HStringUtil.hexStringToBytes("000084000000000200000000095f7a656e6c61766578045f746370"
            + "056c6f63616c00000c0001000000780005024d31c00cc02c00108001000000780010067569643d4d31086d6f64656c3d6d6d");

    @Test
    public void queryHoldsHeaderNameTypeAnyAndClassIn() {
        byte[] query = new DNSMessage("_zenlavex._tcp.local").toBytes();
        byte[] next = new DNSMessage("a.local").toBytes();
        assertEquals(HStringUtil.byte2Int(query, 0) + 1, HStringUtil.byte2Int(next, 0));
        // Compared from byte 2 on, since the ID changes per query.
        assertEquals("00000001000000000000095F7A656E6C61766578045F746370056C6F63616C0000FF0001",
                HStringUtil.bytesToHexString(query, 2, query.length - 2));
    }

    @Test
    public void replyWithCompressedNamesIsParsedAndWrittenBack() {
        // Three leading bytes check that offsets are taken from the given start, not from index 0.
        byte[] data = new byte[REPLY.length + 3];
        System.arraycopy(REPLY, 0, data, 3, REPLY.length);
        DNSMessage reply = new DNSMessage(data, 3, REPLY.length);
        assertEquals("M1._zenlavex._tcp.local", reply.domain);
        assertEquals("uid=M1//model=mm", reply.txt);
        // toString gives each owner name followed by an indented type and value, TXT before PTR
        // here.
        assertEquals("M1._zenlavex._tcp.local\n  TXT uid=M1//model=mm\n"
                + "_zenlavex._tcp.local\n  PTR M1._zenlavex._tcp.local\n", reply.toString());
        // The written form is uncompressed, so it is compared after parsing again, not byte for
        // byte.
        byte[] written = reply.toBytes();
        DNSMessage again = new DNSMessage(written, 0, written.length);
        assertEquals(reply.toString(), again.toString());
    }

    @Test
    public void otherClassesAndShortMessagesFail() {
        byte[] query = new DNSMessage("x.local").toBytes();
        // The last byte of the query is the class's low byte.
        query[query.length - 1] = 3;  // class CH
        // REPLY cut to 60 bytes, so a read runs past the end.
        for (byte[] bad : new byte[][]{query, java.util.Arrays.copyOf(REPLY, 60)}) {
            try {
                new DNSMessage(bad, 0, bad.length);
                fail();
            } catch (DNSException expected) {
            }
        }
    }
}
