package comparators;

import java.util.Comparator;

import functions.Transformer;

// Compares by the first selector's key, then by the next one's where those are equal; null keys sort first.
public final class ChainedComparator implements Comparator {
    private final Transformer[] selectors;

    public ChainedComparator(Transformer[] selectors) {
        this.selectors = selectors;
    }

    @Override
    public int compare(Object a, Object b) {
        for (Transformer selector : selectors) {
            Comparable first = (Comparable) selector.invoke(a);
            Comparable second = (Comparable) selector.invoke(b);
            int order = first == second ? 0 : first == null ? -1 : second == null ? 1 : first.compareTo(second);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
