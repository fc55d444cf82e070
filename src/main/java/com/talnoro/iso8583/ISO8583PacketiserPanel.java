/*
 * Swing panel that lets the user pick an ISO 8583 schema by name for the packetiser. The combo is
 * filled from ISO8583Packetiser's name-to-ID map. getPacketiserSettings turns the selection into a
 * new packetiser, and setPacketiserSettings selects a stored name, falling back to the first
 * entry.
 */
package com.talnoro.iso8583;

import com.talnoro.a3.packetiser.gui.PacketiserPanel;
import com.talnoro.iso8583.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ISO8583PacketiserPanel extends PacketiserPanel<ISO8583Packetiser> {
	private final JLabel m_jlDescription;
	private final JComboBox<String> m_jcbSchema;

	public ISO8583PacketiserPanel(final ISO8583Packetiser packetiser) {
		m_jlDescription = new JLabel(GHMessages.ISO8583PacketiserPanel_SelectSchema);
		m_jcbSchema = new JComboBox<String>();
		// The combo is built and filled before the packetiser is handed over, so a stored name has
		// items to match against.
		X_buildPanel();
		setPacketiser(packetiser);
	}

	private void X_buildPanel() {
		getContentPane().setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		double vg = 5;
		double hg = 5;
		
		// Columns and rows alternate 5-pixel gaps with content cells, so "1,1" and "1,3" put the
		// label and the combo in the first content column, one above the other.
		double[][] size = {
				{ hg, TableLayout.PREFERRED, hg, TableLayout.FILL, hg },
				{ vg, TableLayout.PREFERRED, vg, TableLayout.PREFERRED, vg, TableLayout.PREFERRED, vg, TableLayout.PREFERRED,
						vg, TableLayout.PREFERRED, vg, TableLayout.PREFERRED, vg } };
		getContentPane().setLayout(new TableLayout(size));

		getContentPane().add(m_jlDescription, "1,1");
		getContentPane().add(m_jcbSchema, "1,3");

		X_populateSchemaCombo();
		// The listener is added after filling, so the selection changes caused by adding items are
		// not reported.
		m_jcbSchema.addItemListener(createItemListener());
	}

	private void X_populateSchemaCombo() {
		// refresh runs first so the name map is current before it is listed.
		ISO8583Packetiser.refresh();
		
		Map<String, String> name2IDMap = ISO8583Packetiser.getName2ID();
		Set<String> nameSet = name2IDMap.keySet();
		for (Iterator<String> iter = nameSet.iterator(); iter.hasNext();) {
			String schemaName = iter.next();
			m_jcbSchema.addItem(schemaName);
		}
	}


	@Override
	protected ISO8583Packetiser getPacketiserSettings() {
		ISO8583Packetiser packetiser = new ISO8583Packetiser();
		Object selected = m_jcbSchema.getSelectedItem();
		if (selected != null) {
			packetiser.setSchemaName(selected.toString());
		}
		return packetiser;
	}

	@Override
	protected void setPacketiserSettings(ISO8583Packetiser packetiser) {
		String schemaName = packetiser.getSchemaName();
		if (schemaName != null) {
			m_jcbSchema.setSelectedItem(schemaName);
		}

		// Falls back to the first schema when no name was stored or the stored name selected
		// nothing.
		if (m_jcbSchema.getSelectedItem() == null && m_jcbSchema.getItemCount() > 0) {
			m_jcbSchema.setSelectedIndex(0);
		}
	}
	
}
