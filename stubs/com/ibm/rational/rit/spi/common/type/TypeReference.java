// Stand-in for the host's schema model: a named type that a field can be declared with.
package com.ibm.rational.rit.spi.common.type;

public interface TypeReference extends Type {
	String getName();
}
