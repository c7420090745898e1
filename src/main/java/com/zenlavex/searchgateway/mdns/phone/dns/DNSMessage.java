/*
 * Builds and parses DNS messages. One constructor makes a query holding a single ANY question for
 * a hostname, and the other decodes raw bytes. toBytes sizes a DNSBuffer with byteLength, then
 * writes the 12-byte header followed by the questions and records, so byteLength must match
 * exactly what each part writes. Parsing also copies the last non-empty txt and domain found among
 * the records into public fields.
 */
package com.zenlavex.searchgateway.mdns.phone.dns;

import com.zenlavex.searchgateway.util.HStringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DNSMessage {
	/**
	 * Shared by every instance and advanced only by the hostname constructor; as a short it wraps
	 * from 32767 to -32768, which still fits the 16-bit ID field.
	 */
	private static short nextId = 0;

	private short id;
	private LinkedList<DNSQuestion> questions = new LinkedList<DNSQuestion>();
	private LinkedList<DNSRecord> records = new LinkedList<DNSRecord>();

	public String domain;
	public String txt;

	public DNSMessage(String hostname) {
		this.id = nextId++;
		questions.add(new DNSQuestion(DNSComponent.Type.ANY, hostname));
	}

	public DNSMessage(byte[] rawData, int offset, int length) {
		parse(rawData, offset, length);
	}

	public int byteLength() {
		// For example, one question whose getLength is 20 and no records gives 32 bytes, exactly
		// the buffer size toBytes needs.
		int length = 12;  //header: id, flags and four counts
		for (DNSQuestion q: questions) length += q.getLength();
		for (DNSRecord r: records) length += r.getLength();
		return length;
	}

	public byte[] toBytes() {
		DNSBuffer serializer = new DNSBuffer(byteLength());
		serializer.writeShort(id);
		serializer.writeShort(0x0000);  //flags
		serializer.writeShort(questions.size());
		// All records are counted as answers; the authority and additional counts are written as
		// zero, so every record goes out in the answer section.
		serializer.writeShort(records.size());
		serializer.writeShort(0x0000);  //auth rr count
		serializer.writeShort(0x0000);  //additional rr count
		for (DNSQuestion q: questions) q.write(serializer);
		for (DNSRecord r: records) r.write(serializer);
		return serializer.data;
	}

	private void parse(byte[] rawData, int offset, int length) {
		DNSBuffer parser = new DNSBuffer(rawData, offset, length);

		id = parser.readShort();
		parser.readShort();  //flags
		short qcount = parser.readShort();
		short rcount = parser.readShort();
		parser.readShort();  //auth rr count
		parser.readShort();  //additional rr count

		// Questions and records are read in turn from the same buffer, so each one must consume
		// exactly its own bytes for the next to start in the right place.
		questions.clear();
		for (int i = 0; i < qcount; i++) {
			DNSQuestion q = new DNSQuestion(parser);
			questions.add(q);
		}

		records.clear();
		for (int i = 0; i < rcount; i++) {
			DNSRecord r = new DNSRecord(parser);
			records.add(r);
			// Later records overwrite earlier ones, so the last record with a non-empty txt or
			// domain wins.
			if(!HStringUtil.isEmpty(r.txt)){
				txt = r.txt;
			}
			if(!HStringUtil.isEmpty(r.domain)){
				domain = r.domain;
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (DNSQuestion q: questions) {
			sb.append(q.toString() + "\n");
		}

		// The TreeMap groups records by host in sorted key order, while records under one host
		// keep their arrival order.
		SortedMap<String, List<DNSRecord>> recordMap = new TreeMap<String, List<DNSRecord>>();
		for (DNSRecord r: records) {
			List<DNSRecord> rList;
			if (recordMap.containsKey(r.host)) {
				rList = recordMap.get(r.host);
			} else {
				rList = new LinkedList<DNSRecord>();
				recordMap.put(r.host, rList);
			}
			rList.add(r);
		}

		for (Map.Entry<String, List<DNSRecord>> e: recordMap.entrySet()) {
			sb.append(e.getKey() + "\n");
			for (DNSRecord r: e.getValue()) {
				sb.append("  " + r.name.toString() + " " + r.getValue() + "\n");
			}
		}

		return sb.toString();
	}
}
