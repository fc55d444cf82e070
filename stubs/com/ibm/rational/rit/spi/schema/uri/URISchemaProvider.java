// Stand-in for the host's schema provider API for schemas read from a URI.
package com.ibm.rational.rit.spi.schema.uri;

import com.ibm.rational.rit.spi.schema.SchemaBuilder;
import com.ibm.rational.rit.spi.schema.SchemaContext;

import java.net.URI;

public interface URISchemaProvider {
	void build(URI source, SchemaBuilder builder, SchemaContext context) throws Exception;
}
