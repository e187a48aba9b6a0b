/*
 * Holds one row's values for the Checkpoint Data and Beacon Received lists: the row is filled
 * through the setters and read back through the getters, with no logic of its own.
 */
package com.torvezo.checkpoint.modelview;

import java.util.Date;

/**
 * One row of the Checkpoint Data and Beacon Received screens: a pass or sighting joined with its
 * participant and location.
 */
public class CheckpointData {
    /**
     * Status is kept as the raw integer; the rows show it as text such as "sent" or "pending", so
     * that wording is chosen outside this class.
     */
    int id, status;
    /**
     * For a sighting, address is the tag address, which the Beacon Received rows show as their
     * last text; type is the text shown last on a Checkpoint Data row, such as "in".
     */
    String address, name, category, gender, bib, type, location;
    /**
     * Coordinates stay 0.0 unless a setter is called.
     */
    double latitude, longitude;
    /**
     * Time stays null until setTime is called.
     */
    Date time;

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBib() {
        return bib;
    }

    public void setBib(String bib) {
        this.bib = bib;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
