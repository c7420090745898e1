/*
 * Parses one resource record from a DNSBuffer in its constructor and can write it back out.
 * getLength() sizes the record for the buffer, and write() fills it in the same field order as the
 * parse. A PTR target is kept only as a name, so the written form carries it uncompressed. Every
 * other type writes back its raw rdata bytes.
 */
package com.zenlavex.searchgateway.mdns.phone.dns;

import com.zenlavex.searchgateway.util.HStringUtil;

/**
 * A resource record: a PTR record's target becomes domain, a TXT record's strings, joined by "//",
 * become txt. Other types keep their data as bytes.
 */
public class DNSRecord extends DNSComponent {

	public String host;
	/**
	 * OTHER for any type code not in the enum.
	 */
	public Type name;
	public String domain;
	public String txt;
	/**
	 * Raw code kept so OTHER records write back their own type.
	 */
	private short type;
	private short rclass;
	private int ttl;
	private byte[] rdata;

	public DNSRecord(DNSBuffer parser) {
		host = parser.readName();
		type = parser.readShort();
		name = Type.getType(type);
		rclass = parser.readShort();
		// mDNS sets the top bit of the class to flush caches.
		if ((rclass & 0x7FFF) != 1) {
			throw new DNSException("only class IN supported.  (got " + rclass + ")");
		}
		ttl = parser.readInt();
		// Masked so lengths up to 65535 stay positive.
		int rdlength = parser.readShort() & 0xFFFF;
		int dataStart = parser.position();
		if (name == Type.PTR) {
			domain = parser.readName();
			// Skips whatever RDATA remains after the name, so the next record starts at dataStart
			// + rdlength; a name that ran past rdlength leaves a negative count, which readBytes
			// rejects.
			parser.readBytes(dataStart + rdlength - parser.position());
		} else {
			rdata = parser.readBytes(rdlength);
		}
		if (name == Type.TXT) {
			StringBuilder sb = new StringBuilder();
			// TXT data is a run of length-prefixed strings, read until rdlength is used up; empty
			// data gives "".
			DNSBuffer strings = new DNSBuffer(rdata, 0, rdlength);
			while (strings.position() < rdlength) {
				if (sb.length() > 0) sb.append("//");
				sb.append(new String(strings.readBytes(strings.readByte())));
			}
			txt = sb.toString();
		}
	}

	public String getValue() {
		if (name == Type.PTR) return domain;
		if (name == Type.TXT) return txt;
		return HStringUtil.bytes2HexString(rdata);
	}

	private int dataLength() {
		// Plus one for the zero byte writeName appends.
		return name == Type.PTR ? DNSBuffer.length(domain) + 1 : rdata.length;
	}

	public int getLength() {
		// Owner name and its zero byte, then type (2), class (2), TTL (4), RDLENGTH (2) and the
		// data.
		return DNSBuffer.length(host) + 1 + 2 + 2 + 4 + 2 + dataLength();
	}

	public void write(DNSBuffer serializer) {
		serializer.writeName(host);
		serializer.writeShort(type);
		serializer.writeShort(rclass);
		// The 32-bit TTL goes out as two big-endian halves.
		serializer.writeShort(ttl >> 16);
		serializer.writeShort(ttl);
		serializer.writeShort(dataLength());
		if (name == Type.PTR) {
			serializer.writeName(domain);
		} else {
			serializer.writeBytes(rdata);
		}
	}
}
