package strings;

public final class XmlBuilder {
    private XmlBuilder() {
    }

    // The parts joined in a builder, so that more can be appended.
    public static StringBuilder concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
