/* React Native stand-in: only the members the app calls. */
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
