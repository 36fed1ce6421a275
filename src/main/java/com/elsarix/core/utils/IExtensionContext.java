package com.elsarix.core.utils;

/**
 * An extension context that sends events to the ActionScript side.
 */
public interface IExtensionContext
{
	/**
	 * code names the event, such as geofence:enter; message is its payload.
	 */
	void dispatchEvent( String code, String message );
}
