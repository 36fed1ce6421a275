/*
 * Extension entry point: each createContext call builds a new MyContext and stores the latest in a
 * static field, which dispose releases.
 */
package com.zalvolio.dependency.firebase.crash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {
    /**
     * Holds only the most recently created context.
     */
    public static FREContext AS3_CONTEXT;
    @Override
    public void initialize() {

    }

    @Override
    public FREContext createContext(String contextType) {
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        // Requires an earlier createContext call, since the stored context is dereferenced here.
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;

    }
}
