/*
 * SQLite table of login and password rows behind an SQLiteOpenHelper; open must be called before
 * the query, insert and delete methods, since they use the database it stores, and close releases
 * it.
 */
package ralvefen.smartkitty.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The login and password kept on the device when "remember me" is ticked.
 */
public class CredentialStore {

    private static final String DATABASE_NAME = "credentials.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "credentials";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public CredentialStore(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id autoincrements, so ordering by it returns rows in the order they were saved.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT NOT NULL, password TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** Cursor over the stored rows: _id, login, password. */
    public Cursor getSavedCredentials() {
        return database.query(TABLE, new String[]{"_id", "login", "password"}, null, null, null, null, "_id");
    }

    /**
     * Adds a row on each call without replacing any; calling clearCredentials first keeps a single
     * saved pair.
     */
    public void saveCredentials(String login, String password) {
        ContentValues values = new ContentValues();
        values.put("login", login);
        values.put("password", password);
        database.insert(TABLE, null, values);
    }

    public void clearCredentials() {
        // A null where clause deletes every row.
        database.delete(TABLE, null, null);
    }
}
