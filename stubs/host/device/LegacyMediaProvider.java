package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Stand-in for the media store of the devices the app targets (SDK 17), the device's part: an
 * image row is inserted with its file path in _data, found by it, and deleting the row deletes
 * the file. Robolectric's own media provider follows later SDKs and refuses _data.
 */
public class LegacyMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the stand-in under the media store's authority. */
    public static void install() {
        Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                + " date_modified INTEGER, _size INTEGER, title TEXT, _display_name TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so an item uri returns every matching row, unlike the media store,
        // which limits the query to that id.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] id = {String.valueOf(ContentUris.parseId(uri))};
        try (Cursor row = db.query("images", new String[] {"_data"}, "_id = ?", id, null, null, null)) {
            if (row.moveToFirst()) {
                new File(row.getString(0)).delete();
            }
        }
        return db.delete("images", "_id = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }
}
