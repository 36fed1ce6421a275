package com.elsarix.extension.compass;

public final class R 
{
	private R() {}

    public static final class string
	{    	
			/** Extension ID string */
	        public static int compass_extensionid = 2131492916;

	        private string() {}
	}
	
}
