/*
 * Plugin entry that offers one extension, the ISO 8583 packetiser plugin, under the packetiser
 * extension point, and creates it on request by id.
 */
package com.talnoro.iso8583;

import com.talnoro.a3.packetiser.PacketiserPlugin;
import com.talnoro.a3.plugins.A3Extension;
import com.talnoro.a3.plugins.A3Plugin;
import com.talnoro.iso8583.nls.GHMessages;

import java.util.ArrayList;
import java.util.List;

public class ISO8583Plugin extends A3Plugin
{
	private static final String ISO8583_PACKETISER_PLUGIN = "ISO8583.packetiser.plugin";
	private static final String DESCRIPTION = GHMessages.ISO8583Plugin_Description;
	private static final List<A3Extension> m_extensions = new ArrayList<A3Extension>();

	/**
	 * The extension list is built once at class load and shared by every instance.
	 */
	static
	{
		// Extension point factories
		m_extensions.add(new A3Extension(PacketiserPlugin.EXTENSION_POINT_ID, ISO8583_PACKETISER_PLUGIN));
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public Iterable<A3Extension> getExtensions()
	{
		return m_extensions;
	}

	@Override
	public Object getInstance(String id)
	{
		// Each matching call returns a new ISO8583PacketiserPlugin; any other id yields null.
		if (id.equals(ISO8583_PACKETISER_PLUGIN))
			return new ISO8583PacketiserPlugin();
		return null;
	}

}
