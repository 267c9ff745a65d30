/*
 * Keeps objects as JSON strings under string keys, converting them with Gson through New Relic's
 * instrumentation wrappers.
 */
package com.ixravio.ion.security;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Type;
import java.util.HashMap;

@Instrumented
public class DeviceStorageMap extends HashMap<String, String> {
    
    /**
     * Returns null for an absent key; otherwise parses the stored JSON into the given type,
     * throwing JsonSyntaxException on malformed text.
     */
    public synchronized Object getObject(String key, Type type) throws JsonSyntaxException {
        Object rtnObj = null;
        String jsonString = get(key);
        if(jsonString!=null) {
            Gson gson = new Gson();
            rtnObj = GsonInstrumentation.fromJson(gson, jsonString, type);
        }
        return rtnObj;
    }
    
    public synchronized void putObject(String key, Object newObj) throws JsonSyntaxException  {
        // A null object removes the key, so getObject then returns null.
        if(newObj==null) {
            remove(key);
        }else {
            Gson gson = new Gson();
            String jsonString = GsonInstrumentation.toJson(gson, newObj);
            put(key, jsonString);
        }
    }
}
