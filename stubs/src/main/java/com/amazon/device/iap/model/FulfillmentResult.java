/* Stand-in for the Amazon In-App Purchasing SDK's FulfillmentResult (the real SDK is a vendor jar not served by Maven). */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
