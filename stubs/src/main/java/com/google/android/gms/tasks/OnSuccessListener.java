/* Stand-in for Play services' OnSuccessListener (the real library is an AAR not served as a jar). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
