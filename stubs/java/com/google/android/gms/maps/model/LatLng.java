package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' LatLng, which no registry here serves: a latitude and a longitude in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * No clamping or wrapping, unlike Google Maps' LatLng.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
