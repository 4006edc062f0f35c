/* React Native stand-in: only the members the app calls; toString shows the map, as {code=1}. */
package com.facebook.react.bridge;

public interface WritableMap {

    void putInt(String key, int value);

    void putString(String key, String value);
}
