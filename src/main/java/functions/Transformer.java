package functions;

// Turns one value into another.
public interface Transformer {
    Object invoke(Object value);
}
