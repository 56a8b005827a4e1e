package android.support.v4.media.session;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class b_2 {
    private b_2() {
    }

    // A set of the array's items, in order.
    public static Set O(Object[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }
}
