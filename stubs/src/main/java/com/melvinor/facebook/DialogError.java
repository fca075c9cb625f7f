/* Stand-in for DialogError of the old Facebook API that the game keeps under com.melvinor.facebook
   (that package's source is not part of the project). */
package com.melvinor.facebook;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
