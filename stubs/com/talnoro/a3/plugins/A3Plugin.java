// Stand-in for the host's plug-in base class: the host loads a plug-in, reads its extensions and asks it for each one.
package com.talnoro.a3.plugins;

public abstract class A3Plugin {
	public abstract String getDescription();

	public abstract Iterable<A3Extension> getExtensions();

	/** The object that serves the extension with this id, or null. */
	public abstract Object getInstance(String id);
}
