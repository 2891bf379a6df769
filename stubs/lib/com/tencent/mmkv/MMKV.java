package com.tencent.mmkv;

// Stand-in for MMKV (com.tencent:mmkv): its native libmmkv.so can't load on the JVM; this keeps
// the same API over Android SharedPreferences of the context given to initialize.

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class MMKV {

    public static final int MULTI_PROCESS_MODE = 2;

    private static volatile Context appContext;

    private final String mmapID;

    private MMKV(String mmapID) {
        this.mmapID = mmapID;
    }

    /** Later calls (a restarted Application) replace the context every instance reads through. */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** The mode is accepted for the caller's sake; one preferences file per ID serves every mode. */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        requireContext();
        return new MMKV(mmapID);
    }

    private static Context requireContext() {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("MMKV used before MMKV.initialize(context)");
        }
        return context;
    }

    // Looked up on every call, so an instance kept for the process follows the current context.
    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences(mmapID, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    // A null string removes the key, as SharedPreferences does.
    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public void removeValuesForKeys(String[] keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public String[] allKeys() {
        Set<String> keys = prefs().getAll().keySet();
        return keys.toArray(new String[0]);
    }

    // An empty commit is queued behind the earlier apply() writes and returns once they are on disk.
    public void sync() {
        prefs().edit().commit();
    }
}
