/*
 * Coordinates location permissions, device settings checks and delivery of location updates for an
 * extension context, and reports results back as string events through dispatchEvent. The
 * constructor builds the permission sets once. authorisationStatus reduces the current grants to a
 * status string, which hasAuthorisation and startLocationMonitoring use as a gate.
 * startLocationMonitoring stores the request, fetches the last known location, then hands off to
 * startLocationUpdates, which uses either a bound foreground service or a broadcast PendingIntent.
 * stopLocationMonitoring clears the request and undoes both routes. The fields _request,
 * _locationUpdateServiceBound and _locationUpdateService are shared with the service connection
 * callbacks, because a stop can arrive before a bind completes.
 */
package com.elsarix.extension.location.location;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.auth.AuthorisationRequestListener;
import com.elsarix.core.auth.events.AuthorisationEvent;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.core.utils.Resources;
import com.elsarix.extension.location.LocationExtension;
import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.R;
import com.elsarix.extension.location.events.ExtensionEvent;
import com.elsarix.extension.location.geocoder.GeocoderController;
import com.elsarix.extension.location.geofences.GeofenceController;
import com.elsarix.extension.location.receivers.LocationReceiver;
import com.elsarix.extension.location.services.LocationUpdateService;
import com.elsarix.extension.location.utils.Errors;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gets activity results through the ActivityStateListener base and permission results through
 * authorisationChanged from the AuthorisationRequestListener interface.
 */
public class LocationController extends ActivityStateListener
implements AuthorisationRequestListener
{
    public static final String TAG = LocationController.class.getSimpleName();
    /**
     * Request code given to startResolutionForResult and matched in onActivityResult, so the
     * settings dialog's result can be told apart from other activity results.
     */
    private static final int REQUEST_CHECK_SETTINGS = 4323459;
    /**
     * Used both when the notification channel is created and when the foreground notification is
     * built, so the two must stay identical.
     */
    private static final String CHANNEL_ID = "elsarix_location";


    protected IExtensionContext        _extContext;
    private   GeofenceController       _geofences;
    private   LocationUtils            _locationUtils;
    private   FusedLocationProviderClient _locationClient;
    private   Authorisation            _auth;

    private String[]                   _allPermissions;
    private String[]                   _inUsePermissions;
    private String[]                   _alwaysPermissions;
    /**
     * Starts true and is recomputed only on Android 10 (Q) and above, where background location is
     * a separate permission; below Q, "always" requests are never refused by this flag.
     */
    private boolean                    _hasAlwaysPermissionAvailable = true;
    /**
     * The active request, where null means monitoring is stopped; startLocationUpdates
     * dereferences it and the service connection reads it when a bind completes.
     */
    private LocationRequest            _request = null;
    /**
     * Set when an "always" request must first obtain foreground access; authorisationChanged
     * consumes it to chain the background permission request.
     */
    private boolean _requestAlwaysAfterChange = false;
    private GeocoderController _geocoder = null;

    /**
     * Becomes true as soon as bindService succeeds, not only after onServiceConnected, so that
     * stopLocationUpdates can unbind a bind that is still pending.
     */
    private boolean                    _locationUpdateServiceBound = false;
    private LocationUpdateService  _locationUpdateService = null;
    private final ServiceConnection    _serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Logger.d(TAG, "onServiceConnected");
            // The binder is cast to the service's LocalBinder to reach the service instance
            // directly, which works only when the service runs in this process.
            LocationUpdateService.LocalBinder b = (LocationUpdateService.LocalBinder) service;
            _locationUpdateService = b.getService();
            _locationUpdateServiceBound = true;

            // Updates start only once binding completes; a stop before connection clears _request,
            // and then nothing starts.
            if (_request != null)
            {
                _locationUpdateService.startLocationUpdates(toGoogleLocationRequest(_request), notificationForRequest(_request));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg)
        {
            Logger.d(TAG, "onServiceDisconnected");
            // Clearing both fields here means the next startLocationUpdates call takes the
            // bindService path again instead of calling a lost service.
            _locationUpdateService = null;
            _locationUpdateServiceBound = false;
        }
    };

    /**
     * Builds three permission sets. The "all" set holds coarse and fine location, plus background
     * location on Q and above. The "in use" set holds coarse and fine location. The "always" set
     * holds only background location, and only on Q and above. Each set is filtered through
     * Authorisation against the activity's manifest with an empty required list, so later requests
     * only ask for what the filter keeps.
     */
    public LocationController( IExtensionContext context )
    {
        Logger.d( TAG, "LocationController()" );
        _extContext = context;
        _auth = new Authorisation(_extContext, this);

        //	Permissions
        ArrayList<String> allList = new ArrayList<String>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
        ArrayList<String> inUseList = new ArrayList<String>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
        ArrayList<String> alwaysList = new ArrayList<String>();

        // Background location exists as its own permission only from Android 10; on older versions
        // the always list stays empty and foreground grants cover background use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            allList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            alwaysList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        _allPermissions = Authorisation.filterOptionalPermissionsFromManifest(context.getActivity(), new ArrayList<String>(), allList);
        _inUsePermissions = Authorisation.filterOptionalPermissionsFromManifest(context.getActivity(), new ArrayList<String>(), inUseList);
        _alwaysPermissions = Authorisation.filterOptionalPermissionsFromManifest(context.getActivity(), new ArrayList<String>(), alwaysList);

        // On Q and above, an empty filtered always set makes requestAuthorisation("always")
        // dispatch an error event and return false; below Q the flag keeps its default of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            _hasAlwaysPermissionAvailable = _alwaysPermissions.length > 0;
        }
    }


    /**
     * Releases any helpers that were created and nulls them, so geofences(), locationUtils() and
     * geocoder() build fresh instances if called afterwards. It then stops monitoring, which also
     * unbinds the update service.
     */
    public void dispose()
    {
        if (_geofences!=null)
        {
            _geofences.dispose();
            _geofences = null;
        }
        if (_locationUtils!=null)
        {
            _locationUtils.dispose();
            _locationUtils = null;
        }
        if (_geocoder!=null)
        {
            _geocoder.dispose();
            _geocoder = null;
        }
        stopLocationMonitoring();
    }








    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  ACTIVITY STATE LISTENER
    //

    @Override
    public void onResume()
    {

    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  AUTHORISATION
    //

    public boolean hasAuthorisation()
    {
        // Only "always" and "in_use" count as authorised; "should_explain", "denied" and
        // "not_determined" all return false.
        Logger.d( TAG, "hasAuthorisation()" );
        String auth = authorisationStatus();
        switch (auth)
        {
            case "always":
            case "in_use":
                return true;
        }
        return false;
    }

    /**
     * Checks grants from the broadest level downward. On Q and above, a background grant gives
     * "always" and a coarse or fine grant gives "in_use". Below Q, coarse or fine gives "always",
     * because foreground access covers background there. If nothing is granted, the denial history
     * decides the result. For example, on Q and above with only coarse granted, the result is
     * "in_use".
     */
    public String authorisationStatus()
    {
        Logger.d( TAG, "authorisationStatus()" );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (_auth.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            {
                return "always";
            }
            if (_auth.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || _auth.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                return "in_use";
            }
        }
        else
        {
            if (_auth.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || _auth.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                return "always";
            }
        }

        // Reached only when no location permission is held. A rationale-worthy earlier request
        // yields "should_explain" unless every permission in the set was denied.
        if ( _auth.hasMadeRequest(_allPermissions) )
        {
            if (_auth.shouldExplainPermissions(_allPermissions))
            {
                if (_auth.allDenied(_allPermissions))
                {
                    return "denied";
                }
                return "should_explain";
            }
        }

        // With no rationale case, a denial of any permission reports "denied"; otherwise nothing
        // has been decided yet.
        if ( _auth.someDenied(_allPermissions))
        {
            return "denied";
        }
        return "not_determined";
    }


    /**
     * "always" may chain through "in_use", "in_use" asks for coarse and fine, and any other string
     * asks for the whole set. The return value is whatever Authorisation.requestPermissions
     * reports for the request that was actually issued.
     */
    public boolean requestAuthorisation(String access)
    {
        Logger.d( TAG, "requestAuthorisation( %s )", access );
        switch (access)
        {
            case "always":
                if (!_hasAlwaysPermissionAvailable)
                {
                    _extContext.dispatchEvent(ExtensionEvent.ERROR, "Check your manifest for the ACCESS_BACKGROUND_LOCATION permission");
                    return false;
                }
                // Background access is asked for only once foreground access is held. If
                // foreground access is missing, the flag is set and the in-use request is issued
                // instead, and authorisationChanged follows up with the background request.
                if (!_auth.hasPermissions(_inUsePermissions))
                {
                    _requestAlwaysAfterChange = true;
                    return requestAuthorisation("in_use");
                }
                Logger.d( TAG, "requestAuthorisation(): %s", TextUtils.join(",", _alwaysPermissions) );
                return _auth.requestPermissions(_alwaysPermissions);

            case "in_use":
                Logger.d( TAG, "requestAuthorisation(): %s ", TextUtils.join(",", _inUsePermissions) );
                return _auth.requestPermissions(_inUsePermissions);

            default:
                Logger.d( TAG, "requestAuthorisation(): %s", TextUtils.join(",", _allPermissions) );
                return _auth.requestPermissions(_allPermissions);
        }
    }


    /**
     * Clears the chaining flag before checking, so the background follow-up is attempted at most
     * once per "always" request. If in-use access was granted, the background request is issued
     * and no event is dispatched yet; the event comes when that second result arrives. If in-use
     * access was refused, the current status is dispatched at once.
     */
    @Override
    public void authorisationChanged(String[] permissions, int[] grantResults)
    {
        Logger.d( TAG, "authorisationChanged(): %s", authorisationStatus() );
        if (_requestAlwaysAfterChange)
        {
            _requestAlwaysAfterChange = false;
            if (_auth.hasPermissions(_inUsePermissions))
            {
                _auth.requestPermissions(_alwaysPermissions);
                return;
            }
        }
        // The status string is recomputed after the result and formatted by AuthorisationEvent as
        // the event payload.
        _extContext.dispatchEvent( "authorisation:changed", AuthorisationEvent.formatForEvent(authorisationStatus()) );
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  ENABLE/DISABLE
    //


    public boolean isAvailable()
    {
        // 1. Check that Google Play services is available
        final int result = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(_extContext.getActivity().getApplicationContext());
        // Any Play services result other than SUCCESS, such as missing or outdated, makes location
        // unavailable before the providers are checked.
        if (ConnectionResult.SUCCESS != result)
        {
            Logger.d(TAG, "Google Play services is NOT available.");
            return false;
        }

        // 2. Check that location services are available
        LocationManager lm = (LocationManager) _extContext.getActivity().getSystemService(Context.LOCATION_SERVICE);

        // A provider whose query throws is treated as disabled, so an exception can only lower
        // availability, never raise it.
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        boolean network_enabled = false;
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        // GPS alone is enough; the network provider counts only when airplane mode is off. For
        // example, GPS off, network on and airplane mode on gives false.
        if ( gps_enabled || (network_enabled && !isAirplaneModeOn(_extContext.getActivity())) )
        {
            return true;
        }

        return false;
    }


    /**
     * Gets the state of Airplane Mode.
     *
     * @return true if enabled.
     */
    private static boolean isAirplaneModeOn(Context context)
    {
        // Reads the global setting with 0 as the default, so an absent value counts as airplane
        // mode off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }




    /**
     * Brings up the system location settings screen to enable location services
     */
    public boolean displayLocationSettings()
    {
        Logger.d( TAG, "displayLocationSettings()" );
        try
        {
            // Any failure to start the settings screen is passed to Errors.handleException and
            // reported as false.
            _extContext.getActivity().startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
            return true;
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        return false;
    }



    /**
     * Check the current location settings to see if they satisfy the requirements for the specified location request
     */
    public boolean checkLocationSettings(LocationRequest request)
    {
        // The returned true only means the asynchronous check was started. The outcome arrives
        // later as a "location:settings:success" or "location:settings:failed" event, possibly
        // after a resolution dialog reports through onActivityResult.
        Logger.d( TAG, "checkLocationSettings()" );
        try
        {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(toGoogleLocationRequest(request));

            LocationSettingsRequest locationSettingsRequest = builder.build();

            SettingsClient settingsClient = LocationServices.getSettingsClient(_extContext.getActivity());

            settingsClient
                    .checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            Logger.d( TAG, "checkLocationSettings(): onSuccess" );
                            _extContext.dispatchEvent( "location:settings:success", "" );
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Logger.d( TAG, "checkLocationSettings(): onFailure" );
                            // Only failures that offer a resolution open the system dialog; every
                            // other failure dispatches "location:settings:failed" at once.
                            if (e instanceof ResolvableApiException)
                            {
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                try {
                                    // The result is checked in onActivityResult().
                                    ((ResolvableApiException) e).startResolutionForResult(
                                            _extContext.getActivity(), REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    // Ignore the error.
                                }
                                // Returning here leaves the success or failure event to
                                // onActivityResult once the dialog closes.
                                return;
                            }
                            _extContext.dispatchEvent("location:settings:failed", "");
                        }
                    });

            return true;
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        return false;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        // Other request codes are ignored. Any result other than RESULT_OK, including the user
        // cancelling the dialog, is reported as failed.
        if (requestCode == REQUEST_CHECK_SETTINGS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                _extContext.dispatchEvent( "location:settings:success", "" );
            }
            else
            {
                _extContext.dispatchEvent( "location:settings:failed", "" );
            }
        }
    }





    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  START/STOP
    //


    /**
     * start listening for location changes
     */
    public boolean startLocationMonitoring(final LocationRequest request)
    {
        // Returns false without storing anything when hasAuthorisation is false. Otherwise the
        // request is kept in memory and in the persistent store before any client calls are made.
        Logger.d( TAG, "startLocationMonitoring()" );

        // Check that the application has appropriate permissions to enable location monitoring
        if ( !hasAuthorisation() )
            return false;

        // Must be set before startLocationUpdates, which dereferences _request, and before a
        // pending service bind completes and reads it.
        _request = request;

        LocationPersistentStore persistentStore = new LocationPersistentStore(_extContext.getActivity());
        // The same request object is also saved through LocationPersistentStore, keyed to this
        // activity's context.
        persistentStore.setRequest(request);

        try
        {
            final Activity activity = _extContext.getActivity();
            Logger.d(TAG, "startLocationMonitoring::getFusedLocationProviderClient()");
            // The client is kept in a field because startLocationUpdates and stopLocationUpdates
            // use it for the PendingIntent route.
            _locationClient = LocationServices.getFusedLocationProviderClient(activity);
            Logger.d(TAG, "startLocationMonitoring::getFusedLocationProviderClient: got client");
            // The cached fix is delivered asynchronously and may be null when no location is
            // cached; it is passed to LocationReceiver.processLocation unchanged.
            _locationClient.getLastLocation().addOnSuccessListener( new OnSuccessListener<Location>()
                {

                    @Override
                    public void onSuccess(Location location)
                    {
                        Logger.d(TAG, "startLocationMonitoring::getLastLocation()::onSuccess");
                        LocationReceiver.processLocation(location, activity);
                    }
                } );
            // The overall result comes from startLocationUpdates. The last-location callback does
            // not affect it.
            return startLocationUpdates();
        }
        catch (SecurityException e )
        {

            e.printStackTrace();
        }
        catch ( Exception e )
        {

            e.printStackTrace();
        }
        return false;
    }



    /**
     * Stop listening for location changes
     */
    public boolean stopLocationMonitoring()
    {
        // Clears _request first, so a bind that completes afterwards finds null and does not start
        // updates. Both update routes are then torn down, whichever one was used.
        Logger.d( TAG, "stopLocationMonitoring()" );
        _request = null;
        return stopLocationUpdates();
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //

    public GeofenceController geofences()
    {
        // Created on first use and reused until dispose nulls it.
        if (_geofences == null)
        {
            _geofences = new GeofenceController(_extContext);
        }
        return _geofences;
    }



    public LocationUtils locationUtils()
    {
        // Created on first use and reused until dispose nulls it.
        if (_locationUtils ==null)
        {
            _locationUtils = new LocationUtils(_extContext);
        }
        return _locationUtils;
    }


    public GeocoderController geocoder()
    {
        // Created on first use and reused until dispose nulls it.
        if (_geocoder ==null)
        {
            _geocoder = new GeocoderController(_extContext);
        }
        return _geocoder;
    }


    /**
     * Converts the extension's request into a Play services request. Priority is mapped through
     * priorityForRequest, and interval and duration are applied only when not -1. For example,
     * interval 5000 and duration -1 give 5000 ms updates with no duration limit.
     */
    private com.google.android.gms.location.LocationRequest toGoogleLocationRequest(LocationRequest request)
    {
        // The builder's constructor argument is the interval, so 0 stays in effect when
        // request.interval is -1.
        com.google.android.gms.location.LocationRequest.Builder builder = new com.google.android.gms.location.LocationRequest.Builder(0L);
        builder.setPriority( request.priorityForRequest() );
        if (request.interval != -1)
        {
            builder.setIntervalMillis( request.interval );
        }
        if (request.duration != -1)
        {
            builder.setDurationMillis( request.duration );
        }
        return builder.build();
    }



    /**
     * Builds the ongoing notification used by the foreground service. On Android 8 and later it
     * first registers a silent, low-importance channel. Tapping the notification brings the app's
     * launch activity to the front. The method returns null when the package has no launch intent.
     */
    private Notification notificationForRequest(LocationRequest request)
    {
        Activity activity = _extContext.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW);
            channel.setSound( null, null );
            notificationManager.createNotificationChannel(channel);
        }

        Intent mainIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (mainIntent==null)       return null;
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Android 12 requires an explicit mutability flag; this intent never needs to be changed
        // by its receiver, so it is immutable.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(activity, 0,
                                                                            mainIntent, PendingIntent.FLAG_IMMUTABLE);

        int resId = R.drawable.ic_elsarix_location_notif_default;
        // The small icon is chosen in order: the request's named drawable, then
        // ic_stat_elsarix_location_default, then ic_stat_elsarix_default, and finally the icon
        // bundled with the extension.
        if ( Resources.hasResource(activity.getPackageName(), "drawable", request.notificationIconName) )
        {
            Logger.d(TAG, "Using custom icon: %s", request.notificationIconName);
            resId = Resources.getResourceIdByName(activity.getPackageName(), "drawable", request.notificationIconName);
        }
        else if ( Resources.hasResource(activity.getPackageName(), "drawable", "ic_stat_elsarix_location_default") )
        {
            Logger.d(TAG, "Using default icon resource: ic_stat_elsarix_location_default");
            resId = Resources.getResourceIdByName(activity.getPackageName(), "drawable", "ic_stat_elsarix_location_default");
        }
        else if ( Resources.hasResource(activity.getPackageName(), "drawable", "ic_stat_elsarix_default") )
        {
            Logger.d(TAG, "Using default icon resource: ic_stat_elsarix_default");
            resId = Resources.getResourceIdByName(activity.getPackageName(), "drawable", "ic_stat_elsarix_default");
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, CHANNEL_ID)
            .setContentText(request.notificationText)
            .setOngoing(true)
            .setSmallIcon( resId )
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingNotificationIntent);

        // Priority applies on versions before Android 8; from Android 8 on, the channel importance
        // set above governs instead.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return notificationBuilder.build();
    }





    /**
     * Starts location updates, either through the bound foreground service
     * or through a broadcast Pending Intent to the LocationReceiver.
     */
    private boolean startLocationUpdates()
    {
        // Requires _request to be non-null, so callers must set it first. In the service route,
        // the first call binds and onServiceConnected starts the updates. A later call while
        // connected restarts updates with the current request. A call while the bind is still
        // pending does nothing more, since the callback will read the latest _request.
        try
        {
            if (_request.persistInBackground)
            {
                Logger.d(TAG, "startLocationUpdates::STARTING FOREGROUND SERVICE");
                if (!_locationUpdateServiceBound)
                {
                    Intent intent = new Intent(_extContext.getActivity(), LocationUpdateService.class);
                    // Set while the bind is still pending, so a stop before the connection unbinds.
                    _locationUpdateServiceBound = _extContext.getActivity().bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else if (_locationUpdateService != null)
                {
                    _locationUpdateService.startLocationUpdates(toGoogleLocationRequest(_request), notificationForRequest(_request));
                }
            }
            else
            {
                // The non-persistent route relies on _locationClient having been created in
                // startLocationMonitoring.
                com.google.android.gms.location.LocationRequest request = toGoogleLocationRequest( _request );
                LocationReceiver.checkActions(_extContext.getActivity().getApplicationContext());

                Intent intent = new Intent(_extContext.getActivity(), LocationReceiver.class);
                intent.setAction(LocationReceiver.ACTION);

                // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this action. From Android
                // 12 it must also be mutable so the fused provider can attach location results to
                // it.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }

                // Request code 0, the same component and the same action give the same
                // PendingIntent that stopLocationUpdates rebuilds, which lets
                // removeLocationUpdates match this registration.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(_extContext.getActivity().getApplicationContext(), 0, intent, flags);
                // Register the Pending Intent
                _locationClient.requestLocationUpdates(request, pendingIntent);
            }
            return true;
        }
        catch (SecurityException e)
        {
            Errors.handleException( LocationExtension.context, e );
        }
        catch (Exception e)
        {
            Errors.handleException( LocationExtension.context, e );
        }
        return false;
    }


    /**
     * Tears down both routes in turn. It rebuilds the broadcast PendingIntent with identical
     * parameters so the fused client can find and remove that registration, then handles the
     * service binding. It returns true when no exception occurs, even if neither route was active.
     */
    private boolean stopLocationUpdates()
    {
        try
        {
            // Unregister the PendingIntent to remove the location updates
            LocationReceiver.checkActions(_extContext.getActivity().getApplicationContext());

            Intent    intent = new Intent(_extContext.getActivity(), LocationReceiver.class);
            intent.setAction(LocationReceiver.ACTION);

            int flags   = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(_extContext.getActivity().getApplicationContext(), 0, intent, flags);
            // The removal is skipped when monitoring never created a client, for example when
            // startLocationMonitoring failed its authorisation check.
            if (_locationClient != null)
            {
                _locationClient.removeLocationUpdates(pendingIntent);
            }

            // Stops updates inside the service once connected, then unbinds, also while the bind is
            // pending; clears the flag and service here because unbindService does not trigger
            // onServiceDisconnected.
            if (_locationUpdateServiceBound)
            {
                if (_locationUpdateService != null)
                {
                    _locationUpdateService.stopLocationUpdates();
                }
                _extContext.getActivity().unbindService(_serviceConnection);
                _locationUpdateServiceBound = false;
                _locationUpdateService = null;
            }

            return true;
        }
        catch (Exception e)
        {
            Errors.handleException( LocationExtension.context, e );
        }
        return false;
    }


}
