// Stand-in for the host's schema registry: the schemas that the host has built, by schema type.
package com.talnoro.a3.a3utils.nodeformatters.spi;

import com.ibm.rational.rit.spi.common.schema.Schema;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SchemaRegistryBridge {
	private final Map<String, Set<Schema>> m_schemasByType = new HashMap<String, Set<Schema>>();

	public synchronized void register(String typeName, Schema schema) {
		m_schemasByType.computeIfAbsent(typeName, k -> new LinkedHashSet<Schema>()).add(schema);
	}

	/** A copy of the schemas registered under the type's name; empty when there are none. */
	public synchronized Set<Schema> getSchemasByType(String typeName) {
		return new LinkedHashSet<Schema>(m_schemasByType.getOrDefault(typeName, new LinkedHashSet<Schema>()));
	}
}
