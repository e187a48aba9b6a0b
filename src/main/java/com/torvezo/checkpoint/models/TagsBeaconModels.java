package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * Beacon tags of the event: the tag's address and the bib of the participant who wears it.
 */
public class TagsBeaconModels implements SqliteDao {

    @Override
    public String createTable() {
        return "CREATE TABLE IF NOT EXISTS tag_beacon (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, bib TEXT);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS tag_beacon;";
    }
}
