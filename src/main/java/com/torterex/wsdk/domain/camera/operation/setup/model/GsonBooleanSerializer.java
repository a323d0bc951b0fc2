/*
 * Converts Boolean values to and from JSON integers for Gson. It writes true as 1 and false as 0.
 */
package com.torterex.wsdk.domain.camera.operation.setup.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonBooleanSerializer implements JsonDeserializer<Boolean>, JsonSerializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any number above zero reads as true. For example, 2 gives true, while 0 and -1 give
        // false.
        return json.getAsInt() > 0;
    }

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        // Unboxing a null src throws NullPointerException.
        return new JsonPrimitive(src ? 1 : 0);
    }
}
