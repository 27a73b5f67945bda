/*
 * Stand-in for the platform's contacts provider, which Robolectric does not have. It does the real
 * work for the calls that ElipsContactImpl20 makes, on SQLite: raw contacts and their data rows
 * (name, phones, emails, postal addresses) are kept, queried by contact and deleted. Each raw
 * contact is its own contact, as with aggregation disabled. The host's part registers it for the
 * contacts authority with Robolectric.setupContentProvider.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, POSTALS = 5, CONTACTS = 6, CONTACT = 7;
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uris.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        uris.addURI(ContactsContract.AUTHORITY, "data", DATA);
        uris.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        uris.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        uris.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
        uris.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        uris.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // With no file name the tables are in memory and vanish with the provider; the platform
        // provider keeps contacts on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, aggregation_mode INTEGER, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
                db.execSQL("CREATE VIEW data_view AS SELECT _id, raw_contact_id, raw_contact_id AS contact_id, mimetype, data1, data2 FROM data");
                db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any URI but raw_contacts goes to the data table; the platform provider throws on URIs it
        // does not know.
        String table = (uris.match(uri) == RAW_CONTACTS) ? "raw_contacts" : "data";
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uris.match(uri) == CONTACT) {
            String[] id = { uri.getLastPathSegment() };
            db.delete("data", "raw_contact_id = ?", id);
            // Rows go at once; the platform provider, unless called as a sync adapter, only marks
            // raw contacts deleted.
            return db.delete("raw_contacts", "_id = ?", id);
        }
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String mimetype;
        switch (uris.match(uri)) {
        case CONTACTS:
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        case PHONES:
            mimetype = Phone.CONTENT_ITEM_TYPE;
            break;
        case EMAILS:
            mimetype = Email.CONTENT_ITEM_TYPE;
            break;
        case POSTALS:
            mimetype = StructuredPostal.CONTENT_ITEM_TYPE;
            break;
        default:
            return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        if (selectionArgs != null)
            System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[args.length - 1] = mimetype;
        return db.query("data_view", projection, "(" + selection + ") AND mimetype = ?", args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here; the platform provider gives each URI's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("data", values, selection, selectionArgs);
    }
}
