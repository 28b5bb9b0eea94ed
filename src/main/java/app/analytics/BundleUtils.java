/*
 * Stores a single value in a Bundle under the fixed key "value", choosing the typed put from the
 * runtime class, and reads a keyed entry back with a class check that fails loudly on a mismatch.
 */
package app.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;

public final class BundleUtils {
    /**
     * Only Double and Long keep their type: anything else is stored as its toString, so an Integer
     * 5 comes back as the String "5".
     */
    public static void putValue(@NonNull Bundle bundle, @NonNull Object value) {
        if (value instanceof Double) {
            bundle.putDouble("value", ((Double) value).doubleValue());
        } else if (value instanceof Long) {
            bundle.putLong("value", ((Long) value).longValue());
        } else {
            bundle.putString("value", value.toString());
        }
    }

    /**
     * A missing key and a key mapped to null both give defaultValue; a subclass of type passes the
     * check.
     */
    public static <T> T getValue(@NonNull Bundle bundle, String key, Class<T> type, T defaultValue) {
        Object value = bundle.get(key);
        if (value == null) {
            return defaultValue;
        }
        // A Long stored under key and requested as Double.class fails here rather than at the cast
        // below.
        if (!type.isAssignableFrom(value.getClass())) {
            throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", new Object[]{key, type.getCanonicalName(), value.getClass().getCanonicalName()}));
        }
        return (T) value;
    }
}
