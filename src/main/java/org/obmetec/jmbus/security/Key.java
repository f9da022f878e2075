/*
 * Holds one key: an id byte array, a numeric type, the secret bytes and an optional comment. For
 * AES-128 it also holds a SecretKeySpec, built from the secret when the key is constructed. The
 * string constructors map a type name to the number, and getTypeStr maps the number back to a
 * name.
 */
package org.obmetec.jmbus.security;

import javax.crypto.spec.SecretKeySpec;

/**
 * An encryption key together with its id.
 */


public class Key {
	/**
	 * This is the only type getTypeStr names; it reports any other value as unknown.
	 */
	public static final int TYPE_AES_128 = 1;
	private byte[] id;
	private byte[] secret;
	private int type;
	private String comment;
	
	private SecretKeySpec keySpec;
	
	public Key(byte[] id, int type, byte[] secret)
	{
		// The id and secret arrays are kept by reference, not copied, so the caller's later
		// changes show through.
		this.id = id;
		this.type = type;
		this.secret = secret;
		
		// Other types leave keySpec null.
		if (type == TYPE_AES_128)
			keySpec = new SecretKeySpec(secret, "AES");
	}
	
	public Key(byte[] id, int type, byte[] secret, String comment)
	{
		this.id = id;
		this.type = type;
		this.secret = secret;
		this.comment = comment;
		
		if (type == TYPE_AES_128)
			keySpec = new SecretKeySpec(secret, "AES");
	}
	
	public Key(byte[] id, String type, byte[] secret) throws Exception
	{
		this.id = id;
		this.secret = secret;
		
		// Only AES-128, in any letter case, gives TYPE_AES_128; any other name stores 0.
		if (type.equalsIgnoreCase("AES-128"))
			this.type = TYPE_AES_128;
		else
			this.type = 0;
		
		if (this.type == TYPE_AES_128)
			keySpec = new SecretKeySpec(secret, "AES");
	}
	
	public Key(byte[] id, String type, byte[] secret, String comment) throws Exception
	{
		this.id = id;
		this.secret = secret;
		this.comment = comment;
		
		if (type.equalsIgnoreCase("AES-128"))
			this.type = TYPE_AES_128;
		else
			this.type = 0;
		
		if (this.type == TYPE_AES_128)
			keySpec = new SecretKeySpec(secret, "AES");
	}
	
	public String getTypeStr()
	{
		switch (type)
		{
			case TYPE_AES_128: return "AES-128";
		}
		
		return "unknown";
	}
	
	public int getType()
	{
		return type;
	}
	
	public byte[] getSecret()
	{
		return secret;
	}
	
	public void setSecret(byte[] secret)
	{
		// keySpec is not rebuilt here, so it keeps the secret given to the constructor.
		this.secret = secret;
	}
	
	public byte[] getId()
	{
		return id;
	}
	
	public SecretKeySpec getKeySpec()
	{
		return keySpec;
	}
	
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}


}
