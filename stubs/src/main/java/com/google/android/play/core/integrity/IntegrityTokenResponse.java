/* Stand-in for Play Integrity's IntegrityTokenResponse (the real library is an AAR not served as a jar).
   The stand-in IntegrityManager never issues one: without a Play Store there is no token. */
package com.google.android.play.core.integrity;

public abstract class IntegrityTokenResponse {
    public abstract String token();
}
