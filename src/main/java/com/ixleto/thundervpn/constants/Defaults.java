package com.ixleto.thundervpn.constants;

/**
 * The latest VPN connection state that MainActivity has seen; it starts at 0.
 */
public class Defaults {
    public static int connectionState = 0;
}
