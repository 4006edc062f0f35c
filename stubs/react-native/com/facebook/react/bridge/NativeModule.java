/* React Native stand-in: only the members the app calls. */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
