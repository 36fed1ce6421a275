/*
 * One-line conversions between FREObject and Java strings, booleans and doubles; each delegates to
 * the FREObject accessor or factory, so any exception it throws reaches the caller.
 */
package com.zalvolio;

import com.adobe.fre.FREObject;

/**
 * Converts values between ActionScript (FREObject) and Java.
 */
public class Conversions {

    public static String AirToJava_String(FREObject value) {
        return value.getAsString();
    }

    /**
     * The primitive from getAsBool is boxed into a Boolean.
     */
    public static Boolean AirToJava_Boolean(FREObject value) {
        return value.getAsBool();
    }

    public static double AirToJava_Double(FREObject value) {
        return value.getAsDouble();
    }

    public static FREObject JavaToAir_String(String value) {
        return FREObject.newObject(value);
    }

    public static FREObject JavaToAir_Boolean(boolean value) {
        return FREObject.newObject(value);
    }
}
