/* Stand-in for the Tapjoy SDK's TJStatus (the real SDK is not served by Maven Central). */
package com.tapjoy;

public enum TJStatus {
    TRUE,
    FALSE
}
