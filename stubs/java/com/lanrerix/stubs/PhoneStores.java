/*
 * Stand-in for the phone's call log, contacts and SMS stores, which Robolectric lacks (its resolver
 * answers null for them). Registered by the tests and the start class through register().
 *
 * One class serves all three authorities: each instance keeps its own in-memory SQLite database
 * with all three tables and picks the table from the uri. Only what Lanrerix uses is served:
 *   content://call_log/calls[/#]                 table calls  (_id, number, name, date, duration, type, new)
 *   content://com.android.contacts/data/phones[/#] table phones (_id, contact_id, display_name, data1)
 *   content://sms[/#], content://sms/inbox[/#]   table sms    (_id, address, body, date, type)
 * A numeric last path segment selects that _id; sms/inbox only sees, and inserts, type 1 (inbox).
 */
package com.lanrerix.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

public class PhoneStores extends ContentProvider {
	public static final String CALL_LOG = "call_log";
	public static final String CONTACTS = ContactsContract.AUTHORITY;
	public static final String SMS = "sms";

	private SQLiteOpenHelper helper;

	/** Registers a fresh, empty provider for each of the three authorities in the current test. */
	public static void register() {
		for (String authority : new String[] { CALL_LOG, CONTACTS, SMS })
			Robolectric.setupContentProvider(PhoneStores.class, authority);
	}

	/** Adds a contact with one number; returns its contact_id. */
	public static long addContact(ContentResolver cr, String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		return ContentUris.parseId(cr.insert(Phone.CONTENT_URI, v)); // contact_id defaults to _id
	}

	/** Adds a call-log row (type is a CallLog.Calls *_TYPE, date in ms); returns its uri. */
	public static Uri addCall(ContentResolver cr, String number, String name, int type, long date) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.CACHED_NAME, name);
		v.put(Calls.TYPE, type);
		v.put(Calls.DATE, date);
		v.put(Calls.DURATION, 0);
		v.put(Calls.NEW, type == Calls.MISSED_TYPE ? 1 : 0);
		return cr.insert(Calls.CONTENT_URI, v);
	}

	/** Adds a received SMS dated now to the inbox; returns its uri (content://sms/inbox/ID). */
	public static Uri addSms(ContentResolver cr, String address, String body) {
		ContentValues v = new ContentValues();
		v.put(Sms.ADDRESS, address);
		v.put(Sms.BODY, body);
		return cr.insert(Sms.Inbox.CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) { // null name: in memory
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Calls.NUMBER + " TEXT, " + Calls.CACHED_NAME + " TEXT, " + Calls.DATE + " INTEGER, "
						+ Calls.DURATION + " INTEGER, " + Calls.TYPE + " INTEGER, " + Calls.NEW + " INTEGER)");
				db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Phone.CONTACT_ID + " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
				db.execSQL("CREATE TABLE sms (" + Sms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Sms.ADDRESS + " TEXT, " + Sms.BODY + " TEXT, " + Sms.DATE + " INTEGER, " + Sms.TYPE + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int from, int to) {
			}
		};
		return true;
	}

	/** The table behind a uri; IllegalArgumentException for one the app does not use. */
	private static String table(Uri uri) {
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0);
		String authority = String.valueOf(uri.getAuthority());
		if (authority.equals(CALL_LOG) && first.equals("calls"))
			return "calls";
		if (authority.equals(CONTACTS) && first.equals("data") && p.size() > 1 && p.get(1).equals("phones"))
			return "phones";
		if (authority.equals(SMS) && (p.isEmpty() || first.equals("inbox") || isId(first)))
			return "sms";
		throw new IllegalArgumentException("PhoneStores does not serve " + uri);
	}

	private static boolean isId(String segment) {
		return segment != null && segment.matches("\\d+");
	}

	private static boolean isInbox(Uri uri) {
		return SMS.equals(uri.getAuthority()) && uri.getPathSegments().contains("inbox");
	}

	/** The caller's selection narrowed by the uri's _id and, for sms/inbox, by the inbox type. */
	private static String where(Uri uri, String selection) {
		String w = TextUtils.isEmpty(selection) ? "" : "(" + selection + ")";
		if (isId(uri.getLastPathSegment()))
			w += (w.isEmpty() ? "" : " AND ") + BaseColumns._ID + " = " + uri.getLastPathSegment();
		if (isInbox(uri))
			w += (w.isEmpty() ? "" : " AND ") + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_INBOX;
		return w.isEmpty() ? null : w;
	}

	private void notify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String table = table(uri);
		if (TextUtils.isEmpty(sort) && !table.equals("phones"))
			sort = "date DESC"; // Calls.DEFAULT_SORT_ORDER, and the SMS store's default
		Cursor c = helper.getReadableDatabase().query(table, projection, where(uri, selection), args, null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		// Only date, and for the inbox the type, are filled in; the platform's SMS store also
		// assigns a thread_id.
		if (table.equals("sms") && !v.containsKey(Sms.DATE))
			v.put(Sms.DATE, System.currentTimeMillis());
		if (isInbox(uri) && !v.containsKey(Sms.TYPE))
			v.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, BaseColumns._ID, v);
		if (id < 0)
			return null;
		if (table.equals("phones") && !v.containsKey(Phone.CONTACT_ID))
			db.execSQL("UPDATE phones SET contact_id = _id WHERE _id = " + id); // one number per contact
		notify(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args);
		if (n > 0)
			notify(uri);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args);
		if (n > 0)
			notify(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every uri, where the platform's providers name a MIME type.
		return null;
	}
}
