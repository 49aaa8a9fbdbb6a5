/*
 * Loads a bitmap over HTTP or HTTPS on a background thread for the androidx loader framework,
 * posting an optional body with each request. Plain http: URLs are decoded straight from a single
 * response. All other URLs get a Basic Authorization header and two identical requests: the first
 * reads only the image bounds to choose a power-of-two sample size against the screen width
 * measured in the constructor, and the second downloads the whole body and decodes it with that
 * size. On failure the bitmap decoded so far is returned, which may be null, and any opened
 * connection is disconnected in the finally block.
 */
package app.pallet.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PalletBitmapLoader extends androidx.loader.content.AsyncTaskLoader<Bitmap> {

    private final String TAG = "PalletImageLoader";
    private String url = "";
    /**
     * Sent as the POST body only when non-empty, encoded with the platform default charset by
     * getBytes.
     */
    private String postBody = "";
    private String userName = "";
    private String password = "";
    /**
     * When true, the HTTPS path skips downsampling and decodes at full resolution.
     */
    public boolean fullSize = false;
    public boolean aborted = false;
    private int retries = 0;
    private int errors = 0;
    private boolean cancelled = false;
    /**
     * Measured once in the constructor; only screenWidth feeds the sample-size choice.
     */
    private int screenWidth;
    private int screenHeight;

    public PalletBitmapLoader(Context context,
                              String newUrl,
                              String newPost,
                              String newUserName,
                              String newPassword,
                              boolean newFullsize) {

        super(context);

        this.fullSize = newFullsize;
        url = newUrl;
        postBody = newPost;
        userName = newUserName;
        password = newPassword;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize is not available before API level 13
            this.screenWidth = display.getWidth();  // deprecated
            this.screenHeight = display.getHeight();  // deprecated
        }       else {
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }

    }

    @Override
    public void deliverResult(Bitmap data) {
        super.deliverResult(data);
    }

    @Override
    public Bitmap loadInBackground() {
        aborted = false;

        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        HttpsURLConnection httpsConnection = null;
        StringBuilder responseString = null;
        // Built for every URL, but sent only on the HTTPS path.
        byte[] authorizationCredentialsByte = (userName + ":" + password).getBytes();
        String authorizationCredentials = Base64.encodeToString(authorizationCredentialsByte, 2/*Base64.NO_WRAP*/);

        try {

            // Any http: URL takes the unauthenticated path, so the first test adds nothing; every
            // other URL is opened as HttpsURLConnection.
            if (url.startsWith("http://maps.google.com/maps/api/staticmap") || url.startsWith("http:")) {

                connection = (HttpURLConnection) (new URL(url).openConnection());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Connect and read timeouts are 10000 ms each, so a stalled server fails the load
                // with an IOException after about ten seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(true);
                if (postBody!=null && !postBody.isEmpty()&& !postBody.equals("")) {

                    OutputStream os = connection.getOutputStream();
                    os.write(postBody.getBytes());
                    //clean up
                    os.flush();
                    os.close();

                }

                InputStream is = null;
                is = connection.getInputStream();
                // Decodes at full size with no sampling, whatever fullSize says.
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));

                // drain whatever is left of the response
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                // The drained text is only collected here and trimmed in the finally block;
                // nothing returns it.
                responseString = new StringBuilder();
                int length;
                final int BUFLEN = 1024;
                char[] buf = new char[BUFLEN];
                while (true) {
                    length = inputStreamReader.read(buf);

                    if (length < 0) {
                        break;
                    }

                    responseString.append(buf, 0, length);
                }

            } else {

                httpsConnection = (HttpsURLConnection) (new URL(url).openConnection());
                httpsConnection.setRequestMethod("POST");
                httpsConnection.setDoOutput(true);
                httpsConnection.setConnectTimeout(10000);
                httpsConnection.setReadTimeout(10000);
                httpsConnection.setUseCaches(true);
                httpsConnection.setRequestProperty("Authorization", "Basic " + authorizationCredentials);
                if(!postBody.equals("")){
                    OutputStream os = httpsConnection.getOutputStream();
                    os.write(postBody.getBytes());
                    //clean up
                    os.flush();
                    os.close();
                }

	            //Создание Bitmap из потока данных
                InputStream is = null;
                is = httpsConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this decode returns null and only fills outWidth
                // and outHeight, so the stream is consumed without producing a bitmap.
                bitmap = BitmapFactory.decodeStream(bis, null, options);

                // Example: outWidth 3000 and screenWidth 720 give 4.17, so the loop sets 2, then
                // 4, and stops at 8, leaving inSampleSize 4 (about 750 px wide); a ratio of
                // exactly 2 keeps the default sample size of 1.
                if (!fullSize && (float)options.outWidth / screenWidth > 2) {
                    float scaleFactor = (float)options.outWidth / screenWidth;
                    for (int x = 2; x <= scaleFactor; x = x * 2) {
                        options.inSampleSize = x;
                    }
                }



                options.inJustDecodeBounds = false;
                // The bounds pass has consumed the first stream, so the image is requested again
                // with the same method, headers and body.
                is.close();

                httpsConnection = (HttpsURLConnection) (new URL(url).openConnection());
                httpsConnection.setRequestMethod("POST");
                httpsConnection.setDoOutput(true);
                httpsConnection.setConnectTimeout(10000);
                httpsConnection.setReadTimeout(10000);
                httpsConnection.setUseCaches(true);
                httpsConnection.setRequestProperty("Authorization", "Basic " + authorizationCredentials);
                if(!postBody.isEmpty() && !postBody.equals("")){
                    OutputStream os = httpsConnection.getOutputStream();
                    os.write(postBody.getBytes());
                    //clean up
                    os.flush();
                    os.close();
                }

                // The whole response is buffered in memory before decoding, and chunk is then
                // reused to hold the complete byte array.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream inputStream = httpsConnection.getInputStream();


                byte[] chunk = new byte[1024];
                int bytesRead;

                try{
                    while ((bytesRead = inputStream.read(chunk)) != -1) {
                        bos.write(chunk, 0, bytesRead);
                    }
                    chunk = bos.toByteArray();
                }
                finally {
                    bos.close();
                    inputStream.close();
                }

                // Uses the inSampleSize chosen in the bounds pass, with inJustDecodeBounds now
                // cleared so that a real bitmap is produced.
                bitmap = BitmapFactory.decodeByteArray(chunk, 0, chunk.length, options);
            }

        } catch(java.net.MalformedURLException ex ){
            // ignored, the bitmap decoded so far is returned
        } catch(java.io.IOException ex){
            // Only the plain connection is queried; an HTTPS failure goes straight to the stack
            // trace.
            if (connection != null) {
                try {
                    connection.getResponseCode();
                } catch (IOException e) {
                    // the response code is only queried, a failure here is ignored
                }
            }
            ex.printStackTrace();
        } catch(OutOfMemoryError ex){
            // Running out of memory while decoding fails only this load.
            bitmap = null;
        } finally {
            if (responseString!=null) responseString.trimToSize();
            // Both the plain and the authenticated connection are disconnected here.
            if (connection!=null) connection.disconnect();
            if (httpsConnection!=null) httpsConnection.disconnect();

        }

        // Null when the HTTPS path fails before its second decode, or when memory runs out.
        return bitmap;
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        // Every start forces a fresh download; no earlier result is kept and redelivered.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // Stopping cancels any load in progress.
        cancelLoad();
    }

}
