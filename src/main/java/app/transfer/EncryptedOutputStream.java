/*
 * Wraps an output stream so that every byte written passes through the given Cipher before
 * reaching it.
 */
package app.transfer;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public final class EncryptedOutputStream extends CipherOutputStream {
    public EncryptedOutputStream(OutputStream stream, Cipher cipher) {
        super(stream, cipher);
    }
}
