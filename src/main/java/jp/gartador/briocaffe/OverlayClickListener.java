/*
 * Handles a click on an overlay by posting a RemoveOverlayTask to the main looper, so the removal
 * runs on the UI thread. That task reads this listener's fields to pick the views to remove and
 * the message to show.
 */
package jp.gartador.briocaffe;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class OverlayClickListener implements View.OnClickListener {
    final RelativeLayout layout;
    final ImageView img;
    final ImageView img2;
    final boolean useSecond;
    final RootActivityImpl rootActivity;
    final String message;

    OverlayClickListener(RootActivityImpl rootActivityImpl, RelativeLayout lin, ImageView image, ImageView secondImage, boolean useMessage, String msg) {
        this.rootActivity = rootActivityImpl;
        this.layout = lin;
        this.img = image;
        this.img2 = secondImage;
        // The useMessage flag is stored as useSecond; the task uses it to choose between msg and
        // the configured default message.
        this.useSecond = useMessage;
        this.message = msg;

    }

    @Override
    public void onClick(View view) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new RemoveOverlayTask(this));
    }
}
