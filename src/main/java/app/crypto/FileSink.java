/*
 * Encrypts a file into another and back with AES/CBC, keeping the IV inside the encrypted file
 * itself. copyTo writes the IV in plain form and then streams the source through a
 * CipherOutputStream; decrypt reads those first 16 bytes back as the IV and feeds the rest through
 * update and doFinal. One key object serves both directions. A 20-byte file becomes 16 bytes of IV
 * plus 32 bytes of padded ciphertext, 48 in all.
 */
package app.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes installed book files encrypted with AES and reads them back. copyTo encrypts src into
 * dst (a random 16-byte IV first, then AES/CBC/PKCS5Padding); decrypt inverts it. The key is 16
 * bytes.
 */
public class FileSink {
    private final SecretKeySpec key;

    public FileSink(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public void copyTo(String src, String dst) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[16];
        // A fresh IV for each call makes two encryptions of the same file differ.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            out.write(iv);
            OutputStream cout = new CipherOutputStream(out, cipher);
            copy(in, cout);
            // Closing the cipher stream runs doFinal and writes the last padded block; without it
            // the tail of the data would be missing.
            cout.close();
        }
    }

    public void decrypt(String src, String dst) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] iv = new byte[16];
            // On a short file this throws before any cipher work, but dst has already been created
            // by its stream.
            if (in.read(iv) != 16)
                throw new IOException("File too short: " + src);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // update returns null while less than a full block is buffered, so nothing is
                // written then.
                byte[] part = cipher.update(buffer, 0, read);
                if (part != null)
                    out.write(part);
            }
            // doFinal removes the padding; a wrong key or damaged data usually makes it throw,
            // leaving partial plaintext in dst.
            out.write(cipher.doFinal());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }
}
