package com.zalvitro.androidreader.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvitro.androidreader.util.Logger;

/**
 * Starts push messaging with Firebase Messaging. The Firebase configuration comes from the
 * app's resources (google_app_id and friends); without it messaging stays off.
 */
public class FirebaseHelper {

    private FirebaseHelper() {
    }

    /**
     * Initialises the default FirebaseApp from the app's resources if there is none yet, then
     * enables messaging auto-init. Without a Firebase configuration it only logs and returns.
     */
    public static void initMessaging(Context context) {
        // Returns the existing default app, or null when the resources hold no configuration.
        FirebaseApp app = FirebaseApp.initializeApp(context);
        // Returning here matters: FirebaseMessaging.getInstance needs a default FirebaseApp.
        if (app == null) {
            Logger.info("FirebaseHelper", "No Firebase configuration in resources: messaging not started.");
            return;
        }
        // A second call finds the existing app and sets the same flag again.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }
}
