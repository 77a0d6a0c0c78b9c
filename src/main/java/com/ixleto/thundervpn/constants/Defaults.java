package com.ixleto.thundervpn.constants;

/**
 * Mutable shared static that starts at 0; any class can reassign it.
 */
public class Defaults {
    public static int value = 0;
}
