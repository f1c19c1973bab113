/*
 * Gson adapter that writes a LocalDateTime as a string in the same pattern the matching
 * deserializer reads. Any fraction of a second is dropped, so values round-trip only to whole
 * seconds.
 */
package com.solvilio.dataman.quicksetup.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import org.threeten.bp.LocalDateTime;

import java.lang.reflect.Type;

public class LocalDateTimeSerializer implements com.google.gson.JsonSerializer<LocalDateTime> {

    @Override
    public JsonElement serialize(
            LocalDateTime instant,
            Type type,
            JsonSerializationContext context)
    {
        return new JsonPrimitive(instant.format(DateFormats.getIsoLocalFormat()));
    }
}
