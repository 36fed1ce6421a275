package com.elsarix.extension.googleplay.appupdate.controller;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IActivityResultExtensionContext;

/**
 * The extension's controller; it receives the activity callbacks its context forwards.
 */
public class AppupdateController extends ActivityStateListener
{

	private IActivityResultExtensionContext _extContext;


	public AppupdateController( IActivityResultExtensionContext context )
	{
		_extContext = context;
	}


	/**
	 * Drops the context; the controller must not use it afterwards.
	 */
	public void dispose()
	{
		_extContext = null;
	}

}
