package com.galritro.apac.common.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

/**
 * Listens to GPS fixes while the location permission is granted. The latest reading and the
 * odometer are shared by all instances; each fix is counted once, however many instances see it.
 */
public class AppGps implements LocationListener {
    /**
     * Volatile so currentGps() can read it without taking the lock.
     */
    private static volatile GpsData current;
    private static Location lastFix;
    private static double odoKm;

    private final LocationManager locationManager;

    public AppGps(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Asks for updates about every 1000 ms with no minimum distance, delivered on the
                // main thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            } catch (Exception e) {
                // After a failure no fixes arrive here, and currentGps() stays null unless another
                // instance receives them.
                Timber.e(e, "GPS updates unavailable");
            }
        }
    }

    public static GpsData currentGps() {
        return current;
    }

    /**
     * Distance travelled between fixes since the app started, in km.
     */
    public double getOdo() {
        synchronized (AppGps.class) {
            return odoKm;
        }
    }

    public void destroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (AppGps.class) {
            // Fixes with an equal or older timestamp are dropped, so a repeated fix adds no
            // distance.
            if (lastFix != null && location.getTime() <= lastFix.getTime()) return;
            // Metres to km: 250 m between two fixes adds 0.25.
            if (lastFix != null) odoKm += lastFix.distanceTo(location) / 1000.0;
            lastFix = location;
            // 0 when the fix carries no satellite count.
            int satellites = location.getExtras() != null ? location.getExtras().getInt("satellites") : 0;
            // Android gives no HDOP; it is estimated from the horizontal accuracy (about 5 m per unit).
            float hdop = location.hasAccuracy() ? location.getAccuracy() / 5f : 99f;
            // An accuracy of 10 m gives an hdop of 2.0; with no accuracy it is 99, the same as the
            // default in GpsData.
            current = new GpsData(location, satellites, hdop);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Written outside the lock; lastFix and the odometer are kept, so the next fix still adds
        // its distance from the last one.
        current = new GpsData(null, 0, 99f);
    }

    // Abstract before API 30, so they must be present; nothing to do for them.
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
