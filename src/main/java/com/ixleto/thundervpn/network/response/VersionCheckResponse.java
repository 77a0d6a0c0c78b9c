/*
 * Version check reply that stands alone rather than extending BaseResponse, so it has no message
 * fields; isSuccess throws NullPointerException when there is no result key, and mandatory is
 * false when absent.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionCheckResponse implements Serializable {
    @SerializedName("result")
    private String result;

    @SerializedName("releasedVersionNo")
    private String releasedVersionNo;

    @SerializedName("downloadURL")
    private String downloadUrl;

    @SerializedName("mandatory")
    private boolean mandatory;

    public boolean isSuccess() {
        return result.equals("success");
    }

    public String getReleasedVersionNo() {
        return releasedVersionNo;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
