/*
 * Holds connection details from a server reply: name, port, password and method as strings, a list
 * of RouteInfo entries under ips, and period and VIP fields in two languages. Each value is kept
 * exactly as the reply gives it: port and vip_level stay strings, so callers must convert them,
 * and any absent key leaves its getter returning null.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import com.ixleto.thundervpn.model.RouteInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerResponse extends BaseResponse implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("port")
    private String port;

    @SerializedName("passwd")
    private String password;

    @SerializedName("method")
    private String method;

    @SerializedName("ips")
    private ArrayList<RouteInfo> ips;

    @SerializedName("period")
    private String period;

    @SerializedName("vip")
    private String vip;

    @SerializedName("vip_en")
    private String vipEn;

    @SerializedName("vip_level")
    private String vipLevel;

    public String getName() {
        return name;
    }

    public String getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public String getMethod() {
        return method;
    }

    public ArrayList<RouteInfo> getIps() {
        return ips;
    }

    public String getPeriod() {
        return period;
    }

    public String getVip() {
        return vip;
    }

    public String getVipEn() {
        return vipEn;
    }

    public String getVipLevel() {
        return vipLevel;
    }
}
