/*
 * Stand-in for Android's contacts provider (a system app the host does not bring): the raw
 * contacts, data rows and the contacts and phones views the app reads and writes, kept in SQLite.
 * The host registers it under ContactsContract.AUTHORITY.
 */
package com.calbevex.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Keeps its tables in an in-memory SQLite database and notifies no observers. So contacts are lost
 * when the process ends, and nothing watching a contacts URI hears of changes. Android's provider
 * keeps its data and notifies.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String DATA_VIEW = "(SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
			+ " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, (SELECT n.data1 FROM data n"
			+ " WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + NAME + "') AS display_name"
			+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id)";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	/** The table or view a URI names, with the extra condition of its path. */
	private String[] target(Uri uri) {
		String path = uri.getPath();
		if (path.startsWith("/raw_contacts")) return new String[] { "raw_contacts", null };
		if (path.startsWith("/data/phones")) return new String[] { DATA_VIEW, "mimetype = '" + PHONE + "'" };
		if (path.startsWith("/data")) return new String[] { DATA_VIEW, null };
		String contacts = "(SELECT DISTINCT contact_id AS _id, display_name FROM " + DATA_VIEW + ")";
		return new String[] { contacts, path.matches("/contacts/\\d+") ? "_id = " + ContentUris.parseId(uri) : null };
	}

	private static String where(String extra, String selection) {
		if (extra == null) return selection;
		return selection == null ? extra : extra + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] t = target(uri);
		return db.query(t[0], projection, where(t[1], selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().startsWith("/raw_contacts")) {
			// The given values are ignored, and each raw contact becomes its own contact. Android
			// stores the account columns and joins raw contacts into contacts.
			long id = db.insert("raw_contacts", "contact_id", new ContentValues());
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
			return ContentUris.withAppendedId(uri, id);
		}
		return ContentUris.withAppendedId(uri, db.insert("data", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] t = target(uri);
		return db.update("data", values, "_id IN (SELECT _id FROM " + t[0] + " WHERE " + where(t[1], selection == null ? "1" : selection) + ")", args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		if (uri.getPath().startsWith("/contacts")) {
			String[] id = { String.valueOf(ContentUris.parseId(uri)) };
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
			return db.delete("raw_contacts", "contact_id = ?", id);
		}
		String[] t = target(uri);
		return db.delete("data", "_id IN (SELECT _id FROM " + t[0] + " WHERE " + where(t[1], selection == null ? "1" : selection) + ")", args);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where Android returns a MIME type for each contacts URI.
		return null;
	}
}
