package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small store in SharedPreferences: the device time at which the coupon data (with the
 * server's current_time) was fetched, and which coupon issues the user has opened.
 */
public class ServerClock {
    private static ServerClock instance;
    private final Context app;
    private final SharedPreferences prefs;

    private ServerClock(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("ServerClock", Context.MODE_PRIVATE);
    }

    public static synchronized ServerClock getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new ServerClock(context);
        }
        return instance;
    }

    /** Device ms when the server's current_time was received. */
    public long getFetchTime() {
        return prefs.getLong("fetch_time", System.currentTimeMillis());
    }

    public long getCurrentTime() {
        return getFetchTime();
    }

    public void setFetchTime(long time) {
        prefs.edit().putLong("fetch_time", time).apply();
    }

    public boolean isUnread(int issueId) {
        return !prefs.getBoolean("coupon_read_" + issueId, false);
    }

    public void markRead(int issueId) {
        prefs.edit().putBoolean("coupon_read_" + issueId, true).apply();
    }
}
