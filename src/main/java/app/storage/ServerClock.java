package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConfig;

/**
 * The app's small store on the device (SharedPreferences named prefKey_appId, the file the other
 * screens use): the favourite shops chosen before registration, as "id,id,"; the time the coupon
 * data was fetched and the coupon issues the user has opened; whether the
 * photo picker's explanation was already shown.
 */
public class ServerClock {
    private static final String FAVORITES = "FAVORITES";
    private static final String IMAGE_PICK_ACCESSED = "IMAGE_PICK_ACCESSED";
    private final SharedPreferences preferences;

    private ServerClock(Context context) {
        String name = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A view on the app's preference file; every instance reads and writes the same file. */
    public static ServerClock getInstance(Context context) {
        return new ServerClock(context);
    }

    public String getFavorites() {
        return preferences.getString(FAVORITES, "");
    }

    public void setFavorites(String favorites) {
        preferences.edit().putString(FAVORITES, favorites).apply();
    }

    /** Device ms when the server's current_time (of the coupon data) was received. */
    public long getFetchTime() {
        return preferences.getLong("fetch_time", System.currentTimeMillis());
    }

    public long getCurrentTime() {
        return getFetchTime();
    }

    public void setFetchTime(long time) {
        preferences.edit().putLong("fetch_time", time).apply();
    }

    /** Whether the user has not yet opened the coupon issue. */
    public boolean isUnread(int issueId) {
        return !preferences.getBoolean("coupon_read_" + issueId, false);
    }

    public void markRead(int issueId) {
        preferences.edit().putBoolean("coupon_read_" + issueId, true).apply();
    }

    public boolean isImagePickAccessed() {
        return preferences.getBoolean(IMAGE_PICK_ACCESSED, false);
    }

    public void setImagePickAccessed(boolean accessed) {
        preferences.edit().putBoolean(IMAGE_PICK_ACCESSED, accessed).apply();
    }
}
