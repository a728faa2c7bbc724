/*
 * Checks that Password hashes plain text into a salted "{pbkdf2}" stored form, also accepts
 * "{md5}" and "{plain}" stored forms for checking, and detects an empty password in each form.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import org.junit.Test;

public class PasswordTest
{
    @Test
    public void storedPasswordIsSaltedAndChecksPlainText() throws Exception
    {
        String stored = new Password("secret").getStoredPassword();
        assertTrue(stored, stored.startsWith("{pbkdf2}"));
        // Hashing the same text twice gives different stored strings, so each stored form carries
        // its own salt.
        assertNotEquals(stored, new Password("secret").getStoredPassword());

        Password p = new Password();
        assertTrue(p.setStoredPassword(stored));
        assertTrue(p.equals("secret"));
        assertFalse(p.equals("Secret"));
        assertFalse(p.isEmptyPassword());
        assertEquals(stored, p.getStoredPassword());

        assertTrue(p.setStoredPassword("{md5}5EBE2294ECD0E0F08EAB7690D2A6EE69")); // as earlier versions stored it
        assertTrue(p.equals("secret"));
        assertFalse(p.equals("Secret"));
        assertTrue(p.setStoredPassword("{plain}abc"));
        assertTrue(p.equals("abc"));
        // An empty stored string is refused with false.
        assertFalse(p.setStoredPassword(""));
    }

    @Test
    public void emptyPasswordIsRecognisedPlainAndHashed()
    {
        // A Password built with no text counts as empty before anything is stored.
        assertTrue(new Password().isEmptyPassword());
        Password p = new Password();
        p.setStoredPassword(new Password("").getStoredPassword());
        assertTrue(p.isEmptyPassword());
        p.setStoredPassword("{md5}D41D8CD98F00B204E9800998ECF8427E");
        assertTrue(p.isEmptyPassword());
    }
}
