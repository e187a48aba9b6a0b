package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * An event the crew may work at, as listed in the login answer's roles.
 */
public class EventModels implements SqliteDao {

    int id;
    String eventName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String createTable() {
        return "CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY, event_name TEXT);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS events;";
    }
}
