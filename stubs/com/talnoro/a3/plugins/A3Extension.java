// Stand-in for the host's plug-in extension record: which extension point an extension serves, under which id.
package com.talnoro.a3.plugins;

public class A3Extension {
	private final String m_extensionPointId;
	private final String m_id;

	public A3Extension(String extensionPointId, String id) {
		m_extensionPointId = extensionPointId;
		m_id = id;
	}

	public String getExtensionPointId() {
		return m_extensionPointId;
	}

	public String getId() {
		return m_id;
	}
}
