/*
 * Keeps process-wide location state in two static fields: the last device Location and an optional
 * "lat,lon" test override string. Coordinate reads and the Geo-Coord HTTP header are built from
 * these fields. LocationService is started and stopped through explicit intents, and its
 * broadcasts are routed to a listener through a registered receiver. Nothing here reads the device
 * location directly; sLocation holds only what setLocation was last given.
 */
package com.garlavo.android.account.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.util.StringUtil;

import java.util.Hashtable;

public class LocationUtil {
	/**
	 * Last known device location, shared by every caller in the process; null until setLocation is
	 * called and again after destroy.
	 */
	protected static Location sLocation;
	/**
	 * Optional "lat,lon" override; when it is non-blank and contains a comma, getLat and getLon
	 * return its parts instead of sLocation's values.
	 */
	protected static String sTestGeo;


	/**
	 * Stops the service before clearing the statics, so both location fields are null once this
	 * returns.
	 */
	public static void destroy(Context context){
		stopLocationService(context);
		sLocation = null;
		sTestGeo = null;
	}


	public static void setTestGeo(String testGeo){
		sTestGeo = testGeo;
	}

	public static String getTestGeo() {
		return sTestGeo;
	}

	@Deprecated
	public static void setGeoCoord(){
		Hashtable<String,String> headers = new Hashtable<String,String>();
		String geoCoord = (sLocation != null ? sLocation.getLatitude() + "," + sLocation.getLongitude() : null);
		// Hashtable rejects null values, so no location means no header
		if(geoCoord != null){
			headers.put("Geo-Coord", geoCoord);
		}
		HttpDataService.setHttpHeaders(headers);
	}

	/**
	 * A null map is replaced by a new one, so the header set then holds only Geo-Coord; value must
	 * be non-null because Hashtable rejects null values.
	 */
	public static void setGeoCoord(Hashtable<String,String> headers, String value){
		if(headers == null){
			headers = new Hashtable<String,String>();
		}
		headers.put("Geo-Coord", value);
		HttpDataService.setHttpHeaders(headers);
	}


	@Deprecated
	public static String getLat(){
    	// Example: with sTestGeo "12.5,-3.1" this returns "12.5"; with no override and no location
    	// it returns "".
    	return !StringUtil.isBlankSpace(sTestGeo) && sTestGeo.lastIndexOf(",") != -1 ? sTestGeo.split(",", -1)[0] :
    		   ( sLocation != null ? String.valueOf(sLocation.getLatitude()) : "");
	}

	@Deprecated
	public static String getLon(){
    	// The split limit of -1 keeps trailing empty fields, so an override of "12.5," yields ""
    	// here rather than an index error.
    	return !StringUtil.isBlankSpace(sTestGeo) && sTestGeo.lastIndexOf(",") != -1 ? sTestGeo.split(",", -1)[1] :
    		   ( sLocation != null ? String.valueOf(sLocation.getLongitude()) : "");
	}


	public static void setLocation(Location location){
		sLocation = location;
	}

	public static Location getLocation(){
		return sLocation;
	}


	/**
	 * The boolean travels as an intent extra, so LocationService decides after each update whether
	 * to stop itself.
	 */
	public static void requestLocation(Context context, boolean stopAfterUpdated){
		Intent intent = new Intent(context, LocationService.class);
		intent.putExtra("com.garlavo.android.account.location.stopafterupdated", stopAfterUpdated);
		context.startService(intent);
	}

	public static void stopLocationService(Context context){
		Intent intent = new Intent(context, LocationService.class);
		context.stopService(intent);
	}


	/**
	 * The caller owns the returned receiver and must unregister it with the same context; the
	 * filter covers request, change and destroy broadcasts.
	 */
	public static BroadcastReceiver registerLocationReceiver(Context context, LocationService.LocationReceiverListener listener){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LocationService.ACTION_LOCATION_REQUEST);
		intentFilter.addAction(LocationService.ACTION_LOCATION_CHANGED);
		intentFilter.addAction(LocationService.ACTION_LOCATION_DESTROY);
		BroadcastReceiver receiver = new LocationService.LocationServiceReceiver(listener);
		context.registerReceiver(receiver, intentFilter);
		return receiver;
	}


	public static boolean isLocationServicesEnabled(Context context){
		LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// True if either the network provider or GPS is enabled; false only when both are off.
		return (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}
}
