/*
 * Gives the batch_checkpoint_detail table's schema and holds one checkpoint_id; batch_id,
 * batch_status, server_id, created and updated exist only as columns.
 */
package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * One checkpoint pass (checkpoint_id) in an upload batch (batch_id).
 */
public class BatchDetailModels implements SqliteDao {

    int checkpoint_id;

    public int getCheckpoint_id() {
        return checkpoint_id;
    }

    public void setCheckpoint_id(int checkpoint_id) {
        this.checkpoint_id = checkpoint_id;
    }

    @Override
    public String createTable() {
        // IF NOT EXISTS makes a repeat call harmless but also keeps an existing table's old
        // columns; only dropTable clears them.
        return "CREATE TABLE IF NOT EXISTS batch_checkpoint_detail (id INTEGER PRIMARY KEY AUTOINCREMENT, batch_id INTEGER, checkpoint_id INTEGER, batch_status INTEGER, server_id TEXT, created INTEGER, updated INTEGER);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS batch_checkpoint_detail;";
    }
}
