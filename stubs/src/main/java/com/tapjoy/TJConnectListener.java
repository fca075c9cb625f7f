/* Stand-in for the Tapjoy SDK's TJConnectListener (the real SDK is not served by Maven Central). */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure(int code, String message);

    void onConnectWarning(int code, String message);
}
