/*
 * Stand-in for com.cloudant.sync.internal.sqlite.sqlite4java.SQLiteWrapper, the SQLite back end of
 * Cloudant Sync's module cloudant-sync-datastore-javase (served by no registry). Core's
 * SQLDatabaseFactory loads it by name off Android (Robolectric runs on a plain JVM) and calls its static
 * open(File) (a null File: an in-memory database). Built on android.database.sqlite, i.e. Robolectric's
 * SQLite; only what core calls.
 */
package com.cloudant.sync.internal.sqlite.sqlite4java;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public class SQLiteWrapper extends SQLDatabase {

    private SQLiteDatabase mDb;

    private SQLiteWrapper(File file) {
        filename = file == null ? ":memory:" : file.getPath();
    }

    public static SQLiteWrapper open(File file) {
        SQLiteWrapper db = new SQLiteWrapper(file);
        db.open();
        return db;
    }

    @Override
    public void open() {
        if (mDb == null || !mDb.isOpen()) {
            mDb = SQLiteDatabase.openOrCreateDatabase(filename, null);
        }
    }

    @Override
    public void close() {
        mDb.close();
    }

    @Override
    public boolean isOpen() {
        return mDb.isOpen();
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        execSQL(sql, new Object[0]);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void compactDatabase() {
        mDb.execSQL("VACUUM");
    }

    @Override
    public int getVersion() {
        return mDb.getVersion();
    }

    @Override
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    @Override
    public void endTransaction() {
        mDb.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values(values), whereClause, whereArgs);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, ContentValues values) {
        return mDb.insert(table, null, values(values));
    }

    @Override
    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, null, values(values), conflictAlgorithm);
    }

    private static android.content.ContentValues values(ContentValues values) {
        android.content.ContentValues out = new android.content.ContentValues();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            out.putObject(e.getKey(), e.getValue());
        }
        return out;
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) throws SQLException {
        final android.database.Cursor c;
        try {
            c = mDb.rawQuery(sql, args);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return new Cursor() {
            public int getCount() { return c.getCount(); }
            public int getColumnCount() { return c.getColumnCount(); }
            public int columnType(int i) { return c.getType(i); }
            public String columnName(int i) { return c.getColumnName(i); }
            public boolean moveToFirst() { return c.moveToFirst(); }
            public String getString(int i) { return c.getString(i); }
            public int getInt(int i) { return c.getInt(i); }
            public long getLong(int i) { return c.getLong(i); }
            public float getFloat(int i) { return c.getFloat(i); }
            public byte[] getBlob(int i) { return c.getBlob(i); }
            public boolean isAfterLast() { return c.isAfterLast(); }
            public boolean moveToNext() { return c.moveToNext(); }
            public void close() { c.close(); }
            public int getColumnIndex(String name) { return c.getColumnIndex(name); }
            public int getColumnIndexOrThrow(String name) { return c.getColumnIndexOrThrow(name); }
        };
    }
}
