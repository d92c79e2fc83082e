// Stands in for the Appboy SDK's AppboyProperties (com.appboy.models.outgoing), not served: an event's properties.
package com.appboy.models.outgoing;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppboyProperties {
    private final Map<String, String> properties = new LinkedHashMap<>();

    public AppboyProperties addProperty(String key, String value) {
        properties.put(key, value);
        return this;
    }
}
