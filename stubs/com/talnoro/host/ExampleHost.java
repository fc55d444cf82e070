// Stand-in for the host program: loads the plug-in, builds and registers the schemas, creates the packetiser
// from a Config, and runs one job on the user's input. See README.md for the commands.
package com.talnoro.host;

import com.talnoro.a3.a3utils.nodeformatters.NodeFormatterManager;
import com.talnoro.a3.packetiser.Packetiser;
import com.talnoro.a3.packetiser.PacketiserPlugin;
import com.talnoro.a3.packetiser.gui.PacketiserPanel;
import com.talnoro.a3.plugins.A3Extension;
import com.talnoro.a3.plugins.A3Plugin;
import com.talnoro.config.Config;
import com.talnoro.iso8583.ISO8583ContentExpander;
import com.talnoro.iso8583.ISO8583Packetiser;
import com.talnoro.iso8583.ISO8583SchemaProvider;
import com.talnoro.utils.GeneralUtils;
import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.LeafNode;
import com.ibm.rational.rit.spi.common.tree.Node;
import com.ibm.rational.rit.spi.common.type.Field;
import com.ibm.rational.rit.spi.common.type.FieldChoice;
import com.ibm.rational.rit.spi.common.type.TypeReference;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;
import com.ibm.rational.rit.spi.content.Destination;
import com.ibm.rational.rit.spi.content.Source;
import com.ibm.rational.rit.spi.content.expand.CollapseContext;
import com.ibm.rational.rit.spi.content.expand.CollapseResult;
import com.ibm.rational.rit.spi.content.expand.ExpandContext;
import com.ibm.rational.rit.spibridge.common.VisitableNodeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class ExampleHost {
	private static final String USAGE = "usage: ExampleHost <schema.xsd>[,<schema.xsd>...] schema | split <file> [bytes]" //$NON-NLS-1$
			+ " | frame <file> [out] | expand <file> | collapse <out|-> name=value... | panel [seconds]"; //$NON-NLS-1$

	/** The host's side of a schema build, an expand and a collapse: it prints what the plug-in reports. */
	public static class Context implements UserFeedback, Log, com.ibm.rational.rit.spi.schema.SchemaContext, ExpandContext,
			CollapseContext {
		@Override
		public UserFeedback getUserFeedback() {
			return this;
		}

		@Override
		public Log getLog() {
			return this;
		}

		@Override
		public void addInfo(String msg) {
			addFeedback(Level.INFO, msg, null);
		}

		@Override
		public void addWarning(String msg) {
			addFeedback(Level.WARNING, msg, null);
		}

		@Override
		public void addError(String msg, Throwable e) {
			addFeedback(Level.ERROR, msg, e);
		}

		@Override
		public void addFeedback(Level level, String msg, Throwable e) {
			System.err.println(level + ": " + msg + (e == null ? "" : " (" + e + ")")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public void logDebug(String msg, Object... params) {
		}

		@Override
		public void logInformation(String msg, Object... params) {
		}

		@Override
		public void logWarning(String msg, Object... params) {
			addWarning(format(msg, params));
		}

		@Override
		public void logError(String msg, Object... params) {
			addFeedback(Level.ERROR, format(msg, params), null);
		}

		@Override
		public void logError(Throwable t, String msg, Object... params) {
			addFeedback(Level.ERROR, format(msg, params), t);
		}

		/** Log texts hold braces of their own (Daffodil's diagnostics), so only a text with parameters is a pattern. */
		private static String format(String msg, Object... params) {
			return params.length == 0 ? msg : MessageFormat.format(msg, params);
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} catch (Exception e) {
			System.err.println("ERROR: " + e); //$NON-NLS-1$
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		Context context = new Context();

		A3Plugin plugin = (A3Plugin) Class.forName("com.talnoro.iso8583.ISO8583Plugin").getDeclaredConstructor().newInstance(); //$NON-NLS-1$
		System.out.println("Plug-in: " + plugin.getDescription()); //$NON-NLS-1$
		String packetiserId = null;
		for (A3Extension extension : plugin.getExtensions()) {
			System.out.println("Extension: " + extension.getId() + " of " + extension.getExtensionPointId()); //$NON-NLS-1$ //$NON-NLS-2$
			if (PacketiserPlugin.EXTENSION_POINT_ID.equals(extension.getExtensionPointId())) {
				packetiserId = extension.getId();
			}
		}
		PacketiserPlugin packetiserPlugin = (PacketiserPlugin) plugin.getInstance(packetiserId);

		// Each schema file is built and registered; the job runs with the first.
		Schema schema = null;
		for (String fileName : args[0].split(",")) { //$NON-NLS-1$
			File schemaFile = new File(fileName).getAbsoluteFile();
			Schema built = new Schema();
			new ISO8583SchemaProvider().build(schemaFile.toURI(), built, context);
			built.setProperty("uri", schemaFile.toURI().toString()); //$NON-NLS-1$
			if (built.getRoot(built.getName()) == null) {
				System.err.println("ERROR: the schema " + schemaFile + " gave no root element " + built.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				System.exit(1);
			}
			NodeFormatterManager.getInstance().getSchemaRegistryBridge().register(ISO8583Packetiser.TYPE, built);
			schema = schema == null ? built : schema;
		}
		Root root = schema.getRoot(schema.getName());

		Config config = new Config();
		config.set(ISO8583Packetiser.SCHEMA_NAME, schema.getName());
		Packetiser packetiser = packetiserPlugin.createPacketiser(config);
		System.out.println("Packetiser: " + packetiserPlugin.getLocalizedTypeDisplayName() + ", config " + config); //$NON-NLS-1$ //$NON-NLS-2$

		ISO8583ContentExpander expander = new ISO8583ContentExpander();
		String job = args[1];
		if (job.equals("schema")) { //$NON-NLS-1$
			for (Root each : schema.getRoots()) {
				System.out.println("Root: " + each.getName()); //$NON-NLS-1$
			}
			List<FieldChoice> choices = new ArrayList<FieldChoice>();
			for (Field field : root.getType().asComplexType().getFields()) {
				FieldChoice choice = field.getChoice();
				if (choice != null && !choices.contains(choice)) {
					choices.add(choice);
				}
				System.out.println("Field: " + field.getName() + " " + ((TypeReference) field.getType()).getName() + " occurs " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ field.getMinOccurs() + ".." + field.getMaxOccurs() //$NON-NLS-1$
						+ (field.getDefaultValue() == null ? "" : ", default \"" + field.getDefaultValue() + "\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (choice == null ? "" : ", in choice " + (choices.indexOf(choice) + 1))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (Map.Entry<String, String> property : new TreeMap<String, String>(schema.getProperties()).entrySet()) {
				System.out.println("Property: " + property.getKey() + " = " + property.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (job.equals("split") && args.length > 2) { //$NON-NLS-1$
			byte[] data = Files.readAllBytes(Paths.get(args[2]));
			packetiser.addListener((message, flush) -> {
				System.out.println("Message (" + message.length + " bytes): " + GeneralUtils.convertBytesToHexString(message)); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					print(expander.expand(new Source(root, new ByteArrayInputStream(message)), context, new VisitableNodeFactory()).getRoot(), ""); //$NON-NLS-1$
				} catch (Exception e) {
					System.err.println("ERROR: " + e); //$NON-NLS-1$
				}
			});
			// Fed in pieces of the size given, else in one call
			int piece = args.length > 3 ? Integer.parseInt(args[3]) : Math.max(data.length, 1);
			for (int i = 0; i < data.length; i += piece) {
				packetiser.processBytes(Arrays.copyOfRange(data, i, Math.min(i + piece, data.length)), false);
			}
			packetiser.processBytes(new byte[0], true);
		} else if (job.equals("frame") && args.length > 2) { //$NON-NLS-1$
			byte[] framed = packetiser.prepareMessage(Files.readAllBytes(Paths.get(args[2])), true);
			System.out.println("Framed (" + framed.length + " bytes): " + GeneralUtils.convertBytesToHexString(framed)); //$NON-NLS-1$ //$NON-NLS-2$
			if (args.length > 3) {
				Files.write(Paths.get(args[3]), framed);
			}
		} else if (job.equals("expand") && args.length > 2) { //$NON-NLS-1$
			Source source = new Source(root, new ByteArrayInputStream(Files.readAllBytes(Paths.get(args[2]))));
			print(expander.expand(source, context, new VisitableNodeFactory()).getRoot(), ""); //$NON-NLS-1$
		} else if (job.equals("collapse") && args.length > 2) { //$NON-NLS-1$
			VisitableNodeFactory factory = new VisitableNodeFactory();
			ContainerNode node = factory.createContainer(root);
			for (String pair : Arrays.copyOfRange(args, 3, args.length)) {
				String name = pair.substring(0, pair.indexOf('='));
				String value = pair.substring(pair.indexOf('=') + 1);
				Field field = root.getType().asComplexType().getField(root.getNamespace(), name);
				if (field == null) {
					System.err.println("ERROR: " + name + " is not a field of " + root.getName()); //$NON-NLS-1$ //$NON-NLS-2$
					System.exit(1);
				}
				node.getChildren().add(factory.createLeaf(field, value.isEmpty() ? null : value));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CollapseResult result = expander.collapse(new Destination(out), context, node, root);
			for (Node failed : result.getFailedNodes()) {
				System.err.println("ERROR: failed node " + (failed == null ? null : failed.getName())); //$NON-NLS-1$
			}
			System.out.println("Collapsed (" + out.size() + " bytes): " + GeneralUtils.convertBytesToHexString(out.toByteArray())); //$NON-NLS-1$ //$NON-NLS-2$
			if (!args[2].equals("-")) { //$NON-NLS-1$
				Files.write(Paths.get(args[2]), out.toByteArray());
			}
		} else if (job.equals("panel")) { //$NON-NLS-1$
			PacketiserPanel<? extends Packetiser> panel = packetiserPlugin.getConfigPanel(config);
			CountDownLatch closed = new CountDownLatch(1);
			SwingUtilities.invokeAndWait(() -> {
				JFrame frame = new JFrame(packetiserPlugin.getLocalizedTypeDisplayName());
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosed(java.awt.event.WindowEvent e) {
						closed.countDown();
					}
				});
				panel.addChangeListener(() -> System.out.println("Settings changed")); //$NON-NLS-1$
				frame.add(panel.getContentPane());
				frame.pack();
				frame.setVisible(true);
				if (args.length > 2) {
					new Timer(Integer.parseInt(args[2]) * 1000, e -> frame.dispose()).start();
				}
			});
			closed.await();
			Config saved = new Config();
			panel.saveSettings(saved);
			System.out.println("Saved config: " + saved); //$NON-NLS-1$
			System.exit(0);
		} else {
			System.err.println(USAGE);
			System.exit(2);
		}
	}

	private static void print(Node node, String indent) {
		if (node instanceof LeafNode) {
			System.out.println(indent + node.getName() + " = " + ((LeafNode) node).getValue()); //$NON-NLS-1$
			return;
		}
		ContainerNode container = (ContainerNode) node;
		System.out.println(indent + node.getName() + (node.getParent() == null ? " (bitmap lower case: " //$NON-NLS-1$
				+ container.getFormattingProperty("BITMAP_LOWERCASE") + ")" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Node child : container.getChildren()) {
			print(child, indent + "  "); //$NON-NLS-1$
		}
	}
}
