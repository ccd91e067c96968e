/*
 * Keeps string pairs in a private SharedPreferences file, with values AES-encrypted in CBC mode
 * and Base64-encoded, and key names encrypted in ECB mode too when enabled is true. The
 * constructor builds three Cipher objects, and initCiphers binds them all to one key, the SHA-256
 * digest of the passphrase; the CBC pair shares one fixed IV. put and get pass every key name
 * through encodeKey, so one name always maps to one stored entry. Only values are ever decrypted.
 */
package it.calvania.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences wrapper that stores AES-encrypted values and, when enabled, encrypted keys.
 */
public class EncryptedPreferences { 
    /**
     * Unchecked wrapper, so every crypto or encoding failure reaches callers without checked
     * exceptions in the public signatures.
     */
    public static class CryptoException extends RuntimeException {
        public CryptoException(Throwable e){ super(e); }
    }

    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher ecbCipher;
    private final SharedPreferences prefs;
    /**
     * When false, key names are stored as plain text; values are encrypted either way.
     */
    private final boolean enabled;

    public EncryptedPreferences(Context context, String prefsName, String key, boolean enabled) { 
        try { 
            encryptCipher   = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher   = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecbCipher       = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // Must run before any put or get, because all three ciphers are uninitialised until
            // here; a failure surfaces as CryptoException from the constructor.
            initCiphers(key);
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            this.enabled = enabled;
        } catch (GeneralSecurityException e){ 
            throw new CryptoException(e); 
        }
        catch(UnsupportedEncodingException e){ 
            throw new CryptoException(e); 
        }
    }

    private static byte[] doCipher(Cipher c, byte[] text){
        try {
            // doFinal resets the cipher to its state after init, so each call can reuse the same
            // instance without calling init again.
            return c.doFinal(text);
        }
        catch(Exception e){
            throw new CryptoException(e);
        }
    }


    private void store(String key, String value){
        String encval = encrypt(value, encryptCipher);
        prefs.edit().putString(key, encval).commit();
    }

    private String encodeKey(String key){
        // ECB with one key is deterministic, so encoding "user" twice gives the same Base64 text,
        // which lets get find an entry that put wrote earlier.
        return enabled ? encrypt(key, ecbCipher) : key;
    }

    protected String encrypt(String property, Cipher c){
        byte[] plaintext;
        try {
            plaintext = property.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e){
            throw new CryptoException(e);
        }

        byte[] ciphertext = doCipher(c, plaintext);

        String result = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        return result;
    }

    protected IvParameterSpec createIv(){
        byte[] iv = new byte[encryptCipher.getBlockSize()];
        // Takes the first getBlockSize() bytes (16 for AES) of a constant string, so the IV is the
        // same on every run and values written earlier stay decryptable.
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());

        return new IvParameterSpec(iv);
    }

    protected void initCiphers(String secretKey)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException
    {
        IvParameterSpec ivSpec = createIv();
        SecretKeySpec keySpec = createKey(secretKey);

        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // ECB gives the same output for the same key name, so stored keys can be looked up
        ecbCipher.init(Cipher.ENCRYPT_MODE, keySpec);
    }

    public void put(String key, String value){
        if (value == null){
            prefs.edit().remove(encodeKey(key)).commit();
        }
        else {
            store(encodeKey(key), value);
        }
    }

    public String get(String key, String defaultValue){
        // encodeKey runs twice here, and both calls give the same text; the empty fallback is
        // never used because contains already found the key.
        return !prefs.contains(encodeKey(key)) ? defaultValue : decrypt(prefs.getString(encodeKey(key), ""));
    }

    protected SecretKeySpec createKey(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException{
        // SHA-256 gives 32 bytes whatever the passphrase length, so AES runs with a 256-bit key.
        byte[] data = sha256(secretKey);

        return new SecretKeySpec(data, "AES/CBC/PKCS5Padding");
    }

    protected byte[] sha256(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException{
        MessageDigest digest =  MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(secretKey.getBytes("UTF-8"));
    }

    protected String decrypt(String property){
        // Reverses encrypt: Base64 back to bytes, CBC decryption with the shared IV, then UTF-8; a
        // wrong key or bad padding throws CryptoException from doCipher.
        byte[] ciphertextBytes = Base64.decode(property, Base64.NO_WRAP);

        byte[] plaintextBytes = doCipher(decryptCipher, ciphertextBytes);
        try {
            String result = new String(plaintextBytes, "UTF-8");
            return result;
        }
        catch (UnsupportedEncodingException e){
            throw new CryptoException(e);
        }
    }
}
