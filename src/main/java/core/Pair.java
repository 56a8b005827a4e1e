package core;

// Two values kept together, such as a key and its value or an interface and its address.
public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
