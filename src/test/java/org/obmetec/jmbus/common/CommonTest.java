/*
 * Checks that C-field bytes map to link-layer message types, with an unassigned byte giving
 * UNKNOWN. It also checks that DLMS unit codes map to display strings, with COUNT getting the
 * fallback text.
 */
package org.obmetec.jmbus.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonTest {

	@Test
	public void cFieldGivesMessageType() {
		assertEquals(LinkLayerMessageType.SND_NKE, LinkLayerMessageType.getMessageTypeFromCField((byte) 0x40));
		assertEquals(LinkLayerMessageType.REQ_UD2, LinkLayerMessageType.getMessageTypeFromCField((byte) 0x7B));
		assertEquals(LinkLayerMessageType.UNKNOWN, LinkLayerMessageType.getMessageTypeFromCField((byte) 0x41));
	}

	@Test
	public void unitCodeGivesName() {
		assertEquals("°C", DLMSUnit.getString(DLMSUnit.DEGREE_CELSIUS));
		assertEquals("(unkown)", DLMSUnit.getString(DLMSUnit.COUNT));
	}

}
