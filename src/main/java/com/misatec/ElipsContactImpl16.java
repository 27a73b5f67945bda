/*
 * Implements address-book add, update, list and delete over the legacy android.provider.Contacts
 * API, through a ContentResolver taken from ElipsPort's surface view. A contact is a People row
 * plus phone rows and contact-method rows, the latter split by KIND into email and postal entries.
 * Add and update write details through three shared private setters; listing builds parallel value
 * and type arrays per contact and hands them to ElipsPort's callback. Four static tables translate
 * between the integer type codes used on the Elips side and the provider's type constants.
 */
package com.misatec;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class ElipsContactImpl16 implements ElipsContactInterface {

	private ContentResolver cr;
	
	/**
	 * ElipsPort.elipsSurfaceView must be set before construction, since its context supplies the
	 * resolver.
	 */
	public ElipsContactImpl16()
	{
		cr = ElipsPort.elipsSurfaceView.getContext().getContentResolver();
	}

	/**
	 * Returns 1 once the People row is inserted and 0 if the insert yields no URI; the child
	 * inserts are not checked. Each type array is read at the same index as its value array, so it
	 * must be at least as long.
	 */
	public int AddressBookAddContact(String displayName, String phoneNumbers[], int phoneTypes[], 
			String emails[], int emailTypes[], String addresses[], int addressTypes[])
	{
		int result = 0;
		
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, displayName);
		Uri contactUri = null;

		// add contact
		contactUri = cr.insert(Contacts.People.CONTENT_URI, values);
		if (contactUri == null)
		{
			// Error adding contact
			result = 0;
		}
		else
		{
			// Add contact info
			setAddressBookContactPhoneNumbers(contactUri, phoneNumbers, phoneTypes);
			setAddressBookContactEmails(contactUri, emails, emailTypes);
			setAddressBookContactAddresses(contactUri, addresses, addressTypes);
			result = 1;
		}
		return result;
	}

	/**
	 * Replaces rather than merges: after the name change succeeds, every phone, email and postal
	 * row of the person is deleted and the given arrays are inserted, so a null array leaves that
	 * list empty.
	 */
	public int AddressBookUpdateContact(String cid, String displayName, String phoneNumbers[], 
			int phoneTypes[], String emails[], int emailTypes[], String addresses[], int addressTypes[])
	{
		int result = 0;
		
		Cursor cur;
		Uri curUri;
		
		ContentValues values = new ContentValues(); 
		values.put(Contacts.People.NAME, displayName); 
		curUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, cid);
		// update returns the count of changed rows; anything but exactly 1, such as 0 for an
		// unknown id, yields 0 and leaves the detail rows untouched.
		result = cr.update(curUri, values, null, null);  
		
		if (result != 1)
		{
			// Update contact failed
			result = 0;
		}
		else
		{
			// Delete Phones
			cur = cr.query(Contacts.Phones.CONTENT_URI, null, Contacts.Phones.PERSON_ID + "=?", new String[] { cid }, null);
			if (cur.getCount() > 0)
			{
				while(cur.moveToNext()) 
				{
					// Each row is deleted through its own URI built from its _ID.
					long phoneId = cur.getLong(cur.getColumnIndex(Contacts.Phones._ID));
					cr.delete(Uri.withAppendedPath(Contacts.Phones.CONTENT_URI,String.valueOf(phoneId)),null, null);
				}
			}
			cur.close();

			// Delete Emails
			cur = cr.query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = " + String.valueOf(Contacts.KIND_EMAIL), new String[] { cid }, null);
			if (cur.getCount() > 0)
			{
				while(cur.moveToNext()) 
				{
					long id = cur.getLong(cur.getColumnIndex(Contacts.ContactMethods._ID));
					cr.delete(Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI,String.valueOf(id)),null, null);
				}
			}
			cur.close();

			// Delete Addresses
			cur = cr.query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = " + String.valueOf(Contacts.KIND_POSTAL), new String[] { cid }, null);
			if (cur.getCount() > 0)
			{
				while(cur.moveToNext()) 
				{
					long id = cur.getLong(cur.getColumnIndex(Contacts.ContactMethods._ID));
					cr.delete(Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI,String.valueOf(id)),null, null);
				}
			}
			cur.close();

			// Add contact info
			setAddressBookContactPhoneNumbers(curUri, phoneNumbers, phoneTypes);
			setAddressBookContactEmails(curUri, emails, emailTypes);
			setAddressBookContactAddresses(curUri, addresses, addressTypes);
			
			result = 1;
		}
		return result;
	}

	/**
	 * Walks every People row, collects its phones, emails and postal addresses into arrays, and
	 * reports it through ElipsPort's callback, passing the three JNI arguments through. The total
	 * count is both returned and given to every callback, so the receiver knows how many entries
	 * to expect.
	 */
	public int AddressBookGetContacts(int jniCallbackContext, int jClient, int jServer)
	{
		int nb = 0;
		Cursor cur = cr.query(Contacts.People.CONTENT_URI, null, null, null, null); 
		nb = cur.getCount();
		if (nb > 0) { 
		    while (cur.moveToNext()) 
		    { 
		    	// Arrays stay null when a contact has no rows of that kind, so the callback
		    	// receives null rather than empty arrays.
		    	String[] phoneNumbers = null;
		    	int[] phoneNumberTypes = null;
		    	String[] emails = null;
		    	int[] emailTypes = null;
		    	String[] addresses = null;
		    	int[] addressTypes = null;
		    	
		    	long id = cur.getLong(cur.getColumnIndex(Contacts.People._ID));
		    	String cId = String.valueOf(id);
		        String displayName = cur.getString(cur.getColumnIndex(Contacts.People.DISPLAY_NAME));
		        
		        //phones
		        Cursor phones = cr.query(Contacts.Phones.CONTENT_URI, null, Contacts.Phones.PERSON_ID + "=" + cId, null, null);
		        int phoneCount = phones.getCount();
		        if (phoneCount > 0) 
		        { 
		        	phoneNumbers = new String[phoneCount];
		        	phoneNumberTypes = new int[phoneCount];
		        	int idx = 0;
		        	while (phones.moveToNext()) 
		        	{
		        		int columnIndex = phones.getColumnIndex(Contacts.Phones.NUMBER);
		        		// A missing column gives an empty string and raw type 0, which the
		        		// converters map to Elips type 0.
		        		phoneNumbers[idx] = (columnIndex == -1) ? "" : phones.getString(columnIndex);
		        		
		        		columnIndex = phones.getColumnIndex(Contacts.Phones.TYPE);
		        		int elipsType = (columnIndex == -1) ? 0 : phones.getInt(columnIndex);
		        		phoneNumberTypes[idx] = ElipsContactImpl16.convertNumber_AndroidType2ElipsType(elipsType);
		        		idx++;
		        	} 
		        } 
		        phones.close();

		        // emails
		        Cursor emails2 = cr.query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.PERSON_ID + " = " + cId + " AND " + Contacts.ContactMethods.KIND + " = " + String.valueOf(Contacts.KIND_EMAIL), null, null);
		        int emailsCount = emails2.getCount();
		        if (emailsCount > 0) 
		        { 
		        	emails = new String[emailsCount];
		        	emailTypes = new int[emailsCount];
		        	int idx = 0;
		        	while (emails2.moveToNext()) 
		        	{ 
		        		int columnIndex = emails2.getColumnIndex(Contacts.ContactMethods.DATA);
		        		emails[idx] = (columnIndex == -1) ? "" : emails2.getString(columnIndex);

		        		columnIndex = emails2.getColumnIndex(Contacts.ContactMethods.TYPE);
		        		int elipsType = (columnIndex == -1) ? 0 : emails2.getInt(columnIndex);
		        		// Emails and postal addresses share the ContactMethods type codes, so both
		        		// go through the address converter.
		        		emailTypes[idx] = ElipsContactImpl16.convertAddress_AndroidType2ElipsType(elipsType);
		        		idx++;
		        	} 
		        } 
		        emails2.close();

		        //Addresses
		        Cursor addresses2 = cr.query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.PERSON_ID + " = " + cId + " AND " + Contacts.ContactMethods.KIND + " = " + String.valueOf(Contacts.KIND_POSTAL), null, null);
		        int addressCount = addresses2.getCount();
		        if (addressCount > 0) 
		        { 
		        	addresses = new String[addressCount];
		        	addressTypes = new int[addressCount];
					int idx = 0;
		        	while (addresses2.moveToNext()) 
		        	{
		        		int columnIndex = addresses2.getColumnIndex(Contacts.ContactMethods.DATA);
		        		addresses[idx] = (columnIndex == -1) ? "" : addresses2.getString(columnIndex);
		        		columnIndex = addresses2.getColumnIndex(Contacts.ContactMethods.TYPE);
		        		int elipsType = (columnIndex == -1) ? 0 : addresses2.getInt(columnIndex);
		        		addressTypes[idx] = ElipsContactImpl16.convertAddress_AndroidType2ElipsType(elipsType);
		        		idx++;
		        	} 
		        } 
		        addresses2.close();
		        
		        // Called once per contact while the People cursor is still open.
		        ElipsPort.getInstance().addressBookEntryFoundCallback(nb, cId, displayName, 
						phoneNumbers, phoneNumberTypes, emails, emailTypes, addresses, addressTypes, 
						jniCallbackContext, jClient, jServer);
		    } 
		} 
		cur.close();

		return nb;
	}

	public int AddressBookDeleteContact(String cid)
	{
		int nb = 0;
		// Returns the number of People rows removed; 0 when no row has that id.
		nb = cr.delete(Contacts.People.CONTENT_URI, "_ID=?", new String[] { cid });
		return nb;
	}
	
	/**
	 * Null arrays are skipped; the ContentValues object is cleared each pass so one instance
	 * serves every row, and rows go under the contact's phones sub-directory.
	 */
	private void setAddressBookContactPhoneNumbers(Uri contactUri, String phoneNumbers[], int phoneTypes[])
	{
		if (phoneNumbers != null)
		{
			ContentValues values = new ContentValues();
			Uri phoneUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
			// Add phones
			for (int i = 0; i < phoneNumbers.length; i++)
			{
				values.clear();
				values.put(Contacts.People.Phones.TYPE, ElipsContactImpl16.convertNumber_ElipsType2AndroidType(phoneTypes[i]));
				values.put(Contacts.People.Phones.NUMBER, phoneNumbers[i]);
				cr.insert(phoneUri, values);
			}
		}
	}

	private void setAddressBookContactEmails(Uri contactUri, String emails[], int emailTypes[])
	{
		if (emails != null)
		{
			ContentValues values = new ContentValues();
			Uri phoneUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
			// Add emails
			for (int i = 0; i < emails.length; i++)
			{
				values.clear();
				// The last URI segment is the person id, both for the URI returned by insert and
				// for the People URI built in the update.
				values.put(Contacts.ContactMethods.PERSON_ID, contactUri.getLastPathSegment());
				// KIND separates email rows from postal rows in the shared ContactMethods table;
				// the addresses setter writes KIND_POSTAL to the same directory.
				values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_EMAIL);
				values.put(Contacts.People.ContactMethods.TYPE, ElipsContactImpl16.convertAddress_ElipsType2AndroidType(emailTypes[i]));
				values.put(Contacts.People.ContactMethods.DATA, emails[i]);
				cr.insert(phoneUri, values);
			}
		}
	}

	private void setAddressBookContactAddresses(Uri contactUri, String addresses[], int addressTypes[])
	{
		if (addresses != null)
		{
			ContentValues values = new ContentValues();
			Uri phoneUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
			// Add addresses
			for (int i = 0; i < addresses.length; i++)
			{
				values.clear();
				values.put(Contacts.ContactMethods.PERSON_ID, contactUri.getLastPathSegment());
				values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_POSTAL);
				values.put(Contacts.People.ContactMethods.TYPE, ElipsContactImpl16.convertAddress_ElipsType2AndroidType(addressTypes[i]));
				values.put(Contacts.People.ContactMethods.DATA, addresses[i]);
				cr.insert(phoneUri, values);
			}
		}
	}

	/**
	 * Elips codes 5 and 6 both become mobile, and any other code, 0 included, becomes other;
	 * reading back gives 5 for mobile, so a stored 6 returns as 5.
	 */
	public static int convertNumber_ElipsType2AndroidType(int elipsType)
	{
		int androidType = 0;
		switch(elipsType)
		{
			case 1:	androidType = Contacts.People.Phones.TYPE_HOME;break;
			case 2:	androidType = Contacts.People.Phones.TYPE_WORK;break;
			case 3:	androidType = Contacts.People.Phones.TYPE_FAX_HOME;break;
			case 4:	androidType = Contacts.People.Phones.TYPE_FAX_WORK;break;
			case 5:	
			case 6:	androidType = Contacts.People.Phones.TYPE_MOBILE;break;
			default: androidType = Contacts.People.Phones.TYPE_OTHER;break;
		}
		return androidType;
	}

	/**
	 * Android's other type and any unlisted type map to 0.
	 */
	public static int convertNumber_AndroidType2ElipsType(int androidType)
	{
		int elipsType = 0;
		switch(androidType)
		{
			case Contacts.People.Phones.TYPE_HOME:	elipsType = 1;break;
			case Contacts.People.Phones.TYPE_MOBILE:	elipsType = 5;break;
			case Contacts.People.Phones.TYPE_WORK:	elipsType = 2;break;
			case Contacts.People.Phones.TYPE_FAX_WORK:	elipsType = 4;break;
			case Contacts.People.Phones.TYPE_FAX_HOME:	elipsType = 3;break;
			default: elipsType = 0;break;
		}
		return elipsType;
	}

	/**
	 * Only home and work are distinguished, so Elips 3 is stored as other and reads back as 0.
	 */
	public static int convertAddress_ElipsType2AndroidType(int elipsType)
	{
		int androidType = 0;
		switch(elipsType)
		{
			case 1:	androidType = Contacts.People.ContactMethods.TYPE_HOME;break;
			case 2:	androidType = Contacts.People.ContactMethods.TYPE_WORK;break;
			default: androidType = Contacts.People.ContactMethods.TYPE_OTHER;break;
		}
		return androidType;
	}
	
	public static int convertAddress_AndroidType2ElipsType(int androidType)
	{
		int elipsType = 0;
		switch(androidType)
		{
			case Contacts.People.ContactMethods.TYPE_HOME:	elipsType = 1;break;
			case Contacts.People.ContactMethods.TYPE_WORK:	elipsType = 2;break;
			default: elipsType = 0;break;
		}
		return elipsType;
	}

}
