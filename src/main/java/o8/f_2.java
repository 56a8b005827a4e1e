package o8;

import functions.Transformer;

public final class f_2 {
    private f_2() {
    }

    // The bytes joined with the separator, each written as the transformer's text for it.
    public static String v(byte[] bytes, String separator, Transformer transformer, int variant) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(transformer.invoke(bytes[i]));
        }
        return builder.toString();
    }
}
