/*
 * Loader that sends a POST with HTTP Basic credentials and an optional body to a configured URL
 * off the main thread and hands back the response text. onStartLoading forces a new request on
 * every start and onStopLoading cancels one in progress. loadInBackground does the network work
 * and turns failures into an empty string, and deliverResult passes that string on while
 * swallowing any exception from delivery.
 */
package app.base;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

// AsyncTaskLoader<String>


public class PalletXmlLoader extends androidx.loader.content.AsyncTaskLoader<String> {
    private final String TAG = "PalletXMLLoader";

    private final String url;
    private String body;
    private String username;
    private String password;

    public PalletXmlLoader(Context context, String url, String body, String username, String password) {
        super(context);
        this.url = url;
        // body must not be null, because loadInBackground calls isEmpty on it.
        this.body = body;
        this.username = username;
        this.password = password;
    }

    @Override
    public void deliverResult(String data) {
        // An exception during delivery is printed and dropped, so it does not escape the loader.
        try {
            super.deliverResult(data);
        } catch (Exception e) {
            //Not able to deliver results
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread and returns the response body as text; returns "" when nothing was
     * read, after a timeout, after an I/O error, or on a malformed URL.
     */
    @Override
    public String loadInBackground() {
        String results = "";
        HttpURLConnection urlConnection = null;
        StringBuilder stringBuilder = null;

        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");


            //basic
            String login = this.username + ":" + this.password;
            // NO_WRAP keeps the encoded credentials on one line, as a header value needs; the
            // bytes come from the platform default charset.
            String base64login = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", "Basic " + base64login);

            //// setting output
            urlConnection.setDoOutput(true);
            //// use caches
            urlConnection.setUseCaches(true);
            //// connect timeout
            urlConnection.setConnectTimeout(10000);
            //// read timeout
            urlConnection.setReadTimeout(10000);

            // An empty body skips the write, so the POST is sent with no payload.
            if (!this.body.isEmpty() && !this.body.equals("")) {
                OutputStream toServer = urlConnection.getOutputStream();
                toServer.write(this.body.getBytes());
                toServer.flush();
                toServer.close();
            }

            InputStream from  = urlConnection.getInputStream();
            // Without a charset argument the reader decodes with the platform default charset.
            InputStreamReader fromStream = new InputStreamReader(from);
            int contentLength = urlConnection.getContentLength();

            stringBuilder = new StringBuilder();
            // getContentLength is -1 when the length is unknown, and ensureCapacity takes no
            // action for a non-positive argument.
            stringBuilder.ensureCapacity(contentLength);
            char[] buffer = new char[1024];

            int chars_read;
            // read returns -1 at end of stream; each pass appends the up to 1024 chars just read.
            while ( (chars_read = fromStream.read(buffer)) >= 0 ) {
                stringBuilder.append(buffer, 0, chars_read);
            }
            from.close();
        } catch (SocketTimeoutException e) {
            // data retrieval or connection timed out
            try {
                urlConnection.getResponseCode();
            } catch (IOException responseError) {
                responseError.printStackTrace();
            }
            e.printStackTrace();
            // Returning from inside catch still runs finally, so the connection is disconnected.
            return results;
        } catch (MalformedURLException e) {
            // bad config
            e.printStackTrace();
        } catch (IOException e) {
            // io issue
            try {
                urlConnection.getResponseCode(); // throws ioException
            } catch (IOException ignored) {
            }
            e.printStackTrace();
            return results;
        } catch (OutOfMemoryError error) {
            try {
                urlConnection.getResponseCode();
            } catch (IOException ignored) {};
            // Running out of memory fails only this load.
            return results;
        } finally {
            if (stringBuilder != null) {
                // Drops spare capacity that may have been reserved from the content length.
                stringBuilder.trimToSize();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached after a normal read or after MalformedURLException, which leaves stringBuilder
        // null, so that case also yields an empty string.
        if (stringBuilder == null || stringBuilder.length() == 0) {
            return results;
        }
        return stringBuilder.toString();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        // Nothing is cached between starts, so every start makes a fresh request.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }
}
