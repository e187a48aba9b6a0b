/*
 * Gives the batch_beacon_detail table's schema and holds one beacon_id; batch_id, batch_status,
 * server_id, created and updated exist only as columns.
 */
package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * One raw beacon sighting (beacon_id) in an upload batch (batch_id).
 */
public class BatchBeaconDetailModels implements SqliteDao {

    int beacon_id;

    public int getBeacon_id() {
        return beacon_id;
    }

    public void setBeacon_id(int beacon_id) {
        this.beacon_id = beacon_id;
    }

    @Override
    public String createTable() {
        // IF NOT EXISTS leaves an existing table and its columns untouched.
        return "CREATE TABLE IF NOT EXISTS batch_beacon_detail (id INTEGER PRIMARY KEY AUTOINCREMENT, batch_id INTEGER, beacon_id INTEGER, batch_status INTEGER, server_id TEXT, created INTEGER, updated INTEGER);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS batch_beacon_detail;";
    }
}
