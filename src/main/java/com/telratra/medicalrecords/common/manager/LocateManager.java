/*
 * Fills the shared Location singleton from the last position Android already holds, without asking
 * for a fresh fix, so the result can be old or missing. The network provider's position is
 * preferred over GPS. The coordinates are reverse-geocoded to a locality name, which is then
 * matched against the cities from CityDbHelper. Everything runs on the calling thread, and
 * Geocoder and the database query both block it.
 */
package com.telratra.medicalrecords.common.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.text.TextUtils;

import com.telratra.medicalrecords.db.CityDbHelper;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.Location;

import java.io.IOException;
import java.util.List;

/**
 * 定位：网络或 GPS 最近一次的位置
 */
public class LocateManager {

    /**
     * 填入 Location 的经纬度、Geocoder 给出的城市名和城市表里同名的城市。没有定位权限或没有位置时
     * Location 不变
     */
    public static void locate(Context context) {
        // Only fine location is checked. Without it the method returns before touching Location,
        // which keeps its earlier values.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The network provider's cached position comes first and GPS is the fallback. Both are
        // null if neither provider has ever reported.
        android.location.Location position = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (position == null) {
            position = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (position == null) {
            return;
        }
        Location location = Location.getInstance();
        location.latitude = position.getLatitude();
        location.longitude = position.getLongitude();
        try {
            // At most one address is requested. The coordinates are stored before this call, so a
            // Geocoder failure leaves new coordinates alongside the old city fields.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.latitude, location.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                location.cityName = addresses.get(0).getLocality();
                // Cleared before matching, so a locality missing from the table leaves
                // locationCity null instead of the previous city.
                location.locationCity = null;
                // Names are compared exactly, and the loop does not break, so if several rows
                // share a name the last one wins. TextUtils.equals counts two nulls as equal.
                for (City city : CityDbHelper.selectAll(context)) {
                    if (TextUtils.equals(city.name, location.cityName)) {
                        location.locationCity = city;
                    }
                }
            }
        } catch (IOException e) {
            LogManager.e("LocateManager", "Geocoder: " + e.getMessage());
        }
    }
}
