/*
 * Declares what any application payload exposes: its raw bytes, its application layer type and its
 * length.
 */
package org.obmetec.jmbus.application;

import org.obmetec.jmbus.common.Util;

public interface AbstractPayload {

	public byte[] getRawData();

	public Util.ApplicationLayerType getType();

	public int getLength();

}
