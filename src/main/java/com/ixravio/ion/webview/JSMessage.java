/*
 * Holds one message record made of an id, a type, a metadata object, a source and a success flag.
 * It can be built empty, with empty strings and a new empty JsonObject, or from a parsed
 * JsonObject. In the parsed case, a missing field or a JSON null falls back to those same
 * defaults, and success falls back to false. Getters and setters then read and replace the fields
 * directly.
 */
package com.ixravio.ion.webview;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class JSMessage extends IonModel {

    private String messageId;
    private String messageType;
    private JsonObject metaData;
    private String source;
    private boolean success = false;

    public JSMessage() {
        messageId = "";
        messageType = "";
        metaData = new JsonObject();
        source = "";
    }

    public JSMessage(JsonObject jsMessageObject) {
        JsonElement source = jsMessageObject.get("source");
        JsonElement messageType = jsMessageObject.get("messageType");
        JsonElement metaData = jsMessageObject.get("metaData");
        JsonElement messageId = jsMessageObject.get("messageId");
        JsonElement success = jsMessageObject.get("success");

        // get returns Java null for an absent key but JsonNull for an explicit null, so both
        // checks are needed; {"messageId": null} gives "", while an object value makes getAsString
        // throw.
        this.messageId = !(messageId instanceof JsonNull) && messageId != null ? messageId.getAsString() : "";
        this.messageType = !(messageType instanceof  JsonNull) && messageType != null ? messageType.getAsString() : "";
        // A present metaData must be a JSON object, since getAsJsonObject throws on an array or
        // primitive.
        this.metaData = !(metaData instanceof JsonNull) && metaData != null ? metaData.getAsJsonObject() : new JsonObject();
        this.source = !(source instanceof JsonNull) && source != null ? source.getAsString() : "";
        // Short-circuiting yields false for absent or null; a string "true" also parses as true,
        // "yes" as false.
        this.success = !(success instanceof JsonNull) && success != null && success.getAsBoolean();
    }

    // Getters

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public JsonObject getMetaData() {
        // Returns the stored object itself, so a caller's edits change this message.
        return metaData;
    }

    public String getSource() {
        return source;
    }

    public boolean isSuccess() {
        return success;
    }

    // Setters
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setMetaData(JsonObject metaData) {
        this.metaData = metaData;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
