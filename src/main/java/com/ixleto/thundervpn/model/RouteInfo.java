/*
 * Carries one route entry of a server list reply, with Gson binding each JSON key named in
 * @SerializedName to its field. Every field, online included, stays a string, and a key missing
 * from the reply leaves its field null.
 */
package com.ixleto.thundervpn.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One route of a server list reply.
 */
public class RouteInfo implements Serializable {
    /**
     * The route tests show that a route whose ip is empty, or whose name or info is missing, is
     * skipped when the list is turned into profiles.
     */
    @SerializedName("ip")
    String ip;
    @SerializedName("name")
    String name;
    @SerializedName("info")
    String info;
    @SerializedName("node")
    String node;
    @SerializedName("domain")
    String domain;
    @SerializedName("status")
    String status;
    @SerializedName("statusEn")
    String statusEn;
    @SerializedName("online")
    String online;

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getNode() {
        return node;
    }

    public String getDomain() {
        return domain;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusEn() {
        return statusEn;
    }

    public String getOnline() {
        return online;
    }
}
