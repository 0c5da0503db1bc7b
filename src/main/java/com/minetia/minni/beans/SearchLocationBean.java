/*
 * Describes a place with coordinates, a city and an address, plus an id that tells copies apart.
 * It is Serializable, so the id travels with a copy.
 */
package com.minetia.minni.beans;

import java.io.Serializable;
import java.util.UUID;

public class SearchLocationBean implements Serializable {
    /**
     * Each new instance draws a random UUID and there is no setter, so a serialized copy keeps its
     * source's id, which LocationAdapter uses to match a selection.
     */
    private String id = UUID.randomUUID().toString();
    /**
     * Coordinates default to 0.0 until set.
     */
    private double latitude;
    private double longitude;
    private String cityName;
    private String address;

    public String getId() {
        return id;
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

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
