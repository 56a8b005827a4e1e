package collections;

import java.util.ArrayList;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    // The non-null items of the array, in order.
    public static ArrayList filterNotNull(Object[] items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
