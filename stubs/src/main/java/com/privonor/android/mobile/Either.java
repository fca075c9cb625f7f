/* Stand-in for the result type that the Privonor mobile billing client's parse methods return
   (the real library is not served as a jar): an error message on the left or a value on the right. */
package com.privonor.android.mobile;

import java.util.NoSuchElementException;

public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    static <L, R> Either<L, R> left(L left) {
        return new Either<>(left, null);
    }

    static <L, R> Either<L, R> right(R right) {
        return new Either<>(null, right);
    }

    public R getRight() {
        if (right == null) {
            throw new NoSuchElementException(String.valueOf(left));
        }
        return right;
    }
}
