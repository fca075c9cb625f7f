/* Stand-in for Play services' OnFailureListener (the real library is an AAR not served as a jar). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
