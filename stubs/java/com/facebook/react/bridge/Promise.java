// Stand-in for React Native's bridge Promise: the host hands in what resolves or rejects it in JavaScript.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable reason);
}
