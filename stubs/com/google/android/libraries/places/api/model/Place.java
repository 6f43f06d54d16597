// Stand-in for the Places SDK (its served 6.x build cannot be linked here): only the members this app calls; there is no place service behind it.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A place picked in the autocomplete screen; any field may be null. */
public final class Place {

    public enum Field { ID, NAME, ADDRESS, PHONE_NUMBER, LAT_LNG }

    private final String id;
    private final String name;
    private final String address;
    private final String phoneNumber;
    private final LatLng latLng;

    public Place(String id, String name, String address, String phoneNumber, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
