/*
 * Gives subclasses static helpers that read little-endian unsigned integers, base-128 varints and
 * UTF-8 strings from a stream, and that write the matching 16-bit, varint and length-prefixed
 * string forms. At end of stream the readers return 0, or an empty string, instead of throwing, so
 * truncated input decodes as zeros.
 */
package com.solvilio.dataman.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class StreamCodec {
	private static Charset utf8 = Charset.forName("UTF-8");
	
	protected static long readUint16(InputStream in) throws IOException {
		int[] array = new int[2];
		array[0] = in.read();
		array[1] = in.read();
		
		if (array[0] == -1 || array[1] == -1)
			return 0;
		
		return LittleEndianCodec.decodeUint16(array);
	}

	protected static long readUint32(InputStream in) throws IOException {
		int[] array = new int[4];
		array[0] = in.read();
		array[1] = in.read();
		array[2] = in.read();
		array[3] = in.read();
		
		if (array[0] == -1 || array[1] == -1 || array[2] == -1 || array[3] == -1)
			return 0;
		
		return LittleEndianCodec.decodeUint32(array);
	}

	protected static long readUint8(InputStream in) throws IOException {
		int i = in.read();
		
		if (i == -1)
			return 0;
		
		return i;
	}

	// base-128 variable length integer, least significant group first
	protected static long readVarint(InputStream in) throws IOException {
		long result = 0;
		long pos = 0;
		int ub8;

		// Each byte adds its low 7 bits times 128 to the power of its position, and a byte of 127
		// or less ends the value. Example: 0xAC then 0x02 gives 44 + 2*128 = 300.
		do {
			ub8 = in.read();
			if (ub8 == -1)
				return 0;

			if (ub8 <= 127) {
				result += ub8 * (long) Math.pow(128, pos);
				break;
			} else {
				ub8 -= 128;
				result += ub8 * (long) Math.pow(128, pos);
				pos++;
			}
		} while(true);
		
		return result;
	}

	
	protected static String readString(InputStream in, int length) throws IOException {
		byte[] chars = new byte[length];
		
		if (in.read(chars, 0, length) == -1)
			return "";
		
		return new String(chars, utf8);
	}


	protected static byte[] encodeUint16(long value) {
		return LittleEndianCodec.encodeUint16(value);
	}

	protected static byte[] encodeVarint(int value) {
		// Zero and negative values both encode as a single 0 byte.
		if (value < 1) 
			return new byte[1];

		// The bit count sizes the array at one byte per 7 bits, rounded up.
		int bits = 0; // number of bits needed to store value
		int n = value;
		while (n > 0) {
			n = n >>> 1;
			bits++;
		}
		
		byte[] array = new byte[(int)Math.ceil(bits/7.0)];
		int pos = 0;
		
		// Example: 300 needs 9 bits, so 2 bytes. 300 % 128 = 44 is stored with the high bit set as
		// 0xAC, then the remaining 2 is the last byte.
		while (value > 127) {
			array[pos] = (byte)(value % 128);
			array[pos] += 128;
			value /= 128;
			pos += 1;
		}

		array[pos] = (byte)value;
		
		return array;
	}
	
	protected static byte[] encodeString(String value) {
		// The prefix counts the encoded UTF-8 bytes, which readString reads back.
		byte[] length = encodeVarint(value.getBytes(utf8).length);
		byte[] string = value.getBytes(utf8);
		
		byte[] result = new byte[length.length + string.length]; 
		System.arraycopy(length, 0, result, 0, length.length);
		System.arraycopy(string, 0, result, length.length, string.length);
		
		return result;
	}
}
