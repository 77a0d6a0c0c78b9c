package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The coupon check's reply; Pay reads userId as the discount type and token as its amount.
 */
public class DeviceResponse extends BaseResponse implements Serializable {
    @SerializedName("messageCN")
    private String messageCn;
    @SerializedName("userId")
    private String userId;
    @SerializedName("token")
    private String token;

    public String getMessageCn() {
        return messageCn;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
