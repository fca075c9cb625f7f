/* Stand-in for the Tapjoy SDK's TJActionRequest (the real SDK is not served by Maven Central). */
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
