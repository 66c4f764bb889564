/*
 * Stand-in for Firebase Messaging's com.google.firebase.messaging.MessageForwardingService (an
 * outside push service): a Service that takes each intent forwarded to it, logs it and records it in
 * forwardedIntents, then stops.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageForwardingService extends Service {
    /** Every intent the service was started with, in order. */
    public static final List<Intent> forwardedIntents = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MessageForwardingService", "forwarded " + intent + " " + intent.getExtras());
        synchronized (forwardedIntents) {
            forwardedIntents.add(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
