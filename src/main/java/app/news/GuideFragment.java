/*
 * Shows a four-page image tutorial inside a ViewPager, with a row of page dots and a Skip/Start
 * button placed under the pictures. onCreate reads the guide kind from the arguments and turns on
 * the activity's progress indicator. onCreateView inflates the layout and starts a background
 * thread that waits 400 ms and then posts initViews to the main thread. initViews measures the
 * first tutorial image to get the picture height that both overlay views use as their top offset,
 * then builds the pager, the dots and the button in that order, since later steps read fields the
 * earlier ones set. Page swipes, dot taps and the button keep each other in step through the
 * listeners, while onResume sets up the toolbar and hides the footer.
 */
package app.news;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.ui.FavoriteListView;
import app.util.BitmapUtils;
import app.util.GuidePagerAdapter;
import app.util.PageControlView;

/**
 * Serves as its own Runnable for the delayed setup thread and as the dot listener for the page
 * control; the favorite-change callback has an empty body.
 */
public class GuideFragment extends BaseFragment implements PageControlView.OnDotSelectedListener, Runnable, FavoriteListView.OnFavoriteChangeListener  {

    /**
     * activity and resources are set in onCreate and again in setupViewPager; rootView is set once
     * in onCreateView and nulled in onDestroy, which tells a still-queued setup runnable to do
     * nothing.
     */
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;

    // ガイド種別を保管
    int guideId;

    // スクロールバーのページ数を規定
    private final int pageCount = 4;

    // ビットマップ
    private int bitmapWidth = 0;
    /**
     * Height of the first tutorial image after scaling, written by initViews before the overlays
     * are added. Both the dots and the button offset their top margin from it, so while it is
     * still zero they would sit only the fixed spacing below the top of the frame.
     */
    private int bitmapHeight = 0;

    // スキップボタン
    private ImageButton skipButton;

    // ページコントロール
    private PageControlView pageControl;

    //// viewPager - ガイド用 //////////////////////////////////
    private ViewPager viewPager = null;
    /**
     * Holds the tutorial pages; it stays null until initViews runs, and onResume refills it when
     * it is found with zero pages.
     */
    private GuidePagerAdapter pagerAdapter;

    // viewPager - ガイド用ページ切り替えリスナー
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Item 3 is the last of the four pages. The button is deselected there, which the state
        // list from addSkipButton maps to the start image, and selected on every other page, which
        // maps to the skip image; the dots are then moved to the same item.
        @Override
        public void onPageSelected(int position) {

                // 4番目以外の場合にはStartボタンではなくてSkipボタンを表示する
                if (viewPager.getCurrentItem() == 3) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }

                // ページコントロール側のガイド表示をViewPagerの表示に対応する
                pageControl.setSelectedControl(viewPager.getCurrentItem());

        }

        // ページ切り替え中の処理
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Also resyncs the dots whenever the scroll state changes, so a drag that settles back on
        // the page it started from still leaves the dots matching the pager.
        @Override
        public void onPageScrollStateChanged(int state) {

            // ページコントロール側のガイド表示をViewPagerの表示に対応する
            pageControl.setSelectedControl(viewPager.getCurrentItem());
        }
    };

    // Skipボタンを追加
    private void addSkipButton() {

        // ガイドViewの親レイアウトを取得し、ボタンを追加
        float displayDensity = this.activity.getDisplayDensity();
        float scaleFactor = this.activity.getScaleFactor();
        // ratio turns the fixed spacings below into pixels; for example a density of 2 and a scale
        // factor of 1.5 give a ratio of 3.
        float ratio = displayDensity * scaleFactor;
        ScrollView flick = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout parentLayout = (FrameLayout) flick.findViewById(R.id.guide_frame);
        skipButton = new ImageButton(getActivity());
        skipButton.setSelected(true);   // 最初のみskip表示

        // ボタンにイメージを追加
        Resources res = getActivity().getResources();
        Drawable d_skip = res.getDrawable( R.drawable.tutorial_btn_skip );
        Drawable d_start = res.getDrawable( R.drawable.tutorial_btn_start );
        StateListDrawable states = new StateListDrawable();
        // The selected state maps to the skip image and the unselected state to the start image;
        // the page listeners and onDotSelected switch between them only by changing the selected
        // flag.
        states.addState(new int[] {android.R.attr.state_selected}, d_skip);
        states.addState(new int[] {-android.R.attr.state_selected}, d_start);

        // 両者でメソッドが異なるので対応
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackgroundDrawable(states);
        }
        else {
            skipButton.setBackground(states);
        }

        // ボタンを配置
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        // Places the button 55 scaled units below the picture, 40 units below the dots. With a 600
        // px picture and a ratio of 2 the margin is 600 + 110 = 710 px.
        lp.topMargin = (int) (bitmapHeight + (55 * ratio));
        skipButton.setLayoutParams(lp);

        // 親レイアウトにボタンを追加
        parentLayout.addView(skipButton);

    }


    // ガイド用ViewPagerの初期化とページの登録
    private void setupViewPager() {

        // Reassigns activity and resources, so addPageControl and addSkipButton, which run right
        // after this, read the scale values from the current host activity.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // scrollView - ガイド用
        ScrollView flick = (ScrollView) rootView.findViewById(R.id.scrollView1);

        // viewPager - ガイド用
        FrameLayout parentLayout = (FrameLayout)flick.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) parentLayout.findViewById(R.id.viewPager);

        viewPager.setOnPageChangeListener(pageChangeListener);

        // The adapter works through the host activity's fragment manager and is given the pager's
        // id as the container for its pages.
        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager());
        pagerAdapter.setContainerId(viewPager.getId());

        // 画像を登録 - ガイド用
        pagerAdapter.addPage(R.drawable.tutorial_01);
        pagerAdapter.addPage(R.drawable.tutorial_02);
        pagerAdapter.addPage(R.drawable.tutorial_03);
        pagerAdapter.addPage(R.drawable.tutorial_04);

        viewPager.setAdapter(pagerAdapter);

    }

    // ページのスクロールバーを追加
    private void addPageControl() {

        // 親レイアウトを取得
        float displayDensity = this.activity.getDisplayDensity();
        float scaleFactor = this.activity.getScaleFactor();
        float ratio = displayDensity * scaleFactor;
        ScrollView flick = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout parentLayout = (FrameLayout)flick.findViewById(R.id.guide_frame);
        pageControl = new PageControlView(getActivity());

        // ドット選択時のリスナーを登録
        pageControl.setOnPageControlListener(this);

        // 選択時、非選択時の色を決定。
        pageControl.setPageControlSelectedColor(Color.rgb(192,20,66));
        pageControl.setPageControlColor(Color.rgb(204,204,204));

        // ドット数分ループしてドットを追加する
        for(int i=0; i < pageCount; i++) {
            // One dot per page: pageCount must stay equal to the number of pages added in
            // setupViewPager, or dot positions and pages no longer line up.
            pageControl.addDot(10, 5);
        }

        // 親レイアウトにページコントロールを追加
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        // Dots sit 15 scaled units below the picture; with a 600 px picture and a ratio of 2 the
        // margin is 630 px.
        lp.topMargin = (int) (bitmapHeight + (15 * ratio));
        pageControl.setLayoutParams(lp);

        // Added to the same frame as the pager and the button; top gravity plus these margins
        // stacks the dots and then the button beneath the picture.
        parentLayout.addView(pageControl);

    }

    // スキップボタンのリスナー
    private void setSkipClickListener() {

        skipButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // guideId 0 is the first-run guide: a tap sets it to 1, logs move_home, clears the
                // activity's intro flag and goes to the home screen. Any other value sends a
                // page_back event instead, so once guideId has become 1, a second tap on this same
                // fragment takes the back path.
                if(guideId == 0) {

                    guideId = 1;
                    logEvent("move_home");

                    // ガイドを非表示にし、トップ画面に遷移
                    if (activity != null) {
                        activity.introVisible = false;
                        activity.goToHome();
                    }

                }
                else {
                    sendEvent(screenName, "page_back", null);
                }

            }

        });

    }

    //// PageControlViewからコールバック通知（ドットをクリックした時）///////////////
    @Override
    public void onDotSelected( int position ) {

        // ページ移動
        viewPager.setCurrentItem(position-1);

        // ボタンの状態を更新
        if (skipButton != null) {
            // 4番目以外の場合にはStartボタンではなくてSkipボタンを表示する
            if( position == 4) {
                // Treats position as one-based: dot 4 moves the pager to item 3, the last page,
                // and shows the start image; every other dot shows the skip image.
                skipButton.setSelected(false);
            } else {
                skipButton.setSelected(true);
            }
        }

    }

    public GuideFragment() {
        // Required empty public constructor
    }

    /////////////////////////////////////////////////////////////////////
    // Fragment
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "GuideFragment";

        // 2回目以降は強制再生成しないようガード
        if (savedInstanceState == null || activity == null) {
            // activity starts null in a newly built instance, so this block runs whenever onCreate
            // runs on a fresh fragment. The arguments bundle must exist; getInt returns 0 when
            // GUIDE_ID is absent, which selects the first-run path in the button listener.
            activity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();
            activity.showProgress(true);

            // ガイド種別を取得
            guideId = getArguments().getInt("GUIDE_ID");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 2回目以降は強制再生成しないようガード
        if (savedInstanceState == null || rootView == null) {
            // The view is built only once per instance: when rootView is kept from an earlier call
            // it is returned as is and no second setup thread starts.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_guide, null);

            rootView.setBackgroundColor(Color.rgb(241, 240, 235));
            // The delayed setup builds the views 400 ms later on the main thread; see run.
            new Thread(this).start();

        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        // ガイドに配置されていたView全削除
        if(rootView != null) {
            // Nulling rootView makes a setup runnable that is still queued return without building
            // views.
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.refreshNavigation();
            activity.screenType = 1;
            if (activity.toolbarController != null) {
                // guideId 1 selects toolbar button kinds 1 and 2 for both sides, and any other
                // value selects kinds 3 and 4.
                if (guideId == 1) {
                    activity.toolbarController.updateLeftButton(1);
                    activity.toolbarController.bindLeftClick(1);
                    activity.toolbarController.updateRightButton(2);
                    activity.toolbarController.bindRightClick(2);
                } else {
                    activity.toolbarController.updateLeftButton(3);
                    activity.toolbarController.bindLeftClick(3);
                    activity.toolbarController.updateRightButton(4);
                    activity.toolbarController.bindRightClick(4);
                }
            }

            if (activity.footerFragment != null) {
                activity.footerFragment.clearSelection();
                activity.setFooterVisible(false);
            }

        }

        // Refills the adapter only when it exists and holds no pages; before initViews has run
        // pagerAdapter is null and this is skipped. The pager is handed to the adapter again
        // before the four images are added back.
        if (pagerAdapter != null && pagerAdapter.getCount() == 0) {
            pagerAdapter.setViewPager(viewPager);
            pagerAdapter.addPage(R.drawable.tutorial_01);
            pagerAdapter.addPage(R.drawable.tutorial_02);
            pagerAdapter.addPage(R.drawable.tutorial_03);
            pagerAdapter.addPage(R.drawable.tutorial_04);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    //// Runnable ///////////////////////////////////////
    @Override
    public void run() {

        try {
            // Sleeps on the background thread, then posts the view work to the main looper,
            // because Android views may only be changed on the main thread.
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Returns early when onDestroy cleared rootView during the 400 ms wait.
                    if (rootView == null) {
                        return;
                    }
                    initViews();
                    activity.showProgress(false);
                }
            });

        } catch( Exception e) {
            e.printStackTrace();
        }

    }

    /////////////////////////////////////////////////////////////////////
    // View操作
    /////////////////////////////////////////////////////////////////////
    public int getGuideId() {
        return guideId;
    }

    /**
     * Viewの初期化
     */
    public void initViews() {

        try {
            // Only the first tutorial image is decoded, to measure it; its height alone sets the
            // overlay offsets for all four pages.
            Bitmap tmpBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.tutorial_01);

            // Scales the bitmap when the activity's scale factor is not 1; for example a 720 x
            // 1000 image with a factor of 1.5 is requested at 1080 x 1500.
            if(activity.getScaleFactor() != 1) {
                tmpBitmap = BitmapUtils.scaleBitmap(
                    tmpBitmap,
                    tmpBitmap.getWidth() * activity.getScaleFactor(),
                    tmpBitmap.getHeight() * activity.getScaleFactor()
                );
            }

            bitmapWidth = tmpBitmap.getWidth();
            // bitmapHeight must be set before addPageControl and addSkipButton read it for their
            // top margins.
            bitmapHeight = tmpBitmap.getHeight();

            // ViewPager初期化
            setupViewPager();
            // 追加 - ページコントロールバー（スクロールバー）
            addPageControl();
            // 追加 - スキップボタン
            addSkipButton();

            // ボタンリスナー
            setSkipClickListener();

        }
        catch (Exception e) {
            // Failures are printed and not rethrown, and the posted runnable still hides the
            // progress indicator afterwards.
            e.printStackTrace();
        }

    }

    /**
     * お気に入りの変更通知
     */
    @Override
    public void onFavoriteChanged(Bundle bundle)
    {
    }

}
