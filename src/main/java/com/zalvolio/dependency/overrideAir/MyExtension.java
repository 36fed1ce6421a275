package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * The shared part of the extensions: tracing, and the registration (licence) check. No
 * registration key exists here, so no extension is registered and none is a demo extension that
 * could lift the check for the others.
 */
public class MyExtension {

    /**
     * The log tag is aneName; the line reads "className: message".
     */
    public static void toTrace(String aneName, String className, String message) {
        Log.d(aneName, className + ": " + message);
    }

    public static boolean isAneRegistered(String aneName) {
        // Always false, whatever the name.
        return false;
    }

    public static boolean hasAnyDemoAne() {
        return false;
    }
}
