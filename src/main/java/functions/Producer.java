package functions;

// Work that produces one value when invoked.
public interface Producer {
    Object invoke();
}
