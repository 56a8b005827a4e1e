package sequences;

import java.util.Iterator;

// A lazy sequence over the items of an iterable.
public final class IterableSequence implements Iterable {
    public final int variant;
    private final Iterable source;

    public IterableSequence(int variant, Iterable source) {
        this.variant = variant;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
