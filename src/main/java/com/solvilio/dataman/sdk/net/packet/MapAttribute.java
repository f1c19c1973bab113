/*
 * Encodes a string-to-number map as consecutive key/value records in value and decodes them back
 * into a HashMap. setEntries replaces the whole payload, and getEntries reads records until the
 * stream ends or a zero key length appears.
 */
package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.StreamCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Payload is a run of encoded string keys, each followed by a uint16 value.
 */
public class MapAttribute extends Attribute {

	public MapAttribute() {
		type = 43;
	}

	/**
	 * Entries are written in the map's iteration order.
	 */
	public void setEntries(Map<String, Long> newValue) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// With a HashMap argument the record order is not fixed, so two equal maps can encode to
		// different bytes.
		for (Map.Entry<String, Long> entry : newValue.entrySet()) {
			byte[] key = StreamCodec.encodeString(entry.getKey());
			byte[] vr = StreamCodec.encodeUint16(entry.getValue());

			try {
				stream.write(key);
				stream.write(vr);
			} catch (Exception e) {
			}
		}

		value = stream.toByteArray();
	}

	/**
	 * Any read error makes the whole result null. A key length of zero ends decoding early.
	 */
	public Map<String, Long> getEntries() {

		// An empty payload skips the loop and yields an empty map, not null.
		Map<String, Long> result = new HashMap<String, Long>();

		InputStream stream = new ByteArrayInputStream(value);

		try {
			while (stream.available() > 0) {
				int keySize = (int) StreamCodec.readVarint(stream);
				if (keySize == 0)
					break;

				String key = StreamCodec.readString(stream, keySize);
				long vr = StreamCodec.readUint16(stream);

				// A repeated key keeps the value read last.
				result.put(key, vr);
			}
		} catch (Exception ex) {
			// Entries decoded before the failure are discarded along with the map.
			return null;
		}

		return result;
	}

	public MapAttribute(Map<String, Long> newValue) {
		this();

		setEntries(newValue);
	}
}
