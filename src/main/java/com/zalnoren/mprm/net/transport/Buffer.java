/*
 * A window on received bytes.
 */
package com.zalnoren.mprm.net.transport;

/**
 * The constructor stores the array without copying it; the valid bytes run from data[offset] to
 * data[offset + length - 1].
 */
public class Buffer {

  public byte[] data;
  public int offset;
  public int length;

  public Buffer(byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }
}
