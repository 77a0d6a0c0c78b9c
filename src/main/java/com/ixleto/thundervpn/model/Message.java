/*
 * Holds one announcement as Gson fills it from a JSON reply, each field bound by @SerializedName
 * to the key of the same name. The getters only read, so every value stays the raw string the
 * reply gave, or null where its key was absent.
 */
package com.ixleto.thundervpn.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An announcement; language is "" for Chinese and "english" for English.
 */
public class Message implements Serializable {
    @SerializedName("id")
    String id;
    @SerializedName("title")
    String title;
    @SerializedName("content")
    String content;
    /**
     * The dateTime string is kept as sent; nothing here parses or reformats it.
     */
    @SerializedName("dateTime")
    String dateTime;
    @SerializedName("language")
    String language;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getLanguage() {
        return language;
    }
}
