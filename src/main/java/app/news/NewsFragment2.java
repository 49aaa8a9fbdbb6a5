/*
 * Shows the news list as pages of eight table rows, with bottom paging controls, a status line and
 * a mark-all-read button, plus an all/favorites tab strip when favorites are enabled in the app
 * config. onCreateView inflates the layout once and starts a thread that waits, then posts
 * buildViews and renderPage to the main thread. The tabs and paging buttons change the shared page
 * index or tab mode, then call renderPage and updateControls. Both methods derive their range from
 * that index and the selected list in the static news data. Each row loads its thumbnail
 * asynchronously, scales it on a worker thread and posts it back to its image view.
 */
package app.news;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.config.NewsData2;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Implements Runnable so the fragment itself can be the delayed loader thread started from
 * onCreateView.
 */
public class NewsFragment2 extends BaseFragment implements Runnable {

    // 表示データ数
    final private int TABLE_COUNT_PER_PAGE = 8;
    // 表示データ無し
    final private int NONE_ROW = -1;
    final private int NONE_IMG = -1;

    // 新着・お気に入りタブ
    private class NewsTabs extends LinearLayout {

        /**
         * Height the table is pushed down by to clear the tabs; it is set by build and read in
         * buildViews as the table's top margin.
         */
        float tabHeight = 0;
        ImageButton newButton;
        ImageButton favoriteButton;
        /**
         * Tab selector shared with the outer fragment: 1 selects the full news list and 2 the
         * favorites list. Code outside the tab handlers reads it only after checking that
         * favorites are enabled, because tabs stays null otherwise.
         */
        int mode = 1;

        public NewsTabs(Context context) {
            super(context);
        }

        /**
         * Creates both tab buttons and returns this strip, aligned to the parent top, for the
         * caller to add to a RelativeLayout. A tab shows its selected image while disabled, so the
         * current tab is the one that cannot be clicked again.
         */
        public LinearLayout build() {
            Bitmap baseNewIconImage = BitmapFactory.decodeResource(resources, R.drawable.news_tab_new_selected);
            if (mainActivity.getScaleRatio() != 1.0f) {
                float width = baseNewIconImage.getWidth() * mainActivity.getScaleRatio();
                float height = baseNewIconImage.getHeight() * mainActivity.getScaleRatio();
                baseNewIconImage = BitmapUtils.scaleBitmap(baseNewIconImage, width, height);
            }
            // ニュースタブの高さ
            tabHeight = (float) (baseNewIconImage.getHeight() - (mainActivity.getScreenWidth() / 2) * 0.06);
            // 全ニュースタブ
            newButton = new ImageButton(getActivity());
            // The drawables are looked up by name in the activity's package; the decoded bitmaps
            // above supply only the sizes.
            int newSelectedId = getResources().getIdentifier("news_tab_new_selected", "drawable", getActivity().getPackageName());
            int newId = getResources().getIdentifier("news_tab_new", "drawable", getActivity().getPackageName());
            Drawable disabledDrawable = resources.getDrawable(newSelectedId);
            Drawable enabledDrawable = resources.getDrawable(newId);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
            // The negated attribute matches the disabled state, so the selected image appears
            // while the button is disabled.
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                newButton.setBackgroundDrawable(stateListDrawable);
            } else {
                newButton.setBackground(stateListDrawable);
            }
            // Sized to the scaled bitmap so the tab keeps the same pixel size as the other scaled
            // images on screen.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(baseNewIconImage.getWidth(), baseNewIconImage.getHeight());
            newButton.setLayoutParams(layoutParams);
            // Starts with the all-news tab selected, matching the initial mode of 1.
            newButton.setEnabled(false);
            // Switching tabs resets to the first page, because the old page index may be past the
            // end of the other list.
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoriteButton.setEnabled(true);
                    newButton.setEnabled(false);
                    mode = 1;

                    // Reached through a helper because this code runs in an anonymous listener
                    // inside the inner class.
                    NewsFragment2 fragment = outerFragment();
                    fragment.page = 0;
                    fragment.renderPage();
                    updateControls();

                }
            });
            addView(newButton);

            // お気に入りタブ
            Bitmap baseFavoIconImage = BitmapFactory.decodeResource(resources, R.drawable.news_tab_favo);
            if (mainActivity.getScaleRatio() != 1.0f) {
                float width = baseFavoIconImage.getWidth() * mainActivity.getScaleRatio();
                float height = baseFavoIconImage.getHeight() * mainActivity.getScaleRatio();
                baseFavoIconImage = BitmapUtils.scaleBitmap(baseFavoIconImage, width, height);
            }

            // Built the same way as the all-news tab, but it starts enabled and therefore
            // unselected.
            favoriteButton = new ImageButton(getActivity());
            int favoSelectedId = getResources().getIdentifier("news_tab_favo_selected", "drawable", getActivity().getPackageName());
            int favoId = getResources().getIdentifier("news_tab_favo", "drawable", getActivity().getPackageName());
            Drawable disabledDrawable_1 = resources.getDrawable(favoSelectedId);
            Drawable enabledDrawable_1 = resources.getDrawable(favoId);
            StateListDrawable stateListDrawable_1 = new StateListDrawable();
            stateListDrawable_1.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable_1);
            stateListDrawable_1.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable_1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                favoriteButton.setBackgroundDrawable(stateListDrawable_1);
            } else {
                favoriteButton.setBackground(stateListDrawable_1);
            }
            LinearLayout.LayoutParams layoutParams_1 = new LinearLayout.LayoutParams(baseFavoIconImage.getWidth(), baseFavoIconImage.getHeight());
            favoriteButton.setLayoutParams(layoutParams_1);
            // Mirror of the all-news handler; mode 2 makes every later list lookup use the
            // favorites list.
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoriteButton.setEnabled(false);
                    newButton.setEnabled(true);
                    mode = 2;

                    NewsFragment2 fragment = outerFragment();
                    fragment.page = 0;
                    fragment.renderPage();
                    updateControls();

                }
            });
            addView(favoriteButton);
            RelativeLayout.LayoutParams layoutParams_2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams_2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            setLayoutParams(layoutParams_2);
            return this;
        }

        private NewsFragment2 outerFragment() {
            return NewsFragment2.this;
        }
    }

    /**
     * Moves back one page but never below page 0, then redraws even when the page did not change.
     */
    private void prevPage() {
        if (page > 0) {
            page -= 1;
        }

        renderPage();
        updateControls();
    }

    /**
     * Advances only if at least one item exists past the current page. Example: on page 0 with 9
     * items, start is 1 and 1 + 8 <= 9, so page becomes 1. With exactly 8 items it returns and
     * does nothing.
     */
    private void nextPage() {
        int start = (page * TABLE_COUNT_PER_PAGE) + 1;
        int selectedCate = (RootActivityImpl.newsData.getNewsList()).size();
        // The item count comes from the favorites list only when favorites are enabled and the
        // favorites tab is selected; this same choice is repeated in updateControls, renderPage
        // and the row builders.
        if (RootActivityImpl.appConfig.isNewsFavoriteEnabled() && tabs.mode == 2) {
            selectedCate = (RootActivityImpl.newsData.getFavoriteNewsList()).size();
        }
        if (!(start + TABLE_COUNT_PER_PAGE <= selectedCate)) {
            return;
        }
        if (start < selectedCate) {
            page += 1;
        }
        renderPage();
        updateControls();
    }

    /**
     * Writes the status line and enables or disables the two paging buttons for the current page
     * and list. It needs statusText, prevButton and nextButton, so it can run only after
     * buildViews.
     */
    private void updateControls() {
        int start = (page * TABLE_COUNT_PER_PAGE) + 1;
        int end = (page * TABLE_COUNT_PER_PAGE) + TABLE_COUNT_PER_PAGE;

        int selectedCate = (RootActivityImpl.newsData.getNewsList()).size();
        if (RootActivityImpl.appConfig.isNewsFavoriteEnabled() && tabs.mode == 2) {
            selectedCate = (RootActivityImpl.newsData.getFavoriteNewsList()).size();
        }
        // Clamps the range to the list. Example: page 2 of a 20-item list gives start 17 and end
        // 24, which becomes 20.
        if (end > selectedCate) {
            end = selectedCate;
        }
        // With an empty list, end becomes 0 and start is pulled down to 0, so the status shows 0
        // to 0 of 0 instead of 1 to 0.
        if (start > end) {
            start = end;
        }
        String mark_before = resources.getString(R.string.table_unit_before);
        String mark_after = resources.getString(R.string.table_unit_after);

        // Builds the 1-based range, the two escaped separator characters and the total wrapped in
        // the table_unit_before and table_unit_after strings, for example 9, separator, 12, then
        // the total 12 for page 1 of a 12-item list.
        String status = String.valueOf(start) + "\uff5e" + String.valueOf(end) + "\uff08" + mark_before + String.valueOf(selectedCate) + mark_after + "\uff09";
        statusText.setText(status);
        int iconResId = 0;
        // The back button is enabled only off the first page, and its icon is decoded and scaled
        // again on each call to match that state.
        if (page == 0) {
            iconResId = R.drawable.news_controll_back_disabled;
            prevButton.setEnabled(false);
        } else {
            iconResId = R.drawable.news_controll_back;
            prevButton.setEnabled(true);
        }
        Bitmap backIcon = BitmapFactory.decodeResource(resources, iconResId);
        if (mainActivity.getScaleRatio() != 1.0f) {
            float width = backIcon.getWidth() * mainActivity.getScaleRatio();
            float height = backIcon.getHeight() * mainActivity.getScaleRatio();
            backIcon = BitmapUtils.scaleBitmap(backIcon, width, height);
        }
        prevButton.setImageBitmap(backIcon);
        // Next is disabled once the page reaches the last item, which also covers an empty list
        // where end and total are both 0.
        if (end == selectedCate) {
            iconResId = R.drawable.news_controll_next_disabled;
            nextButton.setEnabled(false);
        } else {
            iconResId = R.drawable.news_controll_next;
            nextButton.setEnabled(true);
        }
        Bitmap nextIcon = BitmapFactory.decodeResource(resources, iconResId);
        if (mainActivity.getScaleRatio() != 1.0f) {
            float width = nextIcon.getWidth() * mainActivity.getScaleRatio();
            float height = nextIcon.getHeight() * mainActivity.getScaleRatio();
            nextIcon = BitmapUtils.scaleBitmap(nextIcon, width, height);
        }
        nextButton.setImageBitmap(nextIcon);
    }

    /**
     * Replaces the table's rows with one row per item on the current page of the selected list.
     * List positions are 0-based, while start and end here are 1-based.
     */
    private void renderPage() {
        newsTable.removeAllViews();
        // Asks for a garbage collection after the previous page's rows and their bitmaps have been
        // removed.
        System.gc();

        int start = (page * TABLE_COUNT_PER_PAGE) + 1;
        int end = (page * TABLE_COUNT_PER_PAGE) + TABLE_COUNT_PER_PAGE;

        int selectedCate = (RootActivityImpl.newsData.getNewsList()).size();
        if (RootActivityImpl.appConfig.isNewsFavoriteEnabled() && tabs.mode == 2) {
            selectedCate = (RootActivityImpl.newsData.getFavoriteNewsList()).size();
        }


        if (end > selectedCate) {
            end = selectedCate;
        }
        if (start > end) {
            start = end;
        }
        // 表示する行数（データ無しなら0）
        int count = end - start;
        // Turns the 1-based range into a row count: 9..12 gives 3 + 1 = 4 rows, a single item 9..9
        // gives 1, and an empty list (start 0) gives 0.
        if (end == start && start != 0) {
            count = 1;
        } else if (start != 0) {
            count++;
        }
        // One past the last 0-based index. Example: page 1 with 4 rows gives 4 + 8 = 12, so the
        // loop runs for indexes 8 to 11.
        int last = count + (page * TABLE_COUNT_PER_PAGE);

        for (int index = start - 1; index < last; ++index) {
            // For an empty list the loop starts at -1 and last is 0, so this guard is what keeps
            // it from adding a row.
            if (index >= 0) {
                NewsItemRow newsItemRow = new NewsItemRow(getActivity());
                TableRow table_row = newsItemRow.bindRow(index);
                TableLayout.LayoutParams layoutParams = createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                newsTable.addView(table_row, layoutParams);
            }
        }
        newsTable.invalidate();
    }

    /**
     * One news table row: a thumbnail on the left and a text column on the right. It listens for
     * its own image load and is its own Runnable for scaling the bitmap off the main thread.
     */
    private class NewsItemRow extends TableRow implements ImageLoader.ImageLoadListener, Runnable {
        ImageView thumbView;
        ImageLoader loader;
        Bitmap image;

        public NewsItemRow(Context context) {
            super(context);
            // Each row has its own loader, so a load result can only reach the row that asked for
            // it.
            loader = new ImageLoader(getActivity());
            loader.setListener(this);
        }

        /**
         * Fills this row from the item at the given 0-based index in the selected list and returns
         * the row. If that item is null it returns the empty row unchanged.
         */
        private TableRow bindRow(int row) {
            NewsData2.NewsItem newsItem = RootActivityImpl.appConfig.isNewsFavoriteEnabled() && tabs.mode == 2 ? (RootActivityImpl.newsData.getFavoriteNewsList()).get(row) : (RootActivityImpl.newsData.getNewsList()).get(row);
            if (newsItem == null) {
                return this;
            }
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            int paddingLeft = (int) (mainActivity.getScreenWidth() * 0.02d);
            thumbView = new ImageView(getActivity());
            thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            float dimenDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
            // The thumbnail cell is a square 28.1% of the screen width; the 100 dp value above is
            // replaced before it is used.
            dimenDip = (int) (mainActivity.getScreenWidth() * 0.281d);

            String setImageId = "";
            ImageLoader loader;

            // Loads only the first image id that is greater than zero, checking ids 1 to 4 in
            // order, and uses that id as the key reported back to onBitmapLoaded.
            if (newsItem.getImageId1() > 0) {
                setImageId = String.valueOf(newsItem.getImageId1());
                loader = this.loader;
                FragmentActivity getActivityFromFragment = getActivity();
                loader.load(getActivityFromFragment, "id=" + setImageId, setImageId);
            } else if (newsItem.getImageId2() > 0) {
                setImageId = String.valueOf(newsItem.getImageId2());
                loader = this.loader;
                FragmentActivity getActivityFromFragment = getActivity();
                loader.load(getActivityFromFragment, "id=" + setImageId, setImageId);
            } else if (newsItem.getImageId3() > 0) {
                setImageId = String.valueOf(newsItem.getImageId3());
                loader = this.loader;
                FragmentActivity getActivityFromFragment = getActivity();
                loader.load(getActivityFromFragment, "id=" + setImageId, setImageId);
            } else if (newsItem.getImageId4() > 0) {
                setImageId = String.valueOf(newsItem.getImageId4());
                loader = this.loader;
                FragmentActivity getActivityFromFragment = getActivity();
                loader.load(getActivityFromFragment, "id=" + setImageId, setImageId);
            } else {
                // With no usable image id, the placeholder image is shown instead and nothing is
                // loaded.
                Bitmap noImage = BitmapFactory.decodeResource(resources, R.drawable.news_list_no_img);
                // The placeholder is forced to the cell size only when a scale ratio other than 1
                // is in use; otherwise it keeps its resource size.
                if (mainActivity.getScaleRatio() != 1.0f) {
                    double noImageWidth = dimenDip;
                    double noImageHeight = dimenDip;
                    noImage = BitmapUtils.scaleBitmap(noImage, noImageWidth, noImageHeight);
                }
                thumbView.setImageBitmap(null);
                thumbView.setImageBitmap(noImage);
            }
            LinearLayout textColumnLayout = createTextColumn(row);
            // The thumbnail and text widths together take 28.1% + 67% of the screen width, with
            // margins of 2% of the screen width or half of it.
            LayoutParams thumbViewLayoutParams = new TableRow.LayoutParams((int) dimenDip, (int) dimenDip);
            thumbViewLayoutParams.setMargins(paddingLeft, paddingLeft, paddingLeft / 2, paddingLeft);
            addView(thumbView, thumbViewLayoutParams);
            LayoutParams textColumnLayoutParams = new TableRow.LayoutParams((int) (mainActivity.getScreenWidth() * 0.67d), ViewGroup.LayoutParams.MATCH_PARENT);
            textColumnLayoutParams.setMargins(paddingLeft / 2, paddingLeft / 2, paddingLeft, paddingLeft / 2);
            addView(textColumnLayout, textColumnLayoutParams);
            // Unread items get the pink background. Others alternate white and gray by absolute
            // list index, and since pages are eight rows long the pattern stays in step across
            // pages.
            setBackgroundResource(!RootActivityImpl.userData.isUnreadNews(newsItem.getId())
                    ? row % 2 == 0 ? R.drawable.news_list_bg_white : R.drawable.news_list_bg_gray
                    : R.drawable.news_list_bg_pink);
            // Date and id are copied into locals so the click listener keeps the values for this
            // row.
            String newsDate = newsItem.getYear() + "/" + newsItem.getMonth() + "/" + newsItem.getDay();
            final String date = newsDate;
            int newsId = newsItem.getId();
            // Opening a row passes its date and id to the detail screen through the event bus,
            // using this fragment's screen name.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("NEWS_DATE", date);
                    bundle.putInt("NEWS_ID", newsId);
                    // The tab mode is sent only when favorites are enabled, because tabs is null
                    // otherwise.
                    if (RootActivityImpl.appConfig.isNewsFavoriteEnabled()) {
                        bundle.putInt("NEWS_CATEGORY", tabs.mode);
                    }
                    eventBus.navigate(screenName, "move_news_detail", bundle);
                }
            });
            return this;
        }

        /**
         * Builds the title, summary and date-with-arrow column for the same list position as
         * bindRow, looking the item up again the same way.
         */
        private LinearLayout createTextColumn(int row) {
            int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            NewsData2.NewsItem newsItem = RootActivityImpl.appConfig.isNewsFavoriteEnabled() && tabs.mode == 2 ? (RootActivityImpl.newsData.getFavoriteNewsList()).get(row) : (RootActivityImpl.newsData.getNewsList()).get(row);
            if (newsItem == null) {
                return this;
            }
            // Spacing and margins here scale with both screen density and the app's scale ratio.
            float density = mainActivity.getDensity() * mainActivity.getScaleRatio();
            LinearLayout textColumnLayout = new LinearLayout(getActivity());
            textColumnLayout.setOrientation(LinearLayout.VERTICAL);
            TextView newsTitleTextView = new TextView(getActivity());
            // The size is truncated to whole units: a ratio of 1.3 gives (int) 15.6 = 15.
            newsTitleTextView.setTextSize((int) (12 * mainActivity.getScaleRatio()));
            newsTitleTextView.setTypeface(null, Typeface.BOLD);
            newsTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            newsTitleTextView.setTextColor(Color.BLACK);
            final TextView titleTextView = newsTitleTextView;
            // Trimming to three lines runs after the first layout, when the view's width is known.
            // The listener removes itself first so it runs only once.
            titleTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BitmapUtils.ellipsizeLines(titleTextView, 3, TextUtils.TruncateAt.END);
                }
            });

            newsTitleTextView.setText(newsItem.getTitle());
            LinearLayout.LayoutParams newsTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginTop = (int) (10 * density);
            newsTitleParams.topMargin = marginTop;
            newsTitleTextView.setLayoutParams(newsTitleParams);
            textColumnLayout.addView(newsTitleTextView);
            newsTitleTextView.invalidate();
            // The summary is held to two lines by both maxLines and the same post-layout trim.
            TextView newsDetailTextView = new TextView(getActivity());
            newsDetailTextView.setTextSize((int) (10 * mainActivity.getScaleRatio()));
            newsDetailTextView.setSingleLine(false);
            newsDetailTextView.setMaxLines(2);
            newsDetailTextView.setEllipsize(TextUtils.TruncateAt.END);
            newsDetailTextView.setTextColor(Color.BLACK);
            newsDetailTextView.setText(newsItem.getSummary());
            final TextView detailTextView = newsDetailTextView;
            detailTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    detailTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BitmapUtils.ellipsizeLines(detailTextView, 2, TextUtils.TruncateAt.END);
                }
            });

            LinearLayout.LayoutParams newsDetailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            newsDetailParams.topMargin = marginTop;
            newsDetailTextView.setLayoutParams(newsDetailParams);
            textColumnLayout.addView(newsDetailTextView);
            newsDetailTextView.invalidate();
            // The date and the arrow share a frame so both can sit at its bottom-right corner.
            FrameLayout dateContainer = new FrameLayout(getActivity());
            LinearLayout.LayoutParams dateContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams((int) (mainActivity.getScreenWidth() * 0.67d), ViewGroup.LayoutParams.MATCH_PARENT);
            dateContainer.setLayoutParams(dateLayoutParams);
            TextView dateTextView = new TextView(getActivity());
            dateTextView.setTextColor(Color.BLACK);
            dateTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            String date = newsItem.getYear() + "/" + newsItem.getMonth() + "/" + newsItem.getDay();
            dateTextView.setText(date);
            FrameLayout.LayoutParams dateTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            dateTextParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            dateTextParams.bottomMargin = (int) ((mainActivity.getScreenWidth() * 0.01d));
            // The date's right margin is 20 density-scaled pixels larger than the arrow's, which
            // uses only the 1% margin, so the date sits further from the right edge.
            dateTextParams.rightMargin = (int) ((20 * density) + (mainActivity.getScreenWidth() * 0.01d));
            dateTextView.setLayoutParams(dateTextParams);
            dateContainer.addView(dateTextView);
            textColumnLayout.addView(dateContainer);
            // The arrow bitmap is scaled like the other icons, and its layout size is set from the
            // scaled bitmap.
            Bitmap arrowIcon = BitmapFactory.decodeResource(resources, R.drawable.news_listarrow);
            if (mainActivity.getScaleRatio() != 1.0f) {
                float width = arrowIcon.getWidth() * mainActivity.getScaleRatio();
                float height = arrowIcon.getHeight() * mainActivity.getScaleRatio();
                arrowIcon = BitmapUtils.scaleBitmap(arrowIcon, width, height);
            }
            ImageView arrowImageView = new ImageView(getActivity());
            arrowImageView.setImageBitmap(null);
            arrowImageView.setImageBitmap(arrowIcon);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrowIcon.getWidth(), arrowIcon.getHeight());
            arrowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // paddingLeft is 10 dp in pixels, and the integer halving drops any remainder.
            arrowParams.bottomMargin = (int) (paddingLeft / 2);
            arrowParams.rightMargin = (int) (mainActivity.getScreenWidth() * 0.01d);
            arrowImageView.setLayoutParams(arrowParams);
            dateContainer.addView(arrowImageView);
            return textColumnLayout;
        }

        /**
         * Handles the loader's result for this row. The special id maintenance is forwarded as a
         * maintenance event instead of being treated as an image.
         */
        @Override /* ImageLoader.ImageLoadListener */
        public void onBitmapLoaded(Bitmap imageBitmap, String imageId) {
            if (imageId.equals("maintenance")) {
                eventBus.send(screenName, "maintenance", null);
                return;
            }
            // A failed or empty load leaves the current thumbnail in place.
            if (imageBitmap == null) {
                return;
            }
            // Results that arrive while the fragment is paused are dropped, and the row keeps
            // whatever it showed before.
            if (paused) {
                return;
            }
            this.image = imageBitmap;
            // Scaling runs on a new thread, and the result is posted back to the main thread from
            // run.
            new Thread(this).start();
        }

        /**
         * Detaches the loader listener, clears the thumbnail view and recycles the held bitmap
         * when the row is finalized.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                loader.setListener(null);
                if (thumbView != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        thumbView.setBackgroundDrawable(null);
                    } else {
                        thumbView.setBackground(null);
                    }
                    thumbView.setImageBitmap(null);
                    thumbView = null;
                }
                if (image != null) {
                    image.recycle();
                    image = null;
                }
            }
        }

        /**
         * Scales the loaded image to fit the square thumbnail cell while keeping its aspect ratio,
         * then hands it to the main thread. Any exception is printed and the thumbnail is left as
         * it was.
         */
        @Override
        public void run() {
            try {
                float dimenDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
                dimenDip = (int) (mainActivity.getScreenWidth() * 0.281d);
                float scaleX = dimenDip / image.getWidth();
                float scaleY = dimenDip / image.getHeight();
                // The smaller factor makes the image fit both sides. Example: a 303 px cell and a
                // 600x400 image give factors 0.505 and 0.7575, so the result is 303x202.
                float scale = Math.min(scaleX, scaleY);
                // A zero factor would produce an empty bitmap, so the image is then kept at its
                // original size.
                if (scale != 0) {
                    image = BitmapUtils.scaleBitmap(image, image.getWidth() * scale, image.getHeight() * scale);
                }
                // View changes must happen on the main thread, so setting the image is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView newsThumbView = thumbView;
                        // thumbView is set to null in finalize, so the view is checked before the
                        // image is set.
                        if (newsThumbView != null) {
                            newsThumbView.setImageBitmap(null);
                            thumbView.setImageBitmap(image);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private TableLayout.LayoutParams createRowParams(int newWrapSize, int oldWrapSize) {
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds the table, footer, paging buttons, status text and mark-all-read button inside
     * contentLayout, then runs updateControls. renderPage depends on newsTable from here, so this
     * must run before it.
     */
    private void buildViews() {
        // タブ => NewsTabs
        // 表示部分（テーブル）
        scrollView = contentLayout.findViewById(R.id.scrollView1);
        // The table is added to this frame inside the layout's scroll view.
        newsFrame = scrollView.findViewById(R.id.news_frame);
        float density = mainActivity.getDensity() * mainActivity.getScaleRatio();
        newsTable = new TableLayout(getActivity());
        int selectedCate = (RootActivityImpl.newsData.getNewsList()).size();
        float tabOffset = 0;
        // Tabs exist only when favorites are enabled, and they are built before the table because
        // their height sets the table's top margin.
        if (RootActivityImpl.appConfig.isNewsFavoriteEnabled()) {
            tabs = new NewsTabs(getActivity());
            tabs.build();
            contentLayout.addView(tabs);
            RelativeLayout.LayoutParams layoutBottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tabOffset = tabs.tabHeight;
        }
        // The footer bitmap height becomes the table's bottom margin, so the last row is not
        // hidden behind the footer and buttons.
        Bitmap baseNewsFooterImage = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);
        if (mainActivity.getScaleRatio() != 1.0f) {
            float footerWidth = baseNewsFooterImage.getWidth() * mainActivity.getScaleRatio();
            float footerHeight = baseNewsFooterImage.getHeight() * mainActivity.getScaleRatio();
            baseNewsFooterImage = BitmapUtils.scaleBitmap(baseNewsFooterImage, (double) footerWidth, (double) footerHeight);
        }

        // The table spans the full screen width and sits between the tabs and the footer.
        FrameLayout.LayoutParams newsTableFramelayoutParams = new FrameLayout.LayoutParams((int) mainActivity.getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT);

        newsTableFramelayoutParams.topMargin = (int) tabOffset;
        newsTableFramelayoutParams.bottomMargin = baseNewsFooterImage.getHeight();
        newsTable.setLayoutParams(newsTableFramelayoutParams);
        newsFrame.addView(newsTable);

        ImageView newsFooter = new ImageView(getActivity());
        newsFooter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        newsFooter.setImageBitmap(baseNewsFooterImage);
        RelativeLayout.LayoutParams newsFooterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newsFooterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        newsFooter.setLayoutParams(newsFooterParams);
        contentLayout.addView(newsFooter);

        // 戻るボタン
        Bitmap backIconImage = BitmapFactory.decodeResource(resources, R.drawable.news_controll_back);
        if (mainActivity.getScaleRatio() != 1.0f) {
            float backImageWidth = backIconImage.getWidth() * mainActivity.getScaleRatio();
            float backImageHeight = backIconImage.getHeight() * mainActivity.getScaleRatio();
            backIconImage = BitmapUtils.scaleBitmap(backIconImage, (double) backImageWidth, (double) backImageHeight);
        }

        // The paging buttons have no background, so only their bitmaps show. updateControls
        // replaces each bitmap with the matching enabled or disabled icon.
        prevButton = new ImageButton(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            prevButton.setBackgroundDrawable(null);
        } else {
            prevButton.setBackground(null);
        }
        prevButton.setImageBitmap(backIconImage);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });
        RelativeLayout.LayoutParams prevButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prevButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Back sits bottom-left, inset 100 density-scaled pixels. Next mirrors it on the right.
        prevButtonParams.setMargins((int) (100 * density), 0, 0, 0);
        prevButton.setLayoutParams(prevButtonParams);

        contentLayout.addView(prevButton);
        // ステータステキスト（n-n（n件中））
        statusText = new TextView(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            statusText.setBackgroundDrawable(null);
        } else {
            statusText.setBackground(null);
        }
        statusText.setTextColor(Color.BLACK);
        // The status text spans the full width and sits 37 density-scaled pixels above the bottom,
        // between the two paging buttons.
        statusText.setTextSize((int) (15 * mainActivity.getScaleRatio()));
        statusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        statusText.setText("text");
        RelativeLayout.LayoutParams statusTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        statusTextParams.setMargins(0, 0, 0, (int) (37 * density));
        statusText.setLayoutParams(statusTextParams);
        contentLayout.addView(statusText);
        Bitmap nextDisabledBaseImage = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
        if (mainActivity.getScaleRatio() != 1.0f) {
            float nextDisabledWidth = nextDisabledBaseImage.getWidth() * mainActivity.getScaleRatio();
            float nextDisabledHeight = nextDisabledBaseImage.getHeight() * mainActivity.getScaleRatio();
            nextDisabledBaseImage = BitmapUtils.scaleBitmap(nextDisabledBaseImage, (double) nextDisabledWidth, (double) nextDisabledHeight);
        }
        nextButton = new ImageButton(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            nextButton.setBackgroundDrawable(null);
        } else {
            nextButton.setBackground(null);
        }
        // Next starts with its disabled image; updateControls sets the real state before the first
        // frame.
        nextButton.setImageBitmap(nextDisabledBaseImage);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });
        RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButtonParams.setMargins(0, 0, (int) (100 * density), 0);
        nextButton.setLayoutParams(nextButtonParams);
        contentLayout.addView(nextButton);
        Bitmap mark_baseReadAllImage = BitmapFactory.decodeResource(resources, R.drawable.news_btn_read);
        if (mainActivity.getScaleRatio() != 1.0f) {
            float mark_width = mark_baseReadAllImage.getWidth() * mainActivity.getScaleRatio();
            float mark_height = mark_baseReadAllImage.getHeight() * mainActivity.getScaleRatio();
            mark_baseReadAllImage = BitmapUtils.scaleBitmap(mark_baseReadAllImage, (double) mark_width, (double) mark_height);
        }
        readAllButton = new ImageButton(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            readAllButton.setBackgroundDrawable(null);
        } else {
            readAllButton.setBackground(null);
        }
        readAllButton.setImageBitmap(mark_baseReadAllImage);
        // Mark-all-read is enabled only when the user has at least one unread news item.
        if (RootActivityImpl.userData.unreadNewsList.size() <= 0) {
            readAllButton.setEnabled(false);
        } else {
            readAllButton.setEnabled(true);
        }
        readAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation in a dialog two-thirds of the screen wide that cannot be
                // cancelled, so the user must press yes or no.
                final Dialog dialog = new Dialog(getContext());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog_read_all_news, null);
                dialog.setContentView(dialogView);

                // Example: a 1080 px screen gives a 720 px wide dialog.
                int dialogWidth = (int) (mainActivity.getScreenWidth() * 2) / 3;
                dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCancelable(false);
                Button yesButton = (Button) dialogView.findViewById(R.id.btn_dialog_yes);
                // One toast view is inflated per dialog and filled with the yes or no text when a
                // button is pressed.
                final View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast_read_all_news,null);
                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Clears the unread list before redrawing, so the rows lose their pink
                        // unread backgrounds.
                        RootActivityImpl.userData.unreadNewsList.clear();

                        renderPage();
                        mainActivity.headerBar.setBadgeCount(0);
                        String userId = RootActivityImpl.userData.getUserId();
                        // Sends the empty unread list and the current add count to the server
                        // through the activity's API request.
                        String params = "id=" + userId + "&UNREAD_NEWS_LIST=" + "&UNREAD_NEWS_ADDNUM=" + RootActivityImpl.userData.unreadNewsAddNum;
                        mainActivity.requestApi("UPDATE_UNREAD_NEWS_START", params);
                        readAllButton.setEnabled(false);


                        TextView tv_title_cp = (TextView) toastView.findViewById(R.id.tv_title_toast);
                        tv_title_cp.setText(getResources().getString(R.string.title_button_yes));
                        TextView tv_message_cp = (TextView) toastView.findViewById(R.id.tv_message_toast);
                        tv_message_cp.setText(getResources().getString(R.string.message_button_yes));
                        Toast toast = new Toast(getContext());
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

                Button noButton = (Button) dialogView.findViewById(R.id.btn_dialog_no);
                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        TextView tv_title_cp = (TextView) toastView.findViewById(R.id.tv_title_toast);
                        tv_title_cp.setText(getResources().getString(R.string.title_button_no));
                        TextView tv_message_cp = (TextView) toastView.findViewById(R.id.tv_message_toast);
                        tv_message_cp.setText(getResources().getString(R.string.message_button_no));
                        Toast toast = new Toast(getContext());
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

                dialog.show();
            }
        });


        RelativeLayout.LayoutParams mark_readAllParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mark_readAllParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mark_readAllParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        readAllButton.setLayoutParams(mark_readAllParams);
        contentLayout.addView(readAllButton);
        // Needs the status text and both paging buttons, which exist only from this point.
        updateControls();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Host activity, kept from onCreate and used for screen size, scale ratio, header, menu and
     * API calls.
     */
    RootActivityImpl mainActivity;
    /**
     * Root layout, kept across onCreateView calls and cleared in onDestroy so the next
     * onCreateView builds it again.
     */
    RelativeLayout contentLayout;
    Resources resources;
    TableLayout newsTable;
    TextView statusText;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton readAllButton;
    FrameLayout newsFrame;
    ScrollView scrollView;
    /**
     * Null when favorites are disabled in the app config.
     */
    NewsTabs tabs;
    private final int noneIndex = NONE_ROW;
    private final int noneCount = NONE_IMG;
    /**
     * Zero-based page index into the selected list, used by the tabs, paging buttons, renderPage
     * and updateControls.
     */
    int page;
    /**
     * Set between onPause and onStart or onResume; while true, thumbnails that finish loading are
     * dropped.
     */
    boolean paused = false;
    /**
     * Sets the screen name used for navigation and events and turns on the loading indicator,
     * which the loader thread turns off.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.screenName = "NewsFragment";
        this.mainActivity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.mainActivity.setLoading(true);
    }

    /**
     * Returns the existing layout after detaching it from any previous parent, so a view can have
     * only one parent. Otherwise it inflates the layout and starts the loader thread that fills
     * it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.contentLayout != null) {
            ViewParent parent = this.contentLayout.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.contentLayout);
            }
            return this.contentLayout;
        }
        if (this.contentLayout == null) {
            this.contentLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
            this.contentLayout.setBackgroundColor(Color.WHITE);
            Thread loadThread = new Thread(this);
            loadThread.start();
        }
        return this.contentLayout;
    }

    public void onDestroy() {
        if (this.contentLayout != null) {
            this.contentLayout.removeAllViews();
            this.contentLayout = null;
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    /**
     * Refreshes the host screen and sets the header and menu modes for this screen. The menu mode
     * is 2 in compact mode and 4 otherwise.
     */
    public void onResume() {
        super.onResume();
        this.paused = false;
        if (this.mainActivity != null) {
            this.mainActivity.refreshScreen();
            if (this.mainActivity.compactMode) {
                this.mainActivity.menuMode = 2;
            } else {
                this.mainActivity.menuMode = 4;
            }
            if (this.mainActivity.headerBar != null) {
                this.mainActivity.headerBar.setBadgeCount(0);
                this.mainActivity.headerBar.setLeftButtonMode(0);
                this.mainActivity.headerBar.setCenterMode(2);
                this.mainActivity.headerBar.setRightButtonMode(2);
            }
            if (this.mainActivity.sideMenu != null) {
                this.mainActivity.setSideMenuVisible(false);
            }
            // Redraws only when rows already exist, so unread backgrounds reflect the current
            // data. The first draw comes from the loader thread instead.
            if (this.newsTable != null  && this.newsTable.getChildCount() != 0) {
                renderPage();
            }

        }
    }

    public void onStart() {
        super.onStart();
        this.paused = false;
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Waits 400 ms, then posts the first build and render to the main thread. Each path clears the
     * loading indicator, including the one taken when the layout was destroyed or the fragment
     * lost its activity during the wait.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400L);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (contentLayout == null || getActivity() == null) {
                        mainActivity.setLoading(false);
                        return;
                    }
                    // buildViews must come first, because renderPage uses the table it creates.
                    buildViews();
                    renderPage();
                    mainActivity.setLoading(false);
                    mainActivity.sendScreenView(getActivity().getString(R.string.ga_news));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
