package app.transfer;

import java.io.File;

// The file that the media HTTP server currently serves, under /media/<token>.
public final class SharedMedia {
    public final File file;
    public final String token;

    public SharedMedia(File file, String token) {
        this.file = file;
        this.token = token;
    }
}
