// Stand-in for the host's settings store: string values under keys.
package com.talnoro.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
	private final Map<String, String> m_values = new LinkedHashMap<String, String>();

	public String getString(String key, String defaultValue) {
		String value = m_values.get(key);
		return value == null ? defaultValue : value;
	}

	public void set(String key, String value) {
		m_values.put(key, value);
	}

	@Override
	public String toString() {
		return m_values.toString();
	}
}
