/*
 * Carries one location's id and name for the spinner and for the location patch, and gives the
 * locations table's schema, where location_seq sets the display order and location_qr has no
 * field.
 */
package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

/**
 * A checkpoint location of the event, as downloaded from the server.
 */
public class LocationModels implements SqliteDao {

    int id;
    String locationName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public String createTable() {
        // id has no AUTOINCREMENT, so it holds the server's id; location_seq is TEXT, so sorting
        // by it is textual.
        return "CREATE TABLE IF NOT EXISTS locations (id INTEGER PRIMARY KEY, location_name TEXT, location_seq TEXT, location_qr TEXT);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS locations;";
    }
}
