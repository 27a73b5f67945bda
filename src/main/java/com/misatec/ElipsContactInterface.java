/*
 * Declares the four address-book operations and the CONTACT_TYPE_ codes that callers place in the
 * type arrays, one entry per phone number, email or address.
 */
package com.misatec;

public interface ElipsContactInterface {
	/**
	 * Returned by the converters when an Android type has no counterpart.
	 */
	public final static int CONTACT_TYPE_NONE = 0;
	public final static int CONTACT_TYPE_HOME = 1;
	public final static int CONTACT_TYPE_WORK = 2;
	public final static int CONTACT_TYPE_FAX_HOME = 3;
	public final static int CONTACT_TYPE_FAX_WORK = 4;
	public final static int CONTACT_TYPE_CELL_HOME = 5;
	public final static int CONTACT_TYPE_CELL_WORK = 6;
	
	int AddressBookAddContact(String name, String[] phoneNumbers,
			int[] phoneNumberTypes, String[] emails, int[] emailTypes,
			String[] addresses, int[] addressTypes);

	int AddressBookUpdateContact(String id, String name, String[] phoneNumbers,
			int[] phoneNumberTypes, String[] emails, int[] emailTypes,
			String[] addresses, int[] addressTypes);

	/**
	 * ElipsContactImpl20 does not read these values; it hands all three back with each contact it
	 * finds.
	 */
	int AddressBookGetContacts(int winNumber, int instNumber, int itemIndex);

	int AddressBookDeleteContact(String id);
}
