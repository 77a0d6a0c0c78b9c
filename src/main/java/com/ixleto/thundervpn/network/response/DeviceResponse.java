package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The coupon check's reply: the discount type arrives as userId and its value as token.
 */
public class DeviceResponse extends BaseResponse implements Serializable {
    @SerializedName("messageCN")
    private String messageCn;
    @SerializedName("userId")
    private String discountType;
    @SerializedName("token")
    private String discountValue;

    public String getMessageCn() {
        return messageCn;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getDiscountValue() {
        return discountValue;
    }
}
