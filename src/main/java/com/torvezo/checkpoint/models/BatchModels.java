package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * Header of one upload batch of checkpoint passes. status_batch 50 means the server confirmed it.
 */
public class BatchModels implements SqliteDao {

    @Override
    public String createTable() {
        return "CREATE TABLE IF NOT EXISTS batch_checkpoint (id INTEGER PRIMARY KEY AUTOINCREMENT, batch_seq INTEGER, status_batch INTEGER, created INTEGER, updated INTEGER);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS batch_checkpoint;";
    }
}
