/*
 * Saves GPS fixes into the shared "MyPreferences" file and reads the most recent one back for
 * other screens. requestLocationUpdates registers a listener that overwrites the stored latitude
 * and longitude on every fix, and stopLocationUpdates unregisters it. The static getLastLocation
 * rebuilds a Location from the stored pair without needing an instance, so it works even when no
 * updates were ever requested in that process, and gives null when no fix was ever saved.
 */
package com.zalleren.mobile.obd2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class GpsLocationManager {
    /**
     * The activities use this same file name for language and theme, so all these keys share one
     * store.
     */
    private static final String PREFS_NAME = "MyPreferences";
    private static final String KEY_LATITUDE = "last_latitude";
    private static final String KEY_LONGITUDE = "last_longitude";
    private final Context context;
    private LocationManager locationManager;
    private LocationListener locationListener;
    public GpsLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    public void requestLocationUpdates() {
        // Without fine-location permission nothing is registered and nothing is reported;
        // stopLocationUpdates then finds a null listener and does nothing.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    saveLastLocation(latitude, longitude);
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };
            // A minimum time and distance of zero ask for every fix the GPS provider delivers.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }
    public void stopLocationUpdates() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
    private void saveLastLocation(double latitude, double longitude) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A float keeps only about seven significant digits, so a latitude such as 13.7563309
        // comes back near 13.756331.
        editor.putFloat(KEY_LATITUDE, (float) latitude);
        editor.putFloat(KEY_LONGITUDE, (float) longitude);
        // apply writes to disk in the background, but later reads in the same process see the new
        // values at once.
        editor.apply();
    }
    public static Location getLastLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Nothing saved yet is no position, unlike a real fix at 0,0.
        if (!sharedPreferences.contains(KEY_LATITUDE)) {
            return null;
        }
        double latitude = sharedPreferences.getFloat(KEY_LATITUDE, 0);
        double longitude = sharedPreferences.getFloat(KEY_LONGITUDE, 0);

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }
}
