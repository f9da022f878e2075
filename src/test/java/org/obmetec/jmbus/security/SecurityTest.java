/*
 * Tests keys and their store through a temporary XML file. Added keys reach listeners, survive a
 * save and reload, and are found by device or address, while loading drops malformed entries. It
 * also checks that an AES-128 key gives a spec a JCE cipher accepts, and that the configuration
 * field yields the mode and the encrypted block count.
 */
package org.obmetec.jmbus.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obmetec.jmbus.common.Util;
import org.obmetec.jmbus.wireless.Device;

public class SecurityTest {

	private static final byte[] ID = { 0x12, 0x34, 0x56, 0x78 };
	private static final String SECRET = "00CF3BA3E3CC6CC2887CA4115725F521";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * With null no file is written, and load() must still succeed, giving an empty store.
	 */
	private KeyStore loadedStore(String xml) throws Exception {
		File file = new File(folder.getRoot(), "keys.xml");
		if (xml != null) {
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		KeyStore store = new KeyStore(file.getPath());
		assertTrue(store.load());
		return store;
	}

	@Test
	public void savedKeysLoadBackAndAreFound() throws Exception {
		KeyStore store = loadedStore(null);
		assertTrue(store.getKeys().isEmpty());
		List<Key> installed = new ArrayList<Key>();
		store.addListener(installed::add);
		// The comment holds XML special characters to check that they survive the save and reload.
		Key key = new Key(ID, Key.TYPE_AES_128, Util.createByteArrayFromString(SECRET), "meter <1> & 2");
		store.addKey(key);
		assertEquals(1, installed.size());
		assertSame(key, installed.get(0));
		store.save();

		KeyStore reloaded = loadedStore(null);
		Key found = reloaded.findKey(new Device(ID));
		assertArrayEquals(key.getSecret(), found.getSecret());
		assertEquals("meter <1> & 2", found.getComment());
		// A copy of the id must find the same Key, so the lookup compares contents; a shorter
		// prefix finds nothing.
		assertSame(found, reloaded.findKey(ID.clone()));
		assertNull(reloaded.findKey(new byte[] { 0x12, 0x34 }));
	}

	@Test
	public void loadSkipsBadEntries() throws Exception {
		// Only AA survives: BB's secret is two bytes, CC's type is unknown, XY is not hex, DD's
		// secret has an odd digit count and EE has no type.
		String xml = "<KeyStore>"
				+ "<Key><id>AA</id><type>AES-128</type><secret>" + SECRET + "</secret></Key>"
				+ "<Key><id>BB</id><type>AES-128</type><secret>0001</secret></Key>"
				+ "<Key><id>CC</id><type>DES</type><secret>" + SECRET + "</secret></Key>"
				+ "<Key><id>XY</id><type>AES-128</type><secret>" + SECRET + "</secret></Key>"
				+ "<Key><id>DD</id><type>AES-128</type><secret>" + SECRET + "0</secret></Key>"
				+ "<Key><id>EE</id><secret>" + SECRET + "</secret></Key>"
				+ "</KeyStore>";
		List<Key> keys = loadedStore(xml).getKeys();
		assertEquals(1, keys.size());
		assertArrayEquals(new byte[] { (byte) 0xAA }, keys.get(0).getId());
	}

	@Test
	public void aes128KeyHasUsableKeySpec() throws Exception {
		Key key = new Key(ID, Key.TYPE_AES_128, Util.createByteArrayFromString(SECRET));
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key.getKeySpec());
		cipher.init(Cipher.DECRYPT_MODE, key.getKeySpec());
		assertEquals(16, cipher.doFinal(new byte[16]).length);
		// The type text is matched regardless of case.
		cipher.init(Cipher.DECRYPT_MODE, new Key(ID, "aes-128", key.getSecret()).getKeySpec());
		assertEquals("AES-128", key.getTypeStr());
		assertEquals("unknown", new Key(ID, 2, key.getSecret()).getTypeStr());
	}

	@Test
	public void encryptionConfigReadsModeAndCount() {
		EncryptionConfig config = new EncryptionConfig(new byte[] { 0x35, 0x05 });
		assertEquals(Util.EncryptionMode.AES_128_IV, config.encryptionMode);
		assertEquals(3, config.encryptedBlocksCount);
		assertEquals(Util.EncryptionMode.UNKNOWN, new EncryptionConfig(new byte[] { 0, 0x01 }).encryptionMode);
		// For 0x35 0x05, mode 5 is AES_128_IV and the high nibble of the first byte counts the
		// blocks. setCount(0x12) keeps only the 2 there, giving 0x25.
		config.setCount(0x12);
		assertEquals(0x25, config.rawData[0]);
	}

}
