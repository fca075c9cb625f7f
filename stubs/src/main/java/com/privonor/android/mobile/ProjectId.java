/* Stand-in for the Privonor mobile billing client's ProjectId (the real library is not served as a jar). */
package com.privonor.android.mobile;

public final class ProjectId {
    private final int value;

    private ProjectId(int value) {
        this.value = value;
    }

    public static Either<String, ProjectId> parse(int value) {
        if (value <= 0) {
            return Either.left("Project id must be positive: " + value);
        }
        return Either.right(new ProjectId(value));
    }
}
