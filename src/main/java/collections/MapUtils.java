package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import core.Pair;

public final class MapUtils {
    private MapUtils() {
    }

    // A map of the pairs' first values to their second values, in the order given.
    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length * 2);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
