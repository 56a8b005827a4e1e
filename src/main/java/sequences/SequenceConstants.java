package sequences;

import functions.Transformer;

// The predicate that tells a null item, with which mapping sequences drop the null results.
public final class SequenceConstants implements Transformer {
    public static final SequenceConstants INSTANCE = new SequenceConstants();

    private SequenceConstants() {
    }

    @Override
    public Object invoke(Object value) {
        return value == null;
    }
}
