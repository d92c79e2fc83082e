// Stands in for the Appboy SDK's current user (com.appboy), not served: it keeps the custom attributes set on it.
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    private final String userId;
    private final Map<String, String> customAttributes = new HashMap<>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }
}
