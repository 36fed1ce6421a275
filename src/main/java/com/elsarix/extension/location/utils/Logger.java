/*
 * Writes location debug lines through LogUtil, tagged with LocationExtension.ID and the caller's
 * tag.
 */
package com.elsarix.extension.location.utils;

import com.elsarix.core.utils.LogUtil;
import com.elsarix.extension.location.LocationExtension;

public class Logger
{

	public static void d( String tag, String message, Object... args )
	{
		LogUtil.d( LocationExtension.ID, tag, message, args );
	}

}
