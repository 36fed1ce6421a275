// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

/**
 * A function that AIR calls by the name its context maps it to.
 */
public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
