package com.renrovia.amtbtn.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The geocoding service is the phone's host. Robolectric's own Geocoder shadow answers only the listener
 * calls of one instance; this one answers getFromLocationName with the places that the host gave it.
 * robolectric.properties names it.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static final Map<String, Address> places = new HashMap<>();

    public static void place(String locationName, double latitude, double longitude) {
        Address address = new Address(Locale.TAIWAN);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.put(locationName, address);
    }

    /**
     * Ignores maxResults; null gives empty list, where Android throws IllegalArgumentException.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (places.containsKey(locationName)) found.add(places.get(locationName));
        return found;
    }
}
