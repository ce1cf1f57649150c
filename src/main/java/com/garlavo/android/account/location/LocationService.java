/*
 * Runs as an unbound Android service. onStartCommand announces the request and replays the newest
 * cached fix. Then, unless it should stop after one fix, it subscribes to every enabled provider.
 * Each fix goes through onLocationChanged, which stores and broadcasts it, and onDestroy drops the
 * subscription. Listeners register a LocationServiceReceiver, which forwards each broadcast's
 * action and location to a LocationReceiverListener.
 */
package com.garlavo.android.account.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Reads the device location and hands it to LocationUtil.setLocation. Started and stopped by
 * LocationUtil; with the "stopafterupdated" extra it stops itself after the first fix. It tells
 * of each step with the LOCATION_REQUEST, LOCATION_CHANGED and LOCATION_DESTROY broadcasts.
 */
public class LocationService extends Service implements LocationListener {
    static final String ACTION_PREFIX = "com.garlavo.android.account.location.";
    static final String ACTION_LOCATION_REQUEST = ACTION_PREFIX + "LOCATION_REQUEST";
    static final String ACTION_LOCATION_CHANGED = ACTION_PREFIX + "LOCATION_CHANGED";
    static final String ACTION_LOCATION_DESTROY = ACTION_PREFIX + "LOCATION_DESTROY";

    private LocationManager mLocationManager;
    private boolean mStopAfterUpdated;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read again on each start command, so the latest start decides whether the service stops
        // after one fix. A null intent means it keeps listening.
        mStopAfterUpdated = intent != null && intent.getBooleanExtra(ACTION_PREFIX + "stopafterupdated", false);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sendBroadcast(new Intent(ACTION_LOCATION_REQUEST));
        try {
            Location last = null;
            // Keeps the newest last-known fix across the enabled providers, judged by timestamp.
            // If no provider has a cached fix, last stays null.
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
            if (last != null) {
                onLocationChanged(last);
                // One fix is enough here, and onLocationChanged has already called stopSelf, so no
                // updates are requested.
                if (mStopAfterUpdated)
                    return START_NOT_STICKY;
            }
            // For each provider, updates come at most every 60000 ms and only after 100 m of
            // movement.
            for (String provider : mLocationManager.getProviders(true))
                mLocationManager.requestLocationUpdates(provider, 60000, 100, this);
        } catch (SecurityException e) {
            // no location permission: nothing can be read
            stopSelf();
        }
        // Not sticky: if the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUtil.setLocation(location);
        Intent intent = new Intent(ACTION_LOCATION_CHANGED);
        intent.putExtra("location", location);
        sendBroadcast(intent);
        // Stops after the first fix only in stop-after-updated mode; otherwise the service keeps
        // running until it is stopped from outside.
        if (mStopAfterUpdated)
            stopSelf();
    }

    @Override
    public void onDestroy() {
        // The manager is null when onStartCommand never ran. Removing the listener ends its
        // updates from every provider.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        sendBroadcast(new Intent(ACTION_LOCATION_DESTROY));
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface LocationReceiverListener {
        /**
         * action is one of the LOCATION_* actions; location is set for LOCATION_CHANGED only.
         */
        void onLocationAction(String action, Location location);
    }

    public static class LocationServiceReceiver extends BroadcastReceiver {
        private final LocationReceiverListener mListener;

        public LocationServiceReceiver(LocationReceiverListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The location extra is absent from the REQUEST and DESTROY broadcasts, so location
            // arrives as null for those.
            if (mListener != null)
                mListener.onLocationAction(intent.getAction(), (Location) intent.getParcelableExtra("location"));
        }
    }
}
