/*
 * Holds seven fixed integer codes with no behaviour of their own; nothing in this file gives them
 * a meaning, so their use is up to the code that reads them.
 */
package com.elsarix.core.activities.codes;

/**
 * Integer code constants, named after their hexadecimal value
 */
public final class StatusCodes 
{

	public static final int		CODE_D41E3A41			= -736216511;

	public static final int		CODE_E6535C80			= -430744448;
	
	public static final int		CODE_F34441C9			= -213630519;

	public static final int		CODE_8E212F23			= -1910427869;

	public static final int		CODE_F49E1EC2			= -190964030;
	
	public static final int		CODE_68E23FED			= 1759657965;
	
	public static final int		CODE_80915314			= -2137959660;

}
