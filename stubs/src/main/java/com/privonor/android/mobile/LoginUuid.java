/* Stand-in for the Privonor mobile billing client's LoginUuid (the real library is not served as a jar). */
package com.privonor.android.mobile;

import java.util.UUID;

public final class LoginUuid {
    private final UUID value;

    private LoginUuid(UUID value) {
        this.value = value;
    }

    public static Either<String, LoginUuid> parse(String value) {
        try {
            return Either.right(new LoginUuid(UUID.fromString(value)));
        } catch (IllegalArgumentException | NullPointerException e) {
            return Either.left("Not a login UUID: " + value);
        }
    }
}
