package app.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.config.AppConfig;
import twitter4j.OAuthAuthorization;
import twitter4j.RequestToken;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Posts a text to Twitter through Twitter4J with the user's OAuth tokens, kept in the app's
 * preferences (OAUTH_TOKEN, OAUTH_TOKEN_SECRET), and the consumer key and secret of the config
 * asset's TWITTER section. Without tokens, authorize() opens Twitter's sign-in page in the browser.
 */
public class TwitterPoster extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "TwitterPoster";
    /** Where Twitter's sign-in page sends the user back. */
    public static final String CALLBACK_URL = "briocaffe://twitter";

    public interface PosterListener {
        void onTextReady(String source);

        void onShareDone();

        void onShareFinished();
    }

    private final Context context;
    private String text;
    private PosterListener listener;

    public TwitterPoster(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void setListener(PosterListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Posts the text with the stored tokens. */
    public void post() {
        execute();
    }

    /** Asks Twitter for a request token and opens its sign-in page. */
    public void authorize() {
        final AppConfig config = AppConfig.getInstance();
        new Thread(() -> {
            try {
                OAuthAuthorization oauth = OAuthAuthorization.newBuilder()
                        .oAuthConsumer(config.getTwitterKey(), config.getTwitterSecret()).build();
                RequestToken token = oauth.getOAuthRequestToken(CALLBACK_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthorizationURL()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
            } catch (TwitterException e) {
                Log.w(TAG, "no request token", e);
                new Handler(Looper.getMainLooper()).post(this::finished);
            }
        }).start();
    }

    private SharedPreferences prefs() {
        AppConfig config = AppConfig.getInstance();
        return context.getSharedPreferences(config.getPrefKey() + "_" + config.getPalletAppId(), Context.MODE_PRIVATE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AppConfig config = AppConfig.getInstance();
        SharedPreferences prefs = prefs();
        try {
            Twitter twitter = Twitter.newBuilder()
                    .oAuthConsumer(config.getTwitterKey(), config.getTwitterSecret())
                    .oAuthAccessToken(prefs.getString("OAUTH_TOKEN", ""), prefs.getString("OAUTH_TOKEN_SECRET", ""))
                    .build();
            twitter.v1().tweets().updateStatus(text);
            return true;
        } catch (TwitterException e) {
            Log.w(TAG, "not posted", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean posted) {
        if (listener == null) {
            return;
        }
        if (posted) {
            listener.onTextReady("twitter");
            listener.onShareDone();
        } else {
            finished();
        }
    }

    private void finished() {
        if (listener != null) {
            listener.onShareFinished();
        }
    }
}
