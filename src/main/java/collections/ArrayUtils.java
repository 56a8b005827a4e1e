package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import functions.Transformer;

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

    // The bytes joined with the separator, each written as the transformer's text for it.
    public static String joinToString(byte[] bytes, String separator, Transformer transformer) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(transformer.invoke(bytes[i]));
        }
        return builder.toString();
    }

    // A set of the array's items, in order.
    public static Set toSet(Object[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }
}
