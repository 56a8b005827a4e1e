/*
 * Maps lazily, then drops nulls by wrapping the mapped iterator in FilteringSequence with sendWhen
 * false and the null test. Only items whose result is not null reach the caller.
 */
package sequences;

import java.util.Iterator;

import functions.Transformer;

// A lazy sequence of the transformer's non-null results for the source's items.
public final class MappingSequence implements Iterable {
    private final Iterable source;
    private final Transformer transformer;

    public MappingSequence(Iterable source, Transformer transformer) {
        this.source = source;
        this.transformer = transformer;
    }

    @Override
    public Iterator iterator() {
        Iterator items = source.iterator();
        Iterable mapped = () -> new Iterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Object next() {
                // The transformer runs once per source item, and only when the filter pulls that
                // item.
                return transformer.invoke(items.next());
            }
        };
        return new FilteringSequence(mapped, false, SequenceConstants.INSTANCE).iterator();
    }
}
