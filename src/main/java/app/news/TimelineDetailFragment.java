/*
 * Shows the activity's timeline entries as a one-row-per-entry GridView: a date marker and
 * connecting line on the left, a text balloon or plain comment on the right, and up to four photos
 * below. onCreateView inflates the root view and starts this fragment as a background Runnable.
 * After a 400 ms pause, run posts showTimelines to the main thread, which builds the items list
 * and installs TimelineAdapter. The adapter takes its row count from the shared items field.
 * getView builds each new row once with bindFirstItem, then rebinds it per position through
 * bindDate, bindTextLayout or bindEditItem, and bindPhotos. Photo bitmaps come back asynchronously
 * through onBitmapLoaded, and onResume reruns the whole load when the activity's timelineChanged
 * flag is set.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.config.TimelineResponse;
import app.base.BaseFragment;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class TimelineDetailFragment extends BaseFragment implements Runnable {
    /**
     * Host activity, cast in onCreate; every layout scale, screen size and navigation call goes
     * through it, so it must be a RootActivityImpl.
     */
    RootActivityImpl activity;
    /**
     * Kept across view re-creation so onCreateView can hand back the same tree; onDestroy sets it
     * to null, which the posted callback in run checks.
     */
    RelativeLayout rootView;
    Resources resources;
    /**
     * Shared with TimelineAdapter, which reads this field, not its constructor argument, for
     * getCount; showTimelines replaces it and onDestroy sets it to null.
     */
    private List<TimelineItemView> items = new ArrayList<>();

    /**
     * 日付の差分判定
     */
    private boolean isDifferentDay(Date date1, Date date2){

        // SimpleDateFormat uses the default time zone, so the day boundary follows device local
        // time. For example, 23:59 and 00:01 of the next local day give different strings and
        // return true, while two times on the same local day return false.
        SimpleDateFormat drawFormatYearMonDay = new SimpleDateFormat("yyyy/MM/dd");
        String yearMonDay1 = drawFormatYearMonDay.format(date1);
        String yearMonDay2 = drawFormatYearMonDay.format(date2);

        return !(yearMonDay1.equals(yearMonDay2));
    }

    /**
     * タイムラインの一覧を作成してGridViewに設定する
     */
    private void showTimelines()
    {
        // The grid's background is cleared so the root view's timeline_detail_bg, set in
        // onCreateView, shows through.
        final GridView gridView = (GridView) rootView.findViewById(R.id.gridView1);
        Integer int_version = Build.VERSION.SDK_INT;
        // setBackground exists only from API 16, so older devices use the older
        // setBackgroundDrawable call.
        if (int_version < 16) gridView.setBackgroundDrawable(null);
        else gridView.setBackground(null);

        if (items != null && items.size() > 0) items.clear();
        // The adapter reads items through the field, so the fresh list assigned here is what the
        // next adapter counts.
        items = new ArrayList<>();

        boolean hasPrevious = false;
        Date lastDate = null;

        // The first entry always counts as a new day because lastDate starts null; each later
        // entry is compared with the date of the entry just before it.
        for(TimelineResponse.TimelineEntry timeline : RootActivityImpl.timelineInfo.getTimelines())
        {
            TimelineItemView timelineItem = new TimelineItemView(getActivity());
            FrameLayout Layout = new FrameLayout(getActivity());
            boolean isDifferentDay = false;

            if(lastDate == null)
                isDifferentDay = true;
            else
                isDifferentDay = isDifferentDay(lastDate,timeline.getDate());

            // lastDate is advanced before binding, so the next iteration compares against this
            // entry, whichever branch is taken.
            lastDate = timeline.getDate();

            // The first entry of any type, and every entry whose type is not "user", goes through
            // bindItem. hasPrevious becomes true after the first such call, so only the very first
            // entry passes false as bindItem's isFirstItem and gets the background, line and
            // how-to button.
            if (!hasPrevious || (!timeline.getType().equals("user")))
            {
                // first item or from system
                timelineItem.bindItem(timeline, hasPrevious, isDifferentDay);
                hasPrevious = true;
            }
            else
            {
                // from user
                timelineItem.bindUserItem(timeline, isDifferentDay);
            }

            items.add(timelineItem);
        }

        // The adapter's row count comes from items, but its row views are built independently in
        // getView, not taken from this list.
        TimelineAdapter adapter = new TimelineAdapter(getActivity(), R.layout.grid_layout, items);
        gridView.setAdapter(adapter);
    }

    /**
     * 線のマージン調整
     */
    public void setLineMargin(ImageView lineImage){

        // Horizontal position of the fragment-level line image: 96 units times screenRatio times
        // sizeRatio, truncated. For example, a combined scale of 1.5 gives a left margin of 144
        // px.
        float scale = activity.getScreenRatio() * activity.getSizeRatio();
        // The cast requires the line image to sit directly in a RelativeLayout; other layout
        // parameters would throw ClassCastException.
        RelativeLayout.LayoutParams lpLineImage = (RelativeLayout.LayoutParams) lineImage.getLayoutParams();
        int leftMarginInt = (int)(scale * 96);
        lpLineImage.leftMargin = leftMarginInt;
        lineImage.setLayoutParams(lpLineImage);
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // fragmentName is the sender name attached to every listener event and screen move this
        // fragment issues.
        fragmentName = "TimelineDetailFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // Loading state and the unread update run only on a fresh creation, not when the fragment
        // is restored from saved state.
        if (savedInstanceState == null) {
            activity.isLoading = true;
            activity.showLoading(true);

            // The unread update event is sent only when the unread list exists and has at least
            // one element.
            if (RootActivityImpl.unreadInfo.getUnreadList() != null && RootActivityImpl.unreadInfo.getUnreadList().size() != 0) {
                listener.sendEvent(fragmentName, "update_unread_timeline", null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A kept root view may still be attached to the previous container; a view can have only
        // one parent, so it is detached first or returning it would fail when it is added again.
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        else {
            // Inflated when no root view is kept yet. The background thread that fills the grid
            // starts only here or in onResume.
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);
            rootView.setBackgroundResource(R.drawable.timeline_detail_bg);
            Thread t = new Thread(this);
            t.start();
        }

        return rootView;
    }


    /**
     * Clears the item list and empties the root view so the per-row views and their bitmaps are
     * released; run's posted callback sees the null rootView and skips building.
     */
    @Override
    public void onDestroy(){

        if (items != null)
        {
            items.clear();
            items = null;
        }

        if(rootView != null){

            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // A reload is started only when the activity flagged a change, and the flag is reset right
        // after the thread starts, so one change triggers one reload.
        if(activity != null && activity.timelineChanged) {
            Thread t = new Thread(this);
            t.start();
            activity.timelineChanged = false;
        }
        if(activity != null) {
            activity.updateFooter();

            // Navigation bar slots 1 and 2 are set and bound on every resume because other screens
            // may have changed them.
            if (activity.navigationBar != null) {
                activity.navigationBar.updateLeftButton(1);
                activity.navigationBar.bindLeftClick(1);

                activity.navigationBar.updateRightButton(2);
                activity.navigationBar.bindRightClick(2);
            }

            // フッターボタン状態
            if (activity.footerBar != null) {
                // No footer item is selected and the footer is disabled while this screen is
                // shown.
                activity.footerBar.clearSelection();
                activity.setFooterEnabled(false);
            }
        }
        // changeMargin
        ImageView lineImage = (ImageView) rootView.findViewById(R.id.lineImage);
        setLineMargin(lineImage);
        lineImage.setVisibility(View.VISIBLE);
    }


    // 少し待ってから表示処理
    @Override
    public void run(){
        try {
            // Runs on a worker thread; the pause delays the grid build, and InterruptedException
            // from it ends up in the catch below.
            Thread.sleep(400);

            // View work must happen on the main thread, so the grid build is posted to the main
            // looper instead of running here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The fragment may have been destroyed during the pause; onDestroy nulls
                    // rootView, and building would then fail.
                    if (rootView == null) return;
                    // GridViewの各種設定
                    showTimelines();

                    // 背景画像のマージンを設定しなおすため
                    ImageView lineImage = (ImageView) rootView.findViewById(R.id.lineImage);
                    setLineMargin(lineImage); // マージン
                    lineImage.setVisibility(View.VISIBLE);
                    // Loading is cleared only after the grid and line margin are in place, and the
                    // screen view is reported with the ga_timeline string.
                    activity.isLoading = false;
                    activity.showLoading(false);
                    activity.sendScreenView(getActivity().getString(R.string.ga_timeline));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  grid item view.
     *
     */
    private class TimelineItemView extends FrameLayout implements ImageLoader.ImageLoadListener
    {
        /**
         * Fields are filled by the bind methods, not the constructor. One of bindFirstItem,
         * bindItem or bindUserItem must run first, because bindDate, bindTextLayout, bindEditItem,
         * bindPhotos and clearImages dereference the views they create.
         */
        private ImageView backgroundImage;
        private ImageView lineImage;
        private ImageView circleImage;
        private ImageView redPointImage;
        private TextView dayText;
        private TextView yearText;
        private TextView bodyText;
        private LinearLayout imageRowTop;
        private LinearLayout imageRowBottom;
        private FrameLayout contentFrame;
        private LinearLayout commentLayout;
        private ImageView photo1;
        private ImageView photo2;
        private ImageView photo3;
        private ImageView photo4;
        private ImageButton editButton;
        private ImageButton howtoButton;
        /**
         * -1 marks a slot with no requested image; bindPhotos stores positive ids here and
         * onBitmapLoaded matches loaded keys against them.
         */
        int photoId1 = -1;
        int photoId2 = -1;
        int photoId3 = -1;
        int photoId4 = -1;
        private TimelineResponse.TimelineEntry timeline;
        /**
         * Each row view owns its own loader and registers itself as the listener in the
         * constructor, so results arrive only at the row that asked for them.
         */
        private ImageLoader imageLoader = new ImageLoader(getActivity());

        public TimelineItemView(Context context)
        {
            super(context);

            imageLoader.setListener(this);

            // contentFrame holds the date marker, background and line; the adapter adds it and
            // commentLayout as two separate children of the row frame.
            contentFrame = new FrameLayout(getActivity());
        }

        /**
         * 日付ビューの追加
         */
        private void addDateViews(TimelineResponse.TimelineEntry timeline,boolean isDifferentDay){

            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();

            //日付の背景
            Bitmap circleBitmap = null;
            // The circle is resized to a square 20% of the screen width; on a 1080 px wide screen
            // that is 216 by 216 px. The day and year texts reuse this size for their own boxes.
            circleBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_circle);
            circleBitmap = BitmapUtils.resize(circleBitmap, (int) (activity.getScreenWidth() * 0.2), (int) (activity.getScreenWidth() * 0.2));
            circleImage = new ImageView(getActivity());
            circleImage.setAdjustViewBounds(false);
            circleImage.setImageBitmap(circleBitmap);
            circleImage.setBackgroundResource(R.drawable.timeline_detail_bg);
            FrameLayout.LayoutParams lpCircleImage = new FrameLayout.LayoutParams(circleBitmap.getWidth(), circleBitmap.getHeight());
            lpCircleImage.gravity = Gravity.TOP;
            // Positions scale with screenRatio times sizeRatio; with a scale of 2 the circle sits
            // 80 px from the top and 50 px from the left.
            int ctopMarginInt = (int) (40 * scale);
            lpCircleImage.topMargin = ctopMarginInt;
            int cleftMarginInt = (int) (25 * scale);
            lpCircleImage.leftMargin = cleftMarginInt;
            circleImage.setLayoutParams(lpCircleImage);
            contentFrame.addView(circleImage);

            //日付
            SimpleDateFormat drawFormatYearMonDay = new SimpleDateFormat("yyyy/MM/dd");
            String yearMonDay = drawFormatYearMonDay.format(timeline.getDate());
            // The formatted date splits into year, month and day parts; the day text shows
            // month/day with leading zeros kept, and the year text shows the year part.
            String[] listYearMonDay = yearMonDay.split("/");

            Calendar day = Calendar.getInstance();
            day.set(Integer.valueOf(listYearMonDay[0]).intValue(), Integer.valueOf(listYearMonDay[1]).intValue(), Integer.valueOf(listYearMonDay[2]).intValue(), 0, 0, 0);
            BitmapUtils.getWeekdayName(day.get(Calendar.DAY_OF_WEEK));

            String dateV = listYearMonDay[1] + "/" + listYearMonDay[2];

            dayText = new TextView(getActivity());
            // setTextSize(float) is in sp, so the font follows the activity size ratio on top of
            // the user's font scale.
            dayText.setTextSize(activity.getSizeRatio() * 14f);
            dayText.setTextColor(Color.parseColor("#cf393a"));
            dayText.setTypeface(null, Typeface.BOLD);
            dayText.setText(dateV);
            FrameLayout.LayoutParams lpDayText = new FrameLayout.LayoutParams(circleBitmap.getWidth(), circleBitmap.getHeight());
            lpDayText.gravity = Gravity.TOP;
            int dayTopMarginInt = (int) (75 * scale);
            lpDayText.topMargin = dayTopMarginInt;
            int dayLeftMarginInt = (int) (50 * scale);
            lpDayText.leftMargin = dayLeftMarginInt;
            dayText.setLayoutParams(lpDayText);
            contentFrame.addView(dayText);

            //年
            yearText = new TextView(getActivity());
            yearText.setGravity(Gravity.CENTER_HORIZONTAL);
            yearText.setTextSize(activity.getSizeRatio() * 12f);
            yearText.setTextColor(Color.parseColor("#cf393a"));
            yearText.setTypeface(null, Typeface.BOLD);
            yearText.setText(listYearMonDay[0]);
            FrameLayout.LayoutParams lpYearText = new FrameLayout.LayoutParams(circleBitmap.getWidth(), circleBitmap.getHeight());
            lpYearText.gravity = Gravity.TOP;
            int ytopMarginInt = (int) (105 * scale);
            lpYearText.topMargin = ytopMarginInt;
            // The year text shares the circle's left margin and is centred horizontally in a box
            // as wide as the circle, so it centres under it.
            lpYearText.leftMargin = cleftMarginInt;
            yearText.setLayoutParams(lpYearText);
            contentFrame.addView(yearText);

            // 赤丸
            Bitmap redPointBitmap = null;
            // The bitmap is resized only when sizeRatio differs from 1, but the view is laid out
            // at a fixed 11 dp square regardless.
            redPointBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_red_point);
            if(activity.getSizeRatio() != 1){
                redPointBitmap = BitmapUtils.resize(redPointBitmap,(int)(redPointBitmap.getWidth() * activity.getSizeRatio()),(int)(redPointBitmap.getHeight() * activity.getSizeRatio()));
            }
            redPointImage = new ImageView(getActivity());
            redPointImage.setAdjustViewBounds(false);
            redPointImage.setImageBitmap(redPointBitmap);
            int imageSize = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 11, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams redPointBitmapParams = new FrameLayout.LayoutParams(imageSize, imageSize);
            redPointBitmapParams.gravity = Gravity.TOP;
            // The red point shares the circle's top margin and sits 83 scaled units from the left.
            redPointBitmapParams.topMargin = ctopMarginInt;
            int redPointleftMarginInt = (int) (83 * scale);
            redPointBitmapParams.leftMargin = redPointleftMarginInt;
            redPointImage.setLayoutParams(redPointBitmapParams);
            contentFrame.addView(redPointImage);

        }


        /**
         * 画像ビューを追加する
         */
        private void addPhotoRows(TimelineResponse.TimelineEntry timeline,boolean isDifferentDay){

            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();

            //imageViewの追加
            LinearLayout imageRows = new LinearLayout(getActivity());
            // Vertical container stacking the two photo rows; it is appended to commentLayout at
            // the end, so commentLayout must already exist when this runs.
            imageRows.setOrientation(LinearLayout.VERTICAL);

            //画像サイズ
            int imageSize = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());

            //リニアレイアウト
            imageRowTop = new LinearLayout(getActivity());
            imageRowTop.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams imageRowParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            imageRowTop.setLayoutParams(imageRowParams);

            imageRowBottom = new LinearLayout(getActivity());
            imageRowBottom.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams imageRowBottomParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            imageRowBottom.setLayoutParams(imageRowBottomParams);


            // imageview1
            Bitmap defaultBitmap1 = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
            if(activity.getSizeRatio() != 1){
                BitmapUtils.scale(defaultBitmap1, defaultBitmap1.getWidth() * activity.getSizeRatio(), defaultBitmap1.getHeight() * activity.getSizeRatio());
            }
            photo1 = new ImageView(getActivity());
            photo1.setScaleType(ScaleType.CENTER_CROP);
            // A tap sends the view's current drawable with "timeline_detail_magnify"; the drawable
            // may be null if no bitmap has loaded yet.
            photo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    listener.sendEvent(fragmentName, "timeline_detail_magnify", imageView.getDrawable());
                }
            });
            // A long press saves the shown bitmap through the activity's imageSaver, only when a
            // drawable is present; the cast expects a BitmapDrawable as set by setImageBitmap.
            // Returning true consumes the press so no tap follows.
            photo1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(photo1.getDrawable() != null){
                        Bitmap image = ((BitmapDrawable)photo1.getDrawable()).getBitmap();
                        activity.imageSaver.save(image);
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    imageSize, imageSize);
            imageParams.gravity = Gravity.TOP;
            // Top margin 20 scaled units; the first photo of each row is pushed 210 scaled units
            // from the left to clear the date column.
            int imageTopMarginInt = (int) (20 * scale);
            imageParams.topMargin = imageTopMarginInt;
            int imageLeftMarginInt = (int) (210 * scale);
            imageParams.leftMargin = imageLeftMarginInt;
            photo1.setLayoutParams(imageParams);
            imageRowTop.addView(photo1);

            // imageview2
            Bitmap defaultBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
            if(activity.getSizeRatio() != 1){
                BitmapUtils.scale(defaultBitmap2, defaultBitmap2.getWidth() * activity.getSizeRatio(), defaultBitmap2.getHeight() * activity.getSizeRatio());
            }
            photo2 = new ImageView(getActivity());
            photo2.setScaleType(ScaleType.CENTER_CROP);
            photo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    listener.sendEvent(fragmentName, "timeline_detail_magnify", imageView.getDrawable());
                }
            });
            photo2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(photo2.getDrawable() != null){
                        Bitmap image = ((BitmapDrawable)photo2.getDrawable()).getBitmap();
                        activity.imageSaver.save(image);
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams imageParams2 = new LinearLayout.LayoutParams(
                    imageSize, imageSize);
            imageParams2.gravity = Gravity.TOP;
            imageParams2.topMargin = imageTopMarginInt;
            // The second photo of a row uses the 20-unit top value as its left gap, so it sits 20
            // scaled units right of the first.
            imageParams2.leftMargin = imageTopMarginInt;
            photo2.setLayoutParams(imageParams2);
            imageRowTop.addView(photo2);

            imageRows.addView(imageRowTop);

            // imageview3
            Bitmap defaultBitmap3 = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
            if(activity.getSizeRatio() != 1){
                BitmapUtils.scale(defaultBitmap3, defaultBitmap3.getWidth() * activity.getSizeRatio(), defaultBitmap3.getHeight() * activity.getSizeRatio());
            }
            photo3 = new ImageView(getActivity());
            photo3.setScaleType(ScaleType.CENTER_CROP);
            photo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    listener.sendEvent(fragmentName, "timeline_detail_magnify", imageView.getDrawable());
                }
            });
            photo3.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(photo3.getDrawable() != null){
                        Bitmap image = ((BitmapDrawable)photo3.getDrawable()).getBitmap();
                        activity.imageSaver.save(image);
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams imageParams3 = new LinearLayout.LayoutParams(
                    imageSize,imageSize);
            imageParams3.gravity = Gravity.TOP;
            imageParams3.topMargin = imageTopMarginInt;
            // The bottom row's first photo uses the same 210-unit left margin as photo1, so the
            // two rows line up.
            imageParams3.leftMargin = imageLeftMarginInt;
            photo3.setLayoutParams(imageParams3);
            imageRowBottom.addView(photo3);


            // imageview4
            Bitmap defaultBitmap4 = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
            if(activity.getSizeRatio() != 1){
                BitmapUtils.scale(defaultBitmap4, defaultBitmap4.getWidth() * activity.getSizeRatio(), defaultBitmap4.getHeight() * activity.getSizeRatio());
            }
            photo4 = new ImageView(getActivity());
            photo4.setScaleType(ScaleType.CENTER_CROP);
            photo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    listener.sendEvent(fragmentName, "timeline_detail_magnify", imageView.getDrawable());
                }
            });
            photo4.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(photo4.getDrawable() != null){
                        Bitmap image = ((BitmapDrawable)photo4.getDrawable()).getBitmap();
                        activity.imageSaver.save(image);
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams imageParams4 = new LinearLayout.LayoutParams(
                    imageSize,imageSize);
            imageParams4.gravity = Gravity.TOP;
            imageParams4.topMargin = imageTopMarginInt;
            // photo4 gets the same 20-unit gap as photo2, completing a two-by-two grid.
            imageParams4.leftMargin = imageTopMarginInt;
            photo4.setLayoutParams(imageParams4);
            imageRowBottom.addView(photo4);

            imageRows.addView(imageRowBottom);

            // 初期は非表示
            imageRowTop.setVisibility(View.GONE);
            imageRowBottom.setVisibility(View.GONE);

            commentLayout.addView(imageRows);
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final String key)
        {
            try{
                // The "maintenance" key is handled on the calling thread and only forwards an
                // event; every other key is treated as a photo id.
                if (key.equals("maintenance")) {
                    listener.sendEvent(fragmentName, "maintenance", null);
                }else{
                    // Loader callbacks may arrive off the main thread, so the image is applied in
                    // a runnable posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The key is the decimal id string that bindPhotos passed to load, so
                            // parsing it gives the id to match.
                            int n1 = Integer.valueOf(key).intValue();

                            // Slots are checked in order and only the first match is updated. A
                            // slot left at -1 never matches, since bindPhotos only loads positive
                            // ids.
                            if(photoId1 == n1){
                                if(photo1 == null){
                                    return;
                                }
                                photo1.setImageBitmap(bitmap);
                                photo1.invalidate();
                            }else if(photoId2 == n1){
                                if(photo2 == null){
                                    return;
                                }
                                photo2.setImageBitmap(bitmap);
                                photo2.invalidate();
                            }else if(photoId3 == n1){
                                if(photo3 == null){
                                    return;
                                }
                                photo3.setImageBitmap(bitmap);
                                photo3.invalidate();
                            }else if(photoId4 == n1){
                                if(photo4 == null){
                                    return;
                                }
                                photo4.setImageBitmap(bitmap);
                                photo4.invalidate();
                            }
                        }
                    });
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Called at the start of bindPhotos so a reused row never shows the previous entry's
         * photos while new ones load.
         */
        public void clearImages()
        {
            photo1.setImageBitmap(null);
            photo2.setImageBitmap(null);
            photo3.setImageBitmap(null);
            photo4.setImageBitmap(null);
        }

        /**
         * bind first item.
         */
        public void bindFirstItem(TimelineResponse.TimelineEntry timeline)
        {
            // Builds the full view tree of a row: background, line, date marker, comment area with
            // edit and how-to buttons, and the hidden photo rows. The adapter calls it once for
            // each newly inflated row, then restyles it per position.
            this.timeline = timeline;
            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();

            // background
            Bitmap bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_bg);
            if(activity.getSizeRatio() != 1){
                bgBitmap = BitmapUtils.resize(bgBitmap, (int)(bgBitmap.getWidth() * activity.getSizeRatio()), (int)(bgBitmap.getHeight() * activity.getSizeRatio()));
            }
            backgroundImage = new ImageView(getActivity());
            backgroundImage.setImageBitmap(bgBitmap);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
            int imageSize = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lpBgImage = new FrameLayout.LayoutParams(imageSize,imageSize);
            lpBgImage.gravity = Gravity.TOP;
            // The background square is pulled 10 scaled units above the row top.
            lpBgImage.topMargin = -(int)(10 * scale);
            backgroundImage.setLayoutParams(lpBgImage);
            contentFrame.addView(backgroundImage);

            //線
            Bitmap lineBitmap = null;
            lineBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_line);
            if(activity.getSizeRatio() != 1){
                // Only the line bitmap's height follows sizeRatio; its width keeps the resource
                // width.
                lineBitmap = BitmapUtils.resize(lineBitmap,(lineBitmap.getWidth()),(int)(lineBitmap.getHeight() * activity.getSizeRatio()));
            }
            lineImage = new ImageView(getActivity());
            lineImage.setAdjustViewBounds(false);
            lineImage.setImageBitmap(lineBitmap);
            int lineImageSize = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lpLineImage = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    lineImageSize);
            lpLineImage.gravity = Gravity.TOP;
            // The line starts 90 scaled units down and 87 across, below the date circle.
            lpLineImage.topMargin = (int)(90 * scale);
            lpLineImage.leftMargin = (int)(87 * scale);
            lineImage.setLayoutParams(lpLineImage);
            contentFrame.addView(lineImage);

            addDateViews(timeline,false);

            // comment
            commentLayout = new LinearLayout(getActivity());
            // This tag is set here and in bindUserItem but not in bindItem.
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout commentFrame = new FrameLayout(getActivity());
            int padding = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());
            bodyText = new TextView(getActivity());
            // The text size is truncated to a whole sp before use; sizeRatio 1.3 gives 15.6, used
            // as 15.
            bodyText.setTextSize((int)(12 * activity.getSizeRatio()));
            bodyText.setLineSpacing(1.2f, 1.2f);
            bodyText.setTextColor(Color.parseColor("#58585a"));
            bodyText.setPadding(0, 0, (int)(30 * scale), 0);
            bodyText.setText(timeline.getText());
            int commentTextWidth = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lpBody = new FrameLayout.LayoutParams(
                    commentTextWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody.gravity = Gravity.TOP;
            int bodytopMarginInt = (int) (30 * scale);
            lpBody.topMargin = bodytopMarginInt;
            bodyText.setLayoutParams(lpBody);
            commentFrame.addView(bodyText);

            FrameLayout.LayoutParams lpBody2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody2.gravity = Gravity.TOP;
            lpBody2.bottomMargin = (int)(50 * scale);
            commentFrame.setLayoutParams(lpBody2);

            Bitmap editBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_write);

            if(activity.getSizeRatio() != 1){
                editBitmap = BitmapUtils.resize(editBitmap, (int)(editBitmap.getWidth() * activity.getSizeRatio()), (int)(editBitmap.getHeight() * activity.getSizeRatio()));
            }
            int size = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
            editButton = new ImageButton(getActivity());
            Integer int_version = Build.VERSION.SDK_INT;
            if (int_version < 16) editButton.setBackgroundDrawable(null);
            else editButton.setBackground(null);
            editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap(editBitmap);
            FrameLayout.LayoutParams lpEdit = new FrameLayout.LayoutParams(size,size);
            // The edit button sits in the comment frame's top-right corner, aligned with the body
            // text's top margin; its click handler is attached later, by bindEditItem.
            lpEdit.gravity = Gravity.RIGHT | Gravity.TOP;
            lpEdit.topMargin = bodytopMarginInt;
            int editRightMargin = (int) (10 * scale);
            lpEdit.rightMargin = editRightMargin;
            editButton.setLayoutParams(lpEdit);
            commentFrame.addView(editButton);

            int articleWidth = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 240, getActivity().getResources().getDisplayMetrics());

            FrameLayout.LayoutParams lpBody3 = new FrameLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.659), FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody3.gravity = Gravity.TOP;
            int textLeftMarginInt = (int) (215 * scale);
            lpBody3.leftMargin = textLeftMarginInt;
            int articleWidthTemp = (int)(activity.getScreenWidth() * 0.69);
            int marginRight = (int)(40 * scale);
            int textSizeFont = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
            // Estimates where the last line of the install text ends so the how-to button can
            // follow it. Usable width is 69% of the screen minus 15 and 40 scaled units;
            // lineIndentNum is how many 12 dp characters fit on one line. The width must fit at
            // least one character, because lineIndentNum is a divisor.
            int textLineNumFontSize2 = articleWidthTemp - ((int) (15 * scale) + marginRight);
            String installText = resources.getString(R.string.timeline_install_txt);
            int indetSizeNomal = installText.length();
            //1行あたりの文字数を計算
            int lineIndentNum = textLineNumFontSize2 / textSizeFont;
            //何行になるかを計算
            int lineIndentNumNomal = indetSizeNomal / lineIndentNum;
            //行末の句読点で折り返しがずれる分を加算
            int hinHellpNumBehavior = installText.length();
            int hinHellpNumBehavior2 =0;
            // Walks each estimated line end. When the character just before it is "。" or "、", the
            // offset grows by 2, shifting every later line end two characters further along.
            for(int r = 1 ; lineIndentNum*r + hinHellpNumBehavior2 < hinHellpNumBehavior ;r++){
                int lineEnd = lineIndentNum*r + hinHellpNumBehavior2;
                String hinhellpWord = installText.substring(lineEnd-1, lineEnd);
                if(hinhellpWord.equals("。")||hinhellpWord.equals("、")){
                    hinHellpNumBehavior2 += 2;
                }
            }
            // The result is the characters left on the last full-width estimate plus the
            // accumulated offset, used as a horizontal character count.
            hinHellpNumBehavior2 = installText.length() - (lineIndentNum * lineIndentNumNomal ) +  hinHellpNumBehavior2;
            Bitmap linkBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_link);
            if(activity.getSizeRatio() != 1){
                linkBitmap = BitmapUtils.resize(linkBitmap, (int)(linkBitmap.getWidth() * activity.getSizeRatio()), (int)(linkBitmap.getHeight() * activity.getSizeRatio()));
            }
            int linkImageSize = (int)(50 * activity.getSizeRatio());
            int linkImageMarginRight = (int) (activity.getScreenWidth() * 0.03);
            howtoButton = new ImageButton(getActivity());
            Integer int_version2 = Build.VERSION.SDK_INT;
            if (int_version2 < 16) howtoButton.setBackgroundDrawable(null);
            else howtoButton.setBackground(null);
            howtoButton.setAdjustViewBounds(false);
            howtoButton.setImageBitmap(linkBitmap);
            howtoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    listener.moveScreen(fragmentName, "move_timeline_howto", null);
                }
            });
            FrameLayout.LayoutParams lpLinkButton = new FrameLayout.LayoutParams(linkImageSize, linkImageSize);
            lpLinkButton.gravity = Gravity.TOP;

            //座標
            int linkTopMarginInt = (int) (lineIndentNumNomal * (textSizeFont * 1.2) + textSizeFont / 3) + marginRight + linkImageMarginRight;
            lpLinkButton.topMargin = linkTopMarginInt;
            // Continuing the example: 12 characters remain on the last line, so left = 175 + 40 +
            // 36 × 12 = 647 px.
            int baloonLeftMarginInt = (int) (175 * scale) + marginRight + textSizeFont * hinHellpNumBehavior2;
            lpLinkButton.leftMargin = baloonLeftMarginInt;
            howtoButton.setLayoutParams(lpLinkButton);
            commentFrame.addView(howtoButton);

            commentLayout.addView(commentFrame);

            // Photo rows are appended last, so they sit below the comment frame inside
            // commentLayout.
            addPhotoRows(timeline,true);
        }

        /**
         * isFirstItem false means the first entry: showTimelines passes hasPrevious, so only that
         * entry gets the background, line and how-to button.
         */
        public void bindItem(TimelineResponse.TimelineEntry timeline,boolean isFirstItem, boolean isDifferentDay)
        {
            this.timeline = timeline;
            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();

            if (isFirstItem == false)
            {
                // background
                Bitmap bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_bg);
                if(activity.getSizeRatio() != 1){
                    bgBitmap = BitmapUtils.resize(bgBitmap, (int)(bgBitmap.getWidth() * activity.getSizeRatio()), (int)(bgBitmap.getHeight() * activity.getSizeRatio()));
                }
                backgroundImage = new ImageView(getActivity());
                backgroundImage.setImageBitmap(bgBitmap);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                int imageSize = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
                FrameLayout.LayoutParams lpBgImage = new FrameLayout.LayoutParams(imageSize,imageSize);
                lpBgImage.gravity = Gravity.TOP;
                lpBgImage.topMargin = -(int)(10 * scale);
                backgroundImage.setLayoutParams(lpBgImage);
                contentFrame.addView(backgroundImage);

                //線
                Bitmap lineBitmap = null;
                lineBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_line);
                if(activity.getSizeRatio() != 1){
                    lineBitmap = BitmapUtils.resize(lineBitmap,(lineBitmap.getWidth()),(int)(lineBitmap.getHeight() * activity.getSizeRatio()));
                }
                lineImage = new ImageView(getActivity());
                lineImage.setAdjustViewBounds(false);
                lineImage.setImageBitmap(lineBitmap);
                int lineImageSize = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
                FrameLayout.LayoutParams lpLineImage = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        lineImageSize);
                lpLineImage.gravity = Gravity.TOP;
                lpLineImage.topMargin = (int)(90 * scale);
                lpLineImage.leftMargin = (int)(87 * scale);
                lineImage.setLayoutParams(lpLineImage);
                contentFrame.addView(lineImage);
            }

            addDateViews(timeline,isDifferentDay);

            // comment
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout commentFrame = new FrameLayout(getActivity());

            Bitmap circleBitmap = null;
            circleBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_circle);
            if(activity.getSizeRatio() != 1){
                circleBitmap = BitmapUtils.resize(circleBitmap, (int)(circleBitmap.getWidth() * activity.getSizeRatio()), (int)(circleBitmap.getHeight() * activity.getSizeRatio()));
            }

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());//白枠の外側
            int padding2 = (int) (activity.getScreenWidth() * 0.03);//白枠の内側
            bodyText = new TextView(getActivity());
            // Balloon style: white 12 dp text on the balloon drawable, padded 40 scaled units on
            // the left, 15 on the right and 3% of the screen width top and bottom.
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            bodyText.setLineSpacing(1.2f, 1.2f);
            bodyText.setGravity(Gravity.CENTER_VERTICAL);
            bodyText.setTextColor(Color.WHITE);
            bodyText.setBackgroundResource(R.drawable.timeline_detail_baloon);
            bodyText.setPadding((int) (40 * scale), padding2, (int) (15 * scale), padding2);
            bodyText.setText(timeline.getText());
            FrameLayout.LayoutParams lpBody = new FrameLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.69), FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody.gravity = Gravity.TOP;
            int bodytopMarginInt = (int)(40 * scale);
            lpBody.topMargin = bodytopMarginInt;
            int bodyleftMarginInt = (int) (175 * scale);
            lpBody.leftMargin = bodyleftMarginInt;
            bodyText.setLayoutParams(lpBody);
            commentFrame.addView(bodyText);

            /*文字数カウント処理*/
            int articleWidth = (int) (activity.getScreenWidth() * 0.69);
            int marginRight = (int) (40 * scale);
            int textSizeFont = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
            int textLineNumFontSize2 = articleWidth - ((int) (15 * scale) + marginRight);
            String article = timeline.getText();
            int indetSizeNomal = article.length();
            //1行あたりの文字数を計算
            int lineIndentNum = textLineNumFontSize2 / textSizeFont;
            //何行になるかを計算
            int lineIndentNumNomal = indetSizeNomal / lineIndentNum;
            //行末の句読点で折り返しがずれる分を加算
            int hinHellpNumBehavior = article.length();
            int hinHellpNumBehavior2 = 0;
            for (int r = 1; lineIndentNum * r + hinHellpNumBehavior2 < hinHellpNumBehavior; r++) {
                int lineEnd = lineIndentNum * r + hinHellpNumBehavior2;
                String hinhellpWord = article.substring(lineEnd - 1, lineEnd);
                if (hinhellpWord.equals("。") || hinhellpWord.equals("、")) {
                    hinHellpNumBehavior2 += 2;
                }
            }
            hinHellpNumBehavior2 = article.length() - (lineIndentNum * lineIndentNumNomal) + hinHellpNumBehavior2;
    /*文字数カウント処理終了*/

            FrameLayout.LayoutParams lpBody2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody2.gravity = Gravity.TOP;
            lpBody2.bottomMargin = (int)(40 * scale);
            commentFrame.setLayoutParams(lpBody2);

            if (isFirstItem == false)
            {
                Bitmap linkBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_link);
                if(activity.getSizeRatio() != 1){
                    linkBitmap = BitmapUtils.resize(linkBitmap, (int)(linkBitmap.getWidth() * activity.getSizeRatio()), (int)(linkBitmap.getHeight() * activity.getSizeRatio()));
                }
                int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
                // The how-to button size is scaled by both sizeRatio and densityRatio here, not by
                // sizeRatio alone as in bindFirstItem.
                int linkImageSize = (int)(50 * activity.getSizeRatio() * activity.densityRatio);
                howtoButton = new ImageButton(getActivity());
                Integer int_version2 = Build.VERSION.SDK_INT;
                if (int_version2 < 16) howtoButton.setBackgroundDrawable(null);
                else howtoButton.setBackground(null);
                howtoButton.setAdjustViewBounds(false);
                howtoButton.setImageBitmap(linkBitmap);
                howtoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.moveScreen(fragmentName, "move_timeline_howto", null);
                    }
                });
                FrameLayout.LayoutParams lpLinkButton = new FrameLayout.LayoutParams(linkImageSize, linkImageSize);
                lpLinkButton.gravity = Gravity.TOP;
        /*張り付ける場所が画面の幅によって変わる*/
                int linkTopMarginInt = (int) ((40 * scale + padding2 + (int) (lineIndentNumNomal * (textSizeFont * 1.2) + textSizeFont / 3)) * activity.densityRatio);
                lpLinkButton.topMargin = linkTopMarginInt;
                // Left margin formula used unless a width branch below replaces it: 175 units,
                // plus the 40-unit body top margin, plus the last-line characters times the
                // character width, divided by densityRatio.
                lpLinkButton.leftMargin = (int) ((175 * scale + bodytopMarginInt + textSizeFont * hinHellpNumBehavior2) / activity.densityRatio);
                // Exact display widths pick different base offsets: 210 units for 720 to 800 px,
                // 220 for 1080 px, and 280 plus a 60-unit top base for 1440 px. Any other width
                // keeps the default formula.
                if (activity.displayWidth >= 720 && activity.displayWidth <= 800) {
                    //座標
                    int baloonLeftMarginInt = (int) ((scale * 210 + bodytopMarginInt + textSizeFont * hinHellpNumBehavior2) / activity.densityRatio);
                    lpLinkButton.leftMargin = baloonLeftMarginInt;
                } else if (activity.displayWidth == 1080) {
                    //座標
                    int baloonLeftMarginInt = (int) ((scale * 220 + bodytopMarginInt + textSizeFont * hinHellpNumBehavior2) / activity.densityRatio);
                    lpLinkButton.leftMargin = baloonLeftMarginInt;
                } else if (activity.displayWidth == 1440) {
                    int linkTopMarginInt2 = (int) ((60 * scale + padding2 + (int) (lineIndentNumNomal * (textSizeFont * 1.2) + textSizeFont / 3)) * activity.densityRatio);
                    lpLinkButton.topMargin = linkTopMarginInt2;
                    int baloonLeftMarginInt = (int) ((scale * 280 + bodytopMarginInt + textSizeFont * hinHellpNumBehavior2) / activity.densityRatio);
                    lpLinkButton.leftMargin = baloonLeftMarginInt;
                }

                howtoButton.setLayoutParams(lpLinkButton);
                commentFrame.addView(howtoButton);

                // The comment frame is added on both branches; only the how-to button depends on
                // isFirstItem.
                commentLayout.addView(commentFrame);
            }
            else{
                commentLayout.addView(commentFrame);
            }

            addPhotoRows(timeline,true);
        }

        public void bindUserItem(TimelineResponse.TimelineEntry timeline, boolean isDifferentDay)
        {
            this.timeline = timeline;

            // A new day leaves room for the date marker. The body starts 50 scaled units down
            // instead of 30, so with a scale of 1.5 that is 75 px versus 45 px.
            int bodyHeightMargin = isDifferentDay?50:30;
            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();

            addDateViews(timeline,isDifferentDay);

            // comment
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout commentFrame = new FrameLayout(getActivity());

            int padding = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());
            bodyText = new TextView(getActivity());
            bodyText.setTextSize((int)(12 * activity.getSizeRatio()));
            bodyText.setLineSpacing(1.2f, 1.2f);
            bodyText.setTextColor(Color.parseColor("#58585a"));
            bodyText.setPadding(0, 0, (int)(30 * scale), 0);
            bodyText.setText(timeline.getText());
            int commentTextWidth = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lpBody = new FrameLayout.LayoutParams(
                    commentTextWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody.gravity = Gravity.TOP;
            lpBody.topMargin = (int)(bodyHeightMargin * scale);
            bodyText.setLayoutParams(lpBody);
            commentFrame.addView(bodyText);

            FrameLayout.LayoutParams lpBody2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody2.gravity = Gravity.TOP;
            lpBody2.bottomMargin = (int)(50 * scale);
            commentFrame.setLayoutParams(lpBody2);

            Bitmap editBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_write);

            if(activity.getSizeRatio() != 1){
                editBitmap = BitmapUtils.resize(editBitmap, (int)(editBitmap.getWidth() * activity.getSizeRatio()), (int)(editBitmap.getHeight() * activity.getSizeRatio()));
            }
            int size = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
            editButton = new ImageButton(getActivity());
            Integer int_version = Build.VERSION.SDK_INT;
            if (int_version < 16) editButton.setBackgroundDrawable(null);
            else editButton.setBackground(null);
            editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap(editBitmap);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    // The editor bundle is read when the button is clicked, from whichever entry
                    // this view holds at that moment.
                    String itemDate = df.format(TimelineItemView.this.timeline.getDate());
                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", TimelineItemView.this.timeline.getId());
                    bundle.putString("TIMELINE_DATE", itemDate);
                    listener.moveScreen(fragmentName, "move_timeline_editor", bundle);
                }
            });
            FrameLayout.LayoutParams lpEdit = new FrameLayout.LayoutParams(size,size);
            lpEdit.gravity = Gravity.RIGHT | Gravity.TOP;
            lpEdit.topMargin = (int)(bodyHeightMargin * scale);
            lpEdit.rightMargin = (int)(10 * scale);
            editButton.setLayoutParams(lpEdit);
            commentFrame.addView(editButton);

            // No how-to button is created on this path, so later bindTextLayout or bindEditItem
            // calls on this view would have none to use.
            commentLayout.addView(commentFrame);

            // Photo rows go below the comment frame.
            addPhotoRows(timeline,false);

            int articleWidth = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 240, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lpBody3 = new FrameLayout.LayoutParams(
                    (int)(activity.getScreenWidth() * 0.659), FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody3.gravity = Gravity.TOP;
            lpBody3.leftMargin = (int)(215 * scale);
            // Only this build path gives commentLayout its own layout parameters: 65.9% of the
            // screen wide and 215 scaled units in from the left.
            commentLayout.setLayoutParams(lpBody3);
        }

        public void bindPhotos(TimelineResponse.TimelineEntry timeline)
        {
            clearImages();

            if (timeline.getImageId1() > 0)
            {
                photoId1 = timeline.getImageId1();
                String imageId1 = String.valueOf(photoId1);
                // The request string carries the id as a query; the bare id string is the key that
                // onBitmapLoaded parses back to match a slot.
                imageLoader.load(getActivity(), "id=" + imageId1, imageId1);
                photo1.setVisibility(View.VISIBLE);
            }
            else
            {
                // An empty slot becomes INVISIBLE rather than GONE, so it keeps its cell and a
                // lone second or fourth photo stays in its column.
                photo1.setVisibility(View.INVISIBLE);
            }
            if (timeline.getImageId2() > 0){
                photoId2 = timeline.getImageId2();
                String imageId2 = String.valueOf(photoId2);
                imageLoader.load(getActivity(), "id=" + imageId2, imageId2);
                photo2.setVisibility(View.VISIBLE);
            }
            else
            {
                photo2.setVisibility(View.INVISIBLE);
            }

            // A row is shown when at least one of its two slots has an id. With ids 5, 0, 0 and 7,
            // both rows show, but photo2 and photo3 are blank.
            if (timeline.getImageId1() > 0 || timeline.getImageId2() > 0) imageRowTop.setVisibility(View.VISIBLE);
            else imageRowTop.setVisibility(View.GONE);

            if (timeline.getImageId3() > 0)
            {
                photoId3 = timeline.getImageId3();
                String imageId3 = String.valueOf(photoId3);
                imageLoader.load(getActivity(), "id=" + imageId3, imageId3);
                photo3.setVisibility(View.VISIBLE);
            }
            else
            {
                photo3.setVisibility(View.INVISIBLE);
            }
            if (timeline.getImageId4() > 0)
            {
                photoId4 = timeline.getImageId4();
                String imageId4 = String.valueOf(photoId4);
                imageLoader.load(getActivity(), "id=" + imageId4, imageId4);
                photo4.setVisibility(View.VISIBLE);
            }
            else
            {
                photo4.setVisibility(View.INVISIBLE);
            }

            if (timeline.getImageId3() > 0 || timeline.getImageId4() > 0) imageRowBottom.setVisibility(View.VISIBLE);
            else imageRowBottom.setVisibility(View.GONE);
        }

        public void bindDate(TimelineResponse.TimelineEntry timeline,boolean isFirstItem, boolean isDifferentDay)
        {
            // When isDifferentDay is true the background and line are hidden; otherwise both are
            // shown.
            if (isDifferentDay == false)
            {
                backgroundImage.setVisibility(View.VISIBLE);
                lineImage.setVisibility(View.VISIBLE);
            }
            else
            {
                backgroundImage.setVisibility(View.GONE);
                lineImage.setVisibility(View.GONE);
            }

            // isFirstItem true shows the full date marker with freshly formatted month/day and
            // year text; false replaces it with the small red point.
            if(isFirstItem){
                circleImage.setVisibility(View.VISIBLE);
                redPointImage.setVisibility(View.GONE);

                SimpleDateFormat drawFormatYearMonDay = new SimpleDateFormat("yyyy/MM/dd");
                String yearMonDay = drawFormatYearMonDay.format(timeline.getDate());
                String[] listYearMonDay = yearMonDay.split("/");

                Calendar day = Calendar.getInstance();
                day.set(Integer.valueOf(listYearMonDay[0]).intValue(), Integer.valueOf(listYearMonDay[1]).intValue(), Integer.valueOf(listYearMonDay[2]).intValue(), 0, 0, 0);
                BitmapUtils.getWeekdayName(day.get(Calendar.DAY_OF_WEEK));

                String dateV = listYearMonDay[1] + "/" + listYearMonDay[2];
                dayText.setText(dateV);
                yearText.setText(listYearMonDay[0]);
                dayText.setVisibility(View.VISIBLE);
                yearText.setVisibility(View.VISIBLE);
            }else{
                circleImage.setVisibility(View.GONE);
                redPointImage.setVisibility(View.VISIBLE);
                dayText.setVisibility(View.GONE);
                yearText.setVisibility(View.GONE);
            }

        }

        public void bindTextLayout(TimelineResponse.TimelineEntry timeline,boolean hasPreviousItem, boolean isDifferentDay)
        {
            // The how-to button is shown only when hasPreviousItem is false; it is hidden
            // otherwise.
            if(hasPreviousItem){
                howtoButton.setVisibility(View.GONE);
            }else{
                howtoButton.setVisibility(View.VISIBLE);
            }

            //見えなくはするけど来たテキストのサイズは保持したいため
            editButton.setVisibility(View.INVISIBLE);

            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();

            int padding2 = (int) (activity.getScreenWidth() * 0.03);


            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this matches the 12 dp balloon text of
            // bindItem.
            bodyText.setTextSize(1,12);
            bodyText.setTextColor(Color.WHITE);
            bodyText.setBackgroundResource(R.drawable.timeline_detail_baloon);
            bodyText.setPadding((int) (40 * scale), padding2, (int) (15 * scale), padding2);
            bodyText.setText(timeline.getText());
            FrameLayout.LayoutParams lpBody = new FrameLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.69), FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody.gravity = Gravity.TOP;
            int bodytopMarginInt = (int) (40 * scale);
            lpBody.topMargin = bodytopMarginInt;
            int bodyleftMarginInt = (int) (175 * scale);
            lpBody.leftMargin = bodyleftMarginInt;
            bodyText.setLayoutParams(lpBody);

        }

        /**
         * Restyles an existing row as a user entry: plain gray text without the balloon, a visible
         * edit button that opens the editor, and no how-to button.
         */
        public void bindEditItem(TimelineResponse.TimelineEntry timeline, boolean isDifferentDay)
        {
            this.timeline = timeline;

            int bodyHeightMargin = isDifferentDay?50:30;
            //縦横の倍率を合わせてしまっていいのかな・・・？
            float scale = activity.getScreenRatio() * activity.getSizeRatio();
            //opetionsBodyText
            int commentTextWidth = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
            bodyText.setTextSize((int)(12 * activity.getSizeRatio()));
            bodyText.setTextColor(Color.parseColor("#58585a"));
            bodyText.setPadding(0, 0, (int)(30 * scale), 0);
            bodyText.setText(timeline.getText());
            FrameLayout.LayoutParams lpBody = new FrameLayout.LayoutParams(
                    commentTextWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lpBody.gravity = Gravity.TOP;
            // The body and edit button share one top margin: 50 scaled units on a new day, 30
            // otherwise.
            int bodytopMarginInt = (int)(bodyHeightMargin * scale);
            lpBody.topMargin = bodytopMarginInt;
            int bodyleftMarginInt = (int)(175 * scale);
            lpBody.leftMargin = bodyleftMarginInt;
            bodyText.setLayoutParams(lpBody);
            //options
            int size = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lpEdit = new FrameLayout.LayoutParams(size,size);
            lpEdit.gravity = Gravity.RIGHT | Gravity.TOP;
            lpEdit.topMargin = bodytopMarginInt;
            int editRightMargin = (int) (10 * scale);
            lpEdit.rightMargin = editRightMargin;
            editButton.setLayoutParams(lpEdit);
            // The listener is attached on every rebind but reads this.timeline at click time, so
            // it always edits the latest bound entry.
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    String itemDate = df.format(TimelineItemView.this.timeline.getDate());
                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", TimelineItemView.this.timeline.getId());
                    bundle.putString("TIMELINE_DATE", itemDate);
                    listener.moveScreen(fragmentName, "move_timeline_editor", bundle);
                }
            });
            // The balloon background left by bindTextLayout on a reused row is removed here; API
            // 16 is the cutoff for setBackground.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                bodyText.setBackgroundDrawable(null);
            } else {
                bodyText.setBackground(null);
            }

            editButton.setVisibility(View.VISIBLE);
            howtoButton.setVisibility(View.GONE);
        }
    }

    /**
     *  grid adapter.
     *
     */
    class TimelineAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private int layoutResId;

        /**
         * The data list and layout id are not used for rows; getCount reads the fragment's items
         * field and getView inflates timeline_layout.
         */
        public TimelineAdapter(Context context, int mainLayoutId, List<TimelineItemView> data)
        {
            super();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = mainLayoutId;
        }
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // getItem and getItemId give placeholder values; rows are looked up by position in the
            // activity's timeline list instead.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            try{
                // Positions beyond the activity's timeline list return the convert view unchanged,
                // which may be null.
                if (position >= activity.timelineInfo.getTimelines().size()) return view;

                TimelineItemView timelineItem = items.get(position);

                TimelineResponse.TimelineEntry timeline = activity.timelineInfo.getTimelines().get(position);

                ViewHolder holder = null;
                if (view == null)
                {
                    // A new row gets a fresh TimelineItemView fully built by bindFirstItem. Its
                    // two top-level views are added to the row frame, and the holder is stored as
                    // the tag for reuse.
                    view = inflater.inflate(R.layout.timeline_layout, null);

                    holder = new ViewHolder();
                    holder.frame = (FrameLayout)view.findViewById(R.id.timeline_frame);
                    holder.itemView = new TimelineItemView(getActivity());
                    holder.itemView.bindFirstItem(timeline);
                    holder.frame.addView(holder.itemView.contentFrame);
                    holder.frame.addView(holder.itemView.commentLayout);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder)view.getTag();
                }

                Date lastDate = null;
                if (position > 0) lastDate = activity.timelineInfo.getTimelines().get(position - 1).getDate();

                boolean isDifferentDay = false;
                boolean isFirst = false;

                // Position 0 sets isFirst false and always counts as a new day; every later
                // position sets isFirst true and compares its date with the entry before it.
                if (position == 0)
                {
                    isFirst = false;
                    isDifferentDay = true;
                }
                else
                {
                    isFirst = true;

                    Date lastDate2 = activity.timelineInfo.getTimelines().get(position - 1).getDate();

                    isDifferentDay = isDifferentDay(lastDate2, timeline.getDate());

                }
                // The day-change flag goes in as bindDate's isFirstItem and isFirst as its
                // isDifferentDay. So a new day shows the date marker, and rows after the first
                // hide the background and line.
                holder.itemView.bindDate(timeline,isDifferentDay,isFirst);

                // Position 0 or any non-"user" entry gets the balloon layout; a "user" entry after
                // position 0 gets the editable layout.
                if (isFirst == false || !timeline.getType().equals("user"))
                {
                    // first item or from system
                    holder.itemView.bindTextLayout(timeline,isFirst,isDifferentDay);
                }
                else
                {
                    // from user
                    holder.itemView.bindEditItem(timeline, isDifferentDay);
                }

                // Photos are bound last on every call, reusing or replacing the row's image
                // requests.
                holder.itemView.bindPhotos(timeline);
            }catch(Exception e){

            }
            // Any exception during binding is swallowed and the view is returned as far as it was
            // built.
            return view;

        }
    }

    /**
     * Per-row holder kept in the inflated view's tag: the frame from timeline_layout and the
     * TimelineItemView built for it.
     */
    class ViewHolder
    {
        FrameLayout frame;
        TimelineItemView itemView;
    }

}
