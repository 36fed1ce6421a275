/*
 * Native extension function whose call ignores its context and arguments and always returns null.
 */
package com.zalvolio.dependency.firebase.crash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirCommand implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        return null;
    }
}
