/*
 * Reads an update stream with a fixed layout, decrypts it, and writes the plaintext to a file
 * while checking the plaintext's SHA-256 against a hash carried in the stream. decryptStream loads
 * a JKS keystore bundled as a class-path resource and takes the RSA block limit from the
 * certificate under PUBLIC_KEY_ALIAS. It then uses readFull to read each header field and
 * decryptDataWithPublicKey to recover the AES key and the expected hash, before streaming the
 * AES-CBC body. Each call loads its own keystore, so calls share no state.
 */
package com.dalritra.aa.webserver.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpgradeHelperMethods {
    public static final String PUBLIC_KEY_ALIAS = "updatecert";
    /**
     * Must equal the first four-byte field of every stream decryptStream accepts.
     */
    public static final int PROTOCOL_VERSION  = 1;

    private byte[] decryptDataWithPublicKey(byte[] cipherText, KeyStore ks) throws Exception {
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(Eula.getFullStats().toCharArray());
        byte[] plainText = null;

        // A missing alias gives null here, and the method then returns null; an entry of another
        // kind under the alias fails this cast with ClassCastException.
        KeyStore.TrustedCertificateEntry pkEntry = (KeyStore.TrustedCertificateEntry) ks.getEntry(PUBLIC_KEY_ALIAS, null);

        if (pkEntry != null) {
            // get public key
            Cipher cipher = Cipher.getInstance("RSA");
            // Initialising with the certificate uses its public key, so only data produced with
            // the matching private key decrypts.
            cipher.init(Cipher.DECRYPT_MODE, pkEntry.getTrustedCertificate());

            plainText = cipher.doFinal(cipherText);
        }
        return plainText;
    }

    // largest block the update certificate's RSA key can produce; 0 if no usable key is present
    private int maxEncryptedLength(KeyStore ks) throws Exception {
        KeyStore.TrustedCertificateEntry pkEntry = (KeyStore.TrustedCertificateEntry) ks.getEntry(PUBLIC_KEY_ALIAS, null);
        if (pkEntry != null) {
            PublicKey key = pkEntry.getTrustedCertificate().getPublicKey();
            if (key instanceof RSAPublicKey)
                return (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
        }
        return 0;
    }

    private KeyStore loadInternalKeystore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("JKS");
        try(InputStream in = getClass().getClassLoader().getResourceAsStream("com/dalritra/aa/webserver/update/eula.statusx")) {
            // The password comes from Eula.getFullStats(); if it does not match the keystore, load
            // throws.
            ks.load(in, Eula.getFullStats().toCharArray());
        }

        return ks;
    }

    /**
     * Expected layout is a big-endian int version, an int key length, the RSA-encrypted AES key,
     * an int hash length, the RSA-encrypted SHA-256 hash, a 16-byte IV, then AES/CBC/PKCS5
     * ciphertext up to end of stream.
     */
    public void decryptStream(File plainFile, InputStream cipherIn) throws Exception {
        KeyStore ks = loadInternalKeystore();
        int maxEncLen = maxEncryptedLength(ks);
        byte[] buf = new byte[8192];
        CipherInputStream in = null;
        try(FileOutputStream fout = new FileOutputStream(plainFile)) {
            byte[] intBits = new byte[4];
            readFull(cipherIn, intBits);
            int version = ByteBuffer.wrap(intBits).getInt();
            if (version != PROTOCOL_VERSION)
                throw new IllegalStateException("Mismatch Version: " + version);

            // get aesKey length
            readFull(cipherIn, intBits);
            int keyLen = ByteBuffer.wrap(intBits).getInt();
            // With no RSA certificate maxEncLen is 0, so every length is rejected here before any
            // RSA decryption is tried.
            if (keyLen <= 0 || keyLen > maxEncLen)
                throw new IOException("Invalid key length: " + keyLen);

            // read aes key
            byte[] encryptedKey = new byte[keyLen];
            readFull(cipherIn, encryptedKey);

            byte[] keyBits = decryptDataWithPublicKey(encryptedKey, ks);
            SecretKeySpec secretKey = new SecretKeySpec(keyBits, "AES");

            // read hash length
            readFull(cipherIn, intBits);

            // read hash
            int hashLen = ByteBuffer.wrap(intBits).getInt();
            if (hashLen <= 0 || hashLen > maxEncLen)
                throw new IOException("Invalid hash length: " + hashLen);
            byte[] cipherHash = new byte[hashLen];
            readFull(cipherIn, cipherHash);
            byte[] hash = decryptDataWithPublicKey(cipherHash, ks);

            // read iv
            byte[] iv = new byte[16];
            readFull(cipherIn, iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV read from the stream must be exactly 16 bytes, the AES block size.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            in = new CipherInputStream(cipherIn, cipher);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the decrypted bytes, not the ciphertext, so the hash in the stream must be of
            // the plaintext.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                fout.write(buf, 0, n);
                digest.update(buf, 0, n);
            }
            byte[] checksumHash = digest.digest();
            boolean matches = Arrays.equals(hash, checksumHash);
            // The plaintext has already been written to plainFile when this throws, and the file
            // is not removed here.
            if (!matches)
                throw new IllegalStateException("File Signature Mismatch");
            fout.flush();
        }
        finally {
            // Closing the CipherInputStream also closes cipherIn, so the caller's stream is closed
            // once decryption has begun.
            if (in != null)
                in.close();
        }
    }

    /**
     * Hashes a whole file with SHA-256, reading 1 MiB at a time until read returns -1.
     */
    private byte[] calcHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1024*1024];
        try(FileInputStream in = new FileInputStream(file)) {
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                digest.update(buf, 0, n);
            }
        }
        return digest.digest();
    }


    // reads until the array is filled; fails if the stream stops delivering data first
    private void readFull(InputStream in, byte[] bits) throws IOException {
        int total = 0;
        int read;
        do {
            // Each read asks only for the remaining space, so total never exceeds bits.length.
            read = in.read(bits, total, bits.length - total);
            total += read;
        }
        while (total < bits.length && read > 0);
        // read is positive here only when the array was filled, so a stream that ends early leaves
        // read at -1 or 0 and throws.
        if (read <= 0)
            throw new IOException("Unexpected End of stream");
    }


}
