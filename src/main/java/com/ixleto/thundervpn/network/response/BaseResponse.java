/*
 * Common envelope for server replies, holding a result flag, a message and an English message; the
 * other response classes extend it.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    @SerializedName("message_en")
    private String messageEn;

    /**
     * Case-sensitive exact match; throws NullPointerException if the reply had no result key.
     */
    public boolean isSuccess() {
        return result.equals("success");
    }

    public String getMessage() {
        return message;
    }

    public String getMessageEn() {
        return messageEn;
    }
}
