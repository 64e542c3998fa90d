/*
 * Holds a global string array that other classes read by index, and a flag that starts true.
 */
package com.lornelin.kdrama.utilities;

public final class StringKeys {

    public static String[] keys;

    public static boolean enabled = true;
}
