// Stand-in for Firebase Cloud Messaging (stubs/): Google Play services can't issue a push token
// here, so this one makes a random token for the process and hands it out as a completed task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }
}
