// Stand-in for the host's packetiser base class: the host feeds it received bytes, takes the complete messages
// it fires, asks it to frame each message before sending, and saves and restores its settings.
package com.talnoro.a3.packetiser;

import com.talnoro.config.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Packetiser {
	public interface Listener {
		void onCompleteMessage(byte[] message, boolean flush);
	}

	public static class PacketiserProcessingException extends Exception {
		private static final long serialVersionUID = 1L;

		public PacketiserProcessingException(Throwable cause) {
			super(cause);
		}
	}

	protected ByteBuffer m_rawData = new ByteBuffer();

	private final List<Listener> m_listeners = new CopyOnWriteArrayList<Listener>();

	public abstract void processBytes(byte[] bytes, boolean flush) throws PacketiserProcessingException;

	public abstract String getPacketiserType();

	public void addListener(Listener listener) {
		m_listeners.add(listener);
	}

	protected void fireOnCompleteMessage(byte[] message, boolean flush) {
		for (Listener listener : m_listeners) {
			listener.onCompleteMessage(message, flush);
		}
	}

	/** What the host sends for one message. */
	public byte[] prepareMessage(byte[] message, boolean lastPacket) throws PacketiserProcessingException {
		return enabledPrepareMessage(message, lastPacket);
	}

	/** Sends the bytes as they are unless a packetiser frames them. */
	protected byte[] enabledPrepareMessage(byte[] message, boolean lastPacket) throws PacketiserProcessingException {
		return message;
	}

	public void restoreState(Config config) {
		restoreSettingsState(config);
	}

	public void saveState(Config config) {
		saveSettingsState(config);
	}

	protected abstract void restoreSettingsState(Config config);

	protected abstract void saveSettingsState(Config config);
}
