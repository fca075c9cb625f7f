/* Stand-in for the Tapjoy SDK's TJError (the real SDK is not served by Maven Central). */
package com.tapjoy;

public class TJError {
    private TJError() {
    }
}
