/*
 * Gives CommandContext this package's AirCommand as its single function.
 */
package com.zalvolio.dependency.flags;

import com.zalvolio.CommandContext;

public class MyContext extends CommandContext {

    public MyContext() {
        super(new AirCommand());
    }
}
