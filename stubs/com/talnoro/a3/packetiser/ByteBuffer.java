// Stand-in for the host's growable byte buffer that packetisers collect incoming data in.
package com.talnoro.a3.packetiser;

import java.util.Arrays;

public class ByteBuffer {
	private byte[] m_data;

	public ByteBuffer() {
		m_data = new byte[0];
	}

	public ByteBuffer(byte[] data) {
		m_data = data.clone();
	}

	public void append(byte[] data) {
		int length = m_data.length;
		m_data = Arrays.copyOf(m_data, length + data.length);
		System.arraycopy(data, 0, m_data, length, data.length);
	}

	public void append(byte data) {
		append(new byte[] { data });
	}

	public int length() {
		return m_data.length;
	}

	/** A copy of the first n bytes, or of all of them when fewer are held. */
	public byte[] get(int n) {
		return Arrays.copyOf(m_data, Math.min(n, m_data.length));
	}

	/** Drops the first n bytes, or all of them when fewer are held. */
	public void delete(int n) {
		m_data = Arrays.copyOfRange(m_data, Math.min(n, m_data.length), m_data.length);
	}

	public byte charAt(int index) {
		return m_data[index];
	}
}
