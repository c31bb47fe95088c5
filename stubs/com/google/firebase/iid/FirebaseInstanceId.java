/*
 * Stand-in for Firebase's instance id, which asks Google Play services and the push server for a
 * token; neither is here. The token is made once, at random, and kept for the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        // In this stub the task is already complete when returned; Firebase's task completes only
        // after the token is fetched.
        return Tasks.forResult( new InstanceIdResult()
        {
            @Override
            public String getToken()
            {
                return token;
            }
        } );
    }
}
