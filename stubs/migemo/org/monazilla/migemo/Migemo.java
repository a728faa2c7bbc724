package org.monazilla.migemo;
import java.io.File;
public class Migemo {
    public static void clearDictionary() {}
    public static void loadDictionary(File f) {}
    public static String lookup(String s) { return java.util.regex.Pattern.quote(s); }
}
