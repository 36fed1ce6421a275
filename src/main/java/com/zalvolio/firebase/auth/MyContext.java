/*
 * Makes this package's AirCommand the context's one AirCommand function.
 */
package com.zalvolio.firebase.auth;

import com.zalvolio.CommandContext;

public class MyContext extends CommandContext {

    public MyContext() {
        super(new AirCommand());
    }
}
