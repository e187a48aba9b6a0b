package com.torvezo.checkpoint.models;

import com.torvezo.checkpoint.utils.SqliteDao;

import java.util.Date;

/**
 * A raw beacon sighting, logged while no checkpoint location is enabled. Times are epoch
 * milliseconds; beacon_status is NULL until batched, 10 when batched, 50 when the server confirmed
 * it.
 */
public class BeaconModels implements SqliteDao {
    int id;
    Date time;
    String address;
    double lat, lon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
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

    @Override
    public String createTable() {
        return "CREATE TABLE IF NOT EXISTS beacon_receive (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, time INTEGER, created INTEGER, updated INTEGER, last_seen INTEGER, latitude REAL, longitude REAL, beacon_status INTEGER, server_id TEXT);";
    }

    @Override
    public String dropTable() {
        return "DROP TABLE IF EXISTS beacon_receive;";
    }
}
