/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (an outside analytics and push service):
 * only keeps the list of initialized apps, so that FirebaseAnalytics can be used after it.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps);
        }
    }

    /** Makes the default app once; later calls give the same app. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (apps) {
            if (apps.isEmpty()) {
                apps.add(new FirebaseApp());
            }
            return apps.get(0);
        }
    }
}
