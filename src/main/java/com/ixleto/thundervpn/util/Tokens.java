/*
 * Derives device-based strings from DeviceInfo and Crypter.
 */
package com.ixleto.thundervpn.util;

import android.content.Context;
import android.util.Base64;

public class Tokens {

    public static String getToken(Context context){
        // The identifier's bytes are Base64-encoded with DEFAULT flags, which append a newline,
        // and that text is hex-encoded; getKeyToken returns this same value.
        return HexEncoder.toHex(Base64.encodeToString(DeviceInfo.INSTANCE.getIdentifier(context).getBytes(), Base64.DEFAULT));
    }

    public static String hashParts(String... parts) {
        // Parts are joined with no separator, so ("ab","c") and ("a","bc") produce the same input
        // to encrypt.
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return Crypter.INSTANCE.encrypt(builder.toString());
    }

    public static String getKeyToken(Context context){
        return getToken(context);
    }

    public static String getDeviceId(Context context){
        return DeviceInfo.INSTANCE.getDeviceId(context);
    }
}
