// Stand-in for React Native's bridge Callback: the host hands in what passes the values to JavaScript.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
