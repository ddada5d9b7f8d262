/*
 * Opens the app's SQLite file through one shared helper and exposes the address history table
 * through its DAO. getInstance builds the provider with the application object as context.
 * Database creates the table when the file is first made. AddressDao reads and writes rows through
 * the helper's readable or writable connection, which SQLiteOpenHelper opens on first use. Rows
 * are told apart by the address hash, which the table declares UNIQUE.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;

/**
 * Локальная база данных приложения (SQLite). Пока в ней одна таблица — история адресов.
 */
public class DatabaseProvider {

    private static DatabaseProvider instance;

    /**
     * One helper per process, since the provider is a singleton; every DAO call goes through it.
     */
    private final Database database;

    private DatabaseProvider(Context context) {
        database = new Database(context);
    }

    public static synchronized DatabaseProvider getInstance() {
        if (instance == null) {
            // The application object outlives activities, so the helper keeps no activity alive.
            instance = new DatabaseProvider(TaxophoneApplication.getInstance());
        }
        return instance;
    }

    public Database getDatabase() {
        return database;
    }

    public static class Database extends SQLiteOpenHelper {

        private final AddressDao addressDao = new AddressDao(this);

        Database(Context context) {
            // File name and schema version 1; onCreate runs only when this file does not exist
            // yet, and raising the version would make the helper call onUpgrade.
            super(context, "taxophone.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // hash is UNIQUE, so the replace-on-conflict insert in insertAll keeps at most one row
            // per hash; last_used holds milliseconds since the epoch or NULL.
            db.execSQL("CREATE TABLE recent_address (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, address TEXT,"
                    + " city TEXT, note TEXT, latitude REAL, longitude REAL, usage_count INTEGER, last_used INTEGER,"
                    + " hash TEXT UNIQUE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public AddressDao addressDao() {
            return addressDao;
        }
    }

    /**
     * Записи истории адресов. Запись с тем же хешем (название + адрес) заменяет прежнюю.
     */
    public static class AddressDao {

        private static final String TABLE = "recent_address";

        private final Database database;

        AddressDao(Database database) {
            this.database = database;
        }

        /** Удаляет запись с хешем этого адреса. */
        public void write(RecentAddress address) {
            database.getWritableDatabase().delete(TABLE, "hash = ?", new String[]{address.getHash()});
        }

        public List<RecentAddress> getAll() {
            return query(null, null);
        }

        public void insertAll(RecentAddress[] addresses) {
            // Each address is inserted on its own with no enclosing transaction, so if one insert
            // throws, the rows before it stay written.
            SQLiteDatabase db = database.getWritableDatabase();
            for (RecentAddress address : addresses) {
                ContentValues values = new ContentValues();
                values.put("title", address.getTitle());
                values.put("address", address.getAddress());
                values.put("city", address.getCity());
                values.put("note", address.getNote());
                values.put("latitude", address.getLatitude());
                values.put("longitude", address.getLongitude());
                values.put("usage_count", address.getUsageCount());
                // A missing last-use date is stored as NULL rather than a number, and query turns
                // NULL back into null.
                values.put("last_used", address.getLastUsed() != null ? address.getLastUsed().getTime() : null);
                values.put("hash", address.getHash());
                // CONFLICT_REPLACE deletes the row holding the same hash and inserts the new one,
                // so the replaced address gets a new id; SQLite treats NULLs in a UNIQUE column as
                // distinct, so a null hash never replaces anything.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        /** Запись с данным хешем или null. */
        public RecentAddress findByHash(String hash) {
            // hash is UNIQUE, so at most one row can match.
            List<RecentAddress> found = query("hash = ?", new String[]{hash});
            return found.isEmpty() ? null : found.get(0);
        }

        private List<RecentAddress> query(String selection, String[] selectionArgs) {
            List<RecentAddress> result = new ArrayList<>();
            // A null selection reads every row; try-with-resources closes the cursor even when a
            // column lookup throws.
            try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, selection, selectionArgs,
                    null, null, null)) {
                while (cursor.moveToNext()) {
                    RecentAddress address = new RecentAddress();
                    // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a
                    // column.
                    address.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                    address.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    address.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
                    address.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
                    address.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                    address.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                    address.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                    address.setUsageCount(cursor.getInt(cursor.getColumnIndexOrThrow("usage_count")));
                    int lastUsed = cursor.getColumnIndexOrThrow("last_used");
                    // Checking isNull first keeps a NULL column as a null date instead of reading
                    // it as a number.
                    address.setLastUsed(cursor.isNull(lastUsed) ? null : new Date(cursor.getLong(lastUsed)));
                    address.setHash(cursor.getString(cursor.getColumnIndexOrThrow("hash")));
                    result.add(address);
                }
            }
            return result;
        }
    }
}
