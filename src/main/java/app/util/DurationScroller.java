/*
 * Scroller that makes every scroll last the configured duration, 100 ms unless setDuration changes
 * it.
 */
package app.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 固定時間スクローラー.
 */
public class DurationScroller extends Scroller {

  private int duration = 100; ///< スクロール時間.

  /**
   * コンストラクター.
   */
  public DurationScroller(Context context, Interpolator interpolator) {
    super(context, interpolator);
  }

  /**
   * スクロール時間設定.
   */
  public void setDuration(int duration) {
    this.duration = duration;
  }

  /**
   * 開始.
   */
  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    super.startScroll(startX, startY, dx, dy, this.duration);
  }

  /**
   * 開始.
   */
  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    // The caller's duration is ignored, so even scrolls that compute their own time use
    // this.duration.
    super.startScroll(startX, startY, dx, dy, this.duration);
  }

}
