/*
 * Shows one news or topics article as a scrollable card built in code: title, date, a divider, a
 * swipeable pager of up to four images with a dot indicator, the formatted body and an optional
 * link block. onCreate reads the arguments and picks the article from the shared list, then
 * onCreateView inflates the frame and calls buildLayout, which fills contentLayout and creates the
 * pager and page control that the gesture handlers later move. A single tap lifts the pager and
 * dots into the full-screen imageFrame, and a double tap puts them back at their original child
 * positions. Link taps either start an ACTION_VIEW intent or go to the event listener as a web
 * move action.
 */
package app.news;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.base.BaseFragment;
import app.config.NewsData2;
import app.pallet.image.ImageLoader;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.util.BitmapUtils;
import app.util.ControllableViewPager;
import app.util.ImagePagerAdapter;
import app.util.LinkTouchMovementMethod;
import app.util.PageControlView;

public class NewsDetailFragment extends BaseFragment
        implements ImageLoader.ImageLoadListener,
                   LinkTouchMovementMethod.OnLinkClickListener,
                   PageControlView.OnDotSelectedListener {

    boolean             enabled         = true;

    /**
     * Cast of the hosting activity; supplies screen width, density, scale, text formatting and the
     * toolbar used throughout.
     */
    RootActivityImpl    activity;
    Resources           resources;

    /**
     * Inflated root; set again on each onCreateView and cleared in onDestroy.
     */
    RelativeLayout      rootView;
    /**
     * Overlay frame from the layout that hosts the pager while images are shown full screen; its
     * visibility is the mode flag both tap handlers test.
     */
    FrameLayout         imageFrame;
    /**
     * Vertical card holding the article views in order: title, date, divider, pager, optional
     * dots, dotted line, body, optional link text. The double-tap handler relies on the pager
     * being child 3 and the dots child 4.
     */
    LinearLayout        contentLayout;
    ImageLoader         imageLoader;
    ImageView           imageView;

    /**
     * These three are read from the arguments in onCreate, including on recreation.
     */
    int				newsId;
    String			newsDate;
    int 			category;

    /** バナー切り替え */
    ControllableViewPager 	pager			= null;
    /**
     * pageControl stays null unless the article has at least two images, which is why both gesture
     * handlers check it before moving it.
     */
    PageControlView			pageControl 	= null;

    /** ハンドラ */
    Handler							handler 		= new Handler();

    /**
     * Item from the shared news or topics list whose id equals newsId; found in onCreate.
     */
    NewsData2.NewsItem	article 		= null;

    /**
     * Set in buildLayout to 200dp in pixels. Used for the pager inside the article and for scaling
     * loaded images in onBitmapLoaded.
     */
    int						pagerHeight		= 0;

    /**
     * Keeps the dot indicator in step with the pager and stops the adapter's animation whenever a
     * new page is selected.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}
        @Override
        public void onPageSelected(int position) {
            // スライドを止め、ページコントロールを現在のページに合わせる
            ((ImagePagerAdapter)pager.getAdapter()).stopAnimations();
            pageControl.setSelectedControl(pager.getCurrentItem());
        }
    };

    /**
     * Attached to the pager only when the article has at least one image. Each handler re-parents
     * the same pager and dots, removing them from one parent before adding them to the other,
     * since a view that still has a parent cannot be added again.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            // 画像を全画面表示に切り替える
            if (imageFrame.getVisibility() == FrameLayout.VISIBLE) {
                return super.onSingleTapConfirmed(event);
            }
            ((ImagePagerAdapter)pager.getAdapter()).setAnimationEnabled(true);

            int     fSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            // Fills the whole overlay frame; the grey inline background is dropped so the overlay
            // shows through.
            pager.setLayoutParams(layoutParams);
            pager.setBackgroundColor(Color.TRANSPARENT);
            contentLayout.removeView(pager);
            imageFrame.addView(pager);

            if (pageControl != null) {
                FrameLayout.LayoutParams pageControlParams = new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Dots sit over the bottom centre of the image, 15dp up, and the selected one
                // turns white.
                pageControlParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                pageControlParams.bottomMargin = fSize;

                pageControl.setLayoutParams(pageControlParams);
                pageControl.setPageControlSelectedColor(Color.WHITE);
                contentLayout.removeView(pageControl);
                imageFrame.addView(pageControl);
            }
            imageFrame.setVisibility(FrameLayout.VISIBLE);
            // Raised within its parent so it is drawn over the other children.
            imageFrame.bringToFront();
            return super.onSingleTapConfirmed(event);
        }
        @Override
        public boolean onDoubleTapEvent(final MotionEvent event) {
            return super.onDoubleTapEvent(event);
        }
        @Override
        public boolean onDoubleTap(final MotionEvent event) {
            // 全画面表示から記事内の表示に戻す
            if (imageFrame.getVisibility() == FrameLayout.INVISIBLE) {
                return super.onDoubleTap(event);
            }
            ((ImagePagerAdapter)pager.getAdapter()).setAnimationEnabled(false);

            int     fSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
            // Same size and margins as the inline pager built in buildLayout, so the card looks as
            // it did before the single tap.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.86),
                    pagerHeight
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(fSize, fSize, fSize, fSize);
            pager.setBackgroundColor(Color.rgb(220, 217, 212));
            imageFrame.removeView(pager);
            // Index 3 puts the pager back after title, date and divider, which are children 0 to
            // 2.
            contentLayout.addView(pager, 3, layoutParams);

            if (pageControl != null) {
                LinearLayout.LayoutParams pageControlParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                pageControlParams.gravity = Gravity.CENTER_HORIZONTAL;
                pageControlParams.setMargins(fSize, fSize / 10, fSize, fSize / 4);

                pageControl.setLayoutParams(pageControlParams);
                pageControl.setPageControlSelectedColor(Color.DKGRAY);
                imageFrame.removeView(pageControl);
                // Index 4 is directly after the pager, where buildLayout first placed the dots.
                contentLayout.addView(pageControl, 4, pageControlParams);
            }
            // INVISIBLE is exactly the state onDoubleTap's early return checks, so a second double
            // tap is ignored.
            imageFrame.setVisibility(FrameLayout.INVISIBLE);

            return super.onDoubleTap(event);
        }
    };

    /**
     * コンテンツ画面の表示
     */
    private void buildLayout() {
        // Needs article set by onCreate; also sets pagerHeight, pager and pageControl for the
        // handlers above, and finally adds the finished card to news_detail_frame inside the
        // scroll view. Sizes mix dp conversion with the activity's scale factor.
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);

	        FrameLayout baseLayout = (FrameLayout)scrollView.findViewById(R.id.news_detail_frame);

        //画像表示
        imageFrame = (FrameLayout)rootView.findViewById(R.id.news_image_frame);
        FrameLayout show_img = (FrameLayout)rootView.findViewById(R.id.show_img);
        FrameLayout trans_img = (FrameLayout)rootView.findViewById(R.id.trans);

        // Density times scale, used for the divider and card margins; e.g. density 3 and scale 1
        // give a 30px divider top margin from the 10 below.
        float	adjParam = activity.getDensity() * activity.getScale();

        // レイアウトの設定
        contentLayout = new LinearLayout(getActivity());
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setBackgroundResource(R.drawable.frame_border);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        // 200dp, e.g. 600px at density 3; onBitmapLoaded and onDoubleTap reuse it.
        pagerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());

        int fSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
        // Body and link text size is 12 times scale truncated to int, e.g. 18 at scale 1.5.
        int	contentSize = (int)(activity.getScale() * 12);

        // タイトルを表示
        TextView titleObj = new TextView(this.getActivity());
        TextView contentObj = new TextView(this.getActivity());
        TextView urlObj = new TextView(this.getActivity());
        // Title 17 and date 12 are multiplied by scale and truncated before setTextSize, so scale
        // 1.5 gives 25 and 18.
        titleObj.setTextSize((int)(17 * activity.getScale()));
        titleObj.setTypeface(null,Typeface.BOLD);

        titleObj.setTextColor(Color.rgb(68,68,68));
        titleObj.setText(article.getTitle());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(fSize, fSize, fSize, 0);
        titleObj.setLayoutParams(titleParams);
        contentLayout.addView(titleObj);

        // 日付を表示
        TextView dateObj = new TextView(getActivity());
        dateObj.setTextSize((int)(12 * activity.getScale()));
        dateObj.setTypeface(null,Typeface.BOLD);
        dateObj.setEllipsize(TextUtils.TruncateAt.END);
        dateObj.setTextColor(Color.rgb(152,149,134));
        dateObj.setText(newsDate);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dateParams.setMargins(fSize, fSize/3, fSize, 0);
        dateObj.setLayoutParams(dateParams);
        contentLayout.addView(dateObj);

        // The divider bitmap is stretched to the full screen width, with its height multiplied by
        // scale, only when scale differs from 1; otherwise the decoded resource is used as is.
        Bitmap line = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        if (activity.getScale() != 1.f) {
            line = BitmapUtils.createScaledBitmap(line,activity.getScreenWidth(),line.getHeight()*activity.getScale());
        }

        //線
        ImageView lineObj = new ImageView(getActivity());
        //点線
        ImageView microbanerObj = new ImageView(getActivity());

        lineObj.setImageBitmap(null);
        // Only a bitmap that is not recycled is shown; otherwise the view stays empty.
        if (!line.isRecycled()) {
            lineObj.setImageBitmap(line);
            lineObj.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Fixed 1px row that the divider image is fitted into.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineParams.topMargin = (int)(10 * adjParam);
        lineObj.setLayoutParams(lineParams);
        contentLayout.addView(lineObj);

        // 画像表示
        // 画像切り替え
        ImagePagerAdapter adapter = new ImagePagerAdapter(this.getActivity(), ImagePagerAdapter.PageMode.DETAIL);

        // 画像追加
        int ad = 0;
        pager = new ControllableViewPager(this.getActivity());
        pager.setBackgroundColor(Color.rgb(220, 217, 212));
        // Image ids 1 to 4 are added in order, skipping any that are 0 or less, and ad counts the
        // pages; e.g. ids 5, 0, 7, 0 give two pages showing 5 then 7.
        if(article.getImageId1() > 0) {
            adapter.addPageId(article.getImageId1());
            ad++;
        }
        if(article.getImageId2() > 0) {
            ad++;
            adapter.addPageId(article.getImageId2());
        }
        if(article.getImageId3() > 0) {
            ad++;
            adapter.addPageId(article.getImageId3());
        }
        if(article.getImageId4() > 0){
            ad++;
            adapter.addPageId(article.getImageId4());
        }
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageChangeListener);
        contentLayout.addView(pager);

        // パディング部分を入れる
        int topMargin = fSize;
        // 86% of the screen width, e.g. 928px on a 1080px screen. onBitmapLoaded and onDoubleTap
        // use the same width.
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.86),
                pagerHeight
        );
        pagerParams.gravity = Gravity.CENTER_HORIZONTAL;
        pagerParams.setMargins(fSize, topMargin, fSize, topMargin / 2);
        pager.setLayoutParams(pagerParams);

        // Tapping toggles full screen only when there is an image to show.
        if(ad > 0) {
            pager.setGestureListener(getActivity(), gestureListener);
        }

        // ページコントロールの追加
        if(ad > 1) {
            // Dots appear only for two or more pages, one dot per page, light grey with the
            // current one dark grey.
            pageControl = new PageControlView(getActivity());
            pageControl.setOnPageControlListener(this);
            pageControl.setPageControlColor(Color.LTGRAY);
            pageControl.setPageControlSelectedColor(Color.DKGRAY);
            for(int ii = 0; ii < ad; ii++){
                pageControl.addDefaultDot();
            }
            LinearLayout.LayoutParams pageControlParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            pageControlParams.gravity = Gravity.CENTER_HORIZONTAL;
            pageControlParams.setMargins(fSize, topMargin / 10, fSize, topMargin / 4);

            pageControl.setLayoutParams(pageControlParams);
            contentLayout.addView(pageControl);
        }

        // Same scaling rule as the divider; the dotted line's row height is taken from the bitmap
        // after any scaling.
        Bitmap dot = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
        if (activity.getScale() != 1.f) {
            dot = BitmapUtils.createScaledBitmap(dot, activity.getScreenWidth(), dot.getHeight() * activity.getScale());
        }
        microbanerObj.setImageBitmap(null);
        if (!dot.isRecycled()) {
            microbanerObj.setImageBitmap(dot);
        }
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dot.getHeight()
        );
        microbanerObj.setLayoutParams(dotParams);
        contentLayout.addView(microbanerObj);

        //テキスト表示
        contentObj.setTextSize(contentSize);
        // No line limit or ellipsis, so the body grows the card and the outer ScrollView scrolls
        // it.
        contentObj.setMaxLines(Integer.MAX_VALUE);
        contentObj.setEllipsize(null);
        contentObj.setLineSpacing(1.3f, 1.3f);

        contentObj.setTextColor(Color.rgb(91, 91, 91));
        CharSequence editString;

        String tmp = article.getBody();

        // activity.formatText turns the raw body into the styled text shown; taps on its links
        // reach onLinkClicked through the movement method set below.
        editString = activity.formatText(tmp);

        contentObj.setText(editString);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentParams.setMargins(fSize, fSize, fSize, 0);
        contentObj.setLayoutParams(contentParams);
        contentObj.setLinksClickable(true);
        contentLayout.addView(contentObj);

        LinkTouchMovementMethod linkMovementMethod = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
        linkMovementMethod.setOnLinkClickListener(this);
        contentObj.setMovementMethod(linkMovementMethod);

        //ダウンロードURLの表示
        urlObj.setTextSize(contentSize);
        urlObj.setMaxLines(Integer.MAX_VALUE);
        urlObj.setEllipsize(null);

        tmp = "";
        urlObj.setTextColor(Color.rgb(91, 91, 91));
        // The link block is built in tmp: the link text plus a newline when present. With a URL,
        // newlines become <br> and an anchor whose text is the URL is appended, then the string is
        // parsed as HTML; e.g. text Menu with a URL gives Menu, a line break, then the URL as a
        // link. With only link text, it is shown plain with web URLs auto-linked.
        if (!article.getLinkText().equals("")) {
            tmp += article.getLinkText() + "\n";
        }

        CharSequence htmlUrl = "";
        if(!article.getLinkUrl().equals("")) {
            tmp = tmp.replace("\n","<br>");
            tmp += "<a href=\"" + article.getLinkUrl() + "\">" + article.getLinkUrl() + "</a>";
            htmlUrl = Html.fromHtml(tmp);
        }

        // With neither link text nor URL, tmp stays empty and urlObj is never added to the card.
        if ( !tmp.equals("")) {
            if (htmlUrl.length() != 0) {
                urlObj.setText(htmlUrl);
            } else {
                urlObj.setAutoLinkMask(Linkify.WEB_URLS);
                urlObj.setText(tmp);
            }

            LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            int vMargin = fSize * 2;
            urlParams.setMargins(fSize, vMargin, fSize, vMargin);

            urlObj.setLayoutParams(urlParams);
            contentLayout.addView(urlObj);
        }

        // Set even when urlObj was not added; taps on links in the link block also go to
        // onLinkClicked.
        LinkTouchMovementMethod urlLinkMovementMethod = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
        urlLinkMovementMethod.setOnLinkClickListener(this);
        urlObj.setMovementMethod(urlLinkMovementMethod);

        // 下に余白を作る
        int footerMin = BitmapUtils.dpToPx(this.getActivity(), 60);
        // 60dp of padding below the last child.
        contentLayout.setPadding(0, 0, 0, footerMin);

        // Card is 95% of the screen width, centred, with top and bottom margins of 23 times
        // adjParam.
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.95),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        contentLayoutParams.topMargin = (int)(23*adjParam);
        contentLayoutParams.leftMargin = sideMargin;
        contentLayoutParams.rightMargin = sideMargin;
        contentLayoutParams.bottomMargin = (int)(23*adjParam);
        contentLayout.setLayoutParams(contentLayoutParams);
        baseLayout.addView(contentLayout);
    }

    /**
     * Callback from imageLoader. A url of maintenance only logs a maintenance event and returns.
     * Otherwise the bitmap is fitted to the inline pager box and then enlarged by a factor chosen
     * from screen width: up to 540px gives 3.0, up to 800px 2.0, wider 1.5. E.g. on a 1080px
     * screen with pagerHeight 600 and a 1200x800 image, w is 928/1200, about 0.773, h is 0.75, the
     * smaller 0.75 wins, and the result is 1200x800 times 0.75 times 1.5, or 1350x900.
     */
    @Override
    public void onBitmapLoaded(Bitmap image, String imageUrl) {
        if (imageUrl.equals("maintenance")) {
            Bundle bundle = null;
            String target = "maintenance";
            eventListener.logEvent(screenName, target, bundle);
            return;
        }
        // Checked after the maintenance case, which needs no bitmap.
        if (image == null) {
            return;
        }
        // pagerの大きさに合わせた縮尺
        float w = (float)(int)(activity.getScreenWidth()*0.86)/image.getWidth();
        float h = (float)pagerHeight/image.getHeight();
        Bitmap scaledImage = image;



        /*画像のリサイズ*/
        float imageResizeMagnification = 1.5f; // どの端末でも最低これぐらいはやる

        float currentWidth = activity.getScreenWidth();
        if(currentWidth <= 540) {
            imageResizeMagnification = 3.0f;
        }else if (currentWidth <= 800) {
            if(currentWidth > 540) {
                imageResizeMagnification = 2.0f;
            }
        }

        // The smaller ratio keeps the whole image within the box before magnification; a zero
        // ratio leaves the image unscaled.
        float	resizeValue	= Math.min(w, h);
        if (resizeValue != 0) {
            scaledImage = BitmapUtils.createScaledBitmap(
                    image,
                    image.getWidth() * resizeValue * imageResizeMagnification,
                    image.getHeight() * resizeValue * imageResizeMagnification
            );
        }

        try {
            // When imageView is null, e.g. after onDestroy, the bitmap is not shown; a
            // RuntimeException while setting it is ignored.
            if (imageView != null) {
                if (scaledImage != null && !scaledImage.isRecycled()) {
                    imageView.setImageBitmap(scaledImage);
                }
            }
        } catch (RuntimeException e) {

        }
    }

    @Override
    public void onLinkClicked(TextView view, Uri uri) {
        String url = uri.toString();

        if(url.contains("www.youtube")){
            // ブラウザ遷移
            Intent  it  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(it);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", uri.toString());
            bundle.putString("ACCESS", "1");
            eventListener.sendAction(screenName, "move_web", bundle);
        }
    }

    /**
     * The dot position is shifted down by one to get the pager index, e.g. position 2 shows page
     * 1; onPageSelected then updates the dots.
     */
    @Override
    public void onDotSelected(int position) {
        pager.setCurrentItem(position - 1);
    }

    /**
     * Runs before onCreateView and must leave article set, because buildLayout reads it directly.
     * category defaults to 1 when NEWS_CATEGORY is absent; only 2 selects the topics list, any
     * other value the news list. The first item with a matching id is used; with newsId -1 or no
     * match, article stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen name sent with every event and action logged by this fragment.
        screenName = "NewsDetailFragment";

        //	インスタンスからパラメータをもらう
        Bundle bundle = getArguments();
        newsDate = bundle.getString("NEWS_DATE");
        newsId = bundle.getInt("NEWS_ID");
        category = 1;
        if(bundle.containsKey("NEWS_CATEGORY")) {
            category = bundle.getInt("NEWS_CATEGORY");
        }

        // activity and resources are set only here, including after recreation.
        activity	= (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // The open event is sent only on first creation while the item is still unread, with
        // the argument bundle as its data.
        if(savedInstanceState == null && RootActivityImpl.userData.isUnread(newsId)){
            eventListener.logEvent(screenName, "open_news", bundle);
        }

        if(newsId != -1){
            ArrayList<NewsData2.NewsItem>	newsItems = RootActivityImpl.newsData.getNewsList();

            if(category == 2) {
                newsItems = RootActivityImpl.newsData.getTopicsList();
            }

            for (NewsData2.NewsItem newsItem : newsItems) {
                if (newsItem.getId() == newsId) {
                    article = newsItem;
                    break;
                }
            }
        }

    }

    /**
     * Inflated with a null parent and returned for the framework to attach; imageLoader is
     * recreated with this fragment as listener before the card is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //	再生成時もbuild
        rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);
        rootView.setBackgroundResource(R.drawable.base_wood_bg);

        imageLoader = new ImageLoader(getActivity());
        imageLoader.setListener(this);
        // コンテンツを表示
        buildLayout();

        // On recreation the layout is inflated and built again.
        return rootView;
    }

    /**
     * Drops the image background and all child views, clears both references and asks the runtime
     * for a collection. setBackgroundDrawable is used below Jelly Bean, where setBackground is not
     * available.
     */
    @Override
    public void onDestroy() {
        if(imageView != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackgroundDrawable(null);
            } else {
                imageView.setBackground(null);
            }
            imageView = null;
        }
        if(rootView != null){
            rootView.removeAllViews();
            rootView = null;

        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each time the screen returns, refreshes the activity, sets toolbar button 1 on the left and
     * 2 on the right with matching click bindings, hides the label bar if present and records the
     * screen view; skipped when activity is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.refreshScreen();
            ToolbarController   toolbar = activity.toolbarController;
            if (toolbar != null) {
                toolbar.updateLeftButton(1);
                toolbar.bindLeftClick(1);
                toolbar.updateRightButton(2);
                toolbar.bindRightClick(2);
            }

            //ラベルバーを出さない。
            if(activity.labelBar != null){
                activity.setLabelBarVisible(false);
            }

            activity.trackScreen(getActivity().getString(R.string.ga_news_detail));
        }
    }

    /**
     * Logs news_unread_update with this article's NEWS_ID; nothing in this class calls it.
     */
    public void sendUnreadUpdate() {

        Bundle bundle = new Bundle();
        bundle.putInt("NEWS_ID", newsId);
        eventListener.logEvent(screenName, "news_unread_update", bundle);

    }

}
