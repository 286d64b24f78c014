// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks API):
// only the callback the project calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
