/*
 * ViewPager whose swiping can be switched off through the public swipeEnabled flag, while an
 * optional GestureDetector set by setGestureListener still sees every touch. Dispatch feeds the
 * detector first; the intercept and touch handlers then either refuse the event when swiping is
 * off or run normal paging.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 操作可能ページャー.
 */
public class ControllableViewPager extends ViewPager {

  private GestureDetector gestureDetector = null; ///< ジェスチャー検出.

  public boolean swipeEnabled = true; ///< スワイプ可否.

  /**
   * コンストラクタ.
   */
  public ControllableViewPager(Context context) {
    super(context);
  }

  /**
   *  ジェスチャリスナ設定.
   */
  public void setGestureListener(Activity activity, GestureDetector.SimpleOnGestureListener listener) {
    gestureDetector = new GestureDetector(activity, listener);
  }

  /**
   *  ディスパッチタッチイベント.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The detector is fed before normal dispatch, so gestures are reported even while swiping is
    // disabled.
    if(gestureDetector != null) {
      gestureDetector.onTouchEvent(ev);
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * インターセプトタッチイベント.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning false here and in onTouchEvent leaves the touch to children and parents, so no
    // page change starts.
    if(!swipeEnabled) {
      return false;
    }
    // スワイプ可能な場合
    this.getParent().requestDisallowInterceptTouchEvent(true);
    return super.onInterceptTouchEvent(ev);
  }

  /**
   * タッチイベント処理.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if(!swipeEnabled) {
      return false;
    }
    // スワイプ可能な場合
    super.onTouchEvent(ev);
    // Consumes the event whatever the pager did with it.
    return true;
  }
}
