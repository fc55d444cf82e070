// Stand-in for the host's schema type descriptor: a type key and the name it is shown and registered under.
package com.talnoro.schema;

public class SchemaType {
	private final String m_type;
	private final String m_displayName;

	public SchemaType(String type, String displayName) {
		m_type = type;
		m_displayName = displayName;
	}

	/** The display name, or the type when none was given. */
	public String getDisplayName() {
		return m_displayName == null ? m_type : m_displayName;
	}
}
