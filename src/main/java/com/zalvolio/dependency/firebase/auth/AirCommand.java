/*
 * Native function callable from ActionScript; call ignores its context and arguments and returns
 * null.
 */
package com.zalvolio.dependency.firebase.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirCommand  implements FREFunction {
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        return null;
    }
}
