// Stand-in for the host's formatting hints of a message source or destination, such as its encoding.
package com.ibm.rational.rit.spi.content;

import java.util.HashMap;

public class Hints extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public String getHint(String name, String defaultValue) {
		return getOrDefault(name, defaultValue);
	}
}
