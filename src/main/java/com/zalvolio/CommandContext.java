package com.zalvolio;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * An extension context with one function, which AIR calls by the name "AirCommand".
 */
public class CommandContext extends FREContext {

    private final FREFunction command;

    protected CommandContext(FREFunction command) {
        this.command = command;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Built on each call; any other name gives null from the map.
        Map<String, FREFunction> functions = new HashMap<>();
        functions.put("AirCommand", command);
        return functions;
    }

    @Override
    public void dispose() {
    }
}
