/*
 * Gson adapter that parses a JSON string in the ISO offset pattern, with an offset such as +0100
 * after the seconds, into a ZonedDateTime whose zone is that fixed offset. Any parse failure
 * becomes a JsonParseException that carries the original text.
 */
package com.solvilio.dataman.quicksetup.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;

import java.lang.reflect.Type;

public class ZonedDateTimeDeserializer implements com.google.gson.JsonDeserializer<ZonedDateTime> {

    @Override
    public ZonedDateTime deserialize(JsonElement json,
                                Type type,
                                JsonDeserializationContext context)
    {
        try {
            return ZonedDateTime.parse(json.getAsString(), DateFormats.getIsoOffsetFormat());
        }
        catch(DateTimeParseException e){
            throw new JsonParseException("Could not parse date: " + json.getAsString());
        }
    }
}
