/*
 * Finds the device position through Android's LocationManager and broadcasts it.
 * requestLocationUpdate asks GPS, and the network provider when a connection is up, for one fix
 * each, delivered on the main looper to this listener. onLocationChanged keeps the latest non-null
 * fix and posts a LocationEvent on the default EventBus. A status change or a newly enabled
 * provider triggers a fresh request, and stopLocationUpdates cancels whatever is pending.
 */
package fr.zaldevex.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import fr.zaldevex.event.LocationEvent;

import org.greenrobot.eventbus.EventBus;

public class LocationRetriever implements LocationListener {

    private static int MIN_TIME = 10*1000, MIN_DISTANCE = 10;
    protected LocationManager locMan;
    protected Context context;
    protected ConnectivityManager conManager;
    protected Location lastLocation;

    public LocationRetriever(Context act) {
        context = act;
        locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isLocationEnabled() {
        return locMan.isProviderEnabled(
                LocationManager.GPS_PROVIDER) ||
                locMan.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER);
    }

    public void requestLocationUpdate() {
        // The network provider is used only when it is enabled and a network is connected. With
        // both providers available, two single requests go out, so onLocationChanged can run twice
        // for one call.
        boolean isGPSEnabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && isNetworkActive();
        try {
            if (isGPSEnabled) {
                Log.d("start", "req location / GPS ");
                locMan.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, context.getMainLooper());
            }
            if (isNetworkEnabled) {
                Log.d("start", "req location / Network");
                locMan.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, context.getMainLooper());
            }
        }
        catch (SecurityException se) {
            // Missing location permission makes a request throw; if the GPS request throws, the
            // network request is never made. The trace is printed and the method still reaches the
            // check below.
            se.printStackTrace();
        }
        if (!isGPSEnabled && !isNetworkEnabled) {
            Log.e("start", "No location provider is enabled!");
        }
    }

    /**
     * Drops the pending requests, so the location manager no longer holds this listener.
     */
    public void stopLocationUpdates() {
        locMan.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location){
        Log.d("start", "loc changed");
        if (location != null) {
            lastLocation = location;
        }
        // The event is posted even for a null location, while lastLocation keeps the previous fix.
        EventBus.getDefault().post(new LocationEvent(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){
        // Any status change from a provider starts a new round of single requests with both
        // providers checked again.
        requestLocationUpdate();
    }

    @Override
    public void onProviderEnabled(String provider){
        requestLocationUpdate();
    }

    @Override
    public void onProviderDisabled(String provider){
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public boolean isNetworkActive() {
        boolean isActive = false;
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            isActive = activeNetwork.isConnected();
        }
        return isActive;
    }

    public Location getLastLocation() {
        return  lastLocation;
    }

}
