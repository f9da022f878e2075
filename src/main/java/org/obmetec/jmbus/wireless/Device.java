/*
 * Keeps a meter's address bytes as given, without copying the array.
 */
package org.obmetec.jmbus.wireless;

/**
 * A meter device, known by its address bytes.
 */
public class Device {

	private byte[] addr;

	public Device(byte[] addr) {
		this.addr = addr;
	}

	public byte[] getAddr() {
		return addr;
	}

}
