/*
 * Shows the activity's menu categories as a paged table of ten rows, each with a thumbnail, a bold
 * name clipped to two lines and an arrow, under a range label, prev and next buttons and a footer
 * image at the bottom. onCreateView inflates the root view once and starts a worker thread that
 * waits 400 ms and then builds the table and controls on the main thread; later view recreations
 * return the same root view. The page field drives refreshTable, which rebuilds the rows for the
 * current page, and updateControls, which rewrites the label and enables or disables each button;
 * every page change calls both in that order. Each row loads its own thumbnail through an
 * ImageLoader, scales it on a background thread, sets it from the main looper and drops results
 * that arrive while paused is set. Tapping a row records an analytics event and asks the tracker
 * to move on with the category index and name.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.base.BaseFragment;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * 
 * メニューカテゴリの一覧を10件ずつページ送りで表示する画面
 *
 */
public class CategoryListFragment extends BaseFragment  implements Runnable{
	/**
	 * Inflated once in onCreateView and kept across view recreations; onDestroy nulls it, which
	 * makes a build still pending in run() return early.
	 */
	RelativeLayout rootView;
	/**
	 * Created in buildLayout and then recreated there, so updateControls works on whichever
	 * instances are current when it is called.
	 */
	ImageButton prevButton;
	ImageButton nextButton;
	FrameLayout scrollFrame;
	TextView pageLabel;
	/**
	 * Holds only the rows of the current page; refreshTable empties and refills it.
	 */
	TableLayout table;

    Resources resources;
    private final int emptyId = -1;
    private final int unsetId = -1;
	/**
	 * Zero-based page of ten rows: indexes page*10 up to page*10+9, clamped to the item count.
	 */
	int page = 0;
	/**
	 * Set to the tapped row's index just before the move request, then read back when filling its
	 * bundle.
	 */
	int categoryId = 0;
	/**
	 * Cast from the host in onCreate, so the host must be a RootActivityImpl; menu data, display
	 * width and scale rates all come from it.
	 */
	private RootActivityImpl activity = null;

	/**
	 * 
	 * カテゴリ一覧の1行
	 * 
	 *
	 */

	public class CategoryRow extends TableRow
	implements ImageLoader.ImageLoadListener, Runnable{
		ImageLoader loader;
		Bitmap image;
		ImageView thumb;
		/**
		 * Each row owns its ImageLoader and registers itself as listener, so a loaded bitmap comes
		 * back to this row's thumb.
		 */
		public CategoryRow(Context context){
			super(context);
			loader = new ImageLoader(getActivity());
			loader.setListener(this);
		}


		private TableRow buildRow(final int categoryIndex){

            final int thumbPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			thumb = new ImageView(getActivity());
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
            // Thumbnail side as 17% of the display width, e.g. 1080 px gives 183 px; the name
            // column below uses 67%, i.e. 723 px.
            int thumbWidth = (int)(activity.getDisplayWidth() * 0.17);
            Bitmap tmpBmp = null;
            // A positive image id is fetched asynchronously and arrives in onBitmapLoaded.
            // Otherwise the bundled placeholder is shown, resized to the thumbnail square only
            // when the scale rate is not 1.
            if(activity.menuCategories.getImageIds().get(categoryIndex) > 0 ) {
                String categoryId = String.valueOf(activity.menuCategories.getImageIds().get(categoryIndex));
                loader.load(getActivity(), "id=" + categoryId, categoryId);
            } else {
                tmpBmp = BitmapFactory.decodeResource(resources, R.drawable.news_list_no_img);

                if (activity.getScaleRate() != 1) {
                    Double imageWidth = Double.valueOf(thumbWidth);
                    Double imageHeight = Double.valueOf(thumbWidth);
                    tmpBmp = BitmapUtils.resize(tmpBmp, imageWidth, imageHeight);
                }
                thumb.setImageBitmap(tmpBmp);
            }
            LinearLayout nameFrame = buildLabelLayout(categoryIndex);
			// Thumbnail cell is a thumbWidth square with 10 dp margins, halved on the right so the
			// name column sits closer.
			LayoutParams rowSettings = new LayoutParams(thumbWidth, thumbWidth);
            rowSettings.setMargins(thumbPadding, thumbPadding, thumbPadding / 2, thumbPadding);
            addView(thumb, rowSettings);

            rowSettings = new LayoutParams((int)(activity.getDisplayWidth() * 0.67), LayoutParams.WRAP_CONTENT);
            rowSettings.setMargins(thumbPadding / 2, thumbPadding / 2, 0, thumbPadding / 2);
            addView(nameFrame, rowSettings);

            // The disabled next arrow doubles as the row chevron; its cell is sized from the
            // bitmap after scaling, so the arrow is not stretched.
            Bitmap arrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
            if(activity.getScaleRate() != 1){
                arrowBitmap = BitmapUtils.resize(arrowBitmap,
                        Double.valueOf(arrowBitmap.getWidth() * activity.getScaleRate()),
                        Double.valueOf(arrowBitmap.getHeight() * activity.getScaleRate()));
            }
            ImageView arrowImage = new ImageView(getActivity());
            arrowImage.setImageBitmap(arrowBitmap);
            rowSettings = new LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight());
            rowSettings.rightMargin = (int)(activity.getDisplayWidth() * 0.01);
            rowSettings.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            addView(arrowImage, rowSettings);

            setBackground(getResources().getDrawable(R.drawable.bg_category_row));
            // The bundle carries the index in the whole list, not within the page: the third row
            // of page 2 sends 22.
            this.setOnClickListener(new OnClickListener(){
                @Override

                public void onClick(View v) {
                    activity.trackEvent(getActivity().getString(R.string.ga_menu),
                            getActivity().getString(R.string.ga_menu_category_act),
                            getActivity().getString(R.string.ga_menu_category));
                    // Writes the fragment field, since the String categoryId of the image branch
                    // is out of scope here.
                    categoryId = categoryIndex;
                    Bundle params = new Bundle();
                    params.putInt("CATEGORY_ID", categoryId);
                    params.putString("CATEGORY_NAME", activity.menuCategories.getName(categoryId));
                    tracker.requestMove(screenName, "move_menu", params);
                }
            });

            return this;
		}


        /**
         * Its parameter is the same list index given to buildRow. Text size is 12 times the scale
         * rate cut to an int, e.g. 1.5 gives 18; the top margin is 40 times base scale times scale
         * rate.
         */
        private LinearLayout buildLabelLayout(int categoryId){
            final String name = activity.menuCategories.getName(categoryId);
            final float defaultSize = activity.getBaseScale() * activity.getScaleRate();

            LinearLayout nameFrame = new LinearLayout(getActivity());
            nameFrame.setOrientation(LinearLayout.VERTICAL);

            final TextView itemName = new TextView(getActivity());
            itemName.setTextSize((int)(12 * Float.valueOf(activity.getScaleRate())));
            itemName.setTypeface(null, Typeface.BOLD);
            itemName.setTextColor(Color.rgb(64, 64, 64));
            // Ellipsizing needs the laid-out width, so it waits for the first global layout and
            // unregisters at once so later layout passes don't trim again.
            ViewTreeObserver vto = itemName.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    itemName.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // レイアウト確定後に2行までで末尾を省略
                    BitmapUtils.ellipsizeLines(itemName, 2, TextUtils.TruncateAt.END);
                }

            });
            itemName.setText(name);
            LinearLayout.LayoutParams itemSetting = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            itemSetting.topMargin=(int)(defaultSize * 40);
            itemName.setLayoutParams(itemSetting);
            nameFrame.addView(itemName);
            itemName.invalidate();

            return nameFrame;
        }

		
		/**
		 * Only a non-null bitmap arriving while not paused is kept and scaled off the main thread
		 * by run(). A "maintenance" message id is passed to the tracker instead, and a null bitmap
		 * or a paused fragment drops the result, leaving that thumb empty.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, String messageId) {
			if(messageId.equals("maintenance")) {
				tracker.notifyEvent(screenName, "maintenance", null);
			} else if(bitmap == null) {

			} else if (paused) {
			} else {	
				image = bitmap;
				Thread thread = new Thread(this);
				thread.start();
			}
		}

		/**
		 * Scales image to fit the thumbnail square keeping its aspect ratio, using the smaller of
		 * the two ratios: a 183 px square and a 400x300 image give 0.4575 and 0.61, so about
		 * 183x137. Smaller images are enlarged the same way. The bitmap is set through the main
		 * looper because views may only be touched there; any exception, such as getActivity()
		 * returning null, is only printed.
		 */
		@Override
		public void run() {
			try{
                int thumbSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
                thumbSize = (int)(activity.getDisplayWidth() * 0.17);
                float widthRate = Math.min(thumbSize / (float)image.getWidth(), thumbSize / (float)image.getHeight());
                if(widthRate != 0) {
                    image = BitmapUtils.resize(image,
                            Double.valueOf((double) (image.getWidth() * widthRate)),
                            Double.valueOf((double) (image.getHeight() * widthRate)));
                }
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(thumb != null){
							thumb.setImageBitmap(image);
						}
					}			
				});
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs when the garbage collector reclaims the row; in the finally block, so even if
		 * super.finalize throws, it detaches the listener, clears the thumb's background and
		 * image, and recycles the bitmap.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			} finally {
                loader.setListener(null);
				if(thumb != null){
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN){
						thumb.setBackgroundDrawable(null);
					}else{
						thumb.setBackground(null);
					}
					thumb.setImageBitmap(null);
					thumb = null;
				}
				if(image != null){
					image.recycle();
					image = null;
				}
			}
		}
	}


	
	/** 一時停止中フラグ */
	boolean paused = false;
	@Override
	public void onPause() {
		super.onPause();
		// Image loads that complete while paused are ignored by the rows; onStart and onResume
		// clear this flag.
		paused = true;
	}

	/**
	 * Runs on the thread started in onCreateView. The 400 ms wait happens off the main thread; the
	 * build is posted to the main looper and skipped if onDestroy has cleared rootView or the
	 * fragment has left its activity. The loading indicator is hidden and the screen tracked only
	 * after the build.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {			
				@Override
				public void run() {
					if (rootView == null || getActivity() == null) {
						return;
					}
					buildLayout();
					activity.showLoading(false);
					
	    			activity.trackScreen(getActivity().getString(R.string.ga_menu));
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns from/to into a zero-based half-open range. Page 2 of 25 items: from 21, to 25, then to
	 * = 25-21+1+20 = 25 and from = 20, so indexes 20 to 24. With no items from becomes -1 and to
	 * 0, and the i < 0 check skips that single pass.
	 */
	private void refreshTable(){
		table.removeAllViews();
		System.gc();
		int from = page * 10 + 1;
		int to   = page * 10 + 10;
    	int max = activity.menuCategories.getItems().size();
		if(to > max) to = max;
		if(from > to) from = to;

		int del= 0;
		if((to == from) && (from != 0)){
			del = 1;
		} else if(from != 0) {
			del = 1;
		}

		to = to - from + del +  page * 10 ;
		from -= 1;
		
		for(int i = from; i < to ; i ++){
			if( i < 0) continue;
			
			// A new row per index, since each holds its own loader, thumb and bitmap.
			CategoryRow row = new CategoryRow( getContext() );
			table.addView(row.buildRow( i ), tableParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		table.invalidate();

	}

	/**
	 * Uses the same from/to clamp as refreshTable. The label reads from～to（unitBefore max
	 * unitAfter） with fullwidth tilde and parentheses, e.g. page 1 of 25 items gives 11～20 and 25;
	 * with no items both ends are 0.
	 */
	private void updateControls(){
		int from = page * 10 + 1;
		int to   = page * 10 + 10;
    	int max = activity.menuCategories.getItems().size();
		if(to > max) to = max;
		if(from > to) from = to;
		
		String unitBefore = resources.getString(R.string.table_unit_before);
		String unitAfter = resources.getString(R.string.table_unit_after);
		pageLabel.setText(String.valueOf(from)+"\uff5e"+String.valueOf(to)+"\uff08"+unitBefore+String.valueOf(max)+unitAfter+"\uff09");
		int arrow = R.drawable.news_controll_back;
		if(page == 0){
			arrow  = R.drawable.news_controll_back_disabled;
			prevButton.setEnabled(false);
		} else {
			prevButton.setEnabled(true);
		}
		
		// Arrow bitmaps are decoded afresh on every call and scaled only when the scale rate is
		// not 1.
		Bitmap prev = BitmapFactory.decodeResource(resources, arrow);
		if(activity.getScaleRate() != Float.valueOf(1)){
			prev = BitmapUtils.resize(prev,
                    Double.valueOf((double) (prev.getWidth() * activity.getScaleRate())),
                    Double.valueOf((double) (prev.getHeight() * activity.getScaleRate())));
		}
		
		prevButton.setImageBitmap(prev);		
		
		arrow = R.drawable.news_controll_next;
		// Disabled once the page ends at the last item, e.g. 20 items on page 1 gives to 20 ==
		// max; with no items 0 == 0 disables it too.
		if(to == max){
			arrow  = R.drawable.news_controll_next_disabled;
			nextButton.setEnabled(false);

		} else {
			nextButton.setEnabled(true);
		}
		Bitmap next = BitmapFactory.decodeResource(resources, arrow);
		if(activity.getScaleRate() != Float.valueOf(1)){
			next = BitmapUtils.resize(next,
                    Double.valueOf((double) (next.getWidth() * activity.getScaleRate())),
                    Double.valueOf((double) (next.getHeight() * activity.getScaleRate())));
		}
		
		nextButton.setImageBitmap(next);		
		

	}
	
	/**
	 * Stays on page 0 at the start but still rebuilds the table and controls.
	 */
	private void goPrevPage(){
		if(page > 0){
			page--;
		}
		refreshTable();
		updateControls();
	}
	private void resetPage(){
		page = 0;
		refreshTable();
		updateControls();
	}
	
	/**
	 * Advances only when page*10+11 <= max, i.e. at least one item lies past this page. With 25
	 * items: page 0 to 1 (11 <= 25), page 1 to 2 (21 <= 25), page 2 stops (31 > 25) and returns
	 * before rebuilding. updateControls disables the button in exactly these stop cases, since to
	 * == max there.
	 */
	private void goNextPage(){
		int from = page * 10 + 1;
    	int max = activity.menuCategories.getItems().size();
		int to   = from + 10;
		if(to > max) {
			return;
		} else if (from < max) {
			page ++;
		}
		refreshTable();
		updateControls();
	}
	
	private TableLayout.LayoutParams tableParams(int width, int height){
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return params;
	}
    /**
     * Runs once on the main thread from run(). The label and buttons are created up front because
     * resetPage calls updateControls before the final controls exist; those are then replaced, and
     * the closing updateControls applies the real label and arrow states to the replacements.
     */
    private void buildLayout() {
        ScrollView sc02 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        scrollFrame = (FrameLayout) sc02.findViewById(R.id.news_frame);
        float defaultSize = activity.getBaseScale() * activity.getScaleRate();

        pageLabel = new TextView(getActivity());
        prevButton = new ImageButton(getActivity());
        nextButton = new ImageButton(getActivity());
        Bitmap fotoerBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);
        if (activity.getScaleRate() != Float.valueOf(1)) {
            fotoerBitmap = BitmapUtils.resize(fotoerBitmap,
                    Double.valueOf((double) (fotoerBitmap.getWidth() * activity.getScaleRate())),
                    Double.valueOf((double) (fotoerBitmap.getHeight() * activity.getScaleRate())));
        }

        FrameLayout.LayoutParams tableSettings = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tableSettings.gravity = Gravity.TOP;
        // Leaves room the height of the scaled footer image after the last row, since the footer
        // is aligned to the bottom of rootView.
        tableSettings.bottomMargin = fotoerBitmap.getHeight();
        table = new TableLayout(getActivity());
        table.setLayoutParams(tableSettings);
        this.resetPage();
        scrollFrame.addView(table);

        ImageView foot = new ImageView(getActivity());
        foot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        foot.setImageBitmap(fotoerBitmap);
        RelativeLayout.LayoutParams setParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        foot.setLayoutParams(setParam);
        rootView.addView(foot);

        Bitmap prevButtonBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_controll_back);
        if (activity.getScaleRate() != Float.valueOf(1)) {
            prevButtonBitmap = BitmapUtils.resize(prevButtonBitmap,
                    Double.valueOf((double) (prevButtonBitmap.getWidth() * activity.getScaleRate())),
                    Double.valueOf((double) (prevButtonBitmap.getHeight() * activity.getScaleRate())));
        }
        prevButton = new ImageButton(getActivity());
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from Jelly Bean on, so older releases clear the default button
        // background through the deprecated setter.
        if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            prevButton.setBackgroundDrawable(null);
        } else {
            prevButton.setBackground(null);
        }
        prevButton.setImageBitmap(prevButtonBitmap);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevPage();

            }
        });
        setParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(setParam);

        rootView.addView(prevButton);

        pageLabel = new TextView(getActivity());
        pageLabel.setBackground(null);
        pageLabel.setTextColor(Color.BLACK);
        pageLabel.setTextSize((int) (15 * Float.valueOf(activity.getScaleRate())));
        pageLabel.setGravity(Gravity.CENTER);
        // Placeholder; the closing updateControls replaces it.
        pageLabel.setText("text");
        setParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The label spans the full width with centered text, raised 30 times base scale times
        // scale rate from the bottom, between the left and right buttons.
        setParam.setMargins(0, 0, 0, (int) (defaultSize * 30));
        pageLabel.setLayoutParams(setParam);

        rootView.addView(pageLabel);

        // Starts with the disabled arrow; updateControls swaps in the enabled one when a further
        // page exists.
        Bitmap nextButtonBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
        if (activity.getScaleRate() != Float.valueOf(1)) {
            nextButtonBitmap = BitmapUtils.resize(nextButtonBitmap,
                    Double.valueOf((double) (nextButtonBitmap.getWidth() * activity.getScaleRate())),
                    Double.valueOf((double) (nextButtonBitmap.getHeight() * activity.getScaleRate())));
        }
        nextButton = new ImageButton(getActivity());

        if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            nextButton.setBackgroundDrawable(null);
        } else {
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(nextButtonBitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });
        setParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(setParam);

        rootView.addView(nextButton);

        updateControls();
    }

    /**
     * Caches the host activity and its resources before any view is built, since every later step
     * reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "MenuCategoryFragment";
        this.activity = (RootActivityImpl)getActivity();
        this.activity.prepareScreen();
        this.resources = getActivity().getResources();
    }


	/**
	 * While rootView is kept, later calls such as a return from the back stack first detach it
	 * from its old parent, because a view with a parent cannot be added to another; page and rows
	 * stay as they were. The first call starts the delayed build thread and returns the bare
	 * inflated layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(rootView != null){
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}else{
			
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			rootView.setBackgroundColor(Color.WHITE);
			Thread thread = new Thread(this);
			thread.start();
		}
		return rootView;
	}
	
	/**
	 * Clearing rootView makes a build still waiting in run() return without touching views.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}
		System.gc();
	}

	/**
	 * Re-applies shared activity state each time the screen returns: prepareScreen, screenMode 2
	 * in news mode and 5 otherwise, navigation buttons 0 on the left and 2 on the right, footer
	 * tab 3; the null checks skip parts the activity lacks.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if(this.activity != null) {
            this.activity.prepareScreen();
            if (this.activity.newsMode) {
				this.activity.screenMode = 2;
			} else {
				this.activity.screenMode = 5;
			}
            NavigationFragment navigation = this.activity.navigationFragment;
            if (navigation != null) {
                navigation.updateLeftButton(0);
                navigation.bindLeftClick(0);
                navigation.updateRightButton(2);
                navigation.bindRightClick(2);
            }
            FooterFragment footer = this.activity.footerFragment;
            if (footer != null) {
                footer.selectTab(3);
                this.activity.updateFooter(false);
            }
        }
		
	}

	/**
	 * Clears paused as well, so row images arriving after a restart are shown again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}
}
