/* Stand-in for Play services' OnCompleteListener (the real library is an AAR not served as a jar). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
