/*
 * Registers the ISO 8583 packetiser type with its display name. It creates fresh default
 * packetisers and builds a configuration panel around a packetiser made from the given config.
 */
package com.talnoro.iso8583;

import com.talnoro.a3.packetiser.Packetiser;
import com.talnoro.a3.packetiser.PacketiserPlugin;
import com.talnoro.a3.packetiser.gui.PacketiserPanel;
import com.talnoro.config.Config;
import com.talnoro.iso8583.nls.GHMessages;

public class ISO8583PacketiserPlugin extends PacketiserPlugin {

	@Override
	public String getFactoryType() {
		return "ISO 8583";
	}

	@Override
	public String getLocalizedTypeDisplayName() {
		return GHMessages.ISO8583PacketiserPlugin_displayName;
	}

	@Override
	public PacketiserPanel<ISO8583Packetiser> getConfigPanel(Config packetiserConfig) {
		// The cast relies on the inherited createPacketiser(Config) returning an
		// ISO8583Packetiser.
		ISO8583Packetiser packetiser = (ISO8583Packetiser) createPacketiser(packetiserConfig);
		return new ISO8583PacketiserPanel(packetiser);
	}

	@Override
	public Packetiser createPacketiser() {
		return new ISO8583Packetiser();
	}

}
