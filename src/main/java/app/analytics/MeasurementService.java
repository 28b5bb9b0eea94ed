/*
 * Declares the measurement operations the analytics code calls through one interface. These cover
 * event logging, plain and conditional user properties, app and screen identifiers, and data
 * reset. An EventListener can be registered to receive events, and conditional properties are
 * passed in and returned as Bundles.
 */
package app.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementService {
    void clearConditionalUserProperty(String name, String origin, Bundle params);

    long generateEventId();

    String getAppInstanceId();

    List<Bundle> getConditionalUserProperties(String origin, String name);

    String getCurrentScreenClass();

    String getCurrentScreenName();

    String getGmpAppId();

    int getMaxUserProperties(String origin);

    Map<String, Object> getUserProperties(String origin, String name, boolean includeInternal);

    void logEvent(String origin, String name, Bundle params);

    void registerOnEventListener(EventListener eventListener);

    void resetData(String name);

    void setConditionalUserProperty(Bundle properties);

    void setSessionTimeout(String name);

    void setUserProperty(String origin, String name, Object value);
}
