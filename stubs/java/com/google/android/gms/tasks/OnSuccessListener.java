// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks):
// the listener a Task calls with its result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
