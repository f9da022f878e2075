/*
 * parse() works out the byte count from the DIF coding and LVAR, and rejects data of any other
 * size. It then picks a decoder from the VIF and the coding, and finally maps the VIF range to a
 * unit and scaler. Until parse() succeeds, data, unit and scaler keep their defaults.
 */
package org.obmetec.jmbus.application;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.GregorianCalendar;

import org.obmetec.jmbus.common.DLMSUnit;

/**
 * One data record of a variable data block payload: its DIB, VIB and data bytes, least significant
 * byte first. parse() decodes the value, its DLMS unit and its power-of-ten scaler.
 */
public class VariableDataBlock {

	// bytes of each DIF data field coding; -1 for variable length (LVAR), 0 where no value is coded
	private static final int[] DATA_LENGTHS = { 0, 1, 2, 3, 4, 4, 6, 8, 0, 1, 2, 3, 4, -1, 6, 0 };
	private static final int[] TIME_UNITS = { DLMSUnit.SECOND, DLMSUnit.MIN, DLMSUnit.HOUR, DLMSUnit.DAY };

	private byte[] dib;
	private byte[] vib;
	private byte[] dataBytes;
	private int lvar;
	private Short manufacturerID;

	private Object data;
	private int unit;
	private int scaler;

	public VariableDataBlock(byte[] dib, byte[] vib, byte[] data, int lvar, Short manufacturerID) {
		this.dib = dib;
		this.vib = vib;
		this.dataBytes = data;
		this.lvar = lvar;
		this.manufacturerID = manufacturerID;
	}

	public void parse() throws ParseException {
		int type = dib[0] & 0x0F;
		int length = DATA_LENGTHS[type];
		if (length < 0) {
			// An LVAR up to 0xBF is a text byte count, and from 0xC0 to 0xEF the count is in the
			// low nibble. From 0xF0 the count grows by four bytes per step, so 0xF0 gives 4 *
			// (0xF0 - 0xEC) = 16.
			length = lvar < 0xC0 ? lvar : lvar < 0xF0 ? lvar & 0x0F : 4 * (lvar - 0xEC);
		}
		// This also rejects codings that carry no value (0, 8 and 0x0F) and an LVAR of zero.
		if (length == 0 || dataBytes.length != length) {
			throw new ParseException(String.format("%d data bytes do not fit DIF %02X", dataBytes.length, dib[0]), 0);
		}

		int vif = vib[0] & 0x7F;
		if (vif == 0x6C && type == 0x02) {
			data = new GregorianCalendar(year(dataBytes[0], dataBytes[1]), (dataBytes[1] & 0x0F) - 1,
					dataBytes[0] & 0x1F).getTime();
		} else if (vif == 0x6D && type == 0x04) {
			// Calendar months are zero-based, hence the minus one: the bytes 1E 0C 1F 3C give
			// 12:30 on day 31 of month 11 (December) in 2024.
			data = new GregorianCalendar(year(dataBytes[2], dataBytes[3]), (dataBytes[3] & 0x0F) - 1,
					dataBytes[2] & 0x1F, dataBytes[1] & 0x1F, dataBytes[0] & 0x3F).getTime();
		} else if (type == 0x05) {
			// The bytes 00 00 AC 41 read as 0x41AC0000, which is the float 21.5.
			data = Double.valueOf(Float.intBitsToFloat((int) integer()));
		} else if (type < 0x08) {
			data = Long.valueOf(integer());
		} else if (type != 0x0D) {
			data = Long.valueOf(bcd());
		} else if (lvar < 0xC0) {
			// text is sent last character first
			data = new String(reversed(), StandardCharsets.US_ASCII);
		} else if (lvar < 0xE0) {
			// An LVAR from 0xD0 to 0xDF negates the value: D2 with 34 12 gives -1234.
			data = Long.valueOf(lvar < 0xD0 ? bcd() : -bcd());
		} else {
			// BigInteger reads the reversed bytes as a big-endian two's complement number.
			data = length > 8 ? new BigInteger(reversed()) : Long.valueOf(integer());
		}

		// The low three bits pick the power of ten within each eight-VIF range: 0x13 is volume
		// with n = 3, so the scaler is 3 - 6 = -3. The branches depend on their order.
		int n = vif & 0x07;
		if (vif < 0x08) {
			setUnit(DLMSUnit.WATT_HOUR, n - 3);
		} else if (vif < 0x10) {
			setUnit(DLMSUnit.JOULE, n);
		} else if (vif < 0x18) {
			setUnit(DLMSUnit.CUBIC_METRE, n - 6);
		} else if (vif < 0x20) {
			setUnit(DLMSUnit.KILOGRAM, n - 3);
		} else if (vif < 0x28 || (vif >= 0x70 && vif < 0x78)) {
			setUnit(TIME_UNITS[n & 0x03], 0);
		} else if (vif < 0x30) {
			setUnit(DLMSUnit.WATT, n - 3);
		} else if (vif < 0x38) {
			setUnit(DLMSUnit.JOULE_PER_HOUR, n);
		} else if (vif < 0x40) {
			setUnit(DLMSUnit.CUBIC_METRE_PER_HOUR, n - 6);
		} else if (vif < 0x48) {
			setUnit(DLMSUnit.CUBIC_METRE_PER_MINUTE, n - 7);
		} else if (vif < 0x50) {
			setUnit(DLMSUnit.CUBIC_METRE_PER_SECOND, n - 9);
		} else if (vif < 0x58) {
			setUnit(DLMSUnit.KILOGRAM_PER_HOUR, n - 3);
		} else if (vif < 0x60 || (vif >= 0x64 && vif < 0x68)) {
			// Ranges of four VIFs use only two bits, so 0x5D gives 1 - 3 = -2.
			setUnit(DLMSUnit.DEGREE_CELSIUS, (n & 0x03) - 3);
		} else if (vif < 0x64) {
			setUnit(DLMSUnit.KELVIN, (n & 0x03) - 3);
		} else if (vif < 0x6C) {
			setUnit(DLMSUnit.BAR, (n & 0x03) - 3);
		} else if (vif <= 0x6E || (vif >= 0x78 && vif <= 0x7A)) {
			setUnit(DLMSUnit.COUNT, 0);
		} else {
			// The top bit of the VIB was masked off above, so 0xFD arrives here as 0x7D and gets
			// OTHER_UNIT.
			setUnit(DLMSUnit.OTHER_UNIT, 0);
		}
	}

	private void setUnit(int unit, int scaler) {
		this.unit = unit;
		this.scaler = scaler;
	}

	// year of a type G or F date from the low date byte and the byte that holds the month
	private static int year(byte low, byte high) {
		// Bits 5 to 7 of the low byte give the year's low three bits, and the month byte's high
		// nibble gives the next four. So 0x1F and 0x3C give 24.
		return 2000 + (((low & 0xE0) >> 5) | ((high & 0xF0) >> 1));
	}

	// signed integer, least significant byte first
	private long integer() {
		// Starting from the signed top byte sign-extends the result: FE FF gives -1 << 8 | 0xFE =
		// -2.
		long value = dataBytes[dataBytes.length - 1];
		for (int i = dataBytes.length - 2; i >= 0; i--) {
			value = (value << 8) | (dataBytes[i] & 0xFF);
		}
		return value;
	}

	// BCD number, least significant byte first; an F in the most significant nibble is a minus sign
	private long bcd() throws ParseException {
		long value = 0;
		boolean negative = false;
		// i walks the nibbles from most significant down, reading byte i / 2 and its high nibble
		// when i is odd. So 34 F2 reads F as the sign, then 2, 3 and 4, giving -234.
		for (int i = dataBytes.length * 2 - 1; i >= 0; i--) {
			int digit = (dataBytes[i / 2] >> (4 * (i % 2))) & 0x0F;
			if (digit == 0x0F && i == dataBytes.length * 2 - 1) {
				negative = true;
			} else if (digit > 9) {
				throw new ParseException(String.format("%X is not a BCD digit", digit), i / 2);
			} else {
				value = value * 10 + digit;
			}
		}
		return negative ? -value : value;
	}

	private byte[] reversed() {
		byte[] bytes = new byte[dataBytes.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = dataBytes[bytes.length - 1 - i];
		}
		return bytes;
	}

	public byte[] getDIB() {
		return dib;
	}

	public byte[] getVIB() {
		return vib;
	}

	public byte[] getDataBytes() {
		return dataBytes;
	}

	public Object getData() {
		return data;
	}

	public int getUnit() {
		return unit;
	}

	public int getScaler() {
		return scaler;
	}

}
