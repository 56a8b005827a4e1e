/*
 * Filters lazily: the iterator pulls source items only when hasNext is asked, and buffers at most
 * one matched item.
 */
package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import functions.Transformer;

// A lazy sequence of the source's items for which the predicate answers sendWhen.
public final class FilteringSequence implements Iterable {
    private final Iterable source;
    private final boolean sendWhen;
    private final Transformer predicate;

    public FilteringSequence(Iterable source, boolean sendWhen, Transformer predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        Iterator items = source.iterator();
        return new Iterator() {
            private Object next;
            private boolean ready;

            @Override
            public boolean hasNext() {
                while (!ready && items.hasNext()) {
                    Object item = items.next();
                    // A predicate result that is null or not a Boolean never equals the Boolean,
                    // so the item is skipped. With sendWhen false, items whose predicate answers
                    // false pass.
                    if (Boolean.valueOf(sendWhen).equals(predicate.invoke(item))) {
                        next = item;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public Object next() {
                // next calls hasNext itself, so it works without a prior hasNext. Clearing ready
                // makes the following hasNext fetch a new item.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ready = false;
                return next;
            }
        };
    }
}
