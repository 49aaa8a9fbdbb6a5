/*
 * Builds a shop-search menu screen whose views are created after a short delay rather than during
 * view creation. onCreate shows the activity's loading indicator, onCreateView inflates the root
 * layout once and starts a background thread on this fragment, and run() waits 400 ms before
 * posting buildSearchBar() to the main thread, which hides the indicator when done. buildSearchBar
 * adds a header image, a row with a list button and a map button, and a logo image, all scaled by
 * one factor. The list button requests shop data through the activity's API manager; the map
 * button asks the activity to show the shop map.
 */
package app.news;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.base.BaseFragment;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.util.BitmapUtils;

public class MainSearchShopFragment extends BaseFragment implements Runnable {

    final private int emptyIndex = -1;
    final private int emptyCount = -1;

    RootActivityImpl activity;
    /**
     * Built once and kept across view recreation; onDestroy clears it, and the delayed build step
     * treats null as a sign that the fragment is gone.
     */
    RelativeLayout rootView;
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is the category passed to the analytics call in openSearchMap.
        tag = "MainSearchShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The indicator is turned off only at the end of the delayed build in run(), so it covers
        // both the 400 ms wait and the layout work.
        activity.showLoading(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A rootView kept from an earlier call is detached from its old parent before being
        // returned, because an Android view can have only one parent and the container will add it
        // again. The build thread is not started again, so the views already built stay.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }
        if (rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_main_search_shop, null);
            rootView.setBackgroundColor(Color.rgb(237, 237, 237));
            // The thread only sleeps and then posts work to the main looper, so no view is touched
            // off the main thread.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView here makes a build still pending in run() return early instead of
        // working on a discarded layout.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Reapplied on every resume, so returning to this fragment restores its screen number,
        // header button states, footer button state and footer visibility.
        super.onResume();
        if (activity != null) {
            activity.updateHeader();
            activity.currentScreen = 10;
            if (activity.headerView != null) {
                activity.headerView.setFirstButtonState(0);
                activity.headerView.setSecondButtonState(0);
                activity.headerView.setThirdButtonState(2);
                activity.headerView.setFourthButtonState(2);
            }
            if (activity.footerView != null) {
                activity.footerView.setButtonState(2);
                activity.setFooterVisible(true);
            }
        }
    }

    /**
     * Only records an analytics event: the bundle carries two false flags and the search type
     * search_map, sent under this fragment's tag with the move_search_map key.
     */
    public void openSearchMap() {
        Bundle param = new Bundle();
        param.putBoolean("memberToShop", false);
        param.putBoolean("CategoryToShop", false);
        param.putString("TYPE_SEARCH",
                "search_map");
        analyticsTracker.trackEvent(tag,
                "move_search_map",
                param);

    }

    @Override
    public void run() {
        try {
            // The 400 ms pause runs on the worker thread, so the main thread stays free while the
            // loading indicator shows.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        public void run() {
                            // The fragment may be destroyed or detached during the pause;
                            // onDestroy nulls rootView and getActivity() returns null once
                            // detached, so either case skips the build.
                            if (rootView == null || getActivity() == null) {
                                return;
                            }
                            buildSearchBar();
                            activity.showLoading(false);
                            activity.setScreenName(getActivity().
                                    getString(R.string.ga_setting));

                        }
                    });
        } catch (InterruptedException e) {
            // An interrupted sleep skips the post entirely, so buildSearchBar() does not run and
            // showLoading(false) is not called.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the main thread after rootView is inflated; it appends to main_search_frame
     * without clearing it, so it relies on being called once per inflated layout.
     */
    private void buildSearchBar() {

        activity.getDisplayHeight();
        activity.getDisplayScale();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout frame = (LinearLayout) scrollView.findViewById(R.id.main_search_frame);

        //フレーム生成
        Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.multi_search_text);

        // One factor for every bitmap on this screen: display width over the header image width,
        // so the header spans the screen and the other images keep the same proportion to it. A
        // 1440-pixel display and a 720-pixel header give 2, so a 300×80 button becomes 600×160.
        float scaleValue = activity.getDisplayWidth() / bmp.getWidth();
        if (scaleValue != 1) {
            bmp = BitmapUtils.resize(bmp, (bmp.getWidth() * scaleValue), (bmp.getHeight() * scaleValue));
        }

        ImageView logoImgView = new ImageView(getActivity());
        logoImgView.setImageBitmap(bmp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        logoImgView.setLayoutParams(params);
        frame.addView(logoImgView);

        // The row is exactly the display width wide, and the two buttons inside it are placed by
        // left and right gravity within that width.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams frParams = new FrameLayout.LayoutParams(
                (int) activity.getDisplayWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(frParams);

        //listBtn
        Bitmap listBmp = BitmapFactory.decodeResource(resources, R.drawable.multi_searchbtn_list);

        if (scaleValue != 1) {
            listBmp = BitmapUtils.resize(listBmp, (listBmp.getWidth() * scaleValue), (listBmp.getHeight() * scaleValue));
        }

        ImageView listImgView = new ImageView(getActivity());
        listImgView.setImageBitmap(listBmp);

        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        listParams.gravity = Gravity.LEFT;
        listImgView.setLayoutParams(listParams);
        listImgView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the loading indicator, then asks the API manager for GET_SHOP with
                        // the activity as the second argument and both remaining arguments null.
                        activity.showLoading(true);
                        activity.apiManager.request(
                                "GET_SHOP",
                                activity,
                                null,
                                null);
                    }
                });

        frameLayout.addView(listImgView);

        //mapBtn
        Bitmap mapBmp = BitmapFactory.decodeResource(resources, R.drawable.multi_searchbtn_map);

        if (scaleValue != 1) {
            mapBmp = BitmapUtils.resize(mapBmp, (mapBmp.getWidth() * scaleValue), (mapBmp.getHeight() * scaleValue));
        }

        ImageView mapImgView = new ImageView(getActivity());
        mapImgView.setImageBitmap(mapBmp);

        FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mapParams.gravity = Gravity.RIGHT;
        mapImgView.setLayoutParams(mapParams);
        mapImgView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showShopMap();
                    }
                });

        frameLayout.addView(mapImgView);
        // The button row is added after the header image and before the logo, which fixes their
        // top-to-bottom order in the frame.
        frame.addView(frameLayout);

        //生成
        Bitmap imgSearch = BitmapFactory.decodeResource(resources, R.drawable.multi_search_logo);

        if (scaleValue != 1) {
            imgSearch = BitmapUtils.resize(imgSearch, (imgSearch.getWidth() * scaleValue), (imgSearch.getHeight() * scaleValue));
        }

        ImageView memberSearchImgView = new ImageView(getActivity());
        memberSearchImgView.setImageBitmap(imgSearch);

        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        searchParams.gravity = Gravity.TOP;
        memberSearchImgView.setLayoutParams(searchParams);

        frame.addView(memberSearchImgView);
    }

}
