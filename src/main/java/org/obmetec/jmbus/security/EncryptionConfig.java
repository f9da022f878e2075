/*
 * Decodes a two-byte configuration field: the low four bits of the second byte select an
 * encryption mode, and the high four bits of the first byte give a block count. setCount writes a
 * new count back into that nibble and keeps the other bits.
 */
package org.obmetec.jmbus.security;

import org.obmetec.jmbus.common.Util;

public class EncryptionConfig
{
	public byte[] rawData = new byte[2];

	public Util.EncryptionMode encryptionMode;
	public int encryptedBlocksCount;

	public EncryptionConfig(byte[] rawData)
	{
		this.rawData[0] = rawData[0];
		this.rawData[1] = rawData[1];
		int encrypt = (this.rawData[1] & 0x0F);

		// Codes 1 and 6 to 15 match no case and stay UNKNOWN.
		encryptionMode = Util.EncryptionMode.UNKNOWN;
		switch (encrypt)
		{
		case 0:
			encryptionMode = Util.EncryptionMode.NONE;
			break;
		case 2:
			encryptionMode = Util.EncryptionMode.CBC;
			break;
		case 3:
			encryptionMode = Util.EncryptionMode.CBC_IV;
			break;
		case 4:
			encryptionMode = Util.EncryptionMode.AES_128;
			break;
		case 5:
			encryptionMode = Util.EncryptionMode.AES_128_IV;
			break;
		}

		encryptedBlocksCount = ((this.rawData[0] & 0xF0) >> 4);
	}

	public void setCount(int count)
	{
		encryptedBlocksCount = count;
		rawData[0] &= 0x0F;
		// Only the low four bits of count are stored; for example, count 3 makes the high nibble
		// 0x30, and the low nibble is kept by the mask on the line before.
		rawData[0] |= (count << 4) & 0xF0;
	}



}
