package w9;

import java.util.Collections;
import java.util.List;

public final class a {
    private a() {
    }

    // A list of the one item.
    public static List r(Object item) {
        return Collections.singletonList(item);
    }
}
