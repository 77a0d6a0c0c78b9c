/*
 * Wraps the default SharedPreferences to store strings, booleans, string lists and Gson-serialized
 * objects. A list is stored as one string joined with a fixed separator, and an object list as
 * such a list of per-element JSON. Writes use apply, so they are queued rather than written at
 * once.
 */
package com.ixleto.thundervpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class Prefs {

    private SharedPreferences preferences;
    /**
     * Missing string keys read as empty text, which getObject depends on below.
     */
    private String defaultValue = "";

    public Prefs(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * A missing key yields "", which Gson parses to null, so this throws NullPointerException
     * rather than returning a default.
     */
    public Object getObject(String key, Class<?> c) {
        String json = getString(key);
        Object obj = new Gson().fromJson(json, c);
        if (obj != null) {
            return obj;
        } else {
            throw new NullPointerException();
        }
    }

    public void putObject(String key, Object value) {
        checkKeyNotNull(key);
        Gson gson = new Gson();
        String json = gson.toJson(value);
        putString(key, json);
    }

    public void putString(String key, String value) {
        checkKeyNotNull(key);
        checkValueNotNull(value);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * An absent key or a stored empty string splits to an empty list, so a list holding only one
     * empty string reads back as empty.
     */
    public ArrayList<String> getStringList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), "‚‗‚")));
    }

    /**
     * An item containing the separator splits into extra items when read back. ["a","b"] is stored
     * as a, separator, b.
     */
    public void putStringList(String key, ArrayList<String> values) {
        checkKeyNotNull(key);

        String[] strings = values.toArray(new String[values.size()]);
        preferences.edit().putString(key, TextUtils.join("‚‗‚", strings)).apply();
    }

    /**
     * Each stored entry is parsed on its own with class c.
     */
    public ArrayList<Object> getObjectList(String key, Class<?> c) {
        Gson gson = new Gson();
        ArrayList<String> temp = getStringList(key);
        ArrayList<Object> list = new ArrayList<>();
        for (String json : temp) {
            list.add(gson.fromJson(json, c));
        }
        return list;
    }

    public void putObjectList(String key, ArrayList<Object> objects) {
        checkKeyNotNull(key);
        Gson gson = new Gson();
        ArrayList<String> list = new ArrayList<>();
        for (Object object : objects) {
            list.add(gson.toJson(object));
        }
        putStringList(key, list);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        checkKeyNotNull(key);
        preferences.edit().putBoolean(key, value).apply();
    }

    public void checkKeyNotNull(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    public void checkValueNotNull(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
