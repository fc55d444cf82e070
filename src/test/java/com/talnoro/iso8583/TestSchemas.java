package com.talnoro.iso8583;

import com.talnoro.a3.a3utils.nodeformatters.NodeFormatterManager;
import com.talnoro.host.ExampleHost;
import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.Node;
import com.ibm.rational.rit.spi.content.Destination;
import com.ibm.rational.rit.spi.content.Source;
import com.ibm.rational.rit.spibridge.common.VisitableNodeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Builds and registers schemas as the host does, and runs expand and collapse on them. */
final class TestSchemas {
	static final ExampleHost.Context CONTEXT = new ExampleHost.Context();
	static final File EXAMPLE = new File("examples/ISO8583Msg.xsd").getAbsoluteFile(); //$NON-NLS-1$
	private static Schema s_example;

	private TestSchemas() {
	}

	/** The example schema, built once and registered. */
	static synchronized Schema example() throws Exception {
		if (s_example == null) {
			s_example = build(EXAMPLE);
			register(s_example);
		}
		return s_example;
	}

	static Schema build(File file) throws Exception {
		Schema schema = new Schema();
		new ISO8583SchemaProvider().build(file.toURI(), schema, CONTEXT);
		schema.setProperty("uri", file.toURI().toString()); //$NON-NLS-1$
		return schema;
	}

	/** A DFDL schema file name.xsd in a new folder, with the general format and these declarations. */
	static File schemaFile(String name, String declarations) throws Exception {
		File file = new File(Files.createTempDirectory("schema").toFile(), name + ".xsd"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(file.toPath(), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" //$NON-NLS-1$
				+ " xmlns:dfdl=\"http://www.ogf.org/dfdl/dfdl-1.0/\"><xs:include schemaLocation=" //$NON-NLS-1$
				+ "\"/org/apache/daffodil/xsd/DFDLGeneralFormat.dfdl.xsd\"/><xs:annotation><xs:appinfo" //$NON-NLS-1$
				+ " source=\"http://www.ogf.org/dfdl/\"><dfdl:format ref=\"GeneralFormat\" lengthKind=\"explicit\"/>" //$NON-NLS-1$
				+ "</xs:appinfo></xs:annotation>" + declarations + "</xs:schema>"); //$NON-NLS-1$ //$NON-NLS-2$
		return file;
	}

	static void register(Schema schema) {
		NodeFormatterManager.getInstance().getSchemaRegistryBridge().register(ISO8583Packetiser.TYPE, schema);
		ISO8583Packetiser.refresh();
	}

	/** A registered schema named name whose framing settings are the example's with a change. */
	static Schema framing(String name, Consumer<ISO8583Bitmap> change) throws Exception {
		ISO8583Bitmap bitmap = new ISO8583Bitmap().restore(example().getProperty("ISO8583Msg.ISO8583Bitmap")); //$NON-NLS-1$
		change.accept(bitmap);
		Schema schema = new Schema();
		schema.setProperty("uri", "file:/framing/" + name + ".xsd"); //$NON-NLS-1$ //$NON-NLS-2$
		schema.setProperty(name + ".ISO8583Bitmap", bitmap.serialize()); //$NON-NLS-1$
		register(schema);
		return schema;
	}

	static ContainerNode expand(Schema schema, byte[] message) throws Exception {
		Source source = new Source(schema.getRoot("ISO8583Msg"), new ByteArrayInputStream(message)); //$NON-NLS-1$
		return new ISO8583ContentExpander().expand(source, CONTEXT, new VisitableNodeFactory()).getRoot();
	}

	/** A tree of the root with one leaf for each name=value pair (a null value leaves it unset). */
	static ContainerNode tree(Schema schema, Object... pairs) {
		Root root = schema.getRoot("ISO8583Msg"); //$NON-NLS-1$
		VisitableNodeFactory factory = new VisitableNodeFactory();
		ContainerNode node = factory.createContainer(root);
		for (int i = 0; i < pairs.length; i += 2) {
			node.getChildren().add(factory.createLeaf(root.getType().asComplexType().getField(null, (String) pairs[i]), pairs[i + 1]));
		}
		return node;
	}

	static byte[] collapse(Schema schema, ContainerNode node) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ISO8583ContentExpander().collapse(new Destination(out), CONTEXT, node, schema.getRoot("ISO8583Msg")); //$NON-NLS-1$
		return out.toByteArray();
	}

	/** Leaf names and values, in order. */
	static Map<String, Object> values(ContainerNode node) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Node child : node.getChildren()) {
			values.put(child.getName(), ((com.ibm.rational.rit.spi.common.tree.LeafNode) child).getValue());
		}
		return values;
	}
}
