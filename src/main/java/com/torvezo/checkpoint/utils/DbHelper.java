/*
 * Manages the app's SQLite database through one shared helper from getInstance. Open must run
 * before select, Query, rawQuery, insert, update, delete or Close, since all of them use the
 * handle that Open stores. On first creation the schema is built from the CREATE statements of ten
 * model objects. A version change drops all ten tables and rebuilds them empty.
 */
package com.torvezo.checkpoint.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.torvezo.checkpoint.models.BatchBeaconDetailModels;
import com.torvezo.checkpoint.models.BatchBeaconModels;
import com.torvezo.checkpoint.models.BatchDetailModels;
import com.torvezo.checkpoint.models.BatchModels;
import com.torvezo.checkpoint.models.BeaconModels;
import com.torvezo.checkpoint.models.CheckpointModels;
import com.torvezo.checkpoint.models.EventModels;
import com.torvezo.checkpoint.models.LocationModels;
import com.torvezo.checkpoint.models.ParticipantModels;
import com.torvezo.checkpoint.models.TagsBeaconModels;

public class DbHelper extends SQLiteOpenHelper {

    private static final String dbName = "torvezo_checkpoint.db";
    /**
     * Raising this number makes the next open run onUpgrade, which discards every stored row.
     */
    private static final int dbVersion = 11;
    private SQLiteDatabase mDb;
    private static DbHelper dbHelper;
    private Cursor mCursor;
    private EventModels eventModels = new EventModels();
    private BatchBeaconDetailModels batchBeaconDetail = new BatchBeaconDetailModels();
    private BatchBeaconModels batchBeacon = new BatchBeaconModels();
    private BatchDetailModels batchDetail = new BatchDetailModels();
    private BatchModels batchModels = new BatchModels();
    private BeaconModels beaconModels = new BeaconModels();
    private CheckpointModels checkpointModels = new CheckpointModels();
    private ParticipantModels participantModels = new ParticipantModels();
    private TagsBeaconModels tagsBeaconModels = new TagsBeaconModels();
    private LocationModels locationModels = new LocationModels();

    public DbHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    // instance untuk panggil dbHelper
    public static synchronized DbHelper getInstance(Context context) {

        // check dulu apakah dbHelper kosong atau tidak,
        // jika kosong maka buat instance baru
        if (dbHelper == null) {
            // Only the first call's context is kept; later calls get the same instance, whatever
            // context they pass.
            dbHelper = new DbHelper(context);
        }

        return dbHelper;
    }

    // Open the database connection.
    public void Open() {
        // The first call creates the file or runs onCreate or onUpgrade as the stored version
        // requires.
        mDb = this.getWritableDatabase();

        // API 16 and up set write-ahead logging through the helper, 11 to 15 enable it on the open
        // database, and older versions keep the default journal.
        if(Build.VERSION.SDK_INT >= 16) {
            setWriteAheadLoggingEnabled(true);
        }else

        if (Build.VERSION.SDK_INT >= 11) {
            mDb.enableWriteAheadLogging();
        }

    }

    // Closes the database connection.
    public void Close() {
        // mDb is set only by Open, so calling Close first throws a NullPointerException.
        mDb.close();
    }

    // Select berdasarkan Tabel, Fields dan Whereclause
    public Cursor select(String table, String[] fields, String whereClause, String[] whereArgs, String group, String order) {
        // No HAVING clause and no row limit are applied.
        return mDb.query(table, fields, whereClause, whereArgs, group, null, order, null);
    }

    // Untuk Query tanpa return nilai
    // Ex : "Create Table...." atau "Drop Table...."
    public void Query(String query) {
        mDb.execSQL(query);
    }

    // Untuk Query dengan return Cursor
    public Cursor rawQuery(String query, String[] whereArgs) {
        return mDb.rawQuery(query, whereArgs);
    }

    // Insert data ke table
    public long insert(String table, ContentValues contentValues) {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return mDb.insert(table, null, contentValues);
    }

    // Update data
    public long update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed, which is 0 when whereClause matches nothing.
        return mDb.update(table, contentValues, whereClause, whereArgs);
    }

    // Delete data
    public long delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(eventModels.createTable());
        db.execSQL(batchBeaconDetail.createTable());
        db.execSQL(batchBeacon.createTable());
        db.execSQL(batchDetail.createTable());
        db.execSQL(batchModels.createTable());
        db.execSQL(beaconModels.createTable());
        db.execSQL(checkpointModels.createTable());
        db.execSQL(participantModels.createTable());
        db.execSQL(tagsBeaconModels.createTable());
        db.execSQL(locationModels.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored: every upgrade drops all ten tables and rebuilds
        // them, so all local rows are lost.
        db.execSQL(eventModels.dropTable());
        db.execSQL(batchBeaconDetail.dropTable());
        db.execSQL(batchBeacon.dropTable());
        db.execSQL(batchDetail.dropTable());
        db.execSQL(batchModels.dropTable());
        db.execSQL(beaconModels.dropTable());
        db.execSQL(checkpointModels.dropTable());
        db.execSQL(participantModels.dropTable());
        db.execSQL(tagsBeaconModels.dropTable());
        db.execSQL(locationModels.dropTable());

        onCreate(db);
    }
}
