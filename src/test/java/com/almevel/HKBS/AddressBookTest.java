package com.almevel.HKBS;

import static com.misatec.ElipsContactInterface.CONTACT_TYPE_CELL_HOME;
import static com.misatec.ElipsContactInterface.CONTACT_TYPE_CELL_WORK;
import static com.misatec.ElipsContactInterface.CONTACT_TYPE_FAX_HOME;
import static com.misatec.ElipsContactInterface.CONTACT_TYPE_FAX_WORK;
import static com.misatec.ElipsContactInterface.CONTACT_TYPE_HOME;
import static com.misatec.ElipsContactInterface.CONTACT_TYPE_NONE;
import static com.misatec.ElipsContactInterface.CONTACT_TYPE_WORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.misatec.ElipsContactImpl20;
import com.misatec.ElipsPort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContactsProvider;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    private ElipsPort port;

    @Before
    public void setUp() throws Exception {
        StartedApp.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        port = ElipsPort.getInstance();
    }

    private String found() {
        Engine.calls.clear();
        port.AddressBookGetContacts(7, 8, 9);
        return Engine.calls.isEmpty() ? null : Engine.calls.get(Engine.calls.size() - 1);
    }

    @Test
    public void contactsAreAddedListedUpdatedAndDeleted() {
        assertEquals(1, port.AddressBookAddContact("Ann Lee", new String[] { "111", "222" }, new int[] { CONTACT_TYPE_HOME, CONTACT_TYPE_CELL_WORK },
            new String[] { "ann@example.com" }, new int[] { CONTACT_TYPE_WORK }, new String[] { "1 Main St" }, new int[] { CONTACT_TYPE_HOME }));
        assertEquals("addressBookEntryFoundCallback(1, 1, Ann Lee, [111, 222], [1, 5], [ann@example.com], [2], [1 Main St], [1], 7, 8, 9)", found());

        assertEquals(1, port.AddressBookUpdateContact("1", "Ann Smith", new String[] { "333" }, new int[] { CONTACT_TYPE_FAX_WORK }, null, null, null, null));
        assertEquals("addressBookEntryFoundCallback(1, 1, Ann Smith, [333], [4], null, null, null, null, 7, 8, 9)", found());

        assertEquals(0, port.AddressBookUpdateContact("99", "Nobody", new String[] { "0" }, new int[] { CONTACT_TYPE_HOME }, null, null, null, null));
        assertEquals("addressBookEntryFoundCallback(1, 1, Ann Smith, [333], [4], null, null, null, null, 7, 8, 9)", found());

        assertEquals(1, port.AddressBookDeleteContact("1"));
        assertEquals(null, found());
        assertEquals(0, port.AddressBookGetContacts(7, 8, 9));
        assertFalse(Engine.received("addressBookEntryFoundCallback"));
    }

    @Test
    public void typesMapBothWays() {
        int[][] numbers = { { CONTACT_TYPE_HOME, Phone.TYPE_HOME, CONTACT_TYPE_HOME }, { CONTACT_TYPE_WORK, Phone.TYPE_WORK, CONTACT_TYPE_WORK },
            { CONTACT_TYPE_FAX_HOME, Phone.TYPE_FAX_HOME, CONTACT_TYPE_FAX_HOME }, { CONTACT_TYPE_FAX_WORK, Phone.TYPE_FAX_WORK, CONTACT_TYPE_FAX_WORK },
            { CONTACT_TYPE_CELL_HOME, Phone.TYPE_MOBILE, CONTACT_TYPE_CELL_HOME }, { CONTACT_TYPE_CELL_WORK, Phone.TYPE_MOBILE, CONTACT_TYPE_CELL_HOME },
            { CONTACT_TYPE_NONE, Phone.TYPE_OTHER, CONTACT_TYPE_NONE } };
        for (int[] n : numbers) {
            assertEquals(n[1], ElipsContactImpl20.convertNumber_ElipsType2AndroidType(n[0]));
            assertEquals(n[2], ElipsContactImpl20.convertNumber_AndroidType2ElipsType(n[1]));
        }
        assertEquals(CONTACT_TYPE_NONE, ElipsContactImpl20.convertNumber_AndroidType2ElipsType(Phone.TYPE_PAGER));

        int[][] addresses = { { CONTACT_TYPE_HOME, StructuredPostal.TYPE_HOME, CONTACT_TYPE_HOME }, { CONTACT_TYPE_WORK, StructuredPostal.TYPE_WORK, CONTACT_TYPE_WORK },
            { CONTACT_TYPE_FAX_HOME, StructuredPostal.TYPE_OTHER, CONTACT_TYPE_NONE }, { CONTACT_TYPE_CELL_WORK, StructuredPostal.TYPE_OTHER, CONTACT_TYPE_NONE } };
        for (int[] a : addresses) {
            assertEquals(a[1], ElipsContactImpl20.convertAddress_ElipsType2AndroidType(a[0]));
            assertEquals(a[2], ElipsContactImpl20.convertAddress_AndroidType2ElipsType(a[1]));
        }
    }
}
