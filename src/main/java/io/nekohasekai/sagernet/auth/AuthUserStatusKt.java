/*
 * Helpers that turn loosely typed JSON values from auth and subscription data into usable values.
 * Numeric or numeric-string fields become positive millisecond timestamps, candidate keys are
 * tried in order for a timestamp, and a plan name is read from an object's "name" member or from a
 * bare primitive. Missing, JSON null, non-positive or blank results come back as null, so callers
 * can fall back, for example through orZero.
 */
package io.nekohasekai.sagernet.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kotlin.text.StringsKt;

public final class AuthUserStatusKt {

    // Accepts numeric primitives and numeric strings; anything else or any failure yields null.
    private static final Long asLongOrNull(JsonElement jsonElement) {
        try {
            if (jsonElement instanceof JsonPrimitive && jsonElement.getAsJsonPrimitive().isNumber()) {
                // getAsLong drops any fraction of a numeric primitive, so 1.9 becomes 1.
                return jsonElement.getAsLong();
            }
            if (jsonElement instanceof JsonPrimitive && jsonElement.getAsJsonPrimitive().isString()) {
                Double value = StringsKt.toDoubleOrNull(jsonElement.getAsString());
                if (value != null) {
                    // The cast truncates toward zero, so "1700000000.7" gives 1700000000.
                    return Long.valueOf((long) value.doubleValue());
                }
                return null;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    static final Long toMillisTimestampOrNull(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }
        Long value = asLongOrNull(jsonElement);
        // Zero and negative values are rejected before scaling, so a field of 0 reads as no
        // timestamp rather than as the epoch.
        if (value == null || value.longValue() <= 0L) {
            return null;
        }
        return toMillisTimestamp(value);
    }

    // Values up to 10^10 are treated as seconds and converted to milliseconds.
    private static final long toMillisTimestamp(long timestamp) {
        // Example: 1700000000 is at most 10^10 and becomes 1700000000000, while 1700000000000 is
        // above it and passes through unchanged.
        return timestamp <= 10000000000L ? timestamp * 1000L : timestamp;
    }

    // Returns the first key of the object that holds a usable timestamp.
    static final Long extractTimestamp(JsonElement jsonElement, String... keys) {
        if (!(jsonElement instanceof JsonObject)) {
            return null;
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        for (String key : keys) {
            // Keys are tried in the given order, and a key that is absent, JSON null, non-numeric
            // or non-positive is skipped.
            Long timestamp = toMillisTimestampOrNull(jsonObject.get(key));
            if (timestamp != null) {
                return timestamp;
            }
        }
        return null;
    }

    private static final String extractPlanName(JsonElement jsonElement) {
        String name;
        if (jsonElement instanceof JsonObject) {
            JsonElement nameElement = jsonElement.getAsJsonObject().get("name");
            if (nameElement != null && !(nameElement instanceof JsonNull)) {
                name = nameElement.getAsString();
            } else {
                name = null;
            }
        } else if (jsonElement instanceof JsonPrimitive) {
            name = jsonElement.getAsString();
        } else {
            name = null;
        }
        // A blank name such as "  " is treated the same as a missing one.
        return name != null && !StringsKt.isBlank(name) ? name : null;
    }

    static final long orZero(Long value) {
        return value != null ? value.longValue() : 0L;
    }

    static final String planName(AuthSubscribeData authSubscribeData) {
        JsonElement plan = authSubscribeData.getPlan();
        if (plan == null) {
            return null;
        }
        return extractPlanName(plan);
    }
}
