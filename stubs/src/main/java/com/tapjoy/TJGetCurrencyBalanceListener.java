/* Stand-in for the Tapjoy SDK's TJGetCurrencyBalanceListener (the real SDK is not served by Maven Central). */
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
