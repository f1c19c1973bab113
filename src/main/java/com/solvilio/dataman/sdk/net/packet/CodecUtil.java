/*
 * Scrambles credential text with a position-dependent shift over a 64-symbol alphabet. encode
 * picks a random seed from 1 to 63 and writes its symbol first. It advances a small linear
 * congruential key generator once, then shifts each symbol index by the next key modulo 64. decode
 * reads the seed from the first byte, replays the same keys and subtracts them. Bytes outside the
 * alphabet are copied unchanged in both directions.
 */
package com.solvilio.dataman.sdk.net.packet;

import java.util.Random;

/**
 * Scrambles text with a seeded substitution over a 64-character alphabet.
 */
final class CodecUtil {
  private static byte[] alphabet;

  static {
    try {
      alphabet = new byte[64];

      int i = 0;

      // Alphabet order is a-z (0-25), 0-9 (26-35), '_' (36), '-' (37), then A-Z (38-63), the same
      // mapping toIndex uses.
      for (int k = 0x61; k <= 0x7A; k++) {
        alphabet[i++] = (byte)k;
      }
      for (int k = 0x30; k <= 0x39; k++) {
        alphabet[i++] = (byte)k;
      }

      alphabet[i++] = 0x5F;
      alphabet[i++] = 0x2D;

      for (int k = 0x41; k <= 0x5A; k++) {
        alphabet[i++] = (byte)k;
      }
    } catch (Exception e) {
      alphabet = null;
    }
  }

  private static class CodecState {
    int seed;
    int state;
  }

  public static String decodeString(String s) {
    if (s == null || s.isEmpty()) {
      return "";
    }

    char[] c = s.toCharArray();
    byte[] b = new byte[c.length];

    for (int i = 0; i < c.length; i++) {
      b[i] = (byte)c[i];
    }

    byte[] d = decode(b);
    c = new char[d.length];

    for (int i = 0; i < d.length; i++) {
      c[i] = (char)d[i];
    }

    return new String(c);
  }

  public static byte[] encodeString(String s) {
    if (s == null || s.length() == 0) {
      return new byte[] {};
    }

    byte[] b = null;

    try {
      b = s.getBytes("UTF-8");
    } catch (Exception e) {
    }

    return encode(b);
  }

  // The first output byte carries the random seed; characters outside the alphabet pass through.
  public static byte[] encode(byte[] input) {
    if (input == null || input.length == 0) {
      return new byte[] {};
    }

    byte[] output = new byte[input.length + 1];

    CodecState state = new CodecState();

    if (input.length == 0) {
      return null;
    }

    // nextDouble() * 63 truncates to 0..62, so the seed is 1..63 and never 0, which nextKey needs
    // in order to reseed.
    state.seed = (int)(new Random().nextDouble() * 63) + 1;

    output[0] = alphabet[state.seed];
    // The first key is discarded, and clearing seed lets later calls continue from the state. With
    // seed 1 the state becomes -3394, and the first loop key is 162; 162 % 64 = 34, so "a" encodes
    // as "b8" and decode turns it back into "a".
    nextKey(state);
    state.seed = 0;

    for (int i = 0; i < input.length; i++) {
      int k = (nextKey(state) % alphabet.length);
      int j = toIndex(input[i]);
      if (j < 0) {
        output[i + 1] = (byte)-j;
      }
      else {
        output[i + 1] = alphabet[((j + k) % alphabet.length)];
      }
    }
    return output;
  }

  public static byte[] decode(byte[] input) {
    if (input == null || input.length == 0) {
      return new byte[] {};
    }

    byte[] output = new byte[input.length - 1];
    CodecState state = new CodecState();

    state.seed = toIndex(input[0]);
    nextKey(state);
    state.seed = 0;

    for (int i = 1; i < input.length; i++) {
      int k = nextKey(state) % alphabet.length;
      int j = toIndex(input[i]);
      if (j < 0) {
        output[i - 1] = (byte)-j;
      }
      else {
        j = j - k;
        // Wraps a negative difference back into 0..63.
        if (j < 0) {
          j += alphabet.length;
        }
        output[i - 1] = alphabet[j];
      }
    }
    return output;
  }

  private static int arithmeticShift(int i, int j) {
    // Callers only pass values masked to bits 5-11, which are never negative, so here this is a
    // plain right shift.
    return (i >= 0 ? i >> j : (i >> j) + (2 << ~j));
  }

  private static int nextKey(CodecState state) {
    if (state.seed != 0) {
      state.state = state.seed * -1;
    }
    // int overflow wraps, but only bits 5-11 are kept, and wrapping leaves them unchanged; keys
    // range from 0 to 254 before the modulo.
    state.state = (state.state * 3417) + 23;
    return arithmeticShift((state.state & 4064), 4);
  }

  private static int toIndex(byte b) {
    int i = b;
    i &= 0xFF;
    if (i >= 0x61 && i <= 0x7A) { // a-z
      return i - 0x61;
    }
    else if (i >= 0x41 && i <= 0x5A) { // A-Z
      return i - 0x41 + 38;
    }
    else if (i >= 0x30 && i <= 0x39) { // 0-9
      return i - 0x30 + 26;
    }
    else if (i == 0x5F) { // `_`
      return 36;
    }
    else if (i == 0x2D) { // `-`
      return 37;
    }
    // A negated byte marks it as outside the alphabet; callers negate it again to emit the byte
    // unchanged.
    return -i;
  }
}
