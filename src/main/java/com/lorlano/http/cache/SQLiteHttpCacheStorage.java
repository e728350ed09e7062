/*
 * Stores HTTP cache entries in a single SQLite table keyed by URI, each row holding the entry
 * serialized to a byte blob by the supplied serializer. Every operation gets the database through
 * db(), which opens or creates the file at the given path on first use, and converts entries with
 * toData and fromData. updateEntry reads the current entry, passes it to a callback, and then
 * inserts or updates the row with the callback's result.
 */
package com.lorlano.http.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlano.httpclient.client.cache.HttpCacheEntry;
import com.lorlano.httpclient.client.cache.HttpCacheEntrySerializationException;
import com.lorlano.httpclient.client.cache.HttpCacheEntrySerializer;
import com.lorlano.httpclient.client.cache.HttpCacheStorage;
import com.lorlano.httpclient.client.cache.HttpCacheUpdateCallback;
import com.lorlano.httpclient.client.cache.HttpCacheUpdateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Allows storing of {@link HttpCacheEntry} to SQLite.
 */
public class SQLiteHttpCacheStorage implements HttpCacheStorage {

    private static final String TABLE = "entries";

    /**
     * uri is the primary key, so each key has at most one row, which lets putEntry's INSERT OR
     * REPLACE overwrite an existing entry.
     */
    private static final String CREATE_TABLE_STATEMENT =
            "CREATE TABLE IF NOT EXISTS " + TABLE + "(uri TEXT PRIMARY KEY, data BLOB)";

    private final HttpCacheEntrySerializer mSerializer;

    private final SQLiteOpenHelper mOpenHelper;

    /**
     * @param context the {@link Context} used to open the database.
     * @param path the path to the database (will be created if it doesn't exist).
     * @param serializer serializer for {@link HttpCacheEntry} instances.
     */
    public SQLiteHttpCacheStorage(Context context,
                                  final String path,
                                  HttpCacheEntrySerializer serializer) {

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        if (serializer == null) {
            throw new IllegalArgumentException("serializer cannot be null");
        }

        mSerializer = serializer;

        // The wrapper opens the name it is given as a plain file. When the helper opens its
        // database through this context, the caller's path is therefore used as given instead of
        // being treated as a bare database name.
        final Context wrappedContext = new ContextWrapper(context) {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                return SQLiteDatabase.openOrCreateDatabase(new File(name), factory);
            }
        };

        // Schema version 1 with a null cursor factory. onCreate builds the table the first time
        // the file is opened, and onUpgrade does nothing because the version never changes.
        mOpenHelper = new SQLiteOpenHelper(wrappedContext, path, null, 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE_STATEMENT);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Not used.
            }

        };

    }

    @Override
    public HttpCacheEntry getEntry(String key) throws IOException {
        final Cursor cursor = db().query(TABLE, null, "uri = ?", new String[]{key}, null, null, null);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            // The query selects all columns, so index 0 is uri and index 1 is data, following the
            // table's declared order.
            final byte[] data = cursor.getBlob(1);
            return fromData(data);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void putEntry(String key, HttpCacheEntry value) throws IOException {
        db().execSQL("INSERT OR REPLACE INTO " + TABLE + " VALUES (?, ?)", new Object[] { key, toData(value) });
    }

    @Override
    public void removeEntry(String key) throws IOException {
        db().delete(TABLE, "uri = ?", new String[] { key });
    }

    @Override
    public void updateEntry(String key, HttpCacheUpdateCallback callback) throws IOException, HttpCacheUpdateException {
        final Cursor cursor = db().query(TABLE, null, "uri = ?", new String[]{key}, null, null, null);
        HttpCacheEntry existingEntry = null;
        try {
            if (cursor.moveToFirst()) {
                final byte[] data = cursor.getBlob(1);
                existingEntry = fromData(data);
            }
        } finally {
            cursor.close();
        }

        // The callback receives null when no row exists for the key.
        HttpCacheEntry updateEntry = callback.update(existingEntry);

        if (existingEntry == null) {
            putEntry(key, updateEntry);
        } else {
            byte[] data = toData(updateEntry);
            ContentValues values = new ContentValues();
            values.put("data", data);

            int rowsAffected = db().update(TABLE, values, "uri = ?", new String[]{key});

            // Zero affected rows means the row disappeared between the read above and this update,
            // for example because another caller removed it; this is reported as an update
            // failure.
            if (rowsAffected <= 0) {
                throw new HttpCacheUpdateException("Failed to update " + key);
            }
        }
    }

    private byte[] toData(HttpCacheEntry entry) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        mSerializer.writeTo(entry, bos);
        // The serializer closes the ByteArrayOutputStream, which has no effect on it, so
        // toByteArray still returns the written bytes.
        return bos.toByteArray();
    }

    private HttpCacheEntry fromData(byte[] bytes) throws IOException {
        return mSerializer.readFrom(new ByteArrayInputStream(bytes));
    }

    private SQLiteDatabase db() throws IOException {
        try {
            return mOpenHelper.getWritableDatabase();
        } catch (Exception e) {
            throw new HttpCacheEntrySerializationException("Error obtaining writable database", e);
        }
    }
}
