/* Stand-in for the Fyber SDK's VirtualCurrencyResponse (the real SDK is not served by Maven Central). */
package com.fyber.currency;

public interface VirtualCurrencyResponse {
    double getDeltaOfCoins();

    String getCurrencyName();

    String getLatestTransactionId();

    String getCurrencyId();
}
