package com.zalvolio.firebase.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Holds the single active context in a static field; toDispatch sends the events of AirCommand
 * through it.
 */
public class MyExtension implements FREExtension {
    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String extId) {
        // Replaces any earlier context without disposing it.
        AS3_CONTEXT = new MyContext();

        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        // Disposes the current context, then clears the field so toDispatch stops sending.
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }

    public static void toDispatch(String code, String level) {
        // With no context the event is dropped.
        if (AS3_CONTEXT != null) {
            AS3_CONTEXT.dispatchStatusEventAsync(code, level);
        }
    }
}
