/*
 * Zooms the picture slowly about its centre whenever a drawable is set while animationEnabled is
 * true; stopAnimation ends the zoom.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * An ImageView that slowly zooms its picture in and out while animationEnabled is set.
 */
public class AnimatedImageView extends ImageView {
    public boolean animationEnabled = false;

    public AnimatedImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (animationEnabled && drawable != null) {
            // Scales from 1 to 1.15 about the view's centre over 8 s, then back over 8 s,
            // repeating without end.
            ScaleAnimation zoom = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoom.setDuration(8000);
            zoom.setRepeatCount(Animation.INFINITE);
            zoom.setRepeatMode(Animation.REVERSE);
            startAnimation(zoom);
        }
    }

    /**
     * A drawable set later while animationEnabled is true starts the zoom again.
     */
    public void stopAnimation() {
        clearAnimation();
    }
}
