/*
 * Builds the app's top screen: an image pager at the top, a row of page dots over its lower edge,
 * and five navigation buttons whose look and placement come from the app settings. onCreateView
 * inflates the layout once and starts a thread on this fragment's run, which posts initViews back
 * to the main thread; initViews then creates the pager, dots, buttons, click listeners and styling
 * in that order. When auto slide is on and there are at least two images, scheduleAutoScroll posts
 * a runnable on the shared handler that advances the pager and reposts itself. The pager's touch
 * listener, stopAutoScroll and onDestroyView break that chain. That runnable and the touch
 * listener share currentPage, loopLimit, userDragging, scrollInterrupted and pagerScroller.
 */
package app.news;

import static jp.gartador.briocaffe.RootActivityImpl.appSettings;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import app.base.BaseFragment;
import app.config.AppSettings;
import app.config.ShopData;
import app.util.DurationScroller;
import app.util.ImagePagerAdapter;
import app.util.ImageUtils;
import app.util.PageControlView;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Acts as the page control's dot listener through onDotSelected, and as the Runnable that
 * onCreateView hands to a background thread.
 */
public class TopFragment extends BaseFragment implements PageControlView.OnDotSelectedListener, Runnable {
    /**
     * Set in onCreate from the host activity; every setup method reads layout rates, flags and
     * shop data through it.
     */
    RootActivityImpl rootActivity = null;
    /**
     * Kept across view recreation, so onCreateView can hand back the same tree instead of building
     * the screen again.
     */
    RelativeLayout rootLayout;  //rootView
    /**
     * Captured in onCreate; used to decode the tiled background and to load the button icons.
     */
    Resources resources;

    /**
     * Assigned in setupViewPager; onCreateView treats a non-null value as proof that initViews has
     * already run.
     */
    private ViewPager viewPager = null;
    //ページャー自動スクロール処理
    boolean userDragging = false;
    //スクロール中にタッチでスクロール処理をやめた場合はtrue
    boolean scrollInterrupted = false;
    /**
     * Set to true in the touch listener when a drag ends on the last real image or on the appended
     * copy.
     */
    boolean wrapAround = false;
    //ハンドラ
    final Handler handler = new Handler();
    //スクロールカウント
    int loopLimit;
    //現在のページ番号
    int currentPage;
    //タイマ間隔[msec]
    int delayMillis;
    //スクロール処理
    Runnable slideRunnable;
    //スクロールのインターバル
    DurationScroller pagerScroller;
    //背景画像
    private ImagePagerAdapter pagerAdapter;
    //ページコントロール
    private PageControlView pageControl;
    //トップボタン
    private Button buttonStamp;
    private Button buttonHistory;
    private Button buttonNews;
    private Button buttonWeb;
    private Button buttonIntroduce;
    //トップ画像枚数
    int itemCount;

    /**
     * Called only from the main-thread post in run. The order matters: addButtons creates the five
     * buttons that setButtonListeners and styleButtons then use, and setupPageControl creates the
     * pageControl that pageChangeListener updates.
     */
    private void initViews() {
        setupViewPager();
        setupPageControl();
        addButtons();
        setButtonListeners();
        styleButtons();
    }

    //トップ画像の設定
    private void setupViewPager() {

        // One scale factor for the whole layout: the activity's width rate times its density rate.
        // The fixed values 540, 480 and 510 below are multiplied by it; with a product of 1.5 the
        // pager becomes 810 px tall.
        float layoutRateX = rootActivity.getWidthRate() * rootActivity.getDensityRate();

        // The pager, the page control and, in some layouts, the buttons are all placed inside this
        // top_frame within scrollView1.
        View topFrame = ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);
        viewPager = (ViewPager) topFrame.findViewById(R.id.viewPager);

        //スクロールのインターバル設定
        try {
            // Puts a DurationScroller into ViewPager's private field "mScroller" by reflection.
            // Every later pagerScroller.setDuration call relies on this. If the field is missing
            // or can't be set, the exception is swallowed and setup goes on.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            // The field is private in ViewPager, so access must be opened before it can be
            // replaced.
            scroller.setAccessible(true);
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // The accelerate interpolator makes each slide start slowly and speed up toward the
            // end.
            pagerScroller = new DurationScroller(viewPager.getContext(), interpolator);
            scroller.set(viewPager, pagerScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // The pager fills the width and is 540 scaled units tall. The dots sit at 480, over its
        // lower part, and the buttons start at 510.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (540f * layoutRateX));
        viewPager.setLayoutParams(flp);

        // Number of real top images. It drives the page count, the loop arithmetic in
        // scheduleAutoScroll and the touch listener's last-page test.
        itemCount = RootActivityImpl.shopData.getTopImages().size();
        try {
            pagerAdapter = new ImagePagerAdapter(getActivity());
            // Adds one adapter page per configured image, in list order.
            for (int i = 0; i < itemCount; i++) {
                ShopData.TopImage image = (ShopData.TopImage) RootActivityImpl.shopData.getTopImages().get(i);
                pagerAdapter.addPageId(image.getImageId());
            }

            // Auto sliding needs the setting turned on and at least two images. With one image, or
            // with the setting off, the pager only follows the user's swipes.
            if (rootActivity.autoSlideEnabled && itemCount > 1) {
                //もし画像が３枚以上なら
                //末尾に1枚目の画像をループ用に追加する
                if (itemCount > 2) {
                    // For three or more images, the first image is added again as an extra last
                    // page. With 3 images the pages are 0,1,2,3, and page 3 shows image 0. The
                    // runnable then jumps from page 3 to page 0 with zero duration, so the loop
                    // looks continuous. Two images get no copy and are simply alternated.
                    ShopData.TopImage image = (ShopData.TopImage) RootActivityImpl.shopData.getTopImages().get(0);
                    pagerAdapter.addPageId(image.getImageId());
                }
                viewPager.setAdapter(pagerAdapter);
                // currentPage is still 0 here, so the first automatic slide comes after 550 ms.
                scheduleAutoScroll(viewPager);

                //ページャーオントタッチリスナーを設置
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // A move only counts as an interruption once the first tick has set
                        // userDragging. It cancels every pending tick, and returning false lets
                        // the ViewPager still handle the drag.
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && userDragging) {
                            scrollInterrupted = true;
                            stopAutoScroll();
                            return false;
                        }

                        // When the finger lifts after an interruption, the flag is cleared and the
                        // automatic chain is started again.
                        if (event.getAction() == MotionEvent.ACTION_UP && scrollInterrupted) {
                            scrollInterrupted = false;
                            //次の遷移だけ短いアニメーションで遷移をする
                            pagerScroller.setDuration(100);
                            // At or past index itemCount-1, the pager is on the last real image or
                            // the copy, so counting restarts at 0. Example: with 3 images, lifting
                            // on index 2 or 3 resets currentPage.
                            int currentIndex = viewPager.getCurrentItem();
                            if (currentIndex >= itemCount - 1) {
                                wrapAround = true;
                                delayMillis = 100;
                                currentPage = 0;
                            }
                            // scheduleAutoScroll recomputes delayMillis from currentPage. After
                            // the reset above, currentPage is 0, so the next tick waits 550 ms.
                            scheduleAutoScroll(viewPager);
                        }
                        // Always false, so the ViewPager receives every touch event.
                        return false;
                    }
                });
            } else {
                viewPager.setAdapter(pagerAdapter);
                // With no auto slide, this listener alone keeps the dots in step with manual
                // swipes.
                viewPager.setOnPageChangeListener(pageChangeListener);
            }
            viewPager.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any failure while building the adapter or listeners is only printed, and setup
            // continues with the page control and buttons.
            e.printStackTrace();
        }
    }



    //ページャーコントロールの設定
    private void setupPageControl() {

        float layoutRateX = rootActivity.getWidthRate() * rootActivity.getDensityRate();

        FrameLayout.LayoutParams flp;

        // The frame gets a white background here, but styleButtons, which runs later in initViews,
        // clears it again.
        FrameLayout topFrame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);
        topFrame.setBackgroundColor(Color.WHITE);

        //ページコントロール追加
        pageControl = new PageControlView(getActivity());
        pageControl.setOnPageControlListener(this);
        // A colour value of 0 counts as unset, so PageControlView keeps its own default colour.
        if (appSettings.pageControlSelectedColor != 0) {
            //選択時dot色
            pageControl.setPageControlSelectedColor(appSettings.pageControlSelectedColor);
        }
        if (appSettings.pageControlColor != 0) {
            //未選択時dot色
            pageControl.setPageControlColor(appSettings.pageControlColor);
        }
        //トップ画像の枚数からdot数を求める
        int dotMax = RootActivityImpl.shopData.getTopImages().size();
        //dotを数分追加
        for (int i = 0; i < dotMax; i++) {
            pageControl.addDefaultDot();
        }

        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Places the dots 480 scaled units down, which is 60 units above the pager's 540-unit
        // bottom edge.
        flp.topMargin = (int) (480f * layoutRateX);
        pageControl.setLayoutParams(flp);
        topFrame.addView(pageControl);
    }

    //トップボタン生成
    private void addButtons() {

        float layoutRateX = rootActivity.getWidthRate() * rootActivity.getDensityRate();
        // Host activity cast to RootActivityImpl so its screen width can be read.
        RootActivityImpl act = (RootActivityImpl) getActivity();
        FrameLayout fl;
        //トップボタンのレイアウト
        FrameLayout topFrame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);
        //ボタン表示
        buttonStamp = new Button(getActivity());
        // The buttons only exist from here on; the listener and styling methods depend on that.
        buttonHistory = new Button(getActivity());
        buttonNews = new Button(getActivity());
        buttonWeb = new Button(getActivity());
        buttonIntroduce = new Button(getActivity());

        fl = new FrameLayout(getActivity());
        // For FULL_WIDTH or CLEAR_COLOR, the buttons are grouped in their own FrameLayout placed
        // at 510 scaled units. Otherwise they go straight into the top frame, and styleButtons
        // positions each one with its own margins.
        if (appSettings.layoutMode == AppSettings.LayoutMode.FULL_WIDTH ||
            appSettings.buttonStyle == AppSettings.ButtonStyle.CLEAR_COLOR) {
            //グループ化
            fl.addView(buttonStamp);
            fl.addView(buttonHistory);
            fl.addView(buttonNews);
            fl.addView(buttonWeb);
            fl.addView(buttonIntroduce);

            //ボタングループの背景
            if (appSettings.buttonAreaBackground != 0) {
                fl.setBackgroundResource(appSettings.buttonAreaBackground);
            }
            float padding2_X = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.f, getActivity().getResources().getDisplayMetrics());

            int top_heightPadding;
            // The group keeps 58 dp of bottom margin for the clear style and 48 dp otherwise, as
            // converted by ImageUtils.dpToPx.
            if (appSettings.buttonStyle == AppSettings.ButtonStyle.CLEAR_COLOR) {
                top_heightPadding = ImageUtils.dpToPx(getActivity(), 58);
            } else {
                top_heightPadding = ImageUtils.dpToPx(getActivity(), 48);
            }
            // The group is a full screen width wide, and its height is that width times
            // buttonAreaHeightRate. On a 1080 px screen with a rate of 0.8 it is 1080 by 864.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) (act.getScreenWidth()), (int) (act.getScreenWidth() * appSettings.buttonAreaHeightRate));
            flp.gravity = Gravity.TOP;
            flp.topMargin = (int) (510f * layoutRateX);
            flp.bottomMargin = top_heightPadding;
            fl.setLayoutParams(flp);

            topFrame.addView(fl);
        } else {
            topFrame.addView(buttonStamp);
            topFrame.addView(buttonHistory);
            topFrame.addView(buttonNews);
            topFrame.addView(buttonWeb);
            topFrame.addView(buttonIntroduce);
        }
    }

    //ボタンのスタイリング
    private void styleButtons() {
        FrameLayout.LayoutParams lp;

        float layoutRateX = rootActivity.getWidthRate() * rootActivity.getDensityRate();
        RootActivityImpl act = (RootActivityImpl) getActivity();

        ScrollView scrollView = ((ScrollView) rootLayout.findViewById(R.id.scrollView1));
        //トップボタンのレイアウト
        View topFrame = scrollView.findViewById(R.id.top_frame);
        BitmapDrawable background;
        // API levels below 16 use the older setBackgroundDrawable call; 16 and up use
        // setBackground.
        int sdk = Build.VERSION.SDK_INT;
        // Clearing the scroll view and top frame backgrounds lets the root layout's background
        // show through, including the white that setupPageControl set.
        if (Integer.valueOf(sdk).intValue() < 16) {
            scrollView.setBackgroundDrawable(null);
            topFrame.setBackgroundDrawable(null);
        } else {
            scrollView.setBackground(null);
            topFrame.setBackground(null);
        }
        // Precedence is plain colour, then background resource, then tiled bitmap, where 0 means
        // unset. If all three are 0, the root layout keeps its inflated background.
        if (appSettings.backgroundColor != 0) {
            rootLayout.setBackgroundColor(appSettings.backgroundColor);
        } else if (appSettings.backgroundResource != 0) {
            rootLayout.setBackgroundResource(appSettings.backgroundResource);
        } else if (appSettings.backgroundTileResource != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, appSettings.backgroundTileResource);
            background = new BitmapDrawable(resources, bitmap);
            // mutate gives this drawable its own state, so the tile mode change doesn't reach
            // other drawables loaded from the same resource.
            background.mutate();
            //repeat
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            if (Integer.valueOf(sdk).intValue() < 16) {
                rootLayout.setBackgroundDrawable(background);
            } else {
                rootLayout.setBackground(background);
            }
        }

        // Each style sets the background of all five buttons. Text, icons and layout params are
        // applied after the switch, whatever the style.
        switch (appSettings.buttonStyle) {
            case CLEAR_COLOR:
                buttonStamp.setBackgroundColor(Color.TRANSPARENT);
                buttonHistory.setBackgroundColor(Color.TRANSPARENT);
                buttonNews.setBackgroundColor(Color.TRANSPARENT);
                buttonWeb.setBackgroundColor(Color.TRANSPARENT);
                buttonIntroduce.setBackgroundColor(Color.TRANSPARENT);
                break;
            // There is no break, so this case continues into USE_IMG. That case then sets all five
            // backgrounds, including the stamp button's, to the configured images.
            case USE_IMG_BORDER:
                //枠色
                int borderColor = appSettings.buttonBorderColor;
                buttonStamp.setBackgroundResource(R.drawable.button_border);
                //続けてボタン画像を設定する
            case USE_IMG:
                buttonStamp.setBackgroundResource(appSettings.stampButtonImage);
                buttonHistory.setBackgroundResource(appSettings.historyButtonImage);
                buttonNews.setBackgroundResource(appSettings.newsButtonImage);
                buttonWeb.setBackgroundResource(appSettings.webButtonImage);
                buttonIntroduce.setBackgroundResource(appSettings.introduceButtonImage);
                break;
            // Picks top_border or button_border depending on the corner radius, then swaps the
            // drawable's button_color layer for the button's own colour. Both resources must be
            // layer lists with that id, or the cast below throws.
            case USE_COLOR:
                //角が丸い場合と角が丸くない場合で画像が違う
                if (appSettings.buttonCornerRadius == 0) {
                    buttonStamp.setBackgroundResource(R.drawable.top_border);
                } else {
                    buttonStamp.setBackgroundResource(R.drawable.button_border);
                }
                // The background was just inflated from the resource, so changing its layer only
                // recolours this button.
                LayerDrawable layerDrawable = (LayerDrawable) buttonStamp.getBackground();
                layerDrawable.setDrawableByLayerId(R.id.button_color, new ColorDrawable(appSettings.stampButtonColor));
                layerDrawable.invalidateSelf();

                if (appSettings.buttonCornerRadius == 0) {
                    buttonHistory.setBackgroundResource(R.drawable.top_border);
                } else {
                    buttonHistory.setBackgroundResource(R.drawable.button_border);
                }
                layerDrawable = (LayerDrawable) buttonHistory.getBackground();
                layerDrawable.setDrawableByLayerId(R.id.button_color, new ColorDrawable(appSettings.historyButtonColor));
                layerDrawable.invalidateSelf();

                if (appSettings.buttonCornerRadius == 0) {
                    buttonNews.setBackgroundResource(R.drawable.top_border);
                } else {
                    buttonNews.setBackgroundResource(R.drawable.button_border);
                }
                layerDrawable = (LayerDrawable) buttonNews.getBackground();
                layerDrawable.setDrawableByLayerId(R.id.button_color, new ColorDrawable(appSettings.newsButtonColor));
                layerDrawable.invalidateSelf();

                if (appSettings.buttonCornerRadius == 0) {
                    buttonWeb.setBackgroundResource(R.drawable.top_border);
                } else {
                    buttonWeb.setBackgroundResource(R.drawable.button_border);
                }
                layerDrawable = (LayerDrawable) buttonWeb.getBackground();
                layerDrawable.setDrawableByLayerId(R.id.button_color, new ColorDrawable(appSettings.webButtonColor));
                layerDrawable.invalidateSelf();

                if (appSettings.buttonCornerRadius == 0) {
                    buttonIntroduce.setBackgroundResource(R.drawable.top_border);
                } else {
                    buttonIntroduce.setBackgroundResource(R.drawable.button_border);
                }
                layerDrawable = (LayerDrawable) buttonIntroduce.getBackground();
                layerDrawable.setDrawableByLayerId(R.id.button_color, new ColorDrawable(appSettings.introduceButtonColor));
                layerDrawable.invalidateSelf();
                break;
            // Full-width layout leaves the buttons with no background. Otherwise, a corner radius
            // gives each button a rounded ShapeDrawable filled with its colour, and a radius of 0
            // gives a flat colour.
            case USE_COLOR_NO_BORDER:
                //影あり・枠線なし
                if (appSettings.layoutMode == AppSettings.LayoutMode.FULL_WIDTH) {
                    if (Integer.valueOf(sdk).intValue() < 16) {
                        buttonStamp.setBackgroundDrawable(null);
                        buttonHistory.setBackgroundDrawable(null);
                        buttonNews.setBackgroundDrawable(null);
                        buttonWeb.setBackgroundDrawable(null);
                        buttonIntroduce.setBackgroundDrawable(null);
                    } else {
                        buttonStamp.setBackground(null);
                        buttonHistory.setBackground(null);
                        buttonNews.setBackground(null);
                        buttonWeb.setBackground(null);
                        buttonIntroduce.setBackground(null);
                    }
                } else if (appSettings.buttonCornerRadius != 0) {
                    // 角をrに設定する
                    int r = (int) appSettings.buttonCornerRadius;
                    // Eight values give the x and y radius for each of the four corners, all set
                    // to r.
                    float[] outerR = new float[]{r, r, r, r, r, r, r, r};
                    // The inset is null, so RoundRectShape draws no inner cutout and these inner
                    // radii leave the shape unchanged.
                    float[] innerR = new float[]{1f, 1f, 0f, 0f, 1f, 1f, 0f, 0f};

                    // A separate ShapeDrawable per button is needed because the fill colour
                    // belongs to each drawable's own Paint.
                    ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, innerR));
                    drawable.getPaint().setColor(appSettings.stampButtonColor);
                    if (Integer.valueOf(sdk).intValue() < 16) {
                        buttonStamp.setBackgroundDrawable(drawable);
                    } else {
                        buttonStamp.setBackground(drawable);
                    }

                    drawable = new ShapeDrawable(new RoundRectShape(outerR, null, innerR));
                    drawable.getPaint().setColor(appSettings.historyButtonColor);
                    if (Integer.valueOf(sdk).intValue() < 16) {
                        buttonHistory.setBackgroundDrawable(drawable);
                    } else {
                        buttonHistory.setBackground(drawable);
                    }

                    drawable = new ShapeDrawable(new RoundRectShape(outerR, null, innerR));
                    drawable.getPaint().setColor(appSettings.newsButtonColor);
                    if (Integer.valueOf(sdk).intValue() < 16) {
                        buttonNews.setBackgroundDrawable(drawable);
                    } else {
                        buttonNews.setBackground(drawable);
                    }

                    drawable = new ShapeDrawable(new RoundRectShape(outerR, null, innerR));
                    drawable.getPaint().setColor(appSettings.webButtonColor);
                    if (Integer.valueOf(sdk).intValue() < 16) {
                        buttonWeb.setBackgroundDrawable(drawable);
                    } else {
                        buttonWeb.setBackground(drawable);
                    }

                    drawable = new ShapeDrawable(new RoundRectShape(outerR, null, innerR));
                    drawable.getPaint().setColor(appSettings.introduceButtonColor);
                    if (Integer.valueOf(sdk).intValue() < 16) {
                        buttonIntroduce.setBackgroundDrawable(drawable);
                    } else {
                        buttonIntroduce.setBackground(drawable);
                    }
                } else {
                    //角が丸くない場合は単色
                    buttonStamp.setBackgroundColor(appSettings.stampButtonColor);
                    buttonHistory.setBackgroundColor(appSettings.historyButtonColor);
                    buttonNews.setBackgroundColor(appSettings.newsButtonColor);
                    buttonWeb.setBackgroundColor(appSettings.webButtonColor);
                    buttonIntroduce.setBackgroundColor(appSettings.introduceButtonColor);
                }
                break;
            // With a corner radius, each button gets a two-layer background: its fill colour
            // underneath and a rounded border ring on top. A radius of 0 gives a flat fill with no
            // ring.
            case USE_COLOR_NO_SHADOW:
                //影なし
                if (appSettings.buttonCornerRadius != 0) {
                    // 枠の幅を指定する
                    int p = (int) appSettings.buttonBorderWidth;
                    // 角をrに設定する
                    int r = (int) appSettings.buttonCornerRadius;
                    float[] outerR = new float[]{r, r, r, r, r, r, r, r};
                    // Used as insets of p pixels on each side, so the ring is p pixels thick. For
                    // example, p=2 and r=10 give a 2 px outline with 10 px corners.
                    RectF inset = new RectF(p, p, p, p);
                    float[] innerR = new float[]{r, r, r, r, r, r, r, r};
                    ShapeDrawable shape;
                    ColorDrawable color;
                    // Indexes 0 to 4 map to stamp, history, news, web and introduce with their
                    // colours, so the same drawing code serves all five buttons.
                    for (int i = 0; i < 5; i++) {
                        Button btn = null;
                        int backgroundColor = 0;
                        switch (i) {
                            case 0:
                                backgroundColor = appSettings.stampButtonColor;
                                btn = buttonStamp;
                                break;
                            case 1:
                                backgroundColor = appSettings.historyButtonColor;
                                btn = buttonHistory;
                                break;
                            case 2:
                                backgroundColor = appSettings.newsButtonColor;
                                btn = buttonNews;
                                break;
                            case 3:
                                backgroundColor = appSettings.webButtonColor;
                                btn = buttonWeb;
                                break;
                            case 4:
                                backgroundColor = appSettings.introduceButtonColor;
                                btn = buttonIntroduce;
                                break;
                        }

                        shape = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
                        shape.getPaint().setColor(appSettings.buttonBorderColor);
                        color = new ColorDrawable(backgroundColor);

                        // Layers draw in array order, so the colour fill sits below the border
                        // ring.
                        Drawable[] layers = new Drawable[]{color, shape};
                        LayerDrawable ld = new LayerDrawable(layers);
                        // JELLY_BEAN is API 16, the same cut-off as the SDK checks above.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            btn.setBackgroundDrawable(ld);
                        } else {
                            btn.setBackground(ld);
                        }
                    }
                } else {
                    //角が丸くない場合は単色
                    buttonStamp.setBackgroundColor(appSettings.stampButtonColor);
                    buttonHistory.setBackgroundColor(appSettings.historyButtonColor);
                    buttonNews.setBackgroundColor(appSettings.newsButtonColor);
                    buttonWeb.setBackgroundColor(appSettings.webButtonColor);
                    buttonIntroduce.setBackgroundColor(appSettings.introduceButtonColor);
                }
                break;
            default:
                break;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode only reads the icon's dimensions into options
        // and returns no pixel data.
        options.inJustDecodeBounds = true;
        options.inDensity = getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        options.inSampleSize = 1;
        Bitmap bmp = BitmapFactory.decodeResource(resources, appSettings.stampIcon, options);

        //トップボタン(スタンプ)
        //ボタンタイトルの文字サイズ
        int tb_text_size = (int) (11.0f * act.getDensityRate());
        // The upper icons are 23.4% of the screen width wide and 79% of that tall. On 1080 px that
        // is 252 by 199. With upperIconOffsetRate 0.1, padTop = int(19.9 + 31.84) = 51 and padDraw
        // = int(19.9 + 39.8) = 59.
        int width = (int) (act.getScreenWidth() * 0.234);
        int height = (int) (width * 0.79);
        int padTop = (int) (height * appSettings.upperIconOffsetRate + height * 0.16);
        int padDraw = (int) (height * appSettings.upperIconOffsetRate + height * 0.20);
        // Treats upperIconOffsetRate as a dp value and converts it with the display density. Small
        // rates round down to a few pixels or to 0.
        int padBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appSettings.upperIconOffsetRate, getActivity().getResources().getDisplayMetrics());
        int padding2 = (int) (15.0f * act.getDensityRate());
        Drawable drw = resources.getDrawable(appSettings.stampIcon);
        // setCompoundDrawables uses these bounds as given. Starting the top at padTop pushes the
        // icon down inside its slot above the text.
        drw.setBounds(0, padTop, width, height + padTop);

        buttonStamp.setCompoundDrawables(null, drw, null, null);
        buttonStamp.setCompoundDrawablePadding(padDraw);
        buttonStamp.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        buttonStamp.setText(appSettings.stampTitle);
        buttonStamp.setTextSize(tb_text_size);
        buttonStamp.setTextColor(appSettings.buttonTextColor);
        // Side padding becomes padBot. The existing top padding is reduced by half of padBot, and
        // the bottom padding by 15 density-scaled units.
        buttonStamp.setPadding((int) padBot, buttonStamp.getPaddingTop() - padBot / 2, (int) padBot, buttonStamp.getPaddingBottom() - padding2);

        //トップボタン(履歴)
        drw = resources.getDrawable(appSettings.historyIcon);
        // The history button reuses the upper-row sizes computed for the stamp button.
        drw.setBounds(0, padTop, width, height + padTop);
        buttonHistory.setCompoundDrawables(null, drw, null, null);
        buttonHistory.setCompoundDrawablePadding(padDraw);
        buttonHistory.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        buttonHistory.setText(appSettings.historyTitle);
        buttonHistory.setTextSize(tb_text_size);
        buttonHistory.setTextColor(appSettings.buttonTextColor);
        buttonHistory.setPadding((int) padBot, buttonHistory.getPaddingTop() - padBot / 2, (int) padBot, buttonHistory.getPaddingBottom() - padding2);

        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDensity = getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        options.inSampleSize = 1;
        bmp = BitmapFactory.decodeResource(resources, appSettings.newsIcon, options);


        //お知らせ
        width = (int) (act.getScreenWidth() * 0.164);
        // The lower-row icons are 16.4% of the screen width wide and 77.4% of that tall. On 1080
        // px that is 177 by 136, and with lowerIconOffsetRate 0, padTop is 27 and padDraw is 34.
        height = (int) (width * 0.774);
        padTop = (int) (height * appSettings.lowerIconOffsetRate + height * 0.20);
        padDraw = (int) (height * appSettings.lowerIconOffsetRate + height * 0.25);

        // The news, web and introduce buttons share these lower-row values. Only the icon and
        // title change between them.
        drw = resources.getDrawable(appSettings.newsIcon);
        drw.setBounds(0, padTop, width, height + padTop);
        buttonNews.setCompoundDrawables(null, drw, null, null);
        buttonNews.setCompoundDrawablePadding(padDraw);
        buttonNews.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        buttonNews.setText(appSettings.newsTitle);
        buttonNews.setTextSize(tb_text_size);
        buttonNews.setTextColor(appSettings.buttonTextColor);
        buttonNews.setPadding((int) padBot, buttonNews.getPaddingTop() - padBot / 2, (int) padBot, buttonNews.getPaddingBottom() - padding2);

        //ホームページ
        drw = resources.getDrawable(appSettings.webIcon);
        drw.setBounds(0, padTop, width, height + padTop);
        buttonWeb.setCompoundDrawables(null, drw, null, null);
        buttonWeb.setCompoundDrawablePadding(padDraw);
        buttonWeb.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        buttonWeb.setText(appSettings.webTitle);
        buttonWeb.setTextSize(tb_text_size);
        buttonWeb.setTextColor(appSettings.buttonTextColor);
        buttonWeb.setPadding((int) padBot, buttonWeb.getPaddingTop() - padBot / 2, (int) padBot, buttonWeb.getPaddingBottom() - padding2);

        //店舗紹介
        drw = resources.getDrawable(appSettings.introduceIcon);
        drw.setBounds(0, padTop, width, height + padTop);
        buttonIntroduce.setCompoundDrawables(null, drw, null, null);
        buttonIntroduce.setCompoundDrawablePadding(padDraw);
        buttonIntroduce.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        buttonIntroduce.setText(appSettings.introduceTitle);
        buttonIntroduce.setTextSize(tb_text_size);
        buttonIntroduce.setTextColor(appSettings.buttonTextColor);
        buttonIntroduce.setPadding((int) padBot, buttonIntroduce.getPaddingTop() - padBot / 2, (int) padBot, buttonIntroduce.getPaddingBottom() - padding2);

        // Full-width mode tiles the group frame: two half-width buttons on top and three
        // third-width buttons on the bottom, each 1 px short to leave hairline gaps. On 1080 px
        // the upper buttons are 539 by 359 and the lower ones 359 by 287.
        if (appSettings.layoutMode == AppSettings.LayoutMode.FULL_WIDTH) {
            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 2 - 1), (int) (act.getScreenWidth() / 6 * 2 - 1));
            lp.gravity = Gravity.TOP;
            lp.topMargin = 1;
            buttonStamp.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 2 - 1), (int) (act.getScreenWidth() / 6 * 2 - 1));
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.topMargin = 1;
            buttonHistory.setLayoutParams(lp);

            FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 3 - 1), (int) (act.getScreenWidth() / 15 * 4 - 1));
            // Bottom gravity pins the lower row to the group frame's bottom edge, while the upper
            // row stays at its top.
            imgLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            imgLp.topMargin = (int) appSettings.lowerButtonTopMargin;
            buttonNews.setLayoutParams(imgLp);

            // This one is 2 px narrower, so the centred button leaves gaps on both sides.
            imgLp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 3 - 2), (int) (act.getScreenWidth() / 15 * 4 - 1));
            imgLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            imgLp.topMargin = (int) appSettings.lowerButtonTopMargin;
            buttonWeb.setLayoutParams(imgLp);

            imgLp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 3 - 1), (int) (act.getScreenWidth() / 15 * 4 - 1));
            imgLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            imgLp.topMargin = (int) appSettings.lowerButtonTopMargin;
            buttonIntroduce.setLayoutParams(imgLp);

        } else if (appSettings.buttonStyle == AppSettings.ButtonStyle.CLEAR_COLOR) {
            //各間隔
            int padding4;
            // 10 dp of spacing converted to pixels: 30 px at density 3.
            padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            // Width is half the screen minus padding4, with a left margin of two thirds of
            // padding4. At 1080 px and density 3, that is 510 by 360 with a 20 px margin.
            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 2 - padding4 * 3 / 3), (int) (act.getScreenWidth() / 6 * 2));
            lp.gravity = Gravity.TOP;
            lp.leftMargin = padding4 * 2 / 3;
            buttonStamp.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 2 - padding4 * 3 / 3), (int) (act.getScreenWidth() / 6 * 2));
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.rightMargin = padding4 * 2 / 3;
            buttonHistory.setLayoutParams(lp);

            // The lower row is 30.5% of the screen width wide and 85% of that tall: 329 by 279 on
            // 1080 px.
            int newsWidth = (int) (act.getScreenWidth() * 0.305);
            int newsHeight = (int) (newsWidth * 0.85);
            lp = new FrameLayout.LayoutParams(newsWidth, newsHeight);
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.leftMargin = padding4 * 3 / 4;
            lp.bottomMargin = padding4 * 1 / 2;
            buttonNews.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(newsWidth, newsHeight);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = padding4 * 1 / 2;
            buttonWeb.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(newsWidth, newsHeight);
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.rightMargin = padding4 * 3 / 4;
            lp.bottomMargin = padding4 * 1 / 2;
            buttonIntroduce.setLayoutParams(lp);

        } else if (appSettings.layoutMode == AppSettings.LayoutMode.COLOR_WIDTH) {
            int padding4;
            padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            // Here the buttons sit directly in the top frame, so the upper row is pushed below the
            // pager with a 510 scaled-unit top margin. upperWidthAdjustRate times the screen width
            // widens or narrows each button.
            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 2 - padding4 * 3 / 3 + act.getScreenWidth() * appSettings.upperWidthAdjustRate), (int) (act.getScreenWidth() / 6 * 2));
            lp.gravity = Gravity.TOP;
            lp.topMargin = (int) (510f * layoutRateX);
            lp.leftMargin = padding4 * 2 / 3;
            lp.bottomMargin = padding4;
            buttonStamp.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() / 2 - padding4 * 3 / 3 + act.getScreenWidth() * appSettings.upperWidthAdjustRate), (int) (act.getScreenWidth() / 6 * 2));
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.topMargin = (int) (510f * layoutRateX);
            lp.rightMargin = padding4 * 2 / 3;
            lp.bottomMargin = padding4;
            buttonHistory.setLayoutParams(lp);

            int newsWidth = (int) (act.getScreenWidth() * 0.305);
            int newsHeight = (int) (newsWidth * 0.85);
            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * appSettings.lowerWidthAdjustRate + newsWidth), newsHeight);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // The lower row starts at 725 scaled units plus a third of padding4, below the upper
            // row.
            lp.topMargin = (int) (725f * layoutRateX) + padding4 / 3;
            lp.leftMargin = padding4 * 3 / 4;
            buttonNews.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * appSettings.lowerWidthAdjustRate + newsWidth), newsHeight);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.topMargin = (int) (725f * layoutRateX) + padding4 / 3;
            buttonWeb.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (newsWidth + act.getScreenWidth() * appSettings.lowerWidthAdjustRate), newsHeight);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.topMargin = (int) (725f * layoutRateX) + padding4 / 3;
            lp.rightMargin = padding4 * 3 / 4;
            // This bottom margin on the last button leaves room below the lower row in the
            // scrollable area.
            lp.bottomMargin = (int) (110f * layoutRateX);
            buttonIntroduce.setLayoutParams(lp);
        } else {
            //各間隔
            int padding4;
            padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            //各ボタンのサイズ調整
            float upperWidth = appSettings.upperButtonWidth;
            float upperScale = upperWidth / 640.0f;
            float upperHeightRate = appSettings.upperButtonHeight / upperWidth;
            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * upperScale), (int) (act.getScreenWidth() * upperScale * upperHeightRate));
            lp.gravity = Gravity.TOP;
            lp.topMargin = (int) (510f * layoutRateX);
            lp.leftMargin = padding4 * 2 / 3;
            lp.bottomMargin = padding4;
            buttonStamp.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * upperScale), (int) (act.getScreenWidth() * upperScale * upperHeightRate));
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.topMargin = (int) (510f * layoutRateX);
            lp.rightMargin = padding4 * 2 / 3;
            lp.bottomMargin = padding4;
            buttonHistory.setLayoutParams(lp);

            // The lower row's top equals the upper button height plus the 510-unit offset. With
            // the example above and a rate of 1.5: 337.5 + 765 = 1102.5, used as 1102 plus half of
            // padding4.
            float lowerTopMargin = (int) act.getScreenWidth() * upperScale * upperHeightRate + 510f * layoutRateX;

            float lowerWidth = appSettings.lowerButtonWidth;
            float lowerScale = lowerWidth / 640.0f;
            float lowerHeightRate = appSettings.lowerButtonHeight / lowerWidth;
            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * lowerScale), (int) (act.getScreenWidth() * lowerScale * lowerHeightRate));
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.topMargin = (int) lowerTopMargin + padding4 / 2;
            lp.leftMargin = padding4 * 3 / 4;
            buttonNews.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * lowerScale), (int) (act.getScreenWidth() * lowerScale * lowerHeightRate));
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.topMargin = (int) lowerTopMargin + padding4 / 2;
            buttonWeb.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) (act.getScreenWidth() * lowerScale), (int) (act.getScreenWidth() * lowerScale * lowerHeightRate));
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.topMargin = (int) lowerTopMargin + padding4 / 2;
            lp.rightMargin = padding4 * 3 / 4;
            // Bottom margin so the scroll content extends past the lower row.
            lp.bottomMargin = (int) (120f * layoutRateX);
            buttonIntroduce.setLayoutParams(lp);

        }
    }

    /**
     * Loaded in onCreateView before the setup thread starts. All five buttons share it, and each
     * click replaces its listener before starting it.
     */
    Animation buttonAnimation;

    /**
     * ボタンのリスナー設定
     */
    private void setButtonListeners() {
        // Navigation happens only when the press animation ends, not on the click itself.
        buttonStamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //アニメーション
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Navigates with the key "move_stamp" and -1 as the extra argument. The
                        // history, news and introduce buttons follow the same pattern with their
                        // own keys.
                        navigator.navigate(tag, "move_stamp", -1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                view.startAnimation(buttonAnimation);
            }
        });

        buttonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //アニメーション
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        navigator.navigate(tag, "move_history", -1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                view.startAnimation(buttonAnimation);
            }
        });

        buttonNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //アニメーション
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        navigator.navigate(tag, "move_news", -1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                view.startAnimation(buttonAnimation);
            }
        });

        buttonWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //アニメーション
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // In direct web mode, navigation goes straight to "move_web" with no
                        // bundle. Otherwise the screen is tracked and the target is chosen from
                        // the shop data.
                        if (rootActivity.directWebMode) {
                            navigator.navigate(tag, "move_web", null);
                        } else {
                            rootActivity.trackScreen(getActivity().getString(R.string.ga_homepage));
                            String url = "";
                            Bundle bundle;
                            // The current plan theme name decides the branch; payment being
                            // switched on forces the "Payment" branch.
                            String now = rootActivity.planTable.getThemeName(rootActivity.shopData.getThemeId());
                            if (RootActivityImpl.shopData.isPaymentOn())
                                now = "Payment";
                            if (now.equals("Payment")) {
                                url = rootActivity.shopData.getPaymentUrl();
                                bundle = new Bundle();
                                bundle.putString("MOVE_URL", url);
                                navigator.navigate(tag, "move_web", bundle);
                            } else {
                                if (RootActivityImpl.shopData.isPaymentOn())
                                    url = rootActivity.shopData.getPaymentUrl();
                                else
                                if (RootActivityImpl.shopData.isReserveEnabled()) {
                                    // A reservation phone number, when non-null and non-empty,
                                    // wins over a reservation URL and starts a call instead of
                                    // navigating. A URL is opened with ACCESS set to "1".
                                    if (rootActivity.shopData.getReserveTel() != null && !rootActivity.shopData.getReserveTel().equals("")) {
                                        navigator.call(tag, "CALL_RESERVE", null);
                                        return;
                                    } else if (rootActivity.shopData.getReserveUrl() != null && !rootActivity.shopData.getReserveUrl().equals("")) {
                                        bundle = new Bundle();
                                        bundle.putString("MOVE_URL", rootActivity.shopData.getReserveUrl());
                                        bundle.putString("ACCESS", "1");
                                        navigator.navigate(tag, "move_web", bundle);
                                        return;
                                    }
                                } else if (rootActivity.shopData.isReserveLinkEnabled()) {
                                    if (rootActivity.shopData.getReserveTel() != null && !rootActivity.shopData.getReserveTel().equals("")) {
                                        navigator.call(tag, "CALL_RESERVE", null);
                                        return;
                                    } else if (rootActivity.shopData.getReserveUrl() != null && !rootActivity.shopData.getReserveUrl().equals("")) {
                                        url = rootActivity.shopData.getReserveUrl();
                                    }
                                } else {
                                    // With no reservation setting, the store's homepage URL is
                                    // opened.
                                    url = rootActivity.storeInfo.getHomepageUrl();
                                }
                                // Any branch that did not return above ends here, with whatever
                                // url now holds passed as MOVE_URL.
                                bundle = new Bundle();
                                bundle.putString("MOVE_URL", url);
                                navigator.navigate(tag, "move_web", bundle);
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                view.startAnimation(buttonAnimation);
            }
        });

        buttonIntroduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //アニメーション
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        navigator.navigate(tag, "move_introduce", -1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                view.startAnimation(buttonAnimation);
            }
        });

    }//setButtonListeners

    /**
     * Builds a fresh slide runnable and posts it on the shared handler. Each run ends by calling
     * this method again, so one tick leads to the next. Callers stop the chain first, as
     * onCreateView does, to avoid running two chains at once.
     */
    public void scheduleAutoScroll(final ViewPager pager) {
        slideRunnable = new Runnable() {
            @Override
            public void run() {
                // Marks that auto sliding has started; the touch listener only treats a drag as an
                // interruption after this.
                userDragging = true;

                int currentIndex = pager.getCurrentItem();

                //スクロール回数を求める
                loopLimit = itemCount + 1;
                int lastIndex = loopLimit - 1;
                // With two images there is no copy, so pages 0 and 1 alternate. currentPage runs
                // 0, 1, 2, and the 2 is reset to 0 before the next show.
                if (itemCount == 2) {
                    if (currentPage == itemCount) {
                        currentPage = 0;
                    }
                    pagerScroller.setDuration(500);
                    pager.setCurrentItem(currentPage++, true);
                    //ページ変更のリスナ設定
                    pager.setOnPageChangeListener(pageChangeListener);
                } else {
                    // Detects a manual swipe: the current item is ahead of the expected page (and
                    // is not the copy), or more than one page behind it. Sliding then resumes from
                    // the page after the current one. Example: with 4 images, expecting 2 but on 3
                    // gives currentPage 4.
                    if ((currentIndex > currentPage && currentIndex != lastIndex) || currentIndex < currentPage - 1) {
                        //ユーザの操作があった場合、次のページ番号を設定する
                        currentPage = currentIndex + 1;
                    }
                    //最後のページの場合、遷移のエフェクトを外す
                    if (currentIndex == lastIndex) {
                        pagerScroller.setDuration(0);
                    } else {
                        pagerScroller.setDuration(500);
                    }
                    pager.setCurrentItem(currentPage, true);
                    //ページ変更のリスナ設定
                    pager.setOnPageChangeListener(pageChangeListener);

                    // Past the last page the counter wraps to 0. The next delay is then 550 ms,
                    // because the delay is chosen from currentPage.
                    if (++currentPage >= loopLimit) {
                        pagerScroller.setDuration(0);
                        currentPage = 0;
                    }
                }
                scheduleAutoScroll(pager);
            }
        };

        // Page 0 gets a fixed 550 ms delay; every other page waits the activity's slideInterval.
        delayMillis = (currentPage == 0) ? 550 : rootActivity.slideInterval;
        handler.postDelayed(slideRunnable, delayMillis);
    }

    public void stopAutoScroll() {
        // A null token removes every pending post on this handler. In this fragment that means all
        // scheduled slide ticks.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * When a scroll comes to rest or a page is selected, the pager's current item is passed to the
     * page control as the selected dot.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            pageControl.setSelectedControl(viewPager.getCurrentItem());
        }

    };

    /**
     * The pager index is the reported page minus one, so page 1 shows item 0.
     */
    @Override
    public void onDotSelected(int page) {
        //ページの変更
        viewPager.setCurrentItem(page - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so navigation calls made from this fragment's buttons carry this name.
        tag = "TopFragment";
        // The activity and its resources are captured before onCreateView, which depends on them.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container, no view is created and no setup thread is started.
        if (container == null) {
            return null;
        }

        // A kept layout must be detached from its old parent before being returned, since a view
        // can have only one parent. Auto sliding is then restarted with a fresh chain.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                //viewをviewGroupから除去する
                parent.removeView(rootLayout);
            }
            // A non-null viewPager means initViews has run, so the pager and pagerScroller exist.
            if (viewPager != null && rootActivity.autoSlideEnabled && itemCount > 1) {
                stopAutoScroll();
                scheduleAutoScroll(viewPager);
            }
        } else {
            // No layout was kept, so one is inflated, with or without saved state.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);

            //アニメーション準備
            buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
            // The thread only posts initViews to the main looper. The views are therefore built on
            // a later main-thread turn, after onCreateView has returned the still-empty layout.
            Thread t = new Thread(this);
            t.start();
        }


        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's static topActive flag when the fragment itself is destroyed.
        RootActivityImpl.topActive = false;
    }

    @Override
    public void onDestroyView() {
        // Stopping the ticks here keeps the slide chain from touching the pager after its view is
        // torn down. Detaching rootLayout lets the next onCreateView reattach it.
        rootActivity.topShown = false;
        stopAutoScroll();
        super.onDestroyView();
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                //viewをviewGroupから除去する
                parent.removeView(rootLayout);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restores the activity's top-screen state: no sub page, header reset, not
        // transitioning, top shown and menu index 0.
        if (rootActivity != null) {
            rootActivity.subPageShown = false;
            rootActivity.resetHeader();
            rootActivity.transitioning = false;
            rootActivity.topShown = true;
            rootActivity.selectedMenuIndex = 0;
            if (rootActivity.headerBar != null) {
                // 0 is the value of View.VISIBLE, so the header's buttons, title and logo are all
                // shown.
                rootActivity.headerBar.setLeftButtonVisibility(0);
                rootActivity.headerBar.setRightButtonVisibility(0);
                rootActivity.headerBar.setTitleVisibility(0);
                rootActivity.headerBar.setLogoVisibility(0);
            }
            if (rootActivity.footerBar != null) {
                rootActivity.setFooterVisible(true);
                // Shows the footer and selects its first tab.
                rootActivity.footerBar.selectTab(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        try {
            // A handler on the main looper moves the view building from this background thread to
            // the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loading is switched off and the screen is tracked only after initViews
                    // finishes.
                    initViews();
                    rootActivity.setLoading(false);
                    rootActivity.trackScreen(getActivity().getString(R.string.ga_top));
                }
            });
        } catch (Exception e) {
            // A failure to post is only printed. The screen then keeps its inflated layout without
            // the pager contents or buttons.
            e.printStackTrace();
        }
    }

}
