// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks):
// the listener a Task calls when it completes, successfully or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
