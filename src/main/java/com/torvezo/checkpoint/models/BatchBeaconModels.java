package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * Header of one upload batch of raw beacon sightings. batch_status 50 means the server confirmed
 * it.
 */
public class BatchBeaconModels implements SqliteDao {

    @Override
    public String createTable() {
        return "CREATE TABLE IF NOT EXISTS batch_beacon (id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER, batch_status INTEGER, created INTEGER, updated INTEGER);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS batch_beacon;";
    }
}
