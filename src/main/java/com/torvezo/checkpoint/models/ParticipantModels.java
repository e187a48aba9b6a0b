package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * Participants of the selected event. A relay team is one row whose bib is its group number.
 */
public class ParticipantModels implements SqliteDao {

    @Override
    public String createTable() {
        return "CREATE TABLE IF NOT EXISTS participants (id INTEGER PRIMARY KEY, bib TEXT, name TEXT, gender TEXT, category TEXT, created INTEGER, updated INTEGER);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS participants;";
    }
}
