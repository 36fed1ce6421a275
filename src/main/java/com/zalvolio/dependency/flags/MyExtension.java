/*
 * Entry point for an AIR native extension, handing the runtime a new MyContext on each
 * createContext call.
 */
package com.zalvolio.dependency.flags;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {
    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String extId) {
        AS3_CONTEXT = new MyContext();

        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        // Requires createContext to have run first, since AS3_CONTEXT is dereferenced here.
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }
}
