// Stands in for the Appboy SDK's Appboy (com.appboy), the entry to an analytics and messaging service, not served.
// There is no service here: it keeps the user that changeUser names; custom events go nowhere.
package com.appboy;

import android.content.Context;
import com.appboy.models.outgoing.AppboyProperties;

public class Appboy {
    private static Appboy instance;
    private AppboyUser currentUser;

    /**
     * The context is ignored; one instance serves the whole process.
     */
    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) instance = new Appboy();
        return instance;
    }

    public void changeUser(String userId) {
        if (userId == null || userId.isEmpty()) return;
        if (currentUser == null || !currentUser.getUserId().equals(userId)) currentUser = new AppboyUser(userId);
    }

    /** Null until changeUser names a user. */
    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    public void logCustomEvent(String eventName, AppboyProperties properties) {}
}
