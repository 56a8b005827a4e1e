/*
 * Checks that bytes written through EncryptedOutputStream with an AES/CBC/PKCS5Padding encrypting
 * cipher read back unchanged through EncryptedInputStream with the matching decrypting cipher.
 */
package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptedStreamsTest {
    @Test
    public void bytesWrittenThroughOneCipherReadBackThroughTheOther() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Both ciphers share the key and IV; CBC decryption needs the IV that encryption used.
        decrypt.init(Cipher.DECRYPT_MODE, key, iv);
        // This text is 27 bytes, which PKCS5 padding brings to two 16-byte blocks, 32 bytes of
        // ciphertext.
        byte[] plain = "media bytes to keep private".getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        try (EncryptedOutputStream output = new EncryptedOutputStream(wire, encrypt)) {
            output.write(plain);
        }
        // Only the first 27 bytes of the wire are compared, which shows the text was not written
        // in clear without checking the exact ciphertext.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(wire.toByteArray(), plain.length)));
        try (EncryptedInputStream input = new EncryptedInputStream(new ByteArrayInputStream(wire.toByteArray()), decrypt)) {
            assertArrayEquals(plain, input.readAllBytes());
        }
    }
}
