/*
 * STAND-IN, not the Firebase library: the Firebase push service (firebase-iid) can't be had in
 * this build, so this is a small replacement with only what the app calls. The result of
 * FirebaseInstanceId.getInstanceId(): the instance id and the push token, both made on the device
 * by the stand-in FirebaseInstanceId.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The id of this app installation. */
    String getId();

    /** The push token the app registers with its server. */
    String getToken();
}
