/*
 * Row of dot buttons that marks one page as selected: addDot appends a dot whose id and tag are
 * its 1-based position, and updateDotStyles rebuilds each dot's background from the border
 * drawable tinted with the normal or selected color. Clicking a dot selects it, restyles the row
 * and notifies the OnDotSelectedListener. setSelectedControl does the same from code with a
 * 0-based index but without notifying.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.gartador.briocaffe.R;

/**
 * ページコントロールVIEW.
 **/
public class PageControlView extends LinearLayout {

  private ArrayList<Button> dots = new ArrayList<Button>();

  private int normalColor = Color.WHITE; ///< normal color.
  private int selectedColor = Color.DKGRAY; ///< selected color.

  /**
   * 1-based dot id; the default 1 marks the first dot added as selected.
   */
  private int selectedIndex = 1; ///< selected index.

  private Context context;

  /**
   * ページコントロールリスナー.
   *
   * PageControlが押された際に通知されるリスナー。
   */
  public interface OnDotSelectedListener {
    public abstract void onDotSelected(int selectIndex);
  }

  /**
   * コンストラクタ.
   */
  public PageControlView(Context context) {
    super(context);
    this.context = context;
    this.setOrientation(LinearLayout.HORIZONTAL);
  }

  /**
   * Dotのスタイル更新.
   */
  private void updateDotStyles() {
    try {
      for(Button dot : dots) {
        // The controller layer is rounded with a 30 px radius and tinted; a row of one dot always
        // uses the selected color.
        LayerDrawable controllerBorder = (LayerDrawable)context.getResources().getDrawable(R.drawable.pagecontrol_border);

        // 外枠
        Drawable controller = controllerBorder.findDrawableByLayerId(R.id.controller);

        ((GradientDrawable)controllerBorder.findDrawableByLayerId(R.id.controller)).setCornerRadius(30);

        // 非選択かつ複数の場合
        if(dot.getId() != selectedIndex && dots.size() != 1) {
          // SRC_IN keeps the layer's shape and fills it with the color.
          controller.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          controllerBorder.setDrawableByLayerId(R.id.controller, controller);
          controllerBorder.invalidateSelf();

          // setBackground exists only from Jelly Bean, so older releases use the deprecated
          // setter.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            dot.setBackgroundDrawable(controllerBorder);
          } else {
            dot.setBackground(controllerBorder);
          }

        // 選択 or 単一の場合
        } else {
          controller.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          controllerBorder.setDrawableByLayerId(R.id.controller, controller);
          controllerBorder.invalidateSelf();

          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            dot.setBackgroundDrawable(controllerBorder);
          } else {
            dot.setBackground(controllerBorder);
          }
        }
      }
    } catch(Exception ex) {
        ex.printStackTrace();
    }
  }

  /**
   * 標準Dotの追加.
   */
  public void addDefaultDot() {
    // 8 dp dots with 2 dp margins on each side.
    addDot(8, 2);
  }

  /**
   * Dot追加.
   */
  public void addDot(int dotSize, int margin) {
    final Button dot = new Button(context);
    dot.setBackgroundColor(Color.BLACK);
    dot.setBackgroundResource(R.drawable.pagecontrol_border);
    // Ids start at 1, so the third dot added has id 3 and is selected by setSelectedControl(2).
    dot.setId(dots.size() + 1);
    dot.setTag(dots.size() + 1);
    dot.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        Button clickDot = (Button)view;
        selectedIndex = clickDot.getId();
        updateDotStyles();
        // A listener must be set before any dot is clicked; it receives the 1-based id.
        listener.onDotSelected(selectedIndex);
      }
    });

    // Size and margin are in dp; with density 2 the default dot is 16 px with 4 px margins.
    int dotSizeValue = (int)TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dotSize, context.getResources().getDisplayMetrics());
    int dotMarginValue = (int)TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSizeValue, dotSizeValue);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.setMargins(dotMarginValue, dotMarginValue, dotMarginValue, dotMarginValue);
    dot.setLayoutParams(params);

    dots.add(dot);
    this.addView(dot);
    // Restyles every dot so the new one shows the right color.
    updateDotStyles();
  }

  private OnDotSelectedListener listener;

  /**
   * PageControlリスナー設定.
   *
   */
  public void setOnPageControlListener(OnDotSelectedListener listener) {
    this.listener = listener;
  }

  /**
   * PageControl色設定.
   */
  public void setPageControlColor(int color) {
    normalColor = color;
    updateDotStyles();
  }

  /**
   * PageControl色設定.
   */
  public void setPageControlSelectedColor(int color) {
    selectedColor = color;
    updateDotStyles();
  }

  /**
   * PageControlコントローラー設定.
   *
   */
  public void setSelectedControl(int selectIndex) {
    // Converts the 0-based index to the 1-based dot id; no listener is called.
    selectedIndex = selectIndex + 1;
    this.updateDotStyles();
  }

}
