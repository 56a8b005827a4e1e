package resources;

import java.io.Closeable;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    // Closes the resource; a failure to close is added to cause, or thrown when there is no cause.
    public static void closeFinally(Closeable closeable, Throwable cause) throws Exception {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
