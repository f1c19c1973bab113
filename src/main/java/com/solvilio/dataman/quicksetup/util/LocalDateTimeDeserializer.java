/*
 * Gson adapter that parses a JSON string in the yyyy-MM-dd'T'HH:mm:ss pattern into a
 * LocalDateTime. Text laid out any other way, such as with fractional seconds or a trailing
 * offset, fails and becomes a JsonParseException that carries the text.
 */
package com.solvilio.dataman.quicksetup.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeParseException;

import java.lang.reflect.Type;

public class LocalDateTimeDeserializer implements com.google.gson.JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonElement json,
                                Type type,
                                JsonDeserializationContext context)
    {
        try {
            return LocalDateTime.parse(json.getAsString(), DateFormats.getIsoLocalFormat());
        }
        catch(DateTimeParseException e){
            throw new JsonParseException("Could not parse date: " + json.getAsString());
        }
    }
}
