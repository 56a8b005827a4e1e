/*
 * Takes the sequence's iterator once, at construction, and passes hasNext and next straight
 * through, so each instance walks only one pass.
 */
package sequences;

import java.util.Iterator;

// Walks a sequence once.
public final class SequenceIterator implements Iterator {
    private final Iterator items;

    public SequenceIterator(Iterable sequence) {
        this.items = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public Object next() {
        return items.next();
    }
}
