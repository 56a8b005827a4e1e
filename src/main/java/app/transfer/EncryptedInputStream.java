/*
 * Wraps an input stream so that every byte read from it has first passed through the given Cipher.
 */
package app.transfer;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public final class EncryptedInputStream extends CipherInputStream {
    public EncryptedInputStream(InputStream stream, Cipher cipher) {
        super(stream, cipher);
    }
}
