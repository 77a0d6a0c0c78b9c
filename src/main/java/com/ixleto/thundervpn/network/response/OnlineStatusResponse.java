/*
 * Adds an online flag to the base reply; it reads false when the reply has no online key.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineStatusResponse extends BaseResponse implements Serializable {
    @SerializedName("online")
    private boolean online;

    public boolean isOnline() {
        return online;
    }
}
