/*
 * Builds the shop search screen: a favorite-shops row followed by a table with one row per shop
 * category, each labelled with the number of shops in that category. The view is inflated once and
 * cached in rootView. The first inflation starts a background thread that waits 400 ms and then
 * posts buildContent to the main thread, after which the loading indicator is hidden. Every row
 * navigates through callback.moveFragment with "move_shop", passing a category id, a display name
 * and the CategoryToShop flag. That flag is copied from the memberToShop argument, which also
 * decides the toolbar buttons, the tab bar visibility and the table's bottom margin.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import app.base.BaseFragment;
import app.config.ShopCategoryData;
import app.config.ShopItem;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Implements Runnable so that the fragment itself is the body of the delayed build thread started
 * in onCreateView.
 */
public class CategoryFragment extends BaseFragment implements Runnable {
    RootActivityImpl rootActivity;
    Resources resources;
    View rootView;
    boolean paused = false;
    /**
     * Read from the memberToShop argument. When true, it hides the tab bar, skips the toolbar
     * button setup and is forwarded as CategoryToShop.
     */
    public boolean memberToShop = false;

    // 同時検索タイトル
    ImageView titleImage;
    // カテゴリ検索テーブル
    TableLayout categoryTable;
    // お気に入りショップイメージ(★)
    ImageView starImage;
    /**
     * Category list captured in buildContent; each row looks up its entry in it by position.
     */
    ArrayList<ShopCategoryData> categories;

    private final int fallbackCategoryId;
    private final int fallbackShopId;
    public CategoryFragment() {
        fallbackCategoryId = -1;
        fallbackShopId = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "CategoryFragment";

        // 引数を取得
        Bundle cst = getArguments();
        // Without arguments, memberToShop stays false.
        if (cst != null) {
            memberToShop = cst.getBoolean("memberToShop");
        }

        // 初期化
        rootActivity = (RootActivityImpl) getActivity();
        rootActivity.refreshHeader();
        // buildContent needs these resources for bitmaps and the favorite-shop label. The loading
        // indicator shown next stays visible until the build posted from run hides it.
        resources = getActivity().getResources();

        // ローディング表示
        rootActivity.showLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view is detached from its previous parent before it is returned, because a view
        // can have only one parent. The build thread is not started again, so the content is built
        // once per rootView.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        if (rootView == null) {// 新規生成なら
            rootView = inflater.inflate(R.layout.fragment_category, container,
                    false);
            rootView.setBackgroundColor(Color.WHITE);

            // The thread only sleeps and then posts buildContent to the main thread, so this
            // method returns at once with an empty frame.
            Thread t = new Thread(this);
            t.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView makes any build still pending in run return without touching views.
        if (rootView != null) {
            rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    // フラグメントのポーズ
    @Override
    public void onPause() {
        super.onPause();
        // 一時停止
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        RootActivityImpl rootActivity = this.rootActivity;
        // All header, toolbar and tab-bar updates are skipped when rootActivity is null.
        if (rootActivity != null) {
            rootActivity.refreshHeader();
            NavigationFragment toolbarController = rootActivity.toolbarController;
            if (toolbarController != null) {
                // Toolbar mode and style are always set to 1 here; button mode and style 2 are
                // applied only when memberToShop is false.
                toolbarController.setMode(1);
                toolbarController.setStyle(1);
                if (!memberToShop) {
                    toolbarController.setButtonMode(2);
                    toolbarController.setButtonStyle(2);
                }
            }
            // When memberToShop is true the tab bar is hidden. Otherwise tab 2 is selected and the
            // bar is shown, but only if the tab bar controller exists.
            if (memberToShop) {
                rootActivity.setTabBarVisible(false);
            } else {
                FooterFragment tabBarController = rootActivity.tabBarController;
                if (tabBarController != null) {
                    tabBarController.selectTab(2);
                    rootActivity.setTabBarVisible(true);
                }
            }
        }
    }

    // フラグメントのスタート
    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    // レイアウトを作成する.
    private void buildContent() {
        // 全体を含むレイアウトを表すScrollViewの取得
        ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // Runs on the main thread, posted from run, and requires rootView to be inflated.
        FrameLayout frame = (FrameLayout) sv.findViewById(R.id.frame);

        // Layout factor for row heights and margins. For example, layout 1.0 and image 1.5 give
        // 1.5, which makes the rows 120 px tall.
        float scale = rootActivity.getLayoutScale()
                * rootActivity.getImageScale();

        // 同時検索タイトル
        titleImage = (ImageView) rootView.findViewById(R.id.img_title);
        Bitmap bmp = BitmapFactory.decodeResource(resources,
                R.drawable.multi_search_title);
        // Bitmaps are resized by the image scale only when it differs from 1, and the same pattern
        // repeats for every icon below.
        if (rootActivity.getImageScale() != 1.0f) { // 画面動的対応
            bmp = BitmapUtils.resize(bmp, (bmp.getWidth()
                            * rootActivity.getImageScale()),
                    (bmp.getHeight() * rootActivity.getImageScale()));
        }
        titleImage.setImageBitmap(bmp);

        bmp.getHeight();

        // お気に入りショップ設定 ----------------------------
        FrameLayout layout2 = new FrameLayout(getActivity());
        // Shared row height of 80*scale. The underline below is placed at this offset, so it sits
        // at the row's bottom edge.
        int rowHeight = (int) (80.0f * scale);
        {
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            fp.height = rowHeight;
            fp.topMargin = 0; // 同時検索タイトルの真下から開始
            layout2.setLayoutParams(fp);
        }
        layout2.setBackgroundColor(Color.WHITE);
        frame.addView(layout2);

        // お気に入りショップ単品
        // ★
        bmp = BitmapFactory.decodeResource(resources,
                R.drawable.multi_search_star);
        if (rootActivity.getImageScale() != 1.0f) { // 画面動的対応
            bmp = BitmapUtils.resize(bmp, (bmp.getWidth()
                            * rootActivity.getImageScale()),
                    (bmp.getHeight() * rootActivity.getImageScale()));
        }
        starImage = new ImageView(getActivity());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                bmp.getWidth(), bmp.getHeight());
        fp.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
        fp.leftMargin = (int) (18.0f * scale);
        starImage.setLayoutParams(fp);
        starImage.setImageBitmap(bmp);
        layout2.addView(starImage);

        // ショップ名
        TextView shopName = new TextView(getActivity());
        {
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp2.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // The text starts after the star, at 18*scale plus the star's width; for example, 27 +
            // 48 = 75 px at scale 1.5 with a 48 px star.
            lp2.leftMargin = (int) (18.0f * scale + (float) (bmp.getWidth()));
            shopName.setLayoutParams(lp2);
            shopName.setGravity(Gravity.CENTER_VERTICAL);
        }
        // shop is captured by the click listener and sent as CATEGORY_SHOP.
        String shop = resources.getString(R.string.favorite_shop);
        shopName.setText(shop);
        shopName.setTextColor(Color.rgb(0x40, 0x40, 0x40));
        shopName.setTextSize(14 * rootActivity.getImageScale());
        layout2.addView(shopName);

        // 矢印
        ImageView allow = new ImageView(getActivity());
        bmp = BitmapFactory.decodeResource(resources,
                R.drawable.multi_search_arrow);
        if (rootActivity.getImageScale() != 1.0f) { // 画面動的対応
            bmp = BitmapUtils.resize(bmp, (bmp
                            .getWidth() * rootActivity.getImageScale()),
                    (bmp.getHeight() * rootActivity.getImageScale()));
        }
        fp = new FrameLayout.LayoutParams(bmp.getWidth(),
                bmp.getHeight());
        fp.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        fp.rightMargin = (int) (7.0f * scale);
        allow.setLayoutParams(fp);
        allow.setImageBitmap((bmp));
        layout2.addView(allow);

        // お気に入りショップを押した時のイベント
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                if (memberToShop) {
                    args.putBoolean("CategoryToShop", true);
                } else {
                    args.putBoolean("CategoryToShop", false);
                }
                // -1 takes the place of a category id here and is paired with the favorite-shop
                // label.
                args.putInt("CATEGORY_ID", -1);
                args.putString("CATEGORY_SHOP", shop);

                callback.moveFragment(fragmentTag, "move_shop",
                        args);
            }
        });

        // お気に入りショップ下線
        bmp = BitmapFactory.decodeResource(resources,
                R.drawable.common_line);
        if (rootActivity.getImageScale() != 1.0f) {
            // The line bitmap is stretched to the full screen width, and FIT_XY below stretches it
            // again to the view bounds.
            bmp = BitmapUtils.resize(bmp, rootActivity.getScreenWidth(),
                    bmp.getHeight() * rootActivity.getImageScale());
        }
        ImageView line = new ImageView(getActivity());
        line.setImageBitmap(bmp);
        line.setScaleType(ImageView.ScaleType.FIT_XY);

        // The height (int)(1*scale) truncates: 1 px for a scale from 1 up to 2, and 0 px below 1.
        fp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.0f * scale));
        fp.gravity = (int) (Gravity.LEFT | Gravity.TOP);
        // お気に入りショップ行の高さ分下げる
        fp.topMargin = rowHeight;

        line.setLayoutParams(fp);
        frame.addView(line);

        // カテゴリ検索テーブル
        categoryTable = new TableLayout(getActivity());
        fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fp.gravity = Gravity.TOP;
        // The table starts at 76*scale, which is 4*scale above the favorite row's 80*scale height.
        fp.topMargin = (int) (76.0f * scale);

        // When memberToShop is true, the bottom margin is a fixed 10 px; otherwise it is
        // 110*scale, for example 165 px at scale 1.5.
        if ( memberToShop ) {
            fp.bottomMargin = 10;
        } else {
            fp.bottomMargin = (int) (110.0f * scale);
        }
        categoryTable.setLayoutParams(fp);
        frame.addView(categoryTable);

        // テーブルレイアウトに行を追加していく
        categories = RootActivityImpl.categoryData.getCategories();
        // One CategoryRow per category. The position i is what the row uses to look up its name,
        // id and shop count.
        for (int i = 0; i < categories.size(); i++) {
            // カテゴリ1行
            CategoryRow row = new CategoryRow(getActivity());
            categoryTable.addView(row.buildRow(i), newRowParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Both parameters are ignored, and every row gets MATCH_PARENT for width and height.
     */
    private TableLayout.LayoutParams newRowParams(int i,int j){
        TableLayout.LayoutParams layout=null;
        layout=new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);//行の幅を親レイアウトに合わせる
        return layout;
    }

    // 1行のクラス
    private class CategoryRow extends TableRow {
        /**
         * A table row that fills itself in buildRow and returns itself so it can be added to the
         * table.
         */
        public CategoryRow(Context context) {
            super(context);
        }

        private TableRow buildRow(final int i) {

            float scale = rootActivity.getLayoutScale()
                    * rootActivity.getImageScale();

            // The row height matches the favorite row's 80*scale and also serves as the
            // underline's top offset.
            int height = (int) (80.0f * scale);
            FrameLayout layout = new FrameLayout(getActivity());

            TextView textview = new TextView(getActivity());
            ImageView allow = new ImageView(getActivity());

            Bitmap bmp = BitmapFactory.decodeResource(resources,
                    R.drawable.multi_search_arrow);
            if (rootActivity.getImageScale() != 1.0f) { // 画面動的対応
                bmp = BitmapUtils.resize(bmp, bmp.getWidth()
                                * rootActivity.getImageScale(),
                        bmp.getHeight() * rootActivity.getImageScale());
            }
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    bmp.getWidth(), bmp.getHeight());
            fp.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            fp.rightMargin = (int) (7.0f * scale);
            allow.setLayoutParams(fp);
            allow.setImageBitmap((bmp));
            layout.addView(allow);

            fp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fp.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
            fp.leftMargin = (int) (18.0f * scale);
            textview.setLayoutParams(fp);
            textview.setGravity(Gravity.CENTER_VERTICAL);

            textview.setTextColor(Color.rgb(0x40, 0x40, 0x40)); // 灰色
            textview.setTextSize(16 * rootActivity.getImageScale());

            // ショップ数も取得して「　（　）」をつける
            ArrayList<ShopItem> shops = RootActivityImpl.shopData.getShops();

            int shopCount = 0;

            // Counts the shops whose category id equals this category's id by scanning the whole
            // shop list, so building all rows costs categories × shops comparisons. For example,
            // two matching shops give the label "Name (2)".
            for (int index = 0; index < shops.size(); index++) {
                if (categories.get(i).getId() == shops.get(index).getCategoryId()) {
                    shopCount++;
                }
            }
            // The name is read from categoryData at this point rather than from the categories
            // field.
            textview.setText(RootActivityImpl.categoryData.getCategories().get(i).getName()
                    + " ("
                    + String.valueOf(shopCount) + ")");

            layout.addView(textview);

            // 下線
            bmp = BitmapFactory.decodeResource(resources,
                    R.drawable.common_line);
            if (rootActivity.getImageScale() != 1.0f) { // 画面動的対応
                bmp = BitmapUtils.resize(bmp,
                        rootActivity.getScreenWidth(), bmp.getHeight()
                                * rootActivity.getImageScale());

            }
            ImageView line = new ImageView(getActivity());
            line.setImageBitmap(bmp);
            // 行いっぱいに広げる
            line.setScaleType(ImageView.ScaleType.FIT_XY);//単に伸縮させる

            fp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (1 * scale));
            // The line sits at topMargin height, the bottom edge of the row.
            fp.gravity = (Gravity.RIGHT | Gravity.TOP);
            fp.topMargin = height;
            fp.leftMargin = 0;
            fp.rightMargin = 0;

            line.setLayoutParams(fp);
            layout.addView(line);

            // The assembled frame becomes this row's only child.
            addView(layout);

            setOnClickListener(new TableRow.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    if (memberToShop) {
                        args.putBoolean("CategoryToShop", true);
                    } else {
                        args.putBoolean("CategoryToShop", false);
                    }
                    // The list is fetched again at click time, so index i must still be valid in
                    // the current category list.
                    ArrayList<ShopCategoryData> categories = RootActivityImpl.categoryData.getCategories();

                    int id = categories.get(i).getId();
                    String name = categories.get(i).getName();
                    args.putInt("CATEGORY_ID", id);
                    args.putString("CATEGORY_SHOP", name);
                    callback.moveFragment(fragmentTag, "move_shop",
                            args);
                }
            });
            // Returns this row itself, already populated.
            return this;
        }
    }

    @Override
    public void run() {
        // Runs on the thread started in onCreateView: a 400 ms pause, then the build is posted to
        // the main looper, since views may only be touched there. Any exception, such as an
        // interrupted sleep, is swallowed, and then nothing is posted.
        try {
            // 描画前に少し待つ
            Thread.sleep(400);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // rootView is null after onDestroy; in that case nothing is built and the
                    // loading indicator is left as it is.
                    if (rootView == null) {
                        return;
                    }
                    buildContent();

                    // The loading indicator shown in onCreate is hidden only after the content has
                    // been built.
                    rootActivity.showLoading(false);
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }
}
