/*
 * Lazily creates one shared contact implementation, trying ElipsContactImpl20 by reflection and
 * using ElipsContactImpl16 if that fails.
 */
package com.misatec;

public class ElipsContactManager {
	private static ElipsContactInterface contactInterface;
	
	/**
	 * Synchronized, so that concurrent first calls create only one instance.
	 */
	public synchronized static ElipsContactInterface getInterface() {
		if (contactInterface == null) {
			try {
				// Any exception, including one thrown by the constructor, leads to the fallback.
				contactInterface = (ElipsContactInterface) Class.forName("com.misatec.ElipsContactImpl20").newInstance();
			}
			catch (Exception e) {
				contactInterface = new ElipsContactImpl16();
			}
		}
		return contactInterface;
	}
}
