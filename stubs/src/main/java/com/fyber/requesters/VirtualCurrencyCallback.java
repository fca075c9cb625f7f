/* Stand-in for the Fyber SDK's VirtualCurrencyCallback (the real SDK is not served by Maven Central). */
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
    void onSuccess(VirtualCurrencyResponse response);

    void onError(VirtualCurrencyErrorResponse errorResponse);

    void onRequestError(RequestError error);
}
