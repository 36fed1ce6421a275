package com.elsarix.extension.location;

public final class R
{
	public static final class string
	{
		private string()
		{
		}

		public static int location_extensionid = 0x7f0c003a;
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int ic_elsarix_location_notif_default = 0x7f060023;
	}

	private R()
	{
	}
}
