/*
 * Unchecked exception for DNS encoding and decoding errors, such as DNSQuestion meeting a non-IN
 * class; callers need not declare it.
 */
package com.zenlavex.searchgateway.mdns.phone.dns;

public class DNSException extends RuntimeException {
	private static final long serialVersionUID = 372670807060894755L;
	public DNSException() {
	}
	public DNSException(String s) {
		super(s);
	}
	public DNSException(Throwable cause) {
		super(cause);
	}
	public DNSException(String message, Throwable cause) {
		super(message, cause);
	}
}
