/*
 * Looks up localized strings in a ResourceBundle and formats them, returning a readable message
 * instead of throwing when a bundle or key is missing. The static factories load a bundle by class
 * name, by "messages" or by a given name. When that bundle is missing they return a subclass whose
 * get gives the same notice for every key and arguments. getArray reads a value whose first
 * character is its separator.
 */
package jp.selnolio.tools;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * wrapper of ResourceBundle
 *
 */
public class MessageMap {

    /**
     * Compared by identity: only get(key) passes this array, and that returns the raw value
     * without MessageFormat. Any other array, even an empty one, is formatted, which turns "It's
     * {0}" into "Its {0}".
     */
    private static final Object[] EMPTY = new Object[0];

    private final ResourceBundle bndl;

    public MessageMap(ResourceBundle bndl) {
        this.bndl = bndl;
    }

    public static MessageMap getMessageMap(Class clazz) {
        return getMessageMap(clazz.getName());
    }

    public static MessageMap getMessageMap() {
        return getMessageMap("messages");
    }

    public static MessageMap getMessageMap(final String name) {
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(name);
            return new MessageMap(bundle);
        } catch (MissingResourceException e) {
            // Because get(key) and getArray both call this overridden method, they also return the
            // not-found message.
            return new MessageMap(null) {
                @Override
                public String get(String key, Object[] args) {
                    return "Resource \"" + name + "\" not found.";
                }
            };
        }
    }

    public String get(String key) {
        return get(key, EMPTY);
    }

    public String get(String key, Object[] args) {
        String val;
        try {
            val = bndl.getString(key);
        } catch (MissingResourceException e) {
            // e.g. key "title" gives "title" wrapped in double quotes followed by " not found.",
            // never null.
            return "\"" + key + "\" not found.";
        }
        if (args != EMPTY) {
            try {
                return MessageFormat.format(val, args);
            } catch (IllegalArgumentException e) {
                // A pattern MessageFormat rejects, such as an unclosed brace, returns the raw
                // value after "Illegal format:".
                return "Illegal format:" + val;
            }
        } else {
            return val;
        }
    }

    /**
     * the first character of the value is the separator of the elements
     * @return empty array if the value is empty
     */
    public String[] getArray(String key) {
        String v = get(key);
        // e.g. the value ",a,b" uses ',' as separator and splits "a,b"; an empty value gives an
        // empty array.
        if (v != null && v.length() != 0) {
            return Tool.split(v.substring(1), v.charAt(0), -1);
        } else {
            return new String[0];
        }
    }
}
