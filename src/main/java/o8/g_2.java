package o8;

import java.util.ArrayList;
import java.util.List;

public final class g_2 {
    private g_2() {
    }

    // A list copy of the items.
    public static List I(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}
