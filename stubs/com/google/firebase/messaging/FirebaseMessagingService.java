/*
 * Stand-in for Firebase Cloud Messaging's service base class, which needs Google Play services and
 * the push server, neither of which is here. It is a plain Service; a push is delivered by calling
 * onMessageReceived with a RemoteMessage built from what the push carries.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived( RemoteMessage remoteMessage )
    {
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
}
