/* React Native stand-in: only the members the app calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {

    /**
     * This stub keeps values in a Java map; React Native's createMap returns a native-backed map.
     */
    public static WritableMap createMap() {
        final Map<String, Object> values = new LinkedHashMap<>();
        return new WritableMap() {
            @Override
            public void putInt(String key, int value) {
                values.put(key, value);
            }

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
}
