/*
 * Gson deserializer that turns JSON into a JSMessage, returning an empty default message for JSON
 * null and passing anything else to the parsing constructor.
 */
package com.ixravio.ion.webview;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NullSafeJSMessageDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject messageObject;
        // A non-null element that is not an object, such as a string, makes getAsJsonObject throw.
        if (!(json instanceof JsonNull)) {
            messageObject = json.getAsJsonObject();
            return new JSMessage(messageObject);
        } else {
            return new JSMessage();
        }
    }
}
