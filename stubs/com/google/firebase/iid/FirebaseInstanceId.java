// Stand-in for the push service's FirebaseInstanceId. The token is made on this machine, once for
// each install (process); only a caller of failNextRequests can make the request fail.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");
    private Exception failure;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Makes the following requests fail with failure; null makes them succeed again. */
    public void failNextRequests(Exception failure) {
        this.failure = failure;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return failure == null ? new Task<>(new InstanceIdResult(token), null) : new Task<>(null, failure);
    }
}
