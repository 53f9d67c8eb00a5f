/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), written from the app's calls. It keeps
 * contacts, raw contacts, data rows and groups in an in-memory SQLite database and answers only the URIs the app and the
 * framework helpers it uses (getContactLookupUri, getLookupUri, lookupContact) reach. Register it with
 * Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts").
 */
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsStandInProvider extends ContentProvider
{
	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_LOOKUP = 3;
	private static final int CONTACTS_LOOKUP_ID = 4;
	private static final int RAW_CONTACTS = 5;
	private static final int RAW_CONTACTS_ID = 6;
	private static final int RAW_CONTACTS_ID_DATA = 7;
	private static final int RAW_CONTACT_ENTITIES = 8;
	private static final int DATA = 9;
	private static final int DATA_ID = 10;
	private static final int GROUPS = 11;
	private static final int GROUPS_ID = 12;
	private static final int AGGREGATION_EXCEPTIONS = 13;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		String authority = ContactsContract.AUTHORITY;
		MATCHER.addURI(authority, "contacts", CONTACTS);
		MATCHER.addURI(authority, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(authority, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(authority, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(authority, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
		MATCHER.addURI(authority, "raw_contact_entities", RAW_CONTACT_ENTITIES);
		MATCHER.addURI(authority, "data", DATA);
		MATCHER.addURI(authority, "data/#", DATA_ID);
		MATCHER.addURI(authority, "groups", GROUPS);
		MATCHER.addURI(authority, "groups/#", GROUPS_ID);
		MATCHER.addURI(authority, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	/**
	 * The raw contact columns of raw_contact_entities, then its data columns (data._id is shown as data_id).
	 */
	private static final String[] RAW_COLUMNS = { "contact_id", "account_name", "account_type", "sourceid", "version", "dirty", "deleted",
		"starred" };
	private static final String[] DATA_COLUMNS = { "mimetype", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
		"data10", "data11", "data12", "data13", "data14", "data15", "data_sync1", "data_sync2", "data_sync3", "data_sync4", "is_primary",
		"is_super_primary", "data_version" };

	/**
	 * The table or view query() reads, by match code; null where the app does not query.
	 */
	private static final String[] QUERY_TABLES = { null, "contacts_view", "contacts_view", "contacts_view", "contacts_view", "raw_contacts",
		"raw_contacts", "data_view", "raw_contact_entities", null, null, "groups", "groups", null };

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		// No name: the database lives in memory, so every registered provider starts empty.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				createSchema(db);
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	/**
	 * contacts_view offers only id, lookup, display name, ringtone and voicemail columns, and
	 * takes names only from StructuredName rows; the platform provider exposes many more columns
	 * and falls back to nickname, organization, phone or email for the display name.
	 */
	private static void createSchema(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, custom_ringtone TEXT, "
			+ "send_to_voicemail INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, "
			+ "sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
			+ "starred INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL");
		for (String column : DATA_COLUMNS)
		{
			data.append(", ").append(column).append(column.startsWith("is_") || column.equals("data_version") ? " INTEGER DEFAULT 0" : " TEXT");
		}
		db.execSQL(data.append(")").toString());
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT, account_name TEXT, "
			+ "account_type TEXT, group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, "
			+ "deleted INTEGER DEFAULT 0)");

		// The display name is the first StructuredName data1 among the contact's raw contacts.
		db.execSQL("CREATE VIEW contacts_view AS SELECT _id, lookup, (SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
			+ "WHERE r.contact_id = contacts._id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY r._id, d._id LIMIT 1) "
			+ "AS display_name, custom_ringtone, send_to_voicemail FROM contacts");
		db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, c.lookup AS lookup FROM data d "
			+ "JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
		StringBuilder entities = new StringBuilder("CREATE VIEW raw_contact_entities AS SELECT r._id AS _id, r._id AS raw_contact_id");
		for (String column : RAW_COLUMNS)
		{
			entities.append(", r.").append(column).append(" AS ").append(column);
		}
		entities.append(", d._id AS data_id");
		for (String column : DATA_COLUMNS)
		{
			entities.append(", d.").append(column).append(" AS ").append(column);
		}
		db.execSQL(entities.append(" FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id").toString());
	}


	@Override
	public String getType(Uri uri)
	{
		// Data, group and lookup URIs give null here, unlike the platform provider, which reports
		// a MIME type for them.
		switch (MATCHER.match(uri))
		{
			case CONTACTS:
				return Contacts.CONTENT_TYPE;
			case CONTACTS_ID:
				return Contacts.CONTENT_ITEM_TYPE;
			case RAW_CONTACTS:
				return RawContacts.CONTENT_TYPE;
			case RAW_CONTACTS_ID:
				return RawContacts.CONTENT_ITEM_TYPE;
			default:
				return null;
		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int match = MATCHER.match(uri);
		// Querying data, data/# or aggregation_exceptions throws here, whereas the platform
		// contacts provider answers them.
		if (match == UriMatcher.NO_MATCH || QUERY_TABLES[match] == null)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String id = rowId(db, match, uri);
		if (id != null)
		{
			selection = whereId(match == RAW_CONTACTS_ID_DATA ? "raw_contact_id" : "_id", selection);
			selectionArgs = argsWithId(id, selectionArgs);
		}
		if (match == RAW_CONTACT_ENTITIES && sortOrder == null)
		{
			sortOrder = "raw_contact_id, data_id";
		}
		return db.query(QUERY_TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (MATCHER.match(uri))
		{
			case RAW_CONTACTS:
			{
				// Every new raw contact starts in a contact of its own.
				ContentValues row = new ContentValues(values);
				// The platform provider may join a new raw contact to an existing contact with a
				// matching name; this stub never aggregates by itself, only through aggregation
				// exceptions.
				row.put("contact_id", newContact(db));
				return ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, row));
			}
			case DATA:
			{
				long id = db.insertOrThrow("data", null, values);
				bumpVersion(db, values.getAsString(Data.RAW_CONTACT_ID));
				return ContentUris.withAppendedId(Data.CONTENT_URI, id);
			}
			case GROUPS:
				return ContentUris.withAppendedId(Groups.CONTENT_URI, db.insertOrThrow("groups", null, values));
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = MATCHER.match(uri);
		String id = rowId(db, match, uri);
		if (id != null)
		{
			selection = whereId("_id", selection);
			selectionArgs = argsWithId(id, selectionArgs);
		}
		switch (match)
		{
			case CONTACTS_ID:
			case CONTACTS_LOOKUP:
			case CONTACTS_LOOKUP_ID:
				return db.update("contacts", values, selection, selectionArgs);
			case RAW_CONTACTS:
			case RAW_CONTACTS_ID:
				return write(db, "raw_contacts", values, selection, selectionArgs);
			case DATA:
			case DATA_ID:
				return write(db, "data", values, selection, selectionArgs);
			case GROUPS:
			case GROUPS_ID:
				return db.update("groups", values, selection, selectionArgs);
			case AGGREGATION_EXCEPTIONS:
				aggregate(db, values);
				return 1;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = MATCHER.match(uri);
		// Deleting contacts or groups throws here, though the platform provider allows both.
		if (match != RAW_CONTACTS && match != RAW_CONTACTS_ID && match != DATA && match != DATA_ID)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String id = rowId(db, match, uri);
		if (id != null)
		{
			selection = whereId("_id", selection);
			selectionArgs = argsWithId(id, selectionArgs);
		}
		return write(db, match == DATA || match == DATA_ID ? "data" : "raw_contacts", null, selection, selectionArgs);
	}


	/**
	 * A batch is all or nothing: a failing operation (such as a version assert) undoes the ones before it.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	/**
	 * Updates (values not null) or deletes the matching rows of raw_contacts or data. Each raw contact written to, or
	 * owning a data row written to, gets a new version. Deleting a raw contact deletes its data and any contact left
	 * empty.
	 */
	private static int write(SQLiteDatabase db, String table, ContentValues values, String selection, String[] selectionArgs)
	{
		boolean raw = table.equals("raw_contacts");
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = db.query(table, new String[] { "_id", raw ? "_id" : "raw_contact_id" }, selection, selectionArgs, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				rows.add(new String[] { c.getString(0), c.getString(1) });
			}
		}
		finally
		{
			c.close();
		}
		for (String[] row : rows)
		{
			String[] id = { row[0] };
			if (values == null)
			{
				if (raw)
				{
					db.delete("data", "raw_contact_id = ?", id);
				}
				// Raw contacts are removed at once here; the platform provider, unless the caller
				// is a sync adapter, only marks a raw contact deleted and leaves its removal to
				// the sync adapter.
				db.delete(table, "_id = ?", id);
			}
			else if (values.size() > 0)
			{
				db.update(table, values, "_id = ?", id);
			}
			bumpVersion(db, row[1]);
		}
		if (values == null && raw)
		{
			deleteEmptyContacts(db);
		}
		return rows.size();
	}


	/**
	 * Keep together puts raw contact 2 into raw contact 1's contact; keep separate gives raw contact 2 a new contact
	 * when both share one.
	 */
	private static void aggregate(SQLiteDatabase db, ContentValues values)
	{
		String[] raw2 = { values.getAsString(AggregationExceptions.RAW_CONTACT_ID2) };
		long contact1 = queryLong(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?",
			new String[] { values.getAsString(AggregationExceptions.RAW_CONTACT_ID1) });
		long contact2 = queryLong(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", raw2);
		int type = values.getAsInteger(AggregationExceptions.TYPE);
		if (contact1 == -1 || contact2 == -1)
		{
			return;
		}
		ContentValues move = new ContentValues();
		if (type == AggregationExceptions.TYPE_KEEP_TOGETHER && contact1 != contact2)
		{
			move.put("contact_id", contact1);
		}
		else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE && contact1 == contact2)
		{
			move.put("contact_id", newContact(db));
		}
		if (move.size() > 0)
		{
			db.update("raw_contacts", move, "_id = ?", raw2);
			deleteEmptyContacts(db);
		}
	}


	/**
	 * The row a URI names, or null for a whole table. Lookup URIs give their contact's id (-1 if none): the key wins,
	 * the id in the URI is the fallback.
	 */
	private static String rowId(SQLiteDatabase db, int match, Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		switch (match)
		{
			case CONTACTS_ID:
			case RAW_CONTACTS_ID:
			case RAW_CONTACTS_ID_DATA:
			case DATA_ID:
			case GROUPS_ID:
				return segments.get(1);
			case CONTACTS_LOOKUP:
			case CONTACTS_LOOKUP_ID:
				long id = queryLong(db, "SELECT _id FROM contacts WHERE lookup = ?", new String[] { segments.get(2) });
				return id == -1 && match == CONTACTS_LOOKUP_ID ? segments.get(3) : Long.toString(id);
			default:
				return null;
		}
	}


	private static long newContact(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		// The lookup key here is a random UUID fixed when the contact is made; the platform
		// provider builds lookup keys from its raw contacts and can still resolve them after
		// contacts are joined or split.
		values.put("lookup", UUID.randomUUID().toString());
		return db.insertOrThrow("contacts", null, values);
	}


	private static void bumpVersion(SQLiteDatabase db, String rawContactId)
	{
		// The caller_is_syncadapter parameter is ignored, so every change marks the raw contact
		// dirty; the platform provider leaves dirty alone for sync adapter calls.
		db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = ?", new Object[] { rawContactId });
	}


	private static void deleteEmptyContacts(SQLiteDatabase db)
	{
		db.execSQL("DELETE FROM contacts WHERE NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = contacts._id)");
	}


	private static long queryLong(SQLiteDatabase db, String sql, String[] args)
	{
		Cursor c = db.rawQuery(sql, args);
		try
		{
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		}
		finally
		{
			c.close();
		}
	}


	private static String whereId(String idColumn, String selection)
	{
		return idColumn + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}


	private static String[] argsWithId(String id, String[] selectionArgs)
	{
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = id;
		if (count > 0)
		{
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
