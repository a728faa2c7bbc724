package jp.selnolio.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password kept as plain text, as a salted PBKDF2 hash, or as the MD5 hash that earlier versions
 * stored.
 */
public class Password
{
    public static final String METHOD_PLAIN = "{plain}"; // plain text
    
    public static final String METHOD_MD5 = "{md5}"; // MD5 hash
    
    public static final String METHOD_PBKDF2 = "{pbkdf2}"; // hex salt, '$', PBKDF2-HMAC-SHA256 hash
    
    private static final int PBKDF2_ITERATIONS = 100000;
    
    private String method = METHOD_PLAIN; // plain text
    
    private String password;
    
    /**
     * Password constructor.
     * @param plain
     */
    public Password(String plain)
    {
        password = plain;
    }
    
    /**
     * Password constructor.
     */
    public Password()
    {
        password = "";
    }
    
    /**
     * Set stored password.
     * @param stored
     * @return
     */
    public boolean setStoredPassword(String stored)
    {
        if(stored == null || stored.length() == 0)
        {
            return false;
        }
        else if(stored.startsWith(METHOD_MD5))
        {
            method = METHOD_MD5;
            password = stored.substring(METHOD_MD5.length());
        }
        else if(stored.startsWith(METHOD_PBKDF2))
        {
            method = METHOD_PBKDF2;
            password = stored.substring(METHOD_PBKDF2.length());
        }
        else if(stored.startsWith(METHOD_PLAIN))
        {
            method = METHOD_PLAIN;
            password = stored.substring(METHOD_PLAIN.length());
        }
        return true;
    }
    
    /**
     * Get the password hashed with a new random salt; a stored hash is returned as it is.
     * @return
     */
    public String getStoredPassword()
    {
        if(method.equals(METHOD_PLAIN))
        {
            try {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                String saltHex = Tool.bytesToHexString(salt);
                password = saltHex + "$" + getPbkdf2String(password, saltHex);
                method = METHOD_PBKDF2;
            } catch (NoSuchAlgorithmException e) {
                // this may not be happen.
            }
        }
        return method + password;
    }
    
    /**
     * Get MD5 hashed password.
     * @param plain
     * @return
     * @throws NoSuchAlgorithmException
     */
    private String getMd5String(String plain) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(plain.getBytes()); // use default encoding.
        byte[] bytes = md.digest();
        return Tool.bytesToHexString(bytes);
    }
    
    /**
     * Get PBKDF2-HMAC-SHA256 hashed password, salted with the bytes of the hex salt.
     */
    private String getPbkdf2String(String plain, String saltHex) throws NoSuchAlgorithmException
    {
        PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), saltHex.getBytes(), PBKDF2_ITERATIONS, 256);
        try {
            return Tool.bytesToHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (InvalidKeySpecException e) {
            throw new NoSuchAlgorithmException(e);
        }
    }
    
    /**
     * Compare the plain password with stored password.
     * @param plain
     * @return
     * @throws NoSuchAlgorithmException
     */
    public boolean equals(String plain) throws NoSuchAlgorithmException
    {
        if(method.equals(METHOD_PLAIN))
        {
            return password.equals(plain);
        }
        if(method.equals(METHOD_MD5))
        {
            String md5 = getMd5String(plain);
            return password.equals(md5);
        }
        if(method.equals(METHOD_PBKDF2))
        {
            int sep = password.indexOf('$');
            return sep >= 0 && password.substring(sep + 1).equals(getPbkdf2String(plain, password.substring(0, sep)));
        }
        return false; // unavailable method
    }
    
    /**
     * Check the stored password is empty or not.
     * @return
     */
    public boolean isEmptyPassword()
    {
        if(method.equals(METHOD_PLAIN) && (password == null || password.length() == 0))
        {
            return true; // no password required
        }
        if(method.equals(METHOD_MD5))
        {
            return password.equals("D41D8CD98F00B204E9800998ECF8427E"); // MD5 hashed string of empty password
        }
        if(method.equals(METHOD_PBKDF2))
        {
            try {
                return equals(""); // salted, so only hashing the empty password tells
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
        }
        return false;
    }
}
