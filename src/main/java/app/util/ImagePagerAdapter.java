/*
 * PagerAdapter that builds one page per image id added through addPageId, in a mode fixed at
 * construction: TOP pages get a fixed-height cropped image, an optional shadow and reflection, and
 * a caption, while DETAIL and ZOOM pages get a fit-to-center animated image. instantiateItem wraps
 * a reused or new image view in a vertical layout and starts an ImageLoader request keyed by the
 * page id. onBitmapLoaded later puts the bitmap into the view whose tag matches that key. Image
 * views stay in lists for the adapter's lifetime so later pages and the animation controls can
 * reach them.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.config.AppSettings;
import app.pallet.image.ImageLoader;
import app.ui.AnimatedImageView;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * ページングアダプター.
 */
public class ImagePagerAdapter extends PagerAdapter implements ImageLoader.ImageLoadListener {

  /**
   * Sender name passed to dispatchAction when a TOP image is clicked.
   */
  String tag = "CustomPagerAdapter";

  public int currentPage = 0;
  /**
   * Whether animated images may run; read when a DETAIL or ZOOM page is built and changed by
   * setAnimationEnabled.
   */
  public boolean zoomed = false;

  /**
   * Once true, scheduleDelayedUpdate posts nothing and an already posted update does nothing.
   */
  public boolean finished = false;

  private float screenWidth = 0;
  private float pivot = 0;


  private Context context; ///< application context.
  private ImageLoader loader; ///< loader.

  /**
   * Every image view created here, in creation order; pages reuse them by matching the tag to the
   * page id string.
   */
  private ArrayList<ImageView> topViews = new ArrayList<ImageView>();
  private ArrayList<ImageView> pageViews = new ArrayList<ImageView>();
  /**
   * Animated views of DETAIL and ZOOM pages; each is also in topViews.
   */
  private ArrayList<ImageView> detailViews = new ArrayList<ImageView>();

  private int pendingCount = 0;

  private RootActivityImpl activity = null;
  /**
   * Page ids in display order; position n shows pageIds.get(n), and an id of 0 or below builds a
   * page without loading an image.
   */
  private List<Integer> pageIds;

  /**
   * Density times scale ratio, the pixel size of one layout unit; with density 3 and ratio 1.2 it
   * is 3.6, so the caption's 13-unit top margin becomes 46 px.
   */
  private float scaledUnit = 0; ///< 基準単位.

  private double scaleX = 1.0;
  private double scaleY = 1.0;
  private boolean resetScale = true;

  //コンストラクタ
  public ImagePagerAdapter(FragmentActivity activity) {
    init(activity, PageMode.TOP);
  }
  public ImagePagerAdapter(FragmentActivity activity, PageMode mode) {
    init(activity, mode);
  }

  /**
   * ページ生成.
   */
  private FrameLayout createPageLayout(ImageView view, int pageIndex) {
    final FrameLayout frame = new FrameLayout(context); ///< content layout.
    final Integer pageId = pageIds.get(pageIndex); ///< target id.

    // No reusable view was found by instantiateItem, so a new one is created and registered; in
    // DETAIL and ZOOM mode it is an AnimatedImageView so setAnimationEnabled and stopAnimations
    // can reach it.
    if(view == null) {
      if(mode == PageMode.TOP) {
        view = new ImageView(context);
      } else {
        //DETAIL / ZOOM
        AnimatedImageView imageView = new AnimatedImageView(context);
        ImageView pageView = new ImageView(context);
        pageViews.add(pageView);
        detailViews.add(imageView);
        view = imageView;
      }

      topViews.add(view);
    }

   // The tag holds the page id string, which both reuse in instantiateItem and matching in
   // onBitmapLoaded compare against.
   view.setTag(String.valueOf(pageId));
    if(pageId > 0){
      String imageId = String.valueOf(pageId);
      // A load is requested even for a reused view, with the id string as the key that
      // onBitmapLoaded compares with view tags.
      loader.load(activity, "id=" + imageId, imageId);
    }

    frame.addView(view);

    if(mode == PageMode.TOP) {
      //TOP PAGE

      // 比率計算
      float magni = activity.getScaleRatio();

      // イメージの高さ調整
      float baseLength = 435;
      float topImageHeight = activity.getDensity();
      // 435 scaled by density and ratio; with density 2 and ratio 1.0 the image is 870 px tall at
      // full screen width.
      float imageHeight = (baseLength * (topImageHeight * magni));

      // イメージ作成
      view.setOnTouchListener(null);
      view.setLayoutParams(new FrameLayout.LayoutParams(
        (int)activity.getScreenWidth()
        , (int)imageHeight));
      view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // Clicking the image sends move_top_image with the page id string to the activity.
      view.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          String pageIdString = String.valueOf(pageId);
          activity.dispatchAction(
           tag,
           "move_top_image",
           pageIdString);
        }
      });

      // 影ビュー構築
      if(RootActivityImpl.appTheme.showTopShadow){
        ImageView shadow = new ImageView(context);
        Bitmap sourceBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.top_shadow);

        Bitmap shadowBitmap = sourceBitmap;
        // Resized to screen width and to its height times the ratio only when the ratio is not 1.
        if(activity.getScaleRatio() != 1.0f){
          shadowBitmap = MemberNumberDialog.resizeBitmap(sourceBitmap, activity.getScreenWidth(), sourceBitmap.getHeight() * activity.getScaleRatio());
        }
        shadow.setImageBitmap(shadowBitmap);
        shadow.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams shadowParam = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.FILL_PARENT
          ,FrameLayout.LayoutParams.WRAP_CONTENT);
        shadowParam.gravity = Gravity.TOP;

        shadow.setLayoutParams(shadowParam);

        // Added after the image, so the shadow is drawn over its top edge.
        frame.addView(shadow);//View処理

      }
    } else {
      //DETAIL /ZOOM

      if(view.getClass() == AnimatedImageView.class) {
        AnimatedImageView animationView = (AnimatedImageView)view;
        // New animated pages follow the current zoomed flag, so pages built after
        // setAnimationEnabled get its setting.
        animationView.animationEnabled = this.zoomed;
      }

      // ビュー調整
      view.setScaleType(ImageView.ScaleType.FIT_CENTER);

      LinearLayout.LayoutParams commonParam = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT
        , LinearLayout.LayoutParams.FILL_PARENT);
      frame.setLayoutParams(commonParam);
    }

    return frame;
  }

  /**
   * ページラベル生成.
   */
  private FrameLayout createPageLabel(int pageIndex) {
    final FrameLayout frame = new FrameLayout(context);
    final Integer pageId = pageIds.get(pageIndex);

    // 反射
    if(RootActivityImpl.appTheme.topReflectionResId != 0) {
      // Drawn only when the theme gives a resource id, and resized like the shadow when the ratio
      // is not 1.
      ImageView reflect = new ImageView(context);
      Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), RootActivityImpl.appTheme.topReflectionResId);

      Bitmap reflectImage = sourceBitmap;
      if(activity.getScaleRatio() != 1.0f){
        reflectImage = MemberNumberDialog.resizeBitmap(sourceBitmap, activity.getScreenWidth(), sourceBitmap.getHeight() * activity.getScaleRatio());
      }
      reflect.setImageBitmap(reflectImage);

      FrameLayout.LayoutParams reflectParam= new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.FILL_PARENT
          , FrameLayout.LayoutParams.WRAP_CONTENT);
      reflectParam.gravity = Gravity.TOP;
      // The negative top margin of 3 units pulls the reflection up toward the image above.
      reflectParam.setMargins(0, (int)(-3.0f * scaledUnit), 0, 0);

      reflect.setLayoutParams(reflectParam);
      frame.addView(reflect);//View処理
    }

    // ラベル構築
    TextView label = new TextView(context); ///< label view.

    // Placeholder shown when no top image setting has this page id.
    label.setText("-");
    label.setLines(1);
    label.setTypeface(null, Typeface.BOLD);
    // A theme color of 0 falls back to black.
    label.setTextColor((RootActivityImpl.appTheme.topLabelColor == 0) ? Color.BLACK : RootActivityImpl.appTheme.topLabelColor);
    label.setGravity(Gravity.CENTER_HORIZONTAL);
    label.setTextSize(activity.getScaleRatio() * 11);

    // コンテンツの取得
    for(AppSettings.TopImage topImage: RootActivityImpl.appSettings.getTopImages()) {
      // The loop does not stop on a match, so if several settings share the id the last one's
      // content is shown.
      if(topImage.getImageId() == pageId) {
        label.setText(topImage.getContent());
      }
    }

    FrameLayout.LayoutParams commonParam = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.FILL_PARENT
      , FrameLayout.LayoutParams.WRAP_CONTENT);
    commonParam.topMargin = (int)(13.0f * scaledUnit);
    label.setLayoutParams(commonParam);

    frame.addView(label);//View処理

    return frame;
  }


  private void init(FragmentActivity activity, PageMode mode) {
    // The cast requires a RootActivityImpl; any other FragmentActivity throws ClassCastException.
    this.activity = (RootActivityImpl)activity;
    this.context = activity.getApplicationContext();
    this.pageIds = new ArrayList<Integer>();
    topViews = new ArrayList<ImageView>();
    pageViews = new ArrayList<ImageView>();
    detailViews = new ArrayList<ImageView>();
    this.currentPage = 0;
    this.finished = false;

    this.loader = new ImageLoader(this.activity);

    // Registers this adapter as the loader's callback, which is how onBitmapLoaded gets called.
    loader.setListener(this);
    screenWidth = this.activity.getScreenWidth();

    this.scaledUnit = this.activity.getDensity() * this.activity.getScaleRatio();

    // Overrides the ZOOM default of the field initializer, which runs before the constructor body.
    this.mode = mode;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void onBitmapLoaded(Bitmap bitmap, String key) {
    // A failed load is ignored, leaving the view's current image.
    if(bitmap == null) { return; }
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      options.inDensity = activity.getResources().getDisplayMetrics().densityDpi;
      options.inScaled = true;

      //画像サイズ取得
      options.inSampleSize = 1;
      BitmapFactory.decodeFile(key, options);
      float sizeW = (float)options.outWidth;
      float sizeH = (float)options.outHeight;

      int errorW = (int) Math.min(sizeW / activity.getScreenWidth(), sizeH / activity.getScreenHeight());

      options.inJustDecodeBounds = false;

      options.inSampleSize = errorW;

      bitmap.getWidth();

      // Only DETAIL mode rescales; TOP and ZOOM show the bitmap as delivered.
      if (mode == PageMode.DETAIL) {

        // The bitmap is first fitted into 86% of screen width by 200 dp of height, then enlarged
        // by 3 on screens up to 540 px wide, 2 up to 800 px, else 1.5.
        int specifiedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.context.getResources().getDisplayMetrics());

        float autoRatioW = (float) ((int) (activity.getScreenWidth() * 0.86)) / (float) bitmap.getWidth();
        float autoRatioH = (float) specifiedHeight / (float) bitmap.getHeight();

        float scaledRatio = 1.5f;
        if (activity.getScreenWidth() <= 540.0f) {
          scaledRatio = 3.0f;
        } else if (activity.getScreenWidth() <= 800.0f && activity.getScreenWidth() > 540.0f) {
          scaledRatio = 2.0f;

        }


        // Example: 720 px screen, density 2, bitmap 1000 x 500: width ratio 619/1000 = 0.619,
        // height ratio 400/500 = 0.8; the smaller, 0.619, times 2 gives 1238 x 619.
        float autoRatio = Math.min(autoRatioW, autoRatioH);
        // A zero ratio would ask for a zero-size bitmap, so the resize is skipped.
        if (autoRatio != 0) {
          float expBitmapWidth = bitmap.getWidth() * autoRatio * scaledRatio;

          float expBitmapHeight = bitmap.getHeight() * autoRatio * scaledRatio;

          //scale exec
          bitmap = MemberNumberDialog.resizeBitmap(bitmap, expBitmapWidth, expBitmapHeight);
        }
      }


      // Only the first view whose tag equals the key gets the bitmap; a second page with the same
      // id does not.
      for(int i = 0; i < topViews.size(); i++){
        ImageView view = topViews.get(i);
        if(view != null){
          if(view.getTag().equals(key)){
            view.setImageBitmap(bitmap);
            break;
          }
        }
      }

      if(detailViews != null && detailViews.size() > 0){
        // pendingCount is never changed in this class, so the loading state is cleared only when
        // currentPage is 0 and an animated view exists.
        if(currentPage == pendingCount){
          scheduleDelayedUpdate();
        }

      }

      // Each animated view is also in topViews, so this pass sets the bitmap again on the first
      // matching one.
      if(detailViews != null) {
        for (int i = 0; i < detailViews.size(); i++) {

          ImageView view = detailViews.get(i);
          if (view != null) {
            if (view.getTag().equals(key)) {
              view.setImageBitmap(bitmap);
              break;
            }
          }
        }
      }

    } catch (Exception e) {
      // Any failure while sizing or assigning is printed and dropped.
      e.printStackTrace();
    }
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Removes the layout made by instantiateItem; its image view stays in topViews for reuse.
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return pageIds.size();
  }

  @Override
  public java.lang.Object instantiateItem(ViewGroup container, int position) {

    ImageView view = null;

    // Looks for a view made earlier for the same page id; the loop does not stop, so with
    // duplicate ids the last match wins, and it is detached because a view can have only one
    // parent.
    String targetPageId = String.valueOf(pageIds.get(position));
    for(ImageView topView : topViews){
      if(topView.getTag().equals(targetPageId)){
        view = topView;
          ViewGroup parentView = (ViewGroup) view.getParent();

          if (parentView != null) {
          parentView.removeView(view);
        }
      }
    }


    LinearLayout layout = null; ///< content layout.
    try {
      layout = new LinearLayout(this.context);
      layout.setOrientation(LinearLayout.VERTICAL);
      // The image part comes first and, in TOP mode, the caption stacks below it.
      layout.addView(createPageLayout(view, position));

      if(mode == PageMode.TOP) {
        layout.addView(createPageLabel(position));
      }

      // If building fails the error is printed, and the layout is returned unattached, or null if
      // it was never created.
      container.addView(layout);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The returned layout is the page key; isViewFromObject matches it by identity.
    return layout;
  }


  public enum PageMode {
    TOP,
    DETAIL,
    ZOOM
  }
  /**
   * Replaced by init in both constructors.
   */
  private PageMode mode = PageMode.ZOOM;

  @Override
  public boolean isViewFromObject(View arg0, Object arg1) {
    return arg0 == arg1;
  }


  public void addPageId(Integer pageId) {
    // Appends a page at the end; duplicate ids are kept as separate pages.
    this.pageIds.add(pageId);
  }

  public void scheduleDelayedUpdate() {
    // Nothing is posted once the adapter is finished or has no activity.
    if(activity == null || finished) {
      return;
    }
    (new Handler(Looper.getMainLooper())).postDelayed(new java.lang.Runnable() {
      @Override
      public void run() {

        // 終了済みでない場合のみ
        if(activity != null && !finished)
        {
          // The flag is checked again when the 500 ms delay ends, so finishing in between
          // suppresses the call.
          activity.setLoading(false);
        }
      }
    }, 500);
  }
  public void stopAnimations() {
    for(ImageView view: topViews) {
      // Exact class comparison, so a subclass of AnimatedImageView is not stopped.
      if(view.getClass() == AnimatedImageView.class){
        AnimatedImageView animationView = (AnimatedImageView)view;
        animationView.stopAnimation();
      }
    }
  }
  public void setAnimationEnabled(boolean flag) {
      // アニメーションオンオフ
      this.zoomed = flag;
      // zoomed is stored first so pages built later start with the same setting.
      for(ImageView view: topViews) {
        if(view.getClass() == AnimatedImageView.class){
          AnimatedImageView animationView = (AnimatedImageView)view;
          // 有効化時のアニメーションリセット無用
          if(flag == false){
            // Only disabling stops a running animation; enabling just allows it to run.
            animationView.stopAnimation();
          }
          animationView.animationEnabled = flag;
        }
      }
  }
}
