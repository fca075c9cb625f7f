/* Stand-in for the Fyber SDK's RequestError (the real SDK is not served by Maven Central). */
package com.fyber.requesters;

// No request of this stand-in fails, so it has no constants.
public enum RequestError {
    ;

    public String getDescription() {
        return name();
    }
}
