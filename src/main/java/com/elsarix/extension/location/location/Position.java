/*
 * Holds one geographic fix as plain public doubles. It is filled from an FREObject by reading
 * eight named properties, and it can be converted to an android.location.Location for distance
 * calculations.
 */
package com.elsarix.extension.location.location;

import com.adobe.fre.FREObject;

public class Position
{

    public double    latitude;
    public double    longitude;
    public double    altitude;
    public double    horizontalAccuracy;
    public double    verticalAccuracy;
    public double    timestamp;
    public double    speed;
    public double    heading;

    public Position()
    {

    }


    public android.location.Location location()
    {
        // The provider string only labels the Location. Latitude, longitude and altitude are
        // copied, while accuracy, speed, heading and timestamp are not.
        android.location.Location l = new android.location.Location("user");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAltitude(altitude);
        return l;
    }





    /**
     * A failure of any getProperty or getAsDouble call propagates as the declared Exception, so a
     * partly filled Position is never returned.
     */
    public static Position fromFREObject( FREObject o )
            throws Exception
    {
        Position p = new Position();
        p.latitude = o.getProperty( "latitude" ).getAsDouble();
        p.longitude = o.getProperty( "longitude" ).getAsDouble();
        p.altitude = o.getProperty( "altitude" ).getAsDouble();
        p.horizontalAccuracy = o.getProperty( "horizontalAccuracy" ).getAsDouble();
        p.verticalAccuracy = o.getProperty( "verticalAccuracy" ).getAsDouble();
        p.timestamp = o.getProperty( "timestamp" ).getAsDouble();
        p.speed = o.getProperty( "speed" ).getAsDouble();
        p.heading = o.getProperty( "heading" ).getAsDouble();
        return p;
    }


    @Override
    public String toString()
    {
        // %f prints six decimals, so latitude 51.5 and longitude -0.12 format as [51.500000,
        // -0.120000].
        return String.format( "[%f, %f]", latitude, longitude );
    }
}
