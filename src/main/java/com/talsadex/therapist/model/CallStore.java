/*
 * Holds Retrofit calls in a HashMap by string key for later lookup, removal or iteration.
 */
package com.talsadex.therapist.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import retrofit2.Call;

public class CallStore {
    private Map<String, Call> callMap = new HashMap<>();

    public void storeCall(String key, Call value) {
        // Storing under a key already present replaces the earlier call.
        callMap.put(key, value);
    }

    public Call retrieveCall(String key) {
        return callMap.get(key);
    }

    public void removeCall(String key) {
        callMap.remove(key);
    }

    public Iterator<String> getKeyIterator() {
        return callMap.keySet().iterator();
    }
}
