/*
 * Holds the enums for application layer type and encryption mode, and converts between byte arrays
 * and hex text at two digits per byte.
 */
package org.obmetec.jmbus.common;

public class Util {

	public enum ApplicationLayerType {
		VDB;
	}

	public enum EncryptionMode {
		NONE, CBC, CBC_IV, AES_128, AES_128_IV, UNKNOWN;
	}

	public static String composeHexStringFromByteArray(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// %02X formats a negative byte as unsigned, so -2 prints as FE.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	/**
	 * Returns null unless the text is whole hex bytes.
	 */
	public static byte[] createByteArrayFromString(String hex) {
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Either letter case is accepted, and -1 marks a character that is not hex.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}

}
