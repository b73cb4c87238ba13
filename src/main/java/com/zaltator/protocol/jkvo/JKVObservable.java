/*
 * Map from variable name to observer list, kept under the map's own lock. Adding skips an observer
 * that is already registered for that name. didSetKVO copies the list under the lock and calls
 * each observer outside it, with the value, the name and EVENT_DID_CHANGE.
 */
package com.zaltator.protocol.jkvo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key-value observing: observers register for a variable name and are told each value set to it.
 */
public class JKVObservable {
    /**
     * Passed as eventName on every notification.
     */
    public static final String EVENT_DID_CHANGE = "com.davergame.util.jkvo.kvo.did.change";

    private final Map<String, List<JKVObserver>> mObservers = new HashMap<>();

    public void addObserverForKey(JKVObserver observer, String var) {
        synchronized (mObservers) {
            List<JKVObserver> list = mObservers.get(var);
            if (list == null) {
                list = new ArrayList<>();
                mObservers.put(var, list);
            }
            // Prevents duplicates, so an observer is called once per change.
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(JKVObserver observer, String var) {
        synchronized (mObservers) {
            List<JKVObserver> list = mObservers.get(var);
            if (list != null) {
                // The emptied list stays in the map, and later notifications for that name just
                // iterate nothing.
                list.remove(observer);
            }
        }
    }

    /** Tells every observer of var its new value; observers may remove themselves meanwhile. */
    protected void didSetKVO(String var, Object value) {
        List<JKVObserver> list;
        synchronized (mObservers) {
            List<JKVObserver> registered = mObservers.get(var);
            if (registered == null) return;
            // A snapshot lets observers add or remove observers during the callback without
            // changing the loop. It also means callbacks run without holding the lock.
            list = new ArrayList<>(registered);
        }
        for (JKVObserver observer : list) {
            observer.observeValue(value, var, EVENT_DID_CHANGE);
        }
    }
}
