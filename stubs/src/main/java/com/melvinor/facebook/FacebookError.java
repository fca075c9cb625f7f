/* Stand-in for FacebookError of the old Facebook API that the game keeps under com.melvinor.facebook
   (that package's source is not part of the project). */
package com.melvinor.facebook;

public class FacebookError extends RuntimeException {
    private final String errorType;

    public FacebookError(String message, String errorType) {
        super(message);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
