/*
 * Gson adapter that writes a ZonedDateTime as its local date-time plus a numeric offset with no
 * colon. The region id and any fraction of a second are dropped.
 */
package com.solvilio.dataman.quicksetup.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import org.threeten.bp.ZonedDateTime;

import java.lang.reflect.Type;

public class ZonedDateTimeSerializer implements com.google.gson.JsonSerializer<ZonedDateTime> {

    @Override
    public JsonElement serialize(
            ZonedDateTime instant,
            Type type,
            JsonSerializationContext context)
    {
        return new JsonPrimitive(instant.format(DateFormats.getIsoOffsetFormat()));
    }
}
