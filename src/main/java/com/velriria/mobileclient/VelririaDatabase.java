/*
 * Thin wrapper over a SQLCipher database: the static factories load the native libraries and open
 * the file, and each instance method forwards to the wrapped database.
 */
package com.velriria.mobileclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The local database, opened through SQLCipher: with a key it is encrypted, without one it is a
 * plain SQLite file.
 */
public class VelririaDatabase {

    private final SQLiteDatabase _database;

    private VelririaDatabase(SQLiteDatabase database) {
        _database = database;
    }

    public static VelririaDatabase openDatabase(Context context, String path, String key,
                                                SQLiteDatabase.CursorFactory factory, int flags) {
        // The native libraries must be loaded before any open; this runs on every call.
        SQLiteDatabase.loadLibs(context);
        return new VelririaDatabase(SQLiteDatabase.openDatabase(path, key, factory, flags));
    }

    public static VelririaDatabase openDatabase(Context context, String path,
                                                SQLiteDatabase.CursorFactory factory, int flags) {
        return openDatabase(context, path, "", factory, flags);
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

    /**
     * Commits only if setTransactionSuccessful was called after beginTransaction, otherwise rolls
     * back, so the three calls must come in that order.
     */
    public void endTransaction() {
        _database.endTransaction();
    }

    /**
     * Returns the new row id; a row that conflicts on a unique key is replaced, and an error
     * throws SQLException instead of returning -1.
     */
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return _database.replaceOrThrow(table, nullColumnHack, values);
    }

    /**
     * The caller must close the returned cursor.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return _database.rawQuery(sql, selectionArgs);
    }

    public void close() {
        _database.close();
    }
}
