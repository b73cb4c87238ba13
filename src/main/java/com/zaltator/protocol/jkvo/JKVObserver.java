/*
 * Receiver of JKVObservable changes: new value, variable name, event name.
 */
package com.zaltator.protocol.jkvo;

public interface JKVObserver {
    void observeValue(Object newValue, String varName, String eventName);
}
