// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks):
// the listener a Task calls with its failure.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
