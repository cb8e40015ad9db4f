/*
 * Converts a place name or address into coordinates with the platform Geocoder, keeping only the
 * first match.
 */
package com.renrovia.amtbtn.until.gps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

//地址轉經緯度
public class LoadLocation {

    public LatLng address(Context context, String address) {
        try {
            List<Address> list = new Geocoder(context).getFromLocationName(address, 1);
            if (list != null && list.size() > 0) {
                return new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
            }
        } catch (IOException e) {
            Log.e("地址", address, e);
        }
        // Null means either no match or an I/O failure, which is logged with the address.
        return null;
    }
}
