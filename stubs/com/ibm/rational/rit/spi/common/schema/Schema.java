// Stand-in for the host's schema model: the complex types, roots and properties that a schema provider built;
// it is also the builder that the host hands the provider.
package com.ibm.rational.rit.spi.common.schema;

import com.ibm.rational.rit.spi.common.type.ComplexType;
import com.ibm.rational.rit.spi.schema.ComplexTypeBuilder;
import com.ibm.rational.rit.spi.schema.SchemaBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Schema implements SchemaBuilder {
	private final String m_id = UUID.randomUUID().toString();
	private final Map<String, String> m_properties = new HashMap<String, String>();
	private final List<ComplexType> m_types = new ArrayList<ComplexType>();
	private final Map<String, Root> m_roots = new HashMap<String, Root>();

	public String getId() {
		return m_id;
	}

	/** The file name of the "uri" property less its extension, or null before the host sets it. */
	public String getName() {
		String uri = getProperty("uri"); //$NON-NLS-1$
		if (uri == null) {
			return null;
		}
		String fileName = uri.substring(uri.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	public Map<String, String> getProperties() {
		return m_properties;
	}

	public String getProperty(String key) {
		return m_properties.get(key);
	}

	@Override
	public void setProperty(String key, String value) {
		m_properties.put(key, value);
	}

	@Override
	public ComplexTypeBuilder addComplexType(String namespace, String name) {
		ComplexType type = new ComplexType(this, namespace, name);
		m_types.add(type);
		return type;
	}

	/** The complex type with this name and namespace, or null. A null namespace matches any. */
	public ComplexType getComplexType(String namespace, String name) {
		for (ComplexType type : m_types) {
			if (type.getName().equals(name) && (namespace == null || namespace.equals(type.getNamespace()))) {
				return type;
			}
		}
		return null;
	}

	public void addRoot(Root root) {
		m_roots.put(root.getName(), root);
	}

	public Root getRoot(String name) {
		return m_roots.get(name);
	}

	public Collection<Root> getRoots() {
		return m_roots.values();
	}
}
