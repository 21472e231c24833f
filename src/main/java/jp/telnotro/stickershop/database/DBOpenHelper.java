/*
 * Creates the local SQLite schema the first time Android opens a database under the given name:
 * onCreate keeps the handed-in database in a field and then builds the stamp table through that
 * field. onUpgrade leaves existing tables unchanged when the version rises.
 */
package jp.telnotro.stickershop.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private final String TAG = DBOpenHelper.class.getSimpleName();

	private SQLiteDatabase db;

	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The field must be set before the table builder runs, because the builder executes its
		// statement through this field and not through a parameter.
		this.db = db;
		createUserStampTable();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private void createUserStampTable() {
		// Flags such as is_free, is_new, is_favorite and is_deleted are INTEGER columns, since
		// SQLite has no boolean type, and _id is assigned automatically.
		String sql = "CREATE TABLE user_stamp_table "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, stamp_id INTEGER, "
				+ "title TEXT, is_free INTEGER, thumbnail_url TEXT, date TEXT, "
				+ "maker TEXT, price TEXT, is_new INTEGER, is_copyright INTEGER, "
				+ "description TEXT, category_id INTEGER, category_name TEXT, "
				+ "pack_id INTEGER, pack_name TEXT, is_favorite INTEGER, "
				+ "file_path TEXT, is_deleted INTEGER)";
		db.execSQL(sql);
	}

	private void createUserHistoryTable() {
		String sql = "CREATE TABLE user_history_table "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "stamp_id INTEGER, " + "title TEXT, "
				+ "thumbnail_url TEXT, " + "date TEXT, " + "maker TEXT, "
				+ "price TEXT)";
		db.execSQL(sql);
	}
}
