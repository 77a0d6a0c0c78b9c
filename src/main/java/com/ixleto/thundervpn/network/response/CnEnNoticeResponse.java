/*
 * Notice reply that adds messageCN and messageEN texts; use getMessageEnglish for messageEN, since
 * the inherited getMessageEn returns message_en instead.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CnEnNoticeResponse extends BaseResponse implements Serializable {

    @SerializedName("messageCN")
    String messageCn;

    @SerializedName("messageEN")
    String messageEn;

    public String getMessageCn() {
        return messageCn;
    }

    public String getMessageEnglish() {
        return messageEn;
    }
}
