/*
 * Holds the size constants that the note formats are built from, plus static helpers: AES-CBC
 * encryption and decryption with or without PKCS5 padding, random bytes and strings from
 * `SecureRandom`, and a SHA-256 hash of a byte range.
 */
package torbetro.securenotes.data;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SnData {

    // APP data
    public static int HEADER_SIZE = 512;
    public static int MAGIC_SIZE = 16;
    public static int HASH_SIZE = 32; // SHA256
    public static int CRYPT_KEY_SIZE = 32; // AES256
    public static int RAND_SIZE = 4;
    public static int BYTE_SIZE = 1;
    public static int SHORT_SIZE = 2;
    public static int INT_SIZE = 4;
    public static int LONG_SIZE = 8;
    public static int AES_IV_SIZE = 16;
    public static int NOTES_DESCRIPTOR_CHUNK_SIZE = 16384;
    public static int CURRENT_VERSION = 0x02;
    public static int RESERVED_SIZE = 128;
    public static int TITLE_MAX_SIZE = 64;
    public static SnData instance = null;

    // Class variables
    RandomAccessFile file;
    File fileInstance;
    byte[] passwordHash;
    long newNoteOffset;
    boolean fileLoaded;
    byte[] magic;
    boolean readOnly;
    String fileName;

    // Data methods
    public static byte[] Decrypt(byte[] data, byte[] key, byte[] iv, boolean padding) throws DataException {
        // With `padding` false, the input must already be a multiple of 16 bytes. Any failure,
        // such as a bad key length or bad padding, becomes `STATUS_ENCRYPTION_ERROR` and the cause
        // is dropped.
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        IvParameterSpec ips = new IvParameterSpec(iv);

        try {
            Cipher cipher;

            if (padding)
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
                cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, aesKey, ips);

            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DataException(DataException.Status.STATUS_ENCRYPTION_ERROR);
        }
    }

    /**
     * With PKCS5 padding, the output rounds up to the next 16-byte multiple and always grows, e.g.
     * 206 bytes become 208 and 208 become 224. Failures become `STATUS_ENCRYPTION_ERROR`.
     */
    public static byte[] Encrypt(byte[] data, byte[] key, byte[] iv, boolean padding) throws DataException {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ips = new IvParameterSpec(iv);

        try {
            Cipher cipher;

            if (padding)
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
                cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ips);

            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DataException(DataException.Status.STATUS_ENCRYPTION_ERROR);
        }
    }

    /**
     * Picks each character by a uniform index into `arr`. Symbols listed more than once are
     * therefore drawn more often than letters and digits.
     */
    public static String GenerateRandString(int length) {
        final String arr = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz^!@#$%^&*()\u20ac^!@#$%^&*()\u20ac^!@#$%^&*()\u20ac";

        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++)
            sb.append(arr.charAt(rnd.nextInt(arr.length())));

        return sb.toString();
    }

    /**
     * Builds a new `SecureRandom` on every call and fills `byteCount` bytes.
     */
    public static byte[] GenerateRand(int byteCount) {
        byte[] ret = new byte[byteCount];
        Random rnd = new SecureRandom();

        rnd.nextBytes(ret);

        return ret;
    }

    protected static byte[] CalculateHash(byte[] data) throws DataException {
        // Hashes the whole array.
        return CalculateHash(data, 0, data.length);
    }

    /**
     * Copies `len` bytes from `offset`, then digests them into a 32-byte result, matching
     * `HASH_SIZE`. A bad range throws from `System.arraycopy`, and only a missing algorithm maps
     * to `STATUS_HASH_ERROR`.
     */
    protected static byte[] CalculateHash(byte[] data, int offset, int len) throws DataException {
        try {
            byte[] buf = new byte[len];
            System.arraycopy(data, offset, buf, 0, len);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();

            return digest.digest(buf);
        } catch (NoSuchAlgorithmException e) {
            throw new DataException(DataException.Status.STATUS_HASH_ERROR);
        }
    }
}
