/*
 * Appends bytes at the end and reads them from a separate position that only moves forward. read,
 * skip and toByteArray all work from that position, so bytes already read or skipped are left out
 * of later reads and copies. append doubles the array when it is full.
 */
package com.talrorel.util;

import java.util.Arrays;

/**
 * A growable byte buffer with a read position.
 * 
 */
public class DataBuffer {
	private byte[] data;
	private int size;
	private int position;

	/**
	 * Constructs an empty DataBuffer
	 * 
	 * @param capacity
	 * 				the number of bytes it holds before it grows
	 */
	public DataBuffer(int capacity) {
		// Holds at least one byte, so doubling in append can grow the array even for capacity 0.
		data = new byte[Math.max(capacity, 1)];
	}

	/**
	 * Adds a byte at the end.
	 */
	public void append(byte b) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = b;
	}

	/**
	 * Adds a data byte at the end, as it is.
	 */
	public void appendData(byte b) {
		append(b);
	}

	/**
	 * Returns the number of bytes in the buffer.
	 */
	public int size() {
		return size;
	}

	/**
	 * Replaces the byte at the index.
	 */
	public void set(int index, byte b) {
		data[index] = b;
	}

	/**
	 * Returns the next byte and moves past it.
	 */
	public byte read() {
		if (position >= size) {
			throw new IndexOutOfBoundsException("End of data");
		}
		return data[position++];
	}

	/**
	 * Returns the next n bytes, or as many as there are, in a buffer of their own and moves past
	 * them.
	 */
	public DataBuffer read(int n) {
		DataBuffer part = new DataBuffer(n);
		// Stops early at the end of the data, so read(10) with 3 bytes left returns a 3-byte
		// buffer.
		while (n-- > 0 && position < size) {
			part.append(data[position++]);
		}
		return part;
	}

	/**
	 * Moves the read position forward, at most to the end.
	 */
	public void skip(int n) {
		position = Math.min(size, position + n);
	}

	/**
	 * Returns the number of bytes not read yet.
	 */
	public int remaining() {
		return size - position;
	}

	/**
	 * Returns the bytes not read yet.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOfRange(data, position, size);
	}
}
