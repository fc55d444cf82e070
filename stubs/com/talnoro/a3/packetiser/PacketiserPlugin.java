// Stand-in for the host's packetiser factory base class, served to the host as a plug-in extension.
package com.talnoro.a3.packetiser;

import com.talnoro.a3.packetiser.gui.PacketiserPanel;
import com.talnoro.config.Config;

public abstract class PacketiserPlugin {
	public static final String EXTENSION_POINT_ID = "com.talnoro.a3.packetiser"; //$NON-NLS-1$

	public abstract String getFactoryType();

	public abstract String getLocalizedTypeDisplayName();

	public abstract PacketiserPanel<? extends Packetiser> getConfigPanel(Config config);

	public abstract Packetiser createPacketiser();

	/** A new packetiser with the settings stored in the config. */
	public Packetiser createPacketiser(Config config) {
		Packetiser packetiser = createPacketiser();
		packetiser.restoreState(config);
		return packetiser;
	}
}
