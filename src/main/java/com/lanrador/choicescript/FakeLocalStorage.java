/*
 * Gives JavaScript a localStorage-style get, set and remove backed by the SharedPreferences passed
 * in, committing each change synchronously. When the third "PS"-separated part of a key is
 * "login", setItem also stores a store name and a login flag.
 */
package com.lanrador.choicescript;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class FakeLocalStorage {
    private final ChoiceScriptActivity choiceScriptActivity;
    final SharedPreferences settings;

    FakeLocalStorage(ChoiceScriptActivity choiceScriptActivity,
                     SharedPreferences settings) {
        this.choiceScriptActivity = choiceScriptActivity;
        this.settings = settings;
    }

    /**
     * Used by JavaScript.
     *
     * Returns the named item from app settings.
     */
    @JavascriptInterface
    public String getItem(String key) {
        Log.v(choiceScriptActivity.LOG_TAG, "Get: " + key);
        return settings.getString(key, null);
    }

    /**
     * Used by JavaScript.
     *
     * Sets the named item in app settings.
     */
    @JavascriptInterface
    public void setItem(String key, String value) {
        Log.v(choiceScriptActivity.LOG_TAG, "Set: " + key + " :: " + value);
        // Keys need at least two "PS" separators or the indexing below throws; e.g.
        // "xPSgamePSlogin" splits into x, game and login.
        String[] parts = key.split("PS");
        String storeName = parts[1];
        String name = parts[2];
        SharedPreferences.Editor editor = settings.edit();
        if ("login".equals(name)) {
            editor.putString("storeName", storeName);
            // Null, empty and "0" count as logged out; any other value counts as logged in.
            boolean newVal = !(value == null || "".equals(value) || "0".equals(value));
            editor.putBoolean("login", newVal);
        }
        // The raw value is stored under the full key in every case, so getItem returns it as
        // given.
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Used by JavaScript.
     *
     * Removes the named item from app settings.
     */
    @JavascriptInterface
    public void removeItem(String key) {
        Log.v(choiceScriptActivity.LOG_TAG, "Remove: " + key);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }
}
