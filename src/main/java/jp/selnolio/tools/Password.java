package jp.selnolio.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password kept as plain text or as MD5 hash.
 */
public class Password
{
    public static final String METHOD_PLAIN = "{plain}"; // plain text
    
    public static final String METHOD_MD5 = "{md5}"; // MD5 hash
    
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
        else if(stored.startsWith(METHOD_PLAIN))
        {
            method = METHOD_PLAIN;
            password = stored.substring(METHOD_PLAIN.length());
        }
        return true;
    }
    
    /**
     * Get MD5-hashed(original) password.
     * @return
     */
    public String getStoredPassword()
    {
        if(method.equals(METHOD_PLAIN))
        {
            try {
                password = getMd5String(password);
                method = METHOD_MD5;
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
        return false;
    }
}
