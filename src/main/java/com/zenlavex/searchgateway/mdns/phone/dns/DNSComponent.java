package com.zenlavex.searchgateway.mdns.phone.dns;

/**
 * A part of a DNS message that knows its length on the wire and writes itself.
 */
public abstract class DNSComponent {

	public enum Type {
		PTR(12), TXT(16), ANY(255),
		/** Any type that this library does not read. */
		OTHER(0);

		public final int qtype;

		Type(int qtype) {
			this.qtype = qtype;
		}

		public static Type getType(short qtype) {
			for (Type t: values()) {
				if (t.qtype == qtype) return t;
			}
			return OTHER;
		}
	}

	public abstract int getLength();

	public abstract void write(DNSBuffer serializer);
}
