// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the instance id and its token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
