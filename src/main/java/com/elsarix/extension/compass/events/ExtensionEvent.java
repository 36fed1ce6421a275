package com.elsarix.extension.compass.events;

/**
 * Event type strings sent to the ActionScript side.
 */
public class ExtensionEvent
{
   
	/** An error occurred when trying to perform the last command */
	public 	static String 	ERROR 											= "extension:error";
	
}
