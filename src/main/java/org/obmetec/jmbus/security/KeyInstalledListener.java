/*
 * Callback that KeyStore.addKey calls with each key added after the listener is registered.
 */
package org.obmetec.jmbus.security;

public interface KeyInstalledListener {
	
	public void newKeyInstalled(Key key);

}
