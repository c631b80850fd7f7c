/*
 * Wraps the private "user" SharedPreferences file, which holds the token, user id and mobile
 * number. Getters return "" when a key is unset.
 */
package cn.norvofen.at.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPreferences {
    private final SharedPreferences prefs;

    private UserPreferences(Context context) {
        prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call; all wrappers read and write the same file.
     */
    public static UserPreferences getInstance(Context context) {
        return new UserPreferences(context);
    }

    public String getUserToken() {
        return prefs.getString("token", "");
    }

    public void setUserToken(String token) {
        // apply() makes the new value visible in memory at once and writes it to disk in the
        // background.
        prefs.edit().putString("token", token).apply();
    }

    public void setUserId(long userId) {
        prefs.edit().putLong("userId", userId).apply();
    }

    public String getUserMobileNumber() {
        return prefs.getString("mobileNumber", "");
    }

    public void setUserMobileNumber(String mobileNumber) {
        prefs.edit().putString("mobileNumber", mobileNumber).apply();
    }
}
