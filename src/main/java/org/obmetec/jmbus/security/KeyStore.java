/*
 * Keeps a list of keys backed by an XML file. load parses the file with a SAX handler that builds
 * Key objects, and save writes them back one element per field. Lookups match a device address or
 * a byte array against each key's id. The key list is null until load runs, so load must come
 * before findKey, addKey, getKeys or save. Every public method synchronizes on the store, and
 * addKey tells the registered listeners about each added key.
 */
package org.obmetec.jmbus.security;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.obmetec.jmbus.common.Util;
import org.obmetec.jmbus.wireless.Device;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class KeyStore{
	
	/**
	 * Null until load creates it; each load replaces the whole list, dropping keys added earlier.
	 */
	private List<Key> keys = null;
	/**
	 * Created by the first addListener call.
	 */
	private List<KeyInstalledListener> listeners = null;
	private String filename;
	
	public KeyStore(String filename)
	{
		this.filename = filename;
	}
	
	public synchronized List<Key> getKeys()
	{
		return keys;
	}
	
	public synchronized Key findKey(Device meter)
	{
		// Returns the first key whose id equals the meter address byte for byte; if two keys share
		// an id, the later one is never found.
		for (Key key : keys)
		{
			if (Arrays.equals(meter.getAddr(), key.getId()))
				return key;
		}
		
		return null;
	}
	
	public synchronized Key findKey(byte[] address)
	{
		for (Key key : keys)
		{
			if (Arrays.equals(address, key.getId()))
				return key;
		}
		
		return null;
	}
	
	
	public synchronized boolean save() throws IOException
	{
		// FileWriter replaces the file's contents, and the finally block closes the writer even
		// when a write fails.
		BufferedWriter output = new BufferedWriter(new FileWriter(filename));
		
		try {
			output.write("<KeyStore xmlns=\"http://metering.obmetec.org/keystore.xsd\">");
			output.newLine();
		
			for (Key currentkey : keys)
			{
				output.write("<Key>");
				output.newLine();
				// String.valueOf turns a null comment into the text null. & is escaped first, so
				// the entities added for < and > are not escaped a second time.
				output.write("<comment>" + String.valueOf(currentkey.getComment()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</comment>");
				output.newLine();
				output.write("<id>" + Util.composeHexStringFromByteArray(currentkey.getId()) + "</id>");
				output.newLine();
				// load accepts only AES-128, so a key whose type prints as unknown is dropped on
				// the next load.
				output.write("<type>" + currentkey.getTypeStr() + "</type>");
				output.newLine();
				output.write("<secret>" + Util.composeHexStringFromByteArray(currentkey.getSecret()) + "</secret>");
				output.newLine();
				output.write("</Key>");
				output.newLine();
			}
		
			output.write("</KeyStore>");
		} finally {
			output.close();
		}
		
		return true;
	}
	
	public synchronized boolean load()
	{
		// The list is replaced before parsing, so a file that fails part way leaves only the keys
		// read so far.
		keys = new ArrayList<Key>();
		
		try {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			
			// external entities are not needed in the key file
			try {
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// The parser is still used when it does not support these features.
				e.printStackTrace();
			}
			
			parser.setContentHandler(new KeyStoreHandler());
			
			try {
				// An IO error, such as a missing file, is printed and still returns true with an
				// empty list; only a SAXException from creating the reader or from parsing returns
				// false.
				parser.parse(filename);
				
			} catch (IOException e) {
					
				e.printStackTrace();
			}
			
			return true;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public synchronized void addKey(Key key)
	{
		keys.add(key);
		
		if (listeners != null)
		{
			for (KeyInstalledListener listener : listeners)
				listener.newKeyInstalled(key);
		}
	}
	
	public synchronized void addListener(KeyInstalledListener listener)
	{
		if (listeners == null)
			listeners = new LinkedList<KeyInstalledListener>();
		
		listeners.add(listener);
	}

	private class KeyStoreHandler extends DefaultHandler {
		/**
		 * Flags mark the element that is open; the field flags are set only while a key element is
		 * open.
		 */
		boolean key = false;
		boolean id = false;
		boolean type = false;
		boolean secret = false;
		boolean comment = false;
		
		/**
		 * Text gathered for the current key, set back to null when that key closes.
		 */
		String idStr = null;
		String typeStr = null;
		String secretStr = null;
		String commentStr = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// Names are matched by qName, ignoring case.
			if(qName.equalsIgnoreCase("key"))
				key = true;
			
			if(qName.equalsIgnoreCase("comment"))
			{
				if (key)
					comment = true;
			}
			
			if(qName.equalsIgnoreCase("id"))
			{
				if (key)
					id = true;
			}

			if(qName.equalsIgnoreCase("type"))
			{
				if (key)
					type = true;
			}
			
			if(qName.equalsIgnoreCase("secret"))
			{
				if (key)
					secret = true;
			}
		}
	
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{

			if(qName.equalsIgnoreCase("key"))
			{
				// A key without id, type or secret is reported and skipped; the comment is
				// optional.
				if (idStr == null || typeStr == null || secretStr == null)
				{
					System.out.println("KeyStore - error parsing " + filename + ": incomplete key!");
				}
				else
				{
					byte[] idBA = Util.createByteArrayFromString(idStr.trim());
					byte[] secretBA = Util.createByteArrayFromString(secretStr.trim());
					
					if (idBA == null || secretBA == null)
						System.out.println("KeyStore - error parsing " + filename + ": invalid secret or id!");
					else
					{
						if (typeStr.trim().equalsIgnoreCase("AES-128"))
						{
							if (secretBA.length != 16)
								System.out.println("KeyStore - error parsing " + filename + ": invalid key!");
							else
							{
								// A missing comment is stored as a single space.
								if (commentStr != null)
									keys.add(new Key(idBA, Key.TYPE_AES_128, secretBA, commentStr.trim()));
								else
									keys.add(new Key(idBA, Key.TYPE_AES_128, secretBA, " "));
							}
						}
						else
							System.out.println("KeyStore - error parsing " + filename + ": unknown key type + " + typeStr + "!");
					}
					
				}
				
				// Cleared after every key, complete or not, so no text carries over into the next
				// key.
				commentStr = null;
				idStr = null;
				typeStr = null;
				secretStr = null;
				key = false;
			}
			
			if(qName.equalsIgnoreCase("comment"))
				comment = false;
			
			if(qName.equalsIgnoreCase("id"))
				id = false;
			
			if(qName.equalsIgnoreCase("type"))
				type = false;
			
			if(qName.equalsIgnoreCase("secret"))
				secret = false;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// The text of an element may come in several chunks, which are joined; it is trimmed
			// where it is used, and whitespace before it is skipped.
			String s = new String(ch, start, length);
			
			if (s.length() > 0)
			{
				// Each chunk goes to the first open field in the order comment, id, type, secret.
				if (comment)
					commentStr = join(commentStr, s);
				else
					if (id)
						idStr = join(idStr, s);
					else
						if (type)
							typeStr = join(typeStr, s);
						else
							if (secret)
								secretStr = join(secretStr, s);
			}
		}
		
		// blank text before the first text of an element stays null
		private String join(String stored, String s)
		{
			// For example, the chunks "\n  ", "0102" and "\n" give null, then "0102", then
			// "0102\n", which is trimmed where it is used. An element holding only whitespace
			// stays null and so counts as missing.
			if (stored == null)
				return s.trim().length() > 0 ? s : null;
			
			return stored + s;
		}
	}
}
