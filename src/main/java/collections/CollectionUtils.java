package collections;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    // The size of a collection, or a default capacity of 10 for any other iterable.
    public static int collectionSize(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
