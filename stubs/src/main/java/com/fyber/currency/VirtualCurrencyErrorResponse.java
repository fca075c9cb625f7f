/* Stand-in for the Fyber SDK's VirtualCurrencyErrorResponse (the real SDK is not served by Maven Central). */
package com.fyber.currency;

public interface VirtualCurrencyErrorResponse {
    String getErrorMessage();

    String getErrorCode();
}
