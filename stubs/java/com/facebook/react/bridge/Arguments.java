// Stand-in for React Native's bridge Arguments: makes the maps handed back to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    /**
     * This gives a plain map; React Native gives a WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
