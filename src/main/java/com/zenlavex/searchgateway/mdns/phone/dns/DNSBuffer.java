/*
 * Keeps one cursor over the range [start, end) of a shared array. Writes advance the cursor
 * without bounds checks, so the caller must size the array first, for example with length(). Every
 * read checks against end and throws DNSException on short input. Names are written as
 * length-prefixed labels ending in a zero byte. On reading, compression pointers are resolved
 * relative to start.
 */
package com.zenlavex.searchgateway.mdns.phone.dns;

/**
 * A DNS message's bytes, written from the start or read from an offset.
 */
public class DNSBuffer {
	public final byte[] data;
	private final int start;
	private final int end;
	/**
	 * Absolute index into data, not relative to start.
	 */
	private int pos;

	public DNSBuffer(int length) {
		this(new byte[length], 0, length);
	}

	public DNSBuffer(byte[] data, int offset, int length) {
		this.data = data;
		this.start = offset;
		this.pos = offset;
		this.end = offset + length;
	}

	/**
	 * The bytes of a name's labels, each with its length byte, without the closing zero.
	 */
	public static int length(String name) {
		int length = 0;
		for (String label: name.split("\\.")) {
			// Skips empty labels from leading, trailing or doubled dots, as writeName does; for
			// example "a.local" gives 2 + 6 = 8.
			if (!label.isEmpty()) length += 1 + label.getBytes().length;
		}
		return length;
	}

	public void writeShort(int value) {
		// Big-endian; only the low 16 bits of value are written.
		data[pos++] = (byte) (value >> 8);
		data[pos++] = (byte) value;
	}

	public void writeBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, data, pos, bytes.length);
		pos += bytes.length;
	}

	public void writeName(String name) {
		for (String label: name.split("\\.")) {
			if (label.isEmpty()) continue;
			byte[] bytes = label.getBytes();
			data[pos++] = (byte) bytes.length;
			writeBytes(bytes);
		}
		data[pos++] = 0;
	}

	public int position() {
		return pos;
	}

	public int readByte() {
		if (pos >= end) throw new DNSException("message too short");
		return data[pos++] & 0xFF;
	}

	public short readShort() {
		// Combined big-endian and cast, so FF FF reads as -1; callers mask with 0xFFFF for an
		// unsigned value.
		return (short) (readByte() << 8 | readByte());
	}

	public int readInt() {
		// The low half is masked so its sign bit cannot spread into the high half.
		return readShort() << 16 | readShort() & 0xFFFF;
	}

	public byte[] readBytes(int length) {
		// A negative or overrunning length is rejected before anything is copied.
		if (length < 0 || pos + length > end) throw new DNSException("message too short");
		byte[] bytes = new byte[length];
		System.arraycopy(data, pos, bytes, 0, length);
		pos += length;
		return bytes;
	}

	/**
	 * Reads a name, following compression pointers (two bytes starting 11) to earlier labels.
	 */
	public String readName() {
		StringBuilder name = new StringBuilder();
		// Position just past the first pointer, where reading resumes once the name ends.
		int resume = -1;
		for (int jumps = 0; ; ) {
			int len = readByte();
			if (len == 0) break;
			if ((len & 0xC0) == 0xC0) {
				// 14-bit offset from the message start, for example bytes C0 0C point to offset
				// 12.
				int target = (len & 0x3F) << 8 | readByte();
				// More than 64 jumps means a pointer cycle, which ends in an exception instead of
				// an endless loop.
				if (++jumps > 64) throw new DNSException("name pointer loop");
				if (resume < 0) resume = pos;
				pos = start + target;
				continue;
			}
			if (name.length() > 0) name.append('.');
			name.append(new String(readBytes(len)));
		}
		// After a jump the cursor returns to just past the two pointer bytes, not to the end of
		// the labels it followed.
		if (resume >= 0) pos = resume;
		return name.toString();
	}
}
