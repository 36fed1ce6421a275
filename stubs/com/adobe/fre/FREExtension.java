// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

/**
 * What AIR loads for a native extension: it calls initialize, then createContext, and dispose at the end.
 */
public interface FREExtension
{
	void initialize();

	FREContext createContext( String contextType );

	void dispose();
}
