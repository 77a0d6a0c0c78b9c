package com.ixleto.thundervpn.util;

import android.content.Context;
import android.util.Base64;

public class Tokens {

    public static String getToken(Context context){
        String token = HexEncoder.toHex(Base64.encodeToString(DeviceInfo.INSTANCE.getIdentifier(context).getBytes(), Base64.DEFAULT));
        return token;
    }

    public static String hashParts(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        String hash = Crypter.INSTANCE.encrypt(builder.toString());
        return hash;
    }

    public static String getKeyToken(Context context){
        String token = getToken(context);
        return token;
    }

    public static String getDeviceId(Context context){
        String deviceId = DeviceInfo.INSTANCE.getDeviceId(context);
        return deviceId;
    }
}
