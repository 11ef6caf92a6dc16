/*
 * Wraps one private SharedPreferences file, named by fileBaseName, with typed reads and writes.
 * Every write opens its own editor and commits it synchronously. Reads fall back to 0, 0L, false
 * or "" when a key is missing, so keyExists is the only way to tell a stored default from an
 * absent key.
 */
package com.ixsafen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class LocalStorage {

    private static final String TAG = "LocalStorage";
    private final Context context;
    private final String fileBaseName;
    private final SharedPreferences preferences;

    public LocalStorage(Context context, String fileBaseName) {
        this.context = context;
        this.fileBaseName = fileBaseName;
        preferences = this.context.getSharedPreferences(this.fileBaseName, Context.MODE_PRIVATE);
    }

    public boolean keyExists(String key) {
        return preferences.contains(key);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public Integer readInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void writeInt(String key, Integer value) {
        // A null Integer throws NullPointerException on unboxing before anything is stored. The
        // same holds for writeLong.
        preferences.edit().putInt(key, value).commit();
    }

    public void writeLong(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public Long readLong(String key) {
        return preferences.getLong(key, 0l);
    }

    public boolean readBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void writeString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String readString(String key) {
        return preferences.getString(key, "");
    }
}
