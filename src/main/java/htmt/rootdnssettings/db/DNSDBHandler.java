/*
 * Keeps DNS profiles as rows of one SQLite table, created on first open, in a database file at the
 * caller's path. opendb must run before the methods that read or write, since they all use the
 * handle it stores. getAllDNS fills four caller lists in parallel; addDNS, updateDNS and deleteDNS
 * turn a DNSItem into column values, and the last two match rows by the item's id.
 */
package htmt.rootdnssettings.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DNSDBHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_DNS = "dns";
	private SQLiteDatabase db;

	public DNSDBHandler(Context context, String path) {
		super(context, path, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_DNS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " name TEXT, dns1 TEXT, dns2 TEXT, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void opendb() {
		db = getWritableDatabase();
	}

	// newest first, as MainActivity puts each new profile at the front
	public int getAllDNS(List<String> names, List<String> primaries,
			List<String> secondaries, List<Long> ids) {
		// Description is not read, and "id DESC" puts the newest row first.
		Cursor cursor = db.query(TABLE_DNS, new String[] { "id", "name", "dns1", "dns2" },
				null, null, null, null, "id DESC");
		try {
			// Rows are appended after whatever the lists hold, so they must start empty for index
			// i to be row i in every list.
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
				names.add(cursor.getString(1));
				primaries.add(cursor.getString(2));
				secondaries.add(cursor.getString(3));
			}
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	public long addDNS(DNSItem item) {
		// The item's id is not written, so SQLite assigns one; this returns the new id, or -1 on
		// failure, and the item keeps -1 until setId.
		return db.insert(TABLE_DNS, null, values(item));
	}

	public int updateDNS(DNSItem item) {
		return db.update(TABLE_DNS, values(item), "id = ?", new String[] { String.valueOf(item.id) });
	}

	public boolean deleteDNS(DNSItem item) {
		return db.delete(TABLE_DNS, "id = ?", new String[] { String.valueOf(item.id) }) > 0;
	}

	private ContentValues values(DNSItem item) {
		ContentValues values = new ContentValues();
		values.put("name", item.name);
		values.put("dns1", item.dns1);
		values.put("dns2", item.dns2);
		values.put("description", item.description);
		return values;
	}
}
