/*
 * Every logging method here has an empty body, so each call is a no-op and records nothing.
 */
package com.ixleto.thundervpn.util;

public class Logger {

    public static void info(String title, String message) {
    }

    public static void error(String title, String message, Throwable ex) {
    }

    public static void debug(String title, String message) {
    }

    public static void warn(String title, String message) {
    }
}
