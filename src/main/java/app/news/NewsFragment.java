/*
 * Shows one category's items as a paged table of eight rows per page, with a header, a footer
 * image, previous/next buttons and a range label. onCreate reads the category from the arguments
 * and turns the loading state on. onCreateView inflates the content once and starts a worker
 * thread that waits 400 ms, then posts buildLayout and populateRows to the main thread. The page
 * buttons move the shared page index and call populateRows and updateControls again. Each NewsRow
 * loads its own thumbnail through an ImageLoader, scales it on a separate thread and posts the
 * result back to the main thread.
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

import java.util.ArrayList;

import app.base.BaseFragment;
import app.config.NewsData;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * The Runnable implementation is the delayed builder started from onCreateView; NewsRow is a
 * separate Runnable for thumbnail scaling.
 */
public class NewsFragment extends BaseFragment implements Runnable
{
	/**
	 * ルートアクティビティ
	 */
	RootActivityImpl activity;
	
	/**
	 * リソース
	 */
	Resources resources;
	
	/**
	 * ページごとのコンテンツを表示するテーブル
	 */
	TableLayout table;
	
	/**
	 * コントロール部
	 */
	TextView pageLabel;	
	/**
	 * Created in buildLayout; updateControls later swaps their images and enabled state to match
	 * the current page.
	 */
	ImageButton prevButton;
	ImageButton nextButton;
	
	/**
	 * お知らせアイテムのリスト
	 * 
	 * {@link RootActivityImpl#newsData}
	 * から当該カテゴリのリストを取得し、保持する。
	 * 
	 * @see #buildLayout()
	 */
	ArrayList<NewsData.MenuItem> items;
	
	/**
	 * ポジション未設定状態
	 */
	private final int unsetPosition = -1;
	
	/**
	 * 件数未設定状態
	 */
	private final int unsetCount = -1;
	
	/**
	 * コンテンツ部分
	 */
	RelativeLayout contentView;
	
	/**
	 * 一時停止状態
	 */
	boolean paused = false;
	
	/**
	 * 現在表示中のページ
	 */
	int page = 0;
	
	/**
	 * カテゴリID
	 */
	int categoryId = 0;
	
	/**
	 * カテゴリ名
	 */
	String categoryName = "";
	
	/**
	 * Padding
	 */
	int padding = 0;
	
	/**
	 * ページ番号に対応したコンテンツを構築し、追加する。
	 */
	private void populateRows()
	{
		// Removing the old rows lets the previous page's NewsRow objects become unreachable; their
		// finalize recycles any pending bitmap, and the gc call only requests a collection.
		table.removeAllViews();
		System.gc();
		
		// start and end are 1-based positions on the current page. For example, with 20 items on
		// page 2, start is 17 and end is clamped from 24 to 20.
		int start = page * 8 + 1;
		int end = page * 8 + 8;
		int length = items.size();
		
		if (end > length) end = length;
		// With an empty list, end becomes 0 and start is pulled down to 0. This keeps the count
		// below at zero, so no rows are added.
		if (start > end) start = end;
		
		// diff ends as the exclusive 0-based end index. Page 2 of 20 items: 20-17=3, plus 1 gives
		// 4, plus 16 gives 20, so the loop covers i=16..19. Nine items on page 1 hit the
		// end==start case: diff=1+8=9, so only i=8 is shown.
		int diff = end - start;
		if (end == start && start != 0)
			diff = 1;
		else if (start != 0) diff++;
		
		diff += page * 8;
		
		for (int i = start - 1; i < diff; i++)
		{
			// Only reached when start is 0 for an empty list, where the loop begins at -1.
			if (i < 0) continue;
			NewsRow row = new NewsRow(getActivity());
			// Each item gets a fresh NewsRow; buildRow fills the row and returns it, and the row
			// then starts its own image load.
			table.addView(row.buildRow(i), rowParams(-1, -1));
		}
		
		table.invalidate();
		return;
	}
	
	/**
	 * ページ番号などコントロール部分を更新する。
	 */
	private void updateControls()
	{
		// Uses the same clamping as populateRows, so the label matches the rows shown. Page 0 of
		// 20 items reads 1～8 with the total of 20 wrapped in the unit strings. An empty list reads
		// 0～0.
		int indexStart = page * 8 + 1;
		int indexEnd = page * 8 + 8;
		int indexMax = items.size();	
		if (indexEnd > indexMax) indexEnd = indexMax;
		if (indexStart > indexEnd) indexStart = indexEnd;
		
		String before = resources.getString(R.string.table_unit_before);
		String after = resources.getString(R.string.table_unit_after);
		String text = String.valueOf(indexStart) + "～" +
			String.valueOf(indexEnd) + "（" + before + String.valueOf(indexMax) + after + "）";
		
		pageLabel.setText(text);
		
		int ptn;
		Bitmap src;
		// The previous button is disabled only on the first page. Its bitmap is decoded again on
		// each update and scaled by the activity's scale factor when that factor is not 1.
		if (page == 0)
		{
			ptn = R.drawable.news_controll_back_disabled;
			prevButton.setEnabled(false);
		}
		else
		{
			ptn = R.drawable.news_controll_back;
			prevButton.setEnabled(true);
		}
		
		src = BitmapFactory.decodeResource(resources, ptn);
		if (activity.getScale() != 1)
		{
			src = BitmapUtils.scale(src,
				src.getWidth() * activity.getScale(),
				src.getHeight() * activity.getScale());
		}
		prevButton.setImageBitmap(src);
		
		// The next button is disabled once the last item is on screen. For example, page 1 of 16
		// items has indexEnd 16, which equals indexMax.
		if (indexEnd == indexMax)
		{
			ptn = R.drawable.news_controll_next_disabled;
			nextButton.setEnabled(false);
		}
		else
		{
			ptn = R.drawable.news_controll_next;
			nextButton.setEnabled(true);
		}
		
		src = BitmapFactory.decodeResource(resources, ptn);
		if (activity.getScale() != 1)
		{
			src = BitmapUtils.scale(src,
				src.getWidth() * activity.getScale(),
				src.getHeight() * activity.getScale());
		}
		nextButton.setImageBitmap(src);
		return;
	}
	
	/**
	 * 1ページ前に戻る
	 * {@link #page}が0より大きければデクリメントした後、
	 * {@link #populateRows()}と{@link #updateControls()}を呼ぶ。
	 */
	private void goPrevPage()
	{
		// Clamps at page 0, but still repopulates, so a click on the first page redraws the same
		// rows.
		if (page > 0)
		{
			page--;
		}
		
		populateRows();
		updateControls();
		return;
	}
	
	private TableLayout.LayoutParams rowParams(int width, int height)
	{
		// Both -1 values are MATCH_PARENT, so every row is as wide as the table.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(-1, -1);
		
		return params;
	}
	
	/**
	 * Must run on the main thread and before any populateRows or updateControls call: it creates
	 * the table, loads items and creates the buttons and label those methods use.
	 */
	private void buildLayout()
	{
		ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.scrollView1);
		FrameLayout container = (FrameLayout)scrollView.findViewById(R.id.news_frame);
		
		float density = activity.getDensity() * activity.getScale();
		table = new TableLayout(getActivity());
		// The table's top margin equals the header height, both 10% of the screen height, so the
		// first row starts just below the header.
		int offsetY = (int) ((float)activity.getScreenHeight() * .1);
		
		// ヘッダー部設定
		TextView header = new TextView(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, (int)((float)activity.getScreenHeight() * .1));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		header.setLayoutParams(params);
		header.setPadding(padding, padding, padding / 2, padding);
		header.setTextSize((int)(activity.getScale() * 15));
		header.setTypeface(null, Typeface.BOLD);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener is removed first so the two-line ellipsizing runs once, after the
				// header has real bounds from its first layout.
				ViewTreeObserver vto = header.getViewTreeObserver();
				vto.removeGlobalOnLayoutListener(this);
				
				BitmapUtils.ellipsize(header, 2, TextUtils.TruncateAt.END);
				return;
			}
		});
		header.setBackgroundColor(Color.parseColor("#1C0303"));
		header.setTextColor(Color.WHITE);
		header.setText(categoryName);
		
		contentView.addView(header);
		header.invalidate();
		
		// TablelayoutおよびFrameLayout設定
		items = RootActivityImpl.menuData.getItems(categoryId);
		int length = items.size();
		
		//margin
		Bitmap daubBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);
		if (activity.getScale() != 1)
		{
			daubBitmap = BitmapUtils.scale(daubBitmap,
				daubBitmap.getWidth() * activity.getScale(),
				daubBitmap.getHeight() * activity.getScale());
		}
		
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.TOP;
		frameParams.topMargin = offsetY;
		// The bottom margin equals the footer image's scaled height, so the last row can scroll
		// clear of the footer pinned to the bottom.
		frameParams.bottomMargin = daubBitmap.getHeight();
		
		table.setLayoutParams(frameParams);
		container.addView(table);
		
		ImageView daub = new ImageView(getActivity());
		daub.setScaleType(ImageView.ScaleType.CENTER_CROP);
		daub.setImageBitmap(daubBitmap);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		daub.setLayoutParams(params2);
		
		contentView.addView(daub);
		
		//button
		Bitmap src = BitmapFactory.decodeResource(resources, R.drawable.news_controll_back);
		if (activity.getScale() != 1)
		{
			src = BitmapUtils.scale(src,
				src.getWidth() * activity.getScale(),
				src.getHeight() * activity.getScale());
		}
		
		prevButton = new ImageButton(getActivity());
		// setBackground exists only from Jelly Bean on, so older versions use the deprecated
		// setBackgroundDrawable. The same switch is used for the label, the next button and the
		// thumbnail.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			prevButton.setBackgroundDrawable(null);
		else
			prevButton.setBackground(null);
		prevButton.setImageBitmap(src);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goPrevPage();
				return;
			}
		});
		
		params2 = new RelativeLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(params2);
		
		contentView.addView(prevButton);
		
		pageLabel = new TextView(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			pageLabel.setBackgroundDrawable(null);
		else
			pageLabel.setBackground(null);
		pageLabel.setTextColor(Color.BLACK);
		pageLabel.setTextSize((int)(activity.getScale() * 15));
		pageLabel.setGravity(Gravity.CENTER);
		pageLabel.setText("text");
		
		params2 = new RelativeLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the label 30 density-scaled units above the bottom, between the two buttons.
		params2.setMargins(0, 0, 0, (int)(density * 30));
		pageLabel.setLayoutParams(params2);
		
		contentView.addView(pageLabel);
		
		// Starts with the disabled arrow; updateControls below replaces it once the item count is
		// known.
		src = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
		if (activity.getScale() != 1)
		{
			src = BitmapUtils.scale(src,
				src.getWidth() * activity.getScale(),
				src.getHeight() * activity.getScale());
		}
		
		nextButton = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			nextButton.setBackgroundDrawable(null);
		else
			nextButton.setBackground(null);
		nextButton.setImageBitmap(src);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goNextPage();
				return;
			}
		});
		
		params2 = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(params2);
		
		contentView.addView(nextButton);
		updateControls();
		
		return;
	}
	
	/**
	 * 1ページ進む
	 * 次のページがあれば{@link #page}をインクリメントした後、
	 * {@link #populateRows()}と{@link #updateControls()}を呼ぶ。
	 */
	private void goNextPage()
	{
		// Moves forward only if a full page of eight has been passed. On page 0 with 20 items,
		// 1+8=9 ≤ 20, so page becomes 1. On page 2, 17+8=25 > 20, so the method returns without
		// redrawing. With 17 items on page 1, 9+8=17 ≤ 17, so page 2 shows item 17 alone.
		int indexStart = page * 8 + 1;
		int indexMax = items.size();
		if (indexStart + 8 > indexMax) return;
		
		if (indexStart < indexMax)
			page++;
		
		populateRows();
		updateControls();
		return;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The name passed as the source screen when this fragment navigates or sends events
		// through the callback.
		screenName = "MenuFragment";
		
		activity = (RootActivityImpl) getActivity();
		activity.initialize();
		
		resources = getActivity().getResources();
		// Stays on until the posted block in run finishes building the layout.
		activity.setLoading(true);
		
		// The arguments must be present with CATEGORY_ID and CATEGORY_NAME; a null bundle would
		// throw here.
		Bundle bundle = getArguments();
		categoryId = bundle.getInt("CATEGORY_ID");
		categoryName = bundle.getString("CATEGORY_NAME");
		
		// 10 dp in pixels, used for the header padding.
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			10, getActivity().getResources().getDisplayMetrics());
		
		return;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// A fragment kept across view recreation returns the same content. It is detached from its
		// old parent first, because Android refuses to add a view that already has a parent.
		if (contentView != null)
		{
			ViewGroup parent = (ViewGroup)contentView.getParent();
			if (parent != null)
				parent.removeView(contentView);
			
			return contentView;
		}
		
		// The content is built by the worker thread after a 400 ms delay.
		if (contentView == null)
		{
			contentView = (RelativeLayout)(getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null));
			contentView.setBackgroundColor(Color.WHITE);
			
			new Thread(this).start();
		}
		
		return contentView;
	}
	
	@Override
	public void onDestroy()
	{
		if (items != null)
			items = null;
		
		if (contentView != null)
		{
			// Clearing contentView also makes a still-pending build block in run return early, and
			// it forces the next onCreateView to inflate again.
			contentView.removeAllViews();
			contentView = null;
		}
		
		super.onDestroy();
		return;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Read by NewsRow.onBitmapLoaded to drop thumbnails that arrive while the fragment is
		// paused; onStart clears it again.
		paused = true;
		return;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (activity != null)
		{
			activity.initialize();
			
			// The view state and the toolbar and footer codes are passed to the activity as given;
			// the footer is hidden on this screen.
			if (activity.portrait)
				activity.viewState = 2;
			else
				activity.viewState = 5;
			
			if (activity.toolbar != null)
			{
				activity.toolbar.updateLeftButton(1);
				activity.toolbar.bindLeftClick(1);
				activity.toolbar.updateRightButton(2);
				activity.toolbar.bindRightClick(2);
			}
			if (activity.footer != null)
			{
				activity.footer.selectTab(3);
				activity.setFooterVisible(false);
			}
		}
		
		return;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		paused = false;
		return;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		try
		{
			// The wait runs off the main thread. The UI work is then posted to the main looper,
			// because views may only be touched there.
			Thread.sleep(400);
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment may have been destroyed or detached during the wait; then
					// nothing is built.
					if (contentView == null || getActivity() == null) return;
					buildLayout();
					// Follows buildLayout because it needs the table and items created there.
					populateRows();
					activity.setLoading(false);
					activity.trackScreen(getActivity().getString(R.string.ga_menu));
				}
			});
		}
		catch (Exception e)
		{
			// An interrupted sleep lands here, so no layout is posted.
			e.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * NewsFragmentのコンテンツ部分、各アイテムに対応した行
	 * 
	 * 画像の取得後にスレッドを起動してスケーリング処理を実行し、
	 * スレッドからui threadに描画させる。
	 * 
	 * ImageViewやBitmapなど、自身に属する参照を明示的にnullにすることで、
	 * ガベージコレクションの対象とする。
	 * 
	 * また、その前に画像ローダーへのリスナー解除とBitmapのrecycle()呼び出しも行う。
	 */
	private class NewsRow extends TableRow
		implements ImageLoader.ImageLoadListener, Runnable
	{
		/**
		 * サムネイル画像
		 */
		ImageView thumbView;
		
		/**
		 * 非同期に取得された
		 * 画像の参照を一時的に保持するフィールド
		 */
		Bitmap pendingBitmap;
		
		/**
		 * 非同期画像読み込み
		 */
		ImageLoader imageLoader;
		
		/**
		 * コンストラクタ
		 * 
		 * @param context 行を生成するコンテキスト
		 */
		public NewsRow(Context context)
		{
			super(context);
			// Each row owns its own loader and is its listener, so a callback always belongs to
			// the row that asked.
			imageLoader = new ImageLoader(getActivity());
			imageLoader.setListener(this);
			return;
		}
		
		/**
		 * テーブルの行を構築する
		 * 
		 * @param i 行を構成するアイテムのインデックス
		 * @return 画像とnews概要が表示される行
		 */
		private TableRow buildRow(int i)
		{
			NewsData.MenuItem item = items.get(i);
			
			int generalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, getActivity().getResources().getDisplayMetrics());
			
			thumbView = new ImageView(getActivity());
			thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// 縮小率に従い、画像を描画する。
			float thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, getActivity().getResources().getDisplayMetrics());
			// The 100 dp value is overwritten. The thumbnail box is 28.1% of the screen width, for
			// example 303 px on a 1080 px screen, and run uses the same formula.
			thumbSize = (int)(((float)activity.getScreenWidth() * .281));
			// A positive image id starts an async load, with the query "id=<id>" and the id itself
			// as identity. Otherwise the placeholder is shown at once, resized to the square only
			// when the activity scale is not 1.
			if (item.getImageId() > 0)
			{
				String id = String.valueOf(item.getImageId());
				imageLoader.load(getActivity(), "id=" + id, id);
			}
			else
			{
				Bitmap src = BitmapFactory.decodeResource(resources,
					R.drawable.news_list_no_img);
				
				if (activity.getScale() != 1)
				{
					src = BitmapUtils.scale(src, thumbSize, thumbSize);
				}
				
				thumbView.setImageBitmap(src);
			}
			
			LinearLayout linearlayout = (LinearLayout)buildInfoLayout(i);
			
			// サムネイルイメージの表示設定を行う
			LinearLayout.LayoutParams params = new TableRow.LayoutParams(
				(int)thumbSize, (int)thumbSize);
			
			params.setMargins(generalPadding, generalPadding, generalPadding / 2, generalPadding);
			
			this.addView(thumbView, params);
			params = new TableRow.LayoutParams(
				(int)((float)activity.getScreenWidth() * .53), FrameLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(generalPadding / 2, generalPadding / 2, 0, generalPadding / 2);
			this.addView(linearlayout, params);
			
			// Rows with detail get a trailing arrow and, below, a click handler that navigates
			// with the menu and category ids.
			if (item.hasDetail())
			{
				Bitmap src = BitmapFactory.decodeResource(resources,
					R.drawable.news_controll_next_disabled);
				
				if (activity.getScale() != 1)
				{
					src = BitmapUtils.scale(src,
						src.getWidth() * activity.getScale(),
						src.getHeight() * activity.getScale());
				}
				
				ImageView arrowView = new ImageView(getActivity());
				arrowView.setImageBitmap(src);
				
				params = new TableRow.LayoutParams(src.getWidth(), src.getHeight());
				params.rightMargin = (int)((float)activity.getScreenWidth() * .03);
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				this.addView(arrowView, params);
			}
			
			// Colours alternate by absolute item index. Pages start at multiples of eight, so each
			// page begins with a white row.
			this.setBackgroundResource(i % 2 == 0 ?
				R.drawable.news_list_bg_white : R.drawable.news_list_bg_gray);
			
			if (item.hasDetail())
			{
				int menuId = item.getMenuId();
				this.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Bundle bundle = new Bundle();
						bundle.putInt("MENU_ID", menuId);
						bundle.putInt("CATEGORY_ID", categoryId);
						NewsFragment.this.callback.navigate(NewsFragment.this.screenName, "move_menu_detail", bundle);
						return;
					}
				});
			}
			
			// Returns the row itself, which populateRows adds to the table.
			return this;
		}
		
		/**
		 * Newsの概要を表示するためのレイアウトを構築する。
		 * 
		 * @param i アイテムリストのインデックス
		 * 
		 * @return LinearLayoutの参照
		 * 
		 * @see #buildRow(int)
		 */
		private LinearLayout buildInfoLayout(int i)
		{
			NewsData.MenuItem item = items.get(i);
			
			float density = activity.getDensity() * activity.getScale();
			LinearLayout linearlayout = new LinearLayout(getActivity());
			linearlayout.setOrientation(LinearLayout.VERTICAL);
			
			TextView textView1 = new TextView(getActivity());
			textView1.setTextSize(
				(int)(activity.getScale() * 12));
			
			
			textView1.setTypeface(null, Typeface.BOLD);
			textView1.setTextColor(Color.rgb(64, 64, 64));
			textView1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					ViewTreeObserver vto = textView1.getViewTreeObserver();
					vto.removeGlobalOnLayoutListener(this);
					
					// Cut to three lines once laid out; the subtitle below is cut to two.
					BitmapUtils.ellipsize(textView1, 3, TextUtils.TruncateAt.END);
					return;
				}
			});
			textView1.setText(item.getTitle());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			params.topMargin = (int)(density * 10);
			textView1.setLayoutParams(params);
			linearlayout.addView(textView1);
			textView1.invalidate();
			
			TextView textView2 = new TextView(getActivity());
			textView2.setTextSize(
				(int)(activity.getScale() * 10));
			
			textView2.setTextColor(Color.rgb(93, 93, 93));
			textView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					ViewTreeObserver vto = textView2.getViewTreeObserver();
					vto.removeGlobalOnLayoutListener(this);
					
					BitmapUtils.ellipsize(textView2, 2, TextUtils.TruncateAt.END);
					return;
				}
			});
			textView2.setText(item.getSubtitle());
			params = new LinearLayout.LayoutParams(
				(int)((float)activity.getScreenWidth() * .6), LinearLayout.LayoutParams.WRAP_CONTENT);	
			params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			params.topMargin = (int)(density * 10);
			textView2.setLayoutParams(params);
			linearlayout.addView(textView2);
			
			// Only the first comma-separated number is shown. An empty string splits to a single
			// "" element, which the equals check rejects, so no phone line is added.
			String[] phoneNumbers = item.getPhoneNumbers().split(",");
			if (RootActivityImpl.phoneSettings.isPhoneEnabled()
				&& phoneNumbers.length != 0 && !phoneNumbers[0].equals(""))
			{
				LinearLayout phoneLayout = new LinearLayout(getActivity());
				phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				params2.topMargin = (int)(density * 10);
				phoneLayout.setLayoutParams(params2);
				
				Bitmap src = BitmapFactory.decodeResource(resources, R.drawable.menu_list_tel);
				if (activity.getScale() != 1)
				{
					src = BitmapUtils.scale(src,
						src.getWidth() * activity.getScale(),
						src.getHeight() * activity.getScale());
				}
				
				ImageView phoneImage = new ImageView(getActivity());
				phoneImage.setImageBitmap(src);
				
				params = new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				
				params.topMargin = (int) ((float)activity.getScreenWidth() * .008);
				phoneImage.setLayoutParams(params);
				phoneLayout.addView(phoneImage);
				
				final String phone = phoneNumbers[0];
				
				TextView phoneView = new TextView(getActivity());
				phoneView.setText(" " + phone);
				phoneView.setTextColor(Color.rgb(64, 64, 64));
				phoneLayout.addView(phoneView);
				phoneLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Dials through the activity only when the captured number is non-empty.
						if (!phone.equals(""))
							activity.dial(phone);
						
						return;
					}
				});
				linearlayout.addView(phoneLayout);
			}
			
			return linearlayout;
		}
		
		/*
		 * (non-Javadoc)
		 * @see app.pallet.image.ImageLoader.ImageLoadListener#onBitmapLoaded
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, String identity)
		{
			// The identity "maintenance" is forwarded to the callback as an event instead of being
			// shown as an image.
			if (identity.equals("maintenance"))
			{
				NewsFragment.this.callback.sendEvent(NewsFragment.this.screenName, "maintenance", null);
				return;
			}
			
			if (bitmap == null) return;
			// While paused the bitmap is dropped; the row keeps its current image.
			if (paused) return;
			
			// Stores the bitmap for the scaling thread, which reads pendingBitmap in run.
			pendingBitmap = bitmap;
			new Thread(this).start();
			return;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#finalize()
		 */
		@Override
		protected void finalize() throws Throwable
		{
			try
			{
				// Cleanup sits in finally, so it runs even if the superclass finalizer throws.
				super.finalize();
			}
			finally
			{
				// Unhooks the loader so it no longer calls this row, then releases the thumbnail
				// and recycles the pending bitmap.
				imageLoader.setListener(null);
				if (thumbView != null)
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						thumbView.setBackgroundDrawable(null);
					else
						thumbView.setBackground(null);
					thumbView.setImageBitmap(null);
					thumbView = null;
				}
				
				if (pendingBitmap != null)
				{
					pendingBitmap.recycle();
					pendingBitmap = null;
				}
			}
			
			return;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			try
			{
				float thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					100, getActivity().getResources().getDisplayMetrics());
				thumbSize = (int)((float)activity.getScreenWidth() * .281);
				
				// Fits the bitmap inside the square and keeps its aspect ratio. A 600x400 bitmap
				// in a 303 px box gives min(0.505, 0.7575) = 0.505, so the result is 303x202.
				float scale = Math.min(thumbSize / (float)pendingBitmap.getWidth(),
					(float)thumbSize / (float)pendingBitmap.getHeight());
				
				if (scale != 0.0f)
				{
					pendingBitmap = BitmapUtils.scale(pendingBitmap,
						pendingBitmap.getWidth() * scale, pendingBitmap.getHeight() * scale);
				}
				
				Handler h = new Handler(Looper.getMainLooper());
				// The scaled bitmap is set on the main thread; the null check skips rows whose
				// thumbView has already been cleared.
				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (NewsRow.this.thumbView != null)
							NewsRow.this.thumbView.setImageBitmap(pendingBitmap);
						return;
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return;
		}
	}
}
