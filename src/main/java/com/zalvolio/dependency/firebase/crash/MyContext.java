/*
 * Hands CommandContext this package's AirCommand as its only function.
 */
package com.zalvolio.dependency.firebase.crash;

import com.zalvolio.CommandContext;

public class MyContext extends CommandContext {

    public MyContext() {
        super(new AirCommand());
    }
}
