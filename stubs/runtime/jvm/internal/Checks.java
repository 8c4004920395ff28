// Stand-in for the language runtime's intrinsic checks that PurchaseRepository calls.
package runtime.jvm.internal;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
