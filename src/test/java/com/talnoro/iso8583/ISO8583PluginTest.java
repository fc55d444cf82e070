/*
 * Checks that ISO8583Plugin offers exactly one extension, a packetiser factory, and that this
 * ISO8583PacketiserPlugin creates packetisers and a configuration panel. The panel lists the
 * registered schemas, selects the configured one, tells change listeners about a new choice, and
 * saves both the schema's name and its id.
 */
package com.talnoro.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talnoro.a3.packetiser.PacketiserPlugin;
import com.talnoro.a3.packetiser.gui.PacketiserPanel;
import com.talnoro.a3.plugins.A3Extension;
import com.talnoro.config.Config;
import com.talnoro.iso8583.nls.GHMessages;
import com.ibm.rational.rit.spi.common.schema.Schema;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Test;

public class ISO8583PluginTest {

	@Test
	public void registersOnePacketiserExtension() {
		ISO8583Plugin plugin = new ISO8583Plugin();
		assertEquals("ISO 8583 packetiser and message formatter", plugin.getDescription());
		List<A3Extension> extensions = new ArrayList<A3Extension>();
		plugin.getExtensions().forEach(extensions::add);
		// Exactly one extension is offered, and an unknown id gets null rather than an error.
		assertEquals(1, extensions.size());
		assertEquals(PacketiserPlugin.EXTENSION_POINT_ID, extensions.get(0).getExtensionPointId());
		assertTrue(plugin.getInstance(extensions.get(0).getId()) instanceof ISO8583PacketiserPlugin);
		assertNull(plugin.getInstance("unknown"));
	}

	@Test
	public void factoryCreatesPacketisersAndPanel() throws Exception {
		Schema example = TestSchemas.example();
		// The packetiser factory is looked up by its extension id.
		PacketiserPlugin factory = (PacketiserPlugin) new ISO8583Plugin().getInstance("ISO8583.packetiser.plugin");
		assertEquals("ISO 8583", factory.getFactoryType());
		assertEquals("ISO 8583", GHMessages.ISO8583PacketiserPlugin_displayName);
		assertEquals(GHMessages.ISO8583PacketiserPlugin_displayName, factory.getLocalizedTypeDisplayName());
		assertEquals(ISO8583Packetiser.TYPE, factory.createPacketiser().getPacketiserType());
		Config config = new Config();
		config.set(ISO8583Packetiser.SCHEMA_NAME, "ISO8583Msg");
		// A configuration with only a name gets the registered schema object itself.
		assertSame(example, ((ISO8583Packetiser) factory.createPacketiser(config)).getSchema());
		assertTrue(factory.getConfigPanel(config) instanceof ISO8583PacketiserPanel);
	}

	@Test
	public void panelListsSchemasSelectsStoredOneAndSavesChoice() throws Exception {
		Schema example = TestSchemas.example();
		// Registers a second schema with the example's settings unchanged, so the panel has two
		// names to list.
		TestSchemas.framing("OtherMsg", bitmap -> { });
		PacketiserPlugin factory = new ISO8583PacketiserPlugin();
		Config config = new Config();
		config.set(ISO8583Packetiser.SCHEMA_NAME, "OtherMsg");
		PacketiserPanel<?> panel = factory.getConfigPanel(config);
		@SuppressWarnings("unchecked")
		JComboBox<String> combo = (JComboBox<String>) panel.getContentPane().getComponent(1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < combo.getItemCount(); i++) {
			names.add(combo.getItemAt(i));
		}
		assertTrue(names.contains("ISO8583Msg") && names.contains("OtherMsg"));
		assertEquals("OtherMsg", combo.getSelectedItem());

		int[] changes = { 0 };
		panel.addChangeListener(() -> changes[0]++);
		// Changing the selection tells the change listeners, and saving writes the name together
		// with the id of the chosen schema.
		combo.setSelectedItem("ISO8583Msg");
		assertTrue(changes[0] > 0);
		Config saved = new Config();
		panel.saveSettings(saved);
		assertEquals("ISO8583Msg", saved.getString(ISO8583Packetiser.SCHEMA_NAME, null));
		assertEquals(example.getId(), saved.getString(ISO8583Packetiser.SCHEMA_ID, null));

		combo = (JComboBox<String>) factory.getConfigPanel(new Config()).getContentPane().getComponent(1);
		// With no stored name, the first listed schema is selected.
		assertEquals(combo.getItemAt(0), combo.getSelectedItem());
	}
}
