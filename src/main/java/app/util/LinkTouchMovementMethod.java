/*
 * Link movement method that turns a touch into a character offset itself, measuring the line with
 * leading margins and absolute-size spans taken into account. It then highlights a link on press
 * and activates it on release. A URL link goes as a Uri to the OnLinkClickListener when one is
 * set; other clickable spans run their own onClick. getInstance hands out one shared instance.
 */
package app.util;

import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクタッチムーブメントメソッド.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

  /**
   * Shared by every call, so it is synchronized on while line bounds are read.
   */
  private static Rect tmpRect = new Rect(); ///< テンプ矩形.

  private static LinkTouchMovementMethod instance;

  /**
   * Held by the shared instance, so a listener set once applies to every view using getInstance.
   */
  OnLinkClickListener listener = null;

  /**
   * Returns MovementMethod, so callers cast to this class to set a listener.
   */
  public static MovementMethod getInstance() {
    if(instance == null)
      instance = new LinkTouchMovementMethod();

    return instance;
  }

  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    int action = event.getAction();

    if(action == MotionEvent.ACTION_UP ||
        action == MotionEvent.ACTION_DOWN) {
      int off = getOffsetForTouch(widget, event);

      // A touch outside any line's text clears the highlight and leaves the event to the default
      // handling.
      if(off == -1) {
        Selection.removeSelection((Spannable)buffer);
        return super.onTouchEvent(widget, buffer, event);

      }

      ClickableSpan[] link = ((Spannable) buffer).getSpans(off, off, ClickableSpan.class);

      // A touch on plain text falls through to the default handling below.
      if(link.length != 0) {
        if(action == MotionEvent.ACTION_UP) {
          // With several spans at the offset only the first is used.
          if(link[0] instanceof URLSpan && listener != null)
          {
            URLSpan urlSpan = (URLSpan)link[0];
            Uri uri = Uri.parse(urlSpan.getURL());
            listener.onLinkClicked(widget, uri);
          }
          else
          {
            link[0].onClick(widget);
          }
        } else if(action == MotionEvent.ACTION_DOWN) {
          // Pressing highlights the link's whole range.
          Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
        }

        return false;
      }
    }

    return super.onTouchEvent(widget, buffer, event);
  }

  private int getOffsetForTouch(TextView textView, MotionEvent event) {
    int x = (int) event.getX();
    int y = (int) event.getY();

    // Converts view coordinates to layout coordinates by removing padding and adding scroll.
    x -= textView.getTotalPaddingLeft();
    y -= textView.getTotalPaddingTop();

    x += textView.getScrollX();
    y += textView.getScrollY();

    Layout layout = textView.getLayout();
    int line = layout.getLineForVertical(y);

    synchronized (tmpRect) {
      layout.getLineBounds(line, tmpRect);
      // A point outside the line's bounds, such as below the last line, gives -1.
      if (!tmpRect.contains(x, y))
        return -1;
    }

    Spanned spanned = (Spanned) textView.getText();
    int lineStart = layout.getLineStart(line);
    int lineEnd = layout.getLineEnd(line);
    int lineLength = lineEnd - lineStart;
    if (lineLength == 0)
      return -1;

    // Works on this line only, so span offsets become line-relative.
    spanned = (Spanned) spanned.subSequence(lineStart, lineEnd);
    int leadingMargin = 0;
    LeadingMarginSpan[] leadingMarginSpans = spanned.getSpans(0, lineLength, LeadingMarginSpan.class);

    if (leadingMarginSpans != null) {
      for (LeadingMarginSpan ls : leadingMarginSpans) {
        // Every leading margin is measured as a first-line margin and summed.
        leadingMargin += ls.getLeadingMargin(true);
      }
    }
    x -= leadingMargin;

    float[] widths = new float[lineLength];

    TextPaint textPaint = textView.getPaint();
    // Widths come from the view's base paint; spans that change size are corrected below.
    textPaint.getTextWidths(spanned, 0, lineLength, widths);

    float textSize = textView.getTextSize();
    AbsoluteSizeSpan[] absoluteSizeSpans = spanned.getSpans(0, lineLength, AbsoluteSizeSpan.class);
    if (absoluteSizeSpans != null) {
      for (AbsoluteSizeSpan ls : absoluteSizeSpans) {
        int spanStart = spanned.getSpanStart(ls);
        int spanEnd = spanned.getSpanEnd(ls);
        // Ratio of span size to base size: a 32 span on 16 px text doubles those widths; the span
        // is then clamped to the line.
        float size = ((float) ls.getSize()) / textSize;
        spanStart = Math.max(0, spanStart);
        spanEnd = Math.min(lineLength, spanEnd);
        for (int spanCurrent = spanStart; spanCurrent < spanEnd; spanCurrent++) {
          widths[spanCurrent] *= size;
        }
      }
    }

    float offsetWidths = 0;
    for (int offsetCurrent = 0; offsetCurrent < lineLength;
         offsetCurrent++) {
      float currWidth = widths[offsetCurrent];
      // Picks the boundary nearer to x: widths 10, 10, 10 and x 14 stop at the second character, 4
      // against 6, giving line offset 1.
      if (offsetWidths + currWidth >= x) {
        if ((x - offsetWidths) < (offsetWidths + currWidth - x))
          return offsetCurrent + lineStart;
        else
          return (offsetCurrent + 1) + lineStart;
      }
      offsetWidths += currWidth;
    }
    // An x past the line's total width gives -1.
    return -1;
  }

  public static interface OnLinkClickListener {
    void onLinkClicked(TextView textView, Uri uri);
  }

  public void setOnLinkClickListener(OnLinkClickListener listener) {
    this.listener = listener;
  }

}
