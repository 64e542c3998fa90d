// Stand-in for the push SDK's FirebaseMessagingService: no push service exists here. Subclasses
// override onMessageReceived and onNewToken (both do nothing here). Messages and tokens come in
// when Android starts the service (startService, or a test's onStartCommand), on the calling thread:
// - action "com.google.firebase.MESSAGING_EVENT": every String extra goes into the data map of a
//   RemoteMessage, which is handed to onMessageReceived;
// - any other intent with a "token" String extra: onNewToken(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String) {
                        data.put(key, (String) value);
                    }
                }
            }
            // Runs on the thread that started the service, whereas the SDK calls onMessageReceived
            // on a background thread; blocking work in it here blocks the caller.
            onMessageReceived(new RemoteMessage(data));
        } else if (intent != null && intent.getStringExtra("token") != null) {
            onNewToken(intent.getStringExtra("token"));
        }
        return START_NOT_STICKY;
    }
}
