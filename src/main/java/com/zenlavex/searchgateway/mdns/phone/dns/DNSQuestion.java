package com.zenlavex.searchgateway.mdns.phone.dns;

import android.util.Log;

/**
 * One DNS question, a name with a query type, encoded as the name, a 16-bit type and class IN. The
 * parsing constructor rejects any other class with DNSException.
 */
public class DNSQuestion extends DNSComponent{

    private static final String TAG = DNSQuestion.class.getSimpleName();

	public Type type;
	public String name;

	public DNSQuestion(Type type, String name) {
		this.type = type;
		this.name = name;
	}

	public DNSQuestion(DNSBuffer parser) {
		read(parser);
	}

	public int getLength() {
		int length = DNSBuffer.length(name);
		// Two bytes of type, two of class, and one byte more than DNSBuffer.length(name); a name
		// length of 10 gives 15.
		length += 2 + 2 + 1;
		return length;
	}

	public void write(DNSBuffer serializer) {
		serializer.writeName(name);
		serializer.writeShort(type.qtype);
		serializer.writeShort(1);  //class IN

         Log.d(TAG, "serialize()-name:"+name+",qtype:"+type.qtype);
	}

	private void read(DNSBuffer parser) {
		this.name = parser.readName();
		// Reads must follow wire order: name, then type, then class.
		this.type = Type.getType(parser.readShort());

		short qclass = parser.readShort();
		if (qclass != 1) {
			throw new DNSException("only class IN supported.  (got " + qclass + ")");
		}
	}

	public String toString() {
		// Produces text such as "ANY? hostname", using the type's toString.
		return type.toString() + "? " + name;
	}
}
