/*
 * Builds payloads from hex, parses them through VariableDataBlockPayload and checks each record's
 * decoded value, unit and scaler. It also covers DIB extension round-trips, end and more-data
 * markers, signed and variable-length codings, size mismatches and the VIF-to-unit mapping.
 * payload() sets the mode bit, and values() collects the decoded data with the bit false.
 */
package org.obmetec.jmbus.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.obmetec.jmbus.common.DLMSUnit;
import org.obmetec.jmbus.common.Util;

public class VariableDataBlockPayloadTest {

	private static VariableDataBlockPayload payload(String hex, boolean modeBit) {
		byte[] bytes = Util.createByteArrayFromString(hex);
		return new VariableDataBlockPayload(bytes, bytes.length, modeBit);
	}

	private static List<Object> values(String hex) {
		List<Object> values = new ArrayList<Object>();
		for (VariableDataBlock block : payload(hex, false).getVariableDataBlocks()) {
			values.add(block.getData());
		}
		return values;
	}

	@Test
	public void decodesValuesUnitsAndScalers() {
		// The records are: 32-bit 1000 with VIF 0x13 (m³, -3); 8-digit BCD 12345678 with VIF 0x06
		// (Wh, 3); float 21.5 with VIF 0x2B (W, 0); text with LVAR 3; and a type F date-time.
		String records = "0413E8030000" + "0C0678563412" + "052B0000AC41" + "0D7803434241" + "046D1E0C1F3C";
		List<VariableDataBlock> blocks = payload(records, false).getVariableDataBlocks();
		Object[] data = { 1000L, 12345678L, 21.5, "ABC", new GregorianCalendar(2024, 11, 31, 12, 30).getTime() };
		int[] units = { DLMSUnit.CUBIC_METRE, DLMSUnit.WATT_HOUR, DLMSUnit.WATT, DLMSUnit.COUNT, DLMSUnit.COUNT };
		int[] scalers = { -3, 3, 0, 0, 0 };
		assertEquals(data.length, blocks.size());
		for (int i = 0; i < data.length; i++) {
			assertEquals(data[i], blocks.get(i).getData());
			assertEquals(units[i], blocks.get(i).getUnit());
			assertEquals(scalers[i], blocks.get(i).getScaler());
		}

		// With the mode bit set, the same values are expected from data fields written most
		// significant byte first, text included.
		String reversed = "04130000" + "03E8" + "0C0612345678" + "052B41AC0000" + "0D7803414243" + "046D3C1F0C1E";
		List<VariableDataBlock> fromReversed = payload(reversed, true).getVariableDataBlocks();
		for (int i = 0; i < data.length; i++) {
			assertEquals(data[i], fromReversed.get(i).getData());
		}
	}

	@Test
	public void blocksWithDifeComposeBackToTheSameBytes() {
		// 0x84 carries the extension bit, so the DIFE 0x10 joins the DIB. The second record's VIF
		// 0xFD is followed by the VIFE 0x17.
		VariableDataBlockPayload parsed = payload("8410133930000001FD1705", false);
		List<VariableDataBlock> blocks = parsed.getVariableDataBlocks();
		assertArrayEquals(new byte[] { (byte) 0x84, 0x10 }, blocks.get(0).getDIB());
		assertArrayEquals(parsed.getRawData(), new VariableDataBlockPayload(blocks).getRawData());
	}

	@Test
	public void parserEndsSkipsAndStops() {
		// The 0x2F fill bytes are skipped, and DIF 0x0F ends the records without more data; 0x1F
		// ends them with more data set.
		VariableDataBlockPayload end = payload("2F2F01FD17050F011305", false);
		assertEquals(1, end.getVariableDataBlocks().size());
		assertFalse(end.moreDataNextRead());

		VariableDataBlockPayload more = payload("0113051F011305", false);
		assertEquals(1, more.getVariableDataBlocks().size());
		assertTrue(more.moreDataNextRead());

		assertEquals(1, values("0113053F011305").size());
		// An empty text record gives no value, yet the record after it still decodes.
		assertEquals(Arrays.<Object>asList(5L), values("0D7800" + "011305"));
		// a record that does not decode stops the parse
		assertEquals(Arrays.<Object>asList(5L), values("011305" + "09130A" + "011305"));
	}

	@Test
	public void decodesSignsAndVariableLengths() {
		// The F sign nibble gives -234, and LVAR D2 and C2 give signed BCD. E2 gives binary FE FF,
		// which is -2. E9 and F0 (16 bytes) exceed eight bytes and give BigInteger.
		assertEquals(Arrays.<Object>asList(-234L, -1234L, 1234L, -2L, BigInteger.ONE, BigInteger.TEN, 5L),
				values("0A1334F2" + "0D13D23412" + "0D13C23412" + "0D13E2FEFF" + "0D13E9010000000000000000"
						+ "0D13F00A000000000000000000000000000000" + "011305"));
	}

	@Test(expected = ParseException.class)
	public void dataLengthOutsideTheDifCodingThrows() throws ParseException {
		// DIF 04 calls for four data bytes, but only two are given.
		new VariableDataBlock(new byte[] { 0x04 }, new byte[] { 0x13 }, new byte[] { 1, 2 }, 0, (short) 0).parse();
	}

	@Test
	public void vifGivesUnitAndScaler() {
		// one-byte records, one for each VIF
		String records = "010B00" + "012300" + "014F00" + "015D00" + "016200" + "016900" + "017400" + "016E00" + "01FD1700";
		int[] units = { DLMSUnit.JOULE, DLMSUnit.DAY, DLMSUnit.CUBIC_METRE_PER_SECOND, DLMSUnit.DEGREE_CELSIUS,
				DLMSUnit.KELVIN, DLMSUnit.BAR, DLMSUnit.SECOND, DLMSUnit.COUNT, DLMSUnit.OTHER_UNIT };
		// The scalers work out as 0x0B: 3; 0x4F: 7 - 9 = -2; 0x5D: 1 - 3 = -2; 0x62: 2 - 3 = -1;
		// 0x69: 1 - 3 = -2.
		int[] scalers = { 3, 0, -2, -2, -1, -2, 0, 0, 0 };
		List<VariableDataBlock> blocks = payload(records, false).getVariableDataBlocks();
		assertEquals(units.length, blocks.size());
		for (int i = 0; i < units.length; i++) {
			assertEquals(units[i], blocks.get(i).getUnit());
			assertEquals(scalers[i], blocks.get(i).getScaler());
		}
	}

}
