/*
 * Static wrappers that pass debug and info messages, with their format arguments, to LogUtil,
 * tagged with CompassExtension.ID.
 */
package com.elsarix.extension.compass.utils;

import com.elsarix.core.utils.LogUtil;
import com.elsarix.extension.compass.CompassExtension;

public class Logger
{
	
	
	/**
	 * d logs through LogUtil.d and i logs through LogUtil.i.
	 */
	public static void d( String tag, String message, Object... args )
	{
		LogUtil.d( CompassExtension.ID, tag, message, args );
	}
	
	
	public static void i( String tag, String message, Object... args )
	{
		LogUtil.i( CompassExtension.ID, tag, message, args );
	}
	
	
}
