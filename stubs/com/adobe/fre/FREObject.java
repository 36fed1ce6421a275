// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

/**
 * An ActionScript value: a Boolean, int, Number or String, or an Object with named properties.
 * Reading it as another type fails with a ClassCastException.
 */
public class FREObject
{
	private final Object _value;
	private final Map<String, FREObject> _properties = new HashMap<String, FREObject>();

	private FREObject( Object value )
	{
		_value = value;
	}

	public static FREObject newObject( boolean value )
	{
		return new FREObject( value );
	}

	public static FREObject newObject( int value )
	{
		return new FREObject( value );
	}

	public static FREObject newObject( double value )
	{
		return new FREObject( value );
	}

	public static FREObject newObject( String value )
	{
		return new FREObject( value );
	}

	/** An ActionScript object of the given class, with no properties yet */
	public static FREObject newObject( String className, FREObject[] constructorArgs )
	{
		// Ignores constructorArgs and constructs nothing, unlike AIR, which creates an instance of
		// the class.
		return new FREObject( className );
	}

	public FREObject getProperty( String name )
	{
		return _properties.get( name );
	}

	public void setProperty( String name, FREObject value )
	{
		_properties.put( name, value );
	}

	public int getAsInt()
	{
		return ((Number) _value).intValue();
	}

	public boolean getAsBool()
	{
		return (Boolean) _value;
	}

	public double getAsDouble()
	{
		return ((Number) _value).doubleValue();
	}

	public String getAsString()
	{
		return (String) _value;
	}

	@Override
	public String toString()
	{
		return String.valueOf( _value );
	}
}
