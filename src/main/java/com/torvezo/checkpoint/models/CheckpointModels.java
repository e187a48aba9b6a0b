/*
 * Holds one checkpoint pass in memory and supplies the DDL of the checkpoint table. The fields
 * cover only part of the columns: source, time_human, created, updated, server_id and event_id
 * have no field. status, whose column is checkpoint_status, can be set but has no getter.
 */
package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

import java.util.Date;

/**
 * A checkpoint pass: a registered tag seen at a location. Times are epoch milliseconds;
 * checkpoint_status is NULL until batched, 10 when batched, 50 when the server confirmed it.
 */
public class CheckpointModels implements SqliteDao {
    /**
     * locationId matches the location_id column, the id of a row in locations.
     */
    int id, status, locationId;
    String bib, type, address;
    /**
     * Held as Date while the table's time and last_seen columns are INTEGER epoch milliseconds,
     * the form Date.getTime() gives.
     */
    Date time, last_seen;
    /**
     * lat and lon correspond to the latitude and longitude REAL columns.
     */
    double lat, lon;

    public String getBib() {
        return bib;
    }

    public void setBib(String bib) {
        this.bib = bib;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getLast_seen() {
        return last_seen;
    }

    public void setLast_seen(Date last_seen) {
        this.last_seen = last_seen;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String createTable() {
        // IF NOT EXISTS leaves an existing checkpoint table as it is, columns included.
        return "CREATE TABLE IF NOT EXISTS checkpoint (id INTEGER PRIMARY KEY AUTOINCREMENT, bib TEXT, location_id INTEGER, address TEXT, source INTEGER, time INTEGER, time_human TEXT, created INTEGER, updated INTEGER, last_seen INTEGER, type TEXT, latitude REAL, longitude REAL, checkpoint_status INTEGER, server_id TEXT, event_id INTEGER);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS checkpoint;";
    }
}
