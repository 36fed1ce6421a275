package com.elsarix.core.utils;

import android.util.Log;

/**
 * Logging shared by the extensions: each line is tagged with the extension id and the caller's tag.
 */
public class LogUtil
{

	public static void i( String extensionId, String tag, String message, Object... args )
	{
		Log.i( extensionId, format( tag, message, args ) );
	}


	public static void d( String extensionId, String tag, String message, Object... args )
	{
		Log.d( extensionId, format( tag, message, args ) );
	}


	/**
	 * Arguments are formatted only when some are given, so a bare message may contain '%'.
	 * Example: tag "T", "x %d", 5 gives "T::x 5".
	 */
	private static String format( String tag, String message, Object... args )
	{
		return tag + "::" + (args.length > 0 ? String.format( message, args ) : message);
	}

}
