// Stand-in for the host's packetiser settings panel base class: the host shows the content pane, listens for
// changes, and saves the settings that the panel hands back into the packetiser's Config.
package com.talnoro.a3.packetiser.gui;

import com.talnoro.a3.packetiser.Packetiser;
import com.talnoro.config.Config;

import java.awt.event.ItemListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

public abstract class PacketiserPanel<T extends Packetiser> {
	private final JPanel m_contentPane = new JPanel();
	private final List<Runnable> m_changeListeners = new CopyOnWriteArrayList<Runnable>();

	public JPanel getContentPane() {
		return m_contentPane;
	}

	public void setPacketiser(T packetiser) {
		setPacketiserSettings(packetiser);
	}

	public void addChangeListener(Runnable listener) {
		m_changeListeners.add(listener);
	}

	/** Stores the panel's current settings into the config. */
	public void saveSettings(Config config) {
		getPacketiserSettings().saveState(config);
	}

	protected abstract T getPacketiserSettings();

	protected abstract void setPacketiserSettings(T packetiser);

	/** Tells the host that the settings changed. */
	protected ItemListener createItemListener() {
		return e -> m_changeListeners.forEach(Runnable::run);
	}
}
