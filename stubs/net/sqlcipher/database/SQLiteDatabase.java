/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library cannot load
 * under Robolectric): the members the app calls, handed on to the platform's
 * android.database.sqlite.SQLiteDatabase. The password is accepted and not used: no encryption.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /** Creates cursors for queries; the platform's cursors are used, so it is not called. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase _database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        _database = database;
    }

    public static void loadLibs(Context context) {
        // The platform's SQLite needs no native library of its own.
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public void beginTransaction() {
        _database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        _database.setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return _database.inTransaction();
    }

    public void endTransaction() {
        _database.endTransaction();
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        return _database.replaceOrThrow(table, nullColumnHack, initialValues);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return _database.rawQuery(sql, selectionArgs);
    }

    public void close() {
        _database.close();
    }
}
