/*
 * Parses a server reply that carries a list of Message items under the announcements key; the list
 * is null when that key is missing.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import com.ixleto.thundervpn.model.Message;

import java.io.Serializable;
import java.util.ArrayList;

public class AnnouncementsResponse  extends BaseResponse implements Serializable {

    @SerializedName("announcements")
    private ArrayList<Message> announcements;

    public ArrayList<Message> getAnnouncements() {
        return announcements;
    }
}
