package sequences;

import java.util.Iterator;

// A lazy sequence over the items of an iterable.
public final class IterableSequence implements Iterable {
    private final Iterable source;

    public IterableSequence(Iterable source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
