package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small store of values kept between starts, in SharedPreferences.
 */
public class ServerClock {
    private final SharedPreferences prefs;

    private ServerClock(Context context) {
        prefs = context.getSharedPreferences("server_clock", Context.MODE_PRIVATE);
    }

    public static ServerClock getInstance(Context context) {
        return new ServerClock(context.getApplicationContext());
    }

    /** The push token the messaging service was last given. */
    public void saveToken(String token) {
        prefs.edit().putString("push_token", token).apply();
    }
}
