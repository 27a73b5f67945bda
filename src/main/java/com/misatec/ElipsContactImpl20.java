/*
 * Connects an address-book API to the Android contacts provider through one ContentResolver, which
 * is taken from the main surface view's context when the object is built. Adding a contact builds
 * one batch: a raw-contact insert, a name row, then phone, email and postal rows that refer back
 * to that first insert. Updating looks up a raw contact for the given contact id, deletes all of
 * its data rows and reinserts them with the explicit raw id. Reading walks every contact, runs
 * three sub-queries per contact and hands each result to ElipsPort's callback. Four static
 * converters translate between the interface's CONTACT_TYPE_ codes and Android type codes.
 */
package com.misatec;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

public class ElipsContactImpl20 implements ElipsContactInterface {

	/**
	 * Set from ElipsPort.elipsSurfaceView in the constructor, so that view must exist before this
	 * class is created, or construction throws a NullPointerException.
	 */
	private ContentResolver cr;

	public ElipsContactImpl20() {
		cr = ElipsPort.elipsSurfaceView.getContext().getContentResolver();
	}

	public int AddressBookAddContact(String name, String[] phoneNumbers,
			int[] phoneNumberTypes, String[] emails, int[] emailTypes,
			String[] addresses, int[] addressTypes) {
		// Stays 0 unless applyBatch returns without throwing, so callers get 1 for success and 0
		// for any provider error.
		int returnValue = 0;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay at index 0, because the name row and every row added by the set
		// helpers back-reference index 0 for their raw contact id. Aggregation is disabled and no
		// account is given.
		ops.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.AGGREGATION_MODE,
						RawContacts.AGGREGATION_MODE_DISABLED)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		// The back reference takes the raw contact id produced by operation 0 when the batch runs.
		ops.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						0)
				.withValue(
						Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						name).build());

		// Each helper indexes its type array with the same index as its value array, so every type
		// array must be at least as long as its value array.
		setAddressBookContactPhoneNumbers(ops, phoneNumbers, phoneNumberTypes);
		setAddressBookContactEmails(ops, emails, emailTypes);
		setAddressBookContactAddresses(ops, addresses, addressTypes);
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
			returnValue = 1;
		} catch (Exception e) {
			// The failure is only printed, and the method returns 0.
			e.printStackTrace();
		}
		return returnValue;
	}

	public int AddressBookUpdateContact(String id, String name,
			String[] phoneNumbers, int[] phoneNumberTypes, String[] emails,
			int[] emailTypes, String[] addresses, int[] addressTypes) {
		int returnValue = 0;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String raw_id = null;
		// The query returns one row per data row of the contact, and only the first row's raw id
		// is used. A contact merged from several raw contacts therefore has only one of them
		// rewritten.
		Cursor cursor = cr.query(Data.CONTENT_URI,
				new String[] { ContactsContract.Data.RAW_CONTACT_ID },
				Data.CONTACT_ID + " = ?", new String[] { id }, null);
		// When the contact has no data rows, raw_id stays null, no operation is applied and the
		// method returns 0.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			raw_id = String.valueOf(cursor.getLong(cursor
					.getColumnIndex(Data.RAW_CONTACT_ID)));
		}
		cursor.close();
		if (raw_id != null) {
			// The delete comes first in the batch so that it removes every old row of the raw
			// contact, including its name, but not the rows inserted after it.
			ops.add(ContentProviderOperation
					.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + "=?",
							new String[] { raw_id }).build());
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValue(Data.RAW_CONTACT_ID, raw_id)
					.withValue(
							Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							name).build());
			// The update helpers use raw_id directly rather than a back reference, because this
			// batch has no raw-contact insert at index 0.
			updateAddressBookContactPhoneNumbers(ops, raw_id, phoneNumbers,
					phoneNumberTypes);
			updateAddressBookContactEmails(ops, raw_id, emails, emailTypes);
			updateAddressBookContactAddresses(ops, raw_id, addresses,
					addressTypes);
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
				returnValue = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * The three ints are not read here; they are passed unchanged to every
	 * addressBookEntryFoundCallback call.
	 */
	public int AddressBookGetContacts(int userData1, int userData2,
			int userData3) {
		Cursor currentCursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME }, null, null,
				null);
		// The total contact count is passed with each callback and returned, so an empty address
		// book gives 0 and no callbacks.
		int nb = currentCursor.getCount();
		if (nb > 0) {
			while (currentCursor.moveToNext()) {
				// These arrays stay null when the contact has no rows of that kind, and the
				// callback receives null rather than an empty array.
				String[] phoneNumbers = null;
				int[] phoneNumberTypes = null;
				String[] emails = null;
				int[] emailTypes = null;
				String[] addresses = null;
				int[] addressTypes = null;

				String id = String
						.valueOf(currentCursor.getLong(currentCursor
								.getColumnIndex(ContactsContract.Contacts._ID)));
				String name = currentCursor
						.getString(currentCursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// The id comes from the provider's numeric _ID column, so it can be concatenated
				// into the selection directly.
				Cursor phoneCur = cr
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] { Phone.NUMBER, Phone.TYPE },
								Phone.CONTACT_ID + " = " + id, null, null);
				int nbPhones = phoneCur.getCount();
				if (nbPhones > 0) {
					int phoneIndex = 0;
					phoneNumbers = new String[nbPhones];
					phoneNumberTypes = new int[nbPhones];
					while (phoneCur.moveToNext()) {
						int columnIndex = phoneCur.getColumnIndex(Phone.NUMBER);
						// A missing column yields an empty string, and a missing type column
						// yields 0, which the converter maps to CONTACT_TYPE_NONE.
						phoneNumbers[phoneIndex] = (columnIndex == -1 ? ""
								: phoneCur.getString(columnIndex));
						columnIndex = phoneCur.getColumnIndex(Phone.TYPE);
						int type = columnIndex == -1 ? 0 : phoneCur
								.getInt(columnIndex);
						phoneNumberTypes[phoneIndex] = convertNumber_AndroidType2ElipsType(type);
						phoneIndex++;
					}
				}
				phoneCur.close();

				Cursor emailCur = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								new String[] { Email.DATA, Email.TYPE },
								Email.CONTACT_ID + " = " + id, null, null);
				int nbEmails = emailCur.getCount();
				if (nbEmails > 0) {
					int emailIndex = 0;
					emails = new String[nbEmails];
					emailTypes = new int[nbEmails];
					while (emailCur.moveToNext()) {
						int columnIndex = emailCur.getColumnIndex(Email.DATA);
						emails[emailIndex] = (columnIndex == -1 ? ""
								: emailCur.getString(columnIndex));
						columnIndex = emailCur.getColumnIndex(Email.TYPE);
						int type = columnIndex == -1 ? 0 : emailCur
								.getInt(columnIndex);
						// Email types go through the address converter, so only home (1) and work
						// (2) keep their meaning, and every other email type becomes
						// CONTACT_TYPE_NONE.
						emailTypes[emailIndex] = convertAddress_AndroidType2ElipsType(type);
						emailIndex++;
					}
				}
				emailCur.close();

				Cursor addrCur = cr.query(
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
						new String[] {
								StructuredPostal.FORMATTED_ADDRESS,
								StructuredPostal.TYPE }, StructuredPostal.CONTACT_ID +
								" = " + id, null, null);
				int nbAddr = addrCur.getCount();
				if (nbAddr > 0) {
					int addrIndex = 0;
					addresses = new String[nbAddr];
					addressTypes = new int[nbAddr];
					while (addrCur.moveToNext()) {
						int columnIndex = addrCur.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
						addresses[addrIndex] = (columnIndex == -1 ? "" : addrCur.getString(columnIndex));
						columnIndex = addrCur.getColumnIndex(StructuredPostal.TYPE);
						int type = columnIndex == -1 ? 0 : addrCur.getInt(columnIndex);
						addressTypes[addrIndex] = convertAddress_AndroidType2ElipsType(type);
						addrIndex++;
					}
				}
				addrCur.close();

				// Called once per contact, synchronously on the caller's thread, before the next
				// row is read.
				ElipsPort.getInstance()
						.addressBookEntryFoundCallback(nb, id, name,
								phoneNumbers, phoneNumberTypes, emails,
								emailTypes, addresses, addressTypes, userData1,
								userData2, userData3);
			}
		}
		currentCursor.close();
		return nb;
	}

	public int AddressBookDeleteContact(String id) {
		// The contact id is appended to the Contacts URI, and the provider's count of deleted rows
		// is returned, which is 0 when nothing matched.
		return cr.delete(Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_URI, id), null, null);
	}
	
	/**
	 * Works only inside the batch built by AddressBookAddContact, because the back reference to
	 * index 0 assumes the raw-contact insert sits there. A null array adds nothing.
	 */
	private void setAddressBookContactPhoneNumbers(ArrayList<ContentProviderOperation> ops,
			String[] phoneNumbers, int[] phoneNumberTypes) {
		if (phoneNumbers != null) {
			for (int i = 0; i < phoneNumbers.length; i++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								0)
						.withValue(
								Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, phoneNumbers[i])
						.withValue(
								Phone.TYPE,
								convertNumber_ElipsType2AndroidType(phoneNumberTypes[i])).build());
			}
		}
	}

	/**
	 * Uses the explicit raw contact id, so it is used for updates, after the delete of the old
	 * rows.
	 */
	private void updateAddressBookContactPhoneNumbers(
			ArrayList<ContentProviderOperation> ops, String id,
			String[] phoneNumbers, int[] phoneNumberTypes) {
		if (phoneNumbers != null) {
			for (int i = 0; i < phoneNumbers.length; i++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Phone.RAW_CONTACT_ID, id)
						.withValue(Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, phoneNumbers[i])
						.withValue(
								Phone.TYPE,
								convertNumber_ElipsType2AndroidType(phoneNumberTypes[i])).build());
			}
		}
	}

	/**
	 * Like the phone helper, this relies on the back reference to index 0 and on emailTypes being
	 * at least as long as emails.
	 */
	private void setAddressBookContactEmails(ArrayList<ContentProviderOperation> ops,
			String[] emails, int[] emailTypes) {
		if (emails != null) {
			for (int i = 0; i < emails.length; i++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Email.RAW_CONTACT_ID,
								0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA, emails[i])
						.withValue(
								Email.TYPE,
								convertAddress_ElipsType2AndroidType(emailTypes[i])).build());
			}
		}
	}

	private void updateAddressBookContactEmails(ArrayList<ContentProviderOperation> ops,
			String id, String[] emails, int[] emailTypes) {
		if (emails != null) {
			for (int i = 0; i < emails.length; i++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Email.RAW_CONTACT_ID, id)
						.withValue(ContactsContract.Data.MIMETYPE,
								Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA, emails[i])
						.withValue(
								Email.TYPE,
								convertAddress_ElipsType2AndroidType(emailTypes[i])).build());
			}
		}
	}

	/**
	 * Only the formatted address is written; no structured street or city fields are set.
	 */
	private void setAddressBookContactAddresses(ArrayList<ContentProviderOperation> ops,
			String[] addresses, int[] addressTypes) {
		if (addresses != null) {
			for (int i = 0; i < addresses.length; i++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(
								StructuredPostal.FORMATTED_ADDRESS, addresses[i])
						.withValue(
								StructuredPostal.TYPE,
								convertAddress_ElipsType2AndroidType(addressTypes[i])).build());
			}
		}
	}

	private void updateAddressBookContactAddresses(ArrayList<ContentProviderOperation> ops, String id,
			String[] addresses, int[] addressTypes) {
		if (addresses != null) {
			for (int i = 0; i < addresses.length; i++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(StructuredPostal.RAW_CONTACT_ID, id)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(
								StructuredPostal.FORMATTED_ADDRESS, addresses[i])
						.withValue(
								StructuredPostal.TYPE,
								convertAddress_ElipsType2AndroidType(addressTypes[i])).build());
			}
		}
	}

	/**
	 * Elips is using home and work
	 */
	public static int convertNumber_ElipsType2AndroidType(int elipsType) {
		// Both cell codes map to TYPE_MOBILE, and unknown codes, including CONTACT_TYPE_NONE, map
		// to TYPE_OTHER.
		int returnedType;
		switch (elipsType) {
		case CONTACT_TYPE_HOME:
			returnedType = Phone.TYPE_HOME;
			break;
		case CONTACT_TYPE_WORK:
			returnedType = Phone.TYPE_WORK;
			break;
		case CONTACT_TYPE_FAX_HOME:
			returnedType = Phone.TYPE_FAX_HOME;
			break;
		case CONTACT_TYPE_FAX_WORK:
			returnedType = Phone.TYPE_FAX_WORK;
			break;
		case CONTACT_TYPE_CELL_HOME:
		case CONTACT_TYPE_CELL_WORK:
			returnedType = Phone.TYPE_MOBILE;
			break;
		default:
			returnedType = Phone.TYPE_OTHER;
		}
		return returnedType;
	}

	/**
	 * Android has many more Contact Types
	 */
	public static int convertNumber_AndroidType2ElipsType(int androidType) {
		// TYPE_MOBILE maps back to CONTACT_TYPE_CELL_HOME, so a number written as CELL_WORK (6)
		// reads back as CELL_HOME (5). All unlisted Android types give CONTACT_TYPE_NONE.
		int returnedType;
		switch (androidType) {
		case Phone.TYPE_HOME:
			returnedType = CONTACT_TYPE_HOME;
			break;
		case Phone.TYPE_WORK:
			returnedType = CONTACT_TYPE_WORK;
			break;
		case Phone.TYPE_FAX_HOME:
			returnedType = CONTACT_TYPE_FAX_HOME;
			break;
		case Phone.TYPE_FAX_WORK:
			returnedType = CONTACT_TYPE_FAX_WORK;
			break;
		case Phone.TYPE_MOBILE:
			returnedType = CONTACT_TYPE_CELL_HOME;
			break;
		default:
			returnedType = CONTACT_TYPE_NONE;
		}
		return returnedType;
	}

	/**
	 * Elips is using home and work
	 */
	public static int convertAddress_ElipsType2AndroidType(int elipsType) {
		// Fax and cell codes have no postal equivalent and fall to TYPE_OTHER.
		int returnedType;
		switch (elipsType) {
		case CONTACT_TYPE_HOME:
			returnedType = StructuredPostal.TYPE_HOME;
			break;
		case CONTACT_TYPE_WORK:
			returnedType = StructuredPostal.TYPE_WORK;
			break;
		default:
			returnedType = StructuredPostal.TYPE_OTHER;
		}
		return returnedType;
	}

	/**
	 * Android has many more Contact Types
	 */
	public static int convertAddress_AndroidType2ElipsType(int androidType) {
		// Any type other than home or work, including TYPE_OTHER, comes back as CONTACT_TYPE_NONE.
		int returnedType;
		switch (androidType) {
		case StructuredPostal.TYPE_HOME:
			returnedType = CONTACT_TYPE_HOME;
			break;
		case StructuredPostal.TYPE_WORK:
			returnedType = CONTACT_TYPE_WORK;
			break;
		default:
			returnedType = CONTACT_TYPE_NONE;
		}
		return returnedType;
	}
}
