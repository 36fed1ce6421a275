/*
 * Persists one location request and a set of geofence regions in the app's private
 * SharedPreferences and reads them back with defaults for anything never stored. Every key is
 * KEY_PREFIX plus a field name, and the constructor sets KEY_PREFIX from the package name, so an
 * instance must be built before any key is formed. Each region is stored field by field under keys
 * that include its identifier. A comma-joined list of identifiers under one key lets callers
 * enumerate regions, and setRegion and clearRegion rewrite that list in the same commit as the
 * region's fields.
 */
package com.elsarix.extension.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsarix.extension.location.geofences.Region;
import com.elsarix.extension.location.location.LocationRequest;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Arrays;

public class LocationPersistentStore
{

	public static final String TAG = "LocationPersistentStore";

	// Shared preferences
	private static final String SHARED_PREFERENCES = "SharedPreferences";
	/**
	 * Static, so every instance and every key builder uses the value set by the most recently run
	 * constructor; it stays empty until one has run.
	 */
	public static String KEY_PREFIX = "";
	private final SharedPreferences _preferences;

	/**
	 * getRegion reads its coordinate and radius fields with this -999 default and treats it as a
	 * sign that the region was never saved or has been cleared.
	 */
	public static final float INVALID_FLOAT_VALUE = -999;
	public static final int INVALID_INT_VALUE = -999;
	public static final long INVALID_LONG_VALUE = -999;

	// symbol separator between identifiers
	private static final String SEPARATOR = ",";

	// geofence data
	public static final String KEY_GEOFENCE_IDENTIFIERS = "geofence.KEY_GEOFENCE_IDENTIFIERS";
	public static final String KEY_GEOFENCE_LATITUDE = "geofence.KEY_GEOFENCE_LATITUDE";
	public static final String KEY_GEOFENCE_LONGITUDE = "geofence.KEY_GEOFENCE_LONGITUDE";
	public static final String KEY_GEOFENCE_RADIUS = "geofence.KEY_GEOFENCE_RADIUS";
	public static final String KEY_GEOFENCE_ENTERURL = "geofence.KEY_GEOFENCE_ENTERURL";
	public static final String KEY_GEOFENCE_EXITURL = "geofence.KEY_GEOFENCE_EXITURL";
	public static final String KEY_GEOFENCE_ENTERDATA = "geofence.KEY_GEOFENCE_ENTERDATA";
	public static final String KEY_GEOFENCE_EXITDATA = "geofence.KEY_GEOFENCE_EXITDATA";
	public static final String KEY_GEOFENCE_STARTAPPLICATIONONENTER = "geofence.KEY_GEOFENCE_STARTAPPLICATIONONENTER";
	public static final String KEY_GEOFENCE_TRANSITION_TYPE = "geofence.KEY_GEOFENCE_TRANSITION_TYPE";
	public static final String KEY_GEOFENCE_EXPIRATION_DURATION = "geofence.KEY_GEOFENCE_EXPIRATION_DURATION";

	// request
	public static final String KEY_REQUEST_FASTESTINTERVAL = "request.KEY_REQUEST_FASTESTINTERVAL";
	public static final String KEY_REQUEST_INTERVAL = "request.KEY_REQUEST_INTERVAL";
	public static final String KEY_REQUEST_MAXWAITTIME = "request.KEY_REQUEST_MAXWAITTIME";
	public static final String KEY_REQUEST_PRIORITY = "request.KEY_REQUEST_PRIORITY";
	public static final String KEY_REQUEST_ACCURACY = "request.KEY_REQUEST_ACCURACY";
	public static final String KEY_REQUEST_DURATION = "request.KEY_REQUEST_DURATION";
	public static final String KEY_REQUEST_UPDATEURL 				 	= "request.KEY_REQUEST_UPDATEURL";
	public static final String KEY_REQUEST_UPDATEDATA 				 	= "request.KEY_REQUEST_UPDATEDATA";
	public static final String KEY_REQUEST_UPDATEMINIMUMINTERVAL 		= "request.KEY_REQUEST_UPDATEMINIMUMINTERVAL";
	public static final String KEY_REQUEST_LASTUPDATETIME 				= "request.KEY_REQUEST_LASTUPDATETIME";

	public LocationPersistentStore( Context context )
	{
		// For a package named com.example.app this gives com.example.app.location, so the accuracy
		// key becomes com.example.app.location.request.KEY_REQUEST_ACCURACY.
		KEY_PREFIX = context.getPackageName() + ".location";

		this._preferences = context.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
	}


	// LOCATION REQUEST

	public LocationRequest getRequest()
	{
		// A field that was never stored falls back to a default: -1 for the interval, wait and
		// duration fields, 0 for the minimum update interval and last update time, empty strings
		// for the URL and data, and LocationRequest constants for accuracy and priority.
		LocationRequest result = new LocationRequest();
		result.accuracy = _preferences.getString( getRequestFieldKey( KEY_REQUEST_ACCURACY ), LocationRequest.ACCURACY_NEAREST_TEN_METERS );
		result.priority = _preferences.getInt( getRequestFieldKey( KEY_REQUEST_PRIORITY ), LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
		result.fastestInterval = _preferences.getInt( getRequestFieldKey( KEY_REQUEST_FASTESTINTERVAL ), -1 );
		result.interval = _preferences.getInt( getRequestFieldKey( KEY_REQUEST_INTERVAL ), -1 );
		result.maxWaitTime = _preferences.getInt( getRequestFieldKey( KEY_REQUEST_MAXWAITTIME ), -1 );
		result.duration = _preferences.getInt( getRequestFieldKey( KEY_REQUEST_DURATION ), -1 );
		result.updateUrl = _preferences.getString( getRequestFieldKey( KEY_REQUEST_UPDATEURL ), "" );
		result.updateData = _preferences.getString( getRequestFieldKey( KEY_REQUEST_UPDATEDATA ), "" );
		result.updateMinimumInterval = _preferences.getInt( getRequestFieldKey( KEY_REQUEST_UPDATEMINIMUMINTERVAL ), 0 );
		result.lastUpdateTime = _preferences.getLong( getRequestFieldKey( KEY_REQUEST_LASTUPDATETIME ), 0 );
		return result;
	}

	public void setRequest( LocationRequest request )
	{
		// All ten request fields go through one editor, so commit writes them together and
		// synchronously before setRequest returns.
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString( getRequestFieldKey( KEY_REQUEST_ACCURACY ), request.accuracy );
		editor.putInt( getRequestFieldKey( KEY_REQUEST_PRIORITY ), request.priority );
		editor.putInt( getRequestFieldKey( KEY_REQUEST_FASTESTINTERVAL ), request.fastestInterval );
		editor.putInt( getRequestFieldKey( KEY_REQUEST_INTERVAL ), request.interval );
		editor.putInt( getRequestFieldKey( KEY_REQUEST_MAXWAITTIME ), request.maxWaitTime );
		editor.putInt( getRequestFieldKey( KEY_REQUEST_DURATION ), request.duration );
		editor.putString( getRequestFieldKey( KEY_REQUEST_UPDATEURL ), request.updateUrl );
		editor.putString( getRequestFieldKey( KEY_REQUEST_UPDATEDATA ), request.updateData );
		editor.putInt( getRequestFieldKey( KEY_REQUEST_UPDATEMINIMUMINTERVAL ), request.updateMinimumInterval );
		editor.putLong( getRequestFieldKey( KEY_REQUEST_LASTUPDATETIME ), request.lastUpdateTime );
		editor.commit();
	}


	// GEOFENCES

	public Region getRegion( String identifier )
	{
		// The identifier is copied from the argument rather than read from storage, because it
		// only forms part of each field key.
		Region result 				 = new Region();
		result.identifier 			 = identifier;
		result.latitude 			 = _preferences.getFloat( getGeofenceFieldKey( identifier, KEY_GEOFENCE_LATITUDE ), INVALID_FLOAT_VALUE );
		result.longitude 			 = _preferences.getFloat( getGeofenceFieldKey( identifier, KEY_GEOFENCE_LONGITUDE ), INVALID_FLOAT_VALUE );
		result.radius 				 = _preferences.getFloat( getGeofenceFieldKey( identifier, KEY_GEOFENCE_RADIUS ), INVALID_FLOAT_VALUE );

		result.enterUrl				 = _preferences.getString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_ENTERURL ), "" );
		result.exitUrl				 = _preferences.getString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXITURL ), "" );
		result.enterData			 = _preferences.getString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_ENTERDATA ), "" );
		result.exitData				 = _preferences.getString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXITDATA ), "" );
		result.startApplicationOnEnter = _preferences.getBoolean( getGeofenceFieldKey( identifier, KEY_GEOFENCE_STARTAPPLICATIONONENTER ), false );
		// default: enter and exit transitions
		result.transitionType 		 = _preferences.getInt( getGeofenceFieldKey( identifier, KEY_GEOFENCE_TRANSITION_TYPE ), 3 );
		result.expirationDuration    = _preferences.getLong( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXPIRATION_DURATION ), Geofence.NEVER_EXPIRE );

		// A missing latitude, longitude or radius yields null rather than a half-filled region, so
		// callers must check for null.
		if (result.latitude == INVALID_FLOAT_VALUE ||
				result.longitude == INVALID_FLOAT_VALUE ||
				result.radius == INVALID_FLOAT_VALUE ||
				result.transitionType == INVALID_INT_VALUE)
		{
			result = null;
		}

		return result;
	}

	public void setRegion( String identifier, Region region )
	{
		// The identifier argument, not region.identifier, decides both the list entry and the
		// field keys; calling again with the same identifier overwrites the fields without
		// duplicating the list entry.
		ArrayList<String> identifiers = getIdentifiersAndAdd( identifier );

		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString( getIdentifiersKey(), identifiersToString( identifiers ) );
		// Coordinates are narrowed to float before storing, since SharedPreferences has no double
		// type, so about seven significant digits survive.
		editor.putFloat( getGeofenceFieldKey( identifier, KEY_GEOFENCE_LATITUDE ), (float) region.latitude );
		editor.putFloat( getGeofenceFieldKey( identifier, KEY_GEOFENCE_LONGITUDE ), (float) region.longitude );
		editor.putFloat( getGeofenceFieldKey( identifier, KEY_GEOFENCE_RADIUS ), region.radius );
		editor.putString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_ENTERURL ), region.enterUrl );
		editor.putString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXITURL ), region.exitUrl );
		editor.putString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_ENTERDATA ), region.enterData );
		editor.putString( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXITDATA ), region.exitData );
		editor.putBoolean( getGeofenceFieldKey( identifier, KEY_GEOFENCE_STARTAPPLICATIONONENTER ), region.startApplicationOnEnter );
		editor.putLong( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXPIRATION_DURATION ), region.expirationDuration );
		editor.putInt( getGeofenceFieldKey( identifier, KEY_GEOFENCE_TRANSITION_TYPE ), region.transitionType );
		editor.commit();

	}

	public void clearRegion( String identifier )
	{
		// For an unknown identifier the list is rewritten unchanged and each remove below does
		// nothing, so the call is harmless.
		ArrayList<String> identifiers = getIdentifiersAndRemove( identifier );

		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString( getIdentifiersKey(), identifiersToString( identifiers ) );
		// These ten removals mirror the ten fields written by setRegion; a field added there must
		// be removed here too or it will linger in storage.
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_LATITUDE ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_LONGITUDE ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_RADIUS ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_ENTERURL ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXITURL ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_ENTERDATA ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXITDATA ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_STARTAPPLICATIONONENTER ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_EXPIRATION_DURATION ) );
		editor.remove( getGeofenceFieldKey( identifier, KEY_GEOFENCE_TRANSITION_TYPE ) );
		editor.commit();
	}

	public ArrayList<String> getIdentifiers()
	{
		ArrayList<String> list;

		// Returns a new mutable list each time, so callers may change it without affecting
		// storage. For example, stored "home,work" gives [home, work].
		String data = _preferences.getString( getIdentifiersKey(), "" );
		// The empty-string check is needed because "".split gives one empty element, which would
		// otherwise appear as an identifier.
		if (data.length() > 0)
		{
			String[] ids = data.split( SEPARATOR );
			list = new ArrayList<String>( Arrays.asList( ids ) );
		}
		else
		{
			list = new ArrayList<String>();
		}

		return list;
	}


	//------------------------------------------------------------------------------------------->


	private String getRequestFieldKey( String field )
	{
		return KEY_PREFIX + "." + field;
	}

	private String getGeofenceFieldKey( String identifier, String field )
	{
		// For identifier home and the radius field this gives the prefix followed by
		// .home.geofence.KEY_GEOFENCE_RADIUS.
		return KEY_PREFIX + "." + identifier + "." + field;
	}

	private String getIdentifiersKey()
	{
		return KEY_PREFIX + "." + KEY_GEOFENCE_IDENTIFIERS;
	}

	private ArrayList<String> getIdentifiersAndAdd( String identifier )
	{
		// Get our list
		ArrayList<String> list = getIdentifiers();

		// Check we have it
		boolean addIt = true;
		// The whole list is scanned even after a match; an identifier already present is left
		// alone, so each call adds at most one entry.
		for (String id : list)
		{
			if (id.equals( identifier ))
			{
				addIt = false;
			}
		}

		// Add it if we don't
		if (addIt)
		{
			list.add( identifier );
		}

		return list;
	}

	private ArrayList<String> getIdentifiersAndRemove( String identifier )
	{
		// Get our list
		ArrayList<String> list = getIdentifiers();

		// ArrayList.remove(Object) drops only the first equal entry and returns the list unchanged
		// when nothing matches.
		list.remove( identifier );

		return list;
	}

	private String identifiersToString( ArrayList<String> identifiers )
	{
		String result;

		if (identifiers.isEmpty())
		{
			result = "";
		}
		else
		{
			StringBuilder s = null;
			for (String id : identifiers)
			{
				// Empty identifiers are skipped so they never produce stray separators; for
				// example ["", "a", "b"] becomes "a,b".
				if (id.length() == 0)  continue;

				// The builder is created lazily so the separator is placed only between
				// identifiers and never before the first one.
				if (s == null)
				{
					s = new StringBuilder();
				}
				else
				{
					s.append( SEPARATOR );
				}
				s.append( id );
			}

			// The builder is still null when every identifier was empty, and the result is then
			// the same empty string that getIdentifiers reads back as an empty list.
			result = (s == null) ? "" : s.toString();
		}

		return result;
	}
}
