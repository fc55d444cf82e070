// Stand-in for the host's formatter manager: the one place a plug-in reaches the host's schema registry from.
package com.talnoro.a3.a3utils.nodeformatters;

import com.talnoro.a3.a3utils.nodeformatters.spi.SchemaRegistryBridge;

public final class NodeFormatterManager {
	private static final NodeFormatterManager s_instance = new NodeFormatterManager();
	private final SchemaRegistryBridge m_schemaRegistryBridge = new SchemaRegistryBridge();

	private NodeFormatterManager() {
	}

	public static NodeFormatterManager getInstance() {
		return s_instance;
	}

	public SchemaRegistryBridge getSchemaRegistryBridge() {
		return m_schemaRegistryBridge;
	}
}
