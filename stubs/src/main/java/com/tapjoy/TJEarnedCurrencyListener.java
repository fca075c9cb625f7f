/* Stand-in for the Tapjoy SDK's TJEarnedCurrencyListener (the real SDK is not served by Maven Central). */
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
