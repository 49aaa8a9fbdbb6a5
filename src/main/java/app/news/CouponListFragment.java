/*
 * Shows the coupon issues held in RootActivityImpl.CouponStore as a table paged four rows at a
 * time, with a footer of previous and next buttons and a range label. onCreateView inflates the
 * root layout once and starts a thread that waits 400 ms, then posts buildViews and refreshRows to
 * the main thread and hides the progress indicator. The `page` field is the shared paging state:
 * goNextPage and goPrevPage change it, then call refreshRows to rebuild the rows and
 * updateControls to update the label and buttons. Each row is a CouponItemRow; it resolves the
 * coupon behind an issue, picks an icon and works out a validity text for it.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.base.BaseFragment;
import app.storage.ServerClock;
import app.config.CouponData;
import app.config.CouponData.CouponCategory;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import app.util.LinkTouchMovementMethod;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * The fragment is its own Runnable, so the build thread started in onCreateView runs this class's
 * run method.
 */
public class CouponListFragment extends BaseFragment implements Runnable, LinkTouchMovementMethod.OnLinkClickListener
{
	/**
	 * Zero-based page index. The layout is reused between onCreateView calls, so the index
	 * persists for the life of the fragment.
	 */
	int page = 0;
	RootActivityImpl activity;
	RelativeLayout rootLayout;
	Resources resources;
	TextView pageText;
	TableLayout table; 
	ImageButton prevButton;
	ImageButton nextButton;
	/**
	 * Shared across rows: createRow resets it for each row, so it only holds meaning while that
	 * row is being built.
	 */
	boolean hasBirthCoupon;
	/**
	 * refreshRows compares loop indexes against this value and skips any index that is not above
	 * it.
	 */
	private final int INVALID_INDEX = -1;
	/**
	 * Holds the reference time last used in a days-left calculation; each row that reaches that
	 * branch overwrites it.
	 */
	long serverOffset;

	/**
	 * Fragment生成時、1回のみ呼ばれるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		screenName = "CouponFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// The progress indicator stays visible until the task posted from run hides it after the
		// views are built.
		activity.showProgress(true);
	}

	/**
	 * Fragmentのルートレイアウト作成・表示時毎に呼ばれるメソッド
	 */
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		// 作成済みのレイアウトを再利用
		if (rootLayout != null)
		{
			// A view can have only one parent, so a reused layout still attached to an earlier
			// container is detached before it is returned again.
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null)
			{
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		// A restore with no cached layout also builds a fresh layout and starts the build thread.
		if (rootLayout == null)
		{

			// Runs on first creation, and again after onDestroy has nulled the layout; the views
			// inside are built later by run on the main thread.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news,
					null);
			
			rootLayout.setBackgroundColor(Color.WHITE);// 背景を白
			
			// ビュー構築用のスレッド起動
			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy()
	{
		if (rootLayout != null)
		{
			// Nulling the layout makes the next onCreateView inflate a new one, and makes a
			// still-pending task in run see null and skip building.
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (activity != null)
		{
			// 画面位置
			activity.resetScreen();
			activity.screenPosition = 9;

			if (activity.toolbar != null)
			{
				//タブ非アクティブ化
				activity.toolbar.updateLeftButton(0);
				activity.toolbar.bindLeftClick(0);

				// ボタンON/OFF
				// 閉じるボタン非表示
				activity.toolbar.updateRightButton(2);
				// ページ送りは非表示
				activity.toolbar.bindRightClick(2);
			}

			// ProgressIndicator初期化
			if (activity.progressIndicator != null)
			{
				activity.progressIndicator.clearSelection();
				activity.progressIndicator.selectTab(1);

				// 上部メニュー、閉じるボタン非活性化
				activity.setMenuEnabled(false);
			}

			// 行が追加済みなら再描画
			if  (table!= null)
			{
				// table stays null until the delayed build has run. When rows exist, the current
				// page is rebuilt from CouponStore, so data changed while the screen was away is
				// shown.
				if (table.getChildCount() != 0)
				{
					refreshRows();
				}

			}
		}
	}
	private void buildViews()
	{
		// Called on the main thread from run; the inflated layout must contain scrollView1 and
		// news_frame.
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1); 
		FrameLayout layout = (FrameLayout) scrollView.findViewById(R.id.news_frame);

		table = new TableLayout(getActivity());

		float id = activity.getDensityScale();
		float zoomScale = activity.getZoomScale();
		// The product of density and zoom converts unscaled sizes to pixels, e.g. a 30 margin
		// becomes 30 × 2.0 × 1.5 = 90 px.
		float scale= id * zoomScale;

		int dataLength = RootActivityImpl.CouponStore.getIssues().size();

		// background
		Bitmap footerBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);
		// Bitmaps are rescaled only when the zoom differs from 1; for example, 200×100 at zoom 1.5
		// becomes 300×150.
		if(zoomScale != 1)
			footerBitmap = BitmapUtils.scale(footerBitmap, footerBitmap.getWidth() * activity.getZoomScale() , footerBitmap.getHeight() * activity.getZoomScale());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);

		layoutParams.bottomMargin = footerBitmap.getHeight(); // 下部メニューの高さ分の余白を取る
		table.setLayoutParams(layoutParams);
		layout.addView(table);

		// The footer image is placed at the bottom of rootLayout, over the scroll area; the
		// table's bottom margin keeps the last row from ending up under it.
		ImageView back = new ImageView(getActivity());
		back.setImageBitmap(footerBitmap);
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		back.setLayoutParams(backParams);
		rootLayout.addView(back);

		// prev
		Bitmap prevBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_controll_back);
		if(zoomScale != 1)
			prevBitmap = BitmapUtils.scale(prevBitmap, prevBitmap.getWidth() * activity.getZoomScale() , prevBitmap.getHeight() * activity.getZoomScale());

		// Starts with the enabled back image; updateControls swaps in the disabled image and state
		// while on page 0.
		prevButton = new ImageButton(getActivity());

		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			prevButton.setBackgroundDrawable(null);
		else
			prevButton.setBackground(null);
		prevButton.setImageBitmap(prevBitmap);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goPrevPage();
			}
		});
		RelativeLayout.LayoutParams prevParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		prevParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		prevParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(prevParams);
		rootLayout.addView(prevButton);

		// pageText
		pageText = new TextView(getActivity());
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			pageText.setBackgroundDrawable(null);
		else
			pageText.setBackground(null);
		pageText.setTextColor(Color.BLACK);
		pageText.setTextSize((int)(15 * zoomScale));
		pageText.setGravity(Gravity.CENTER);
		// Placeholder text only; updateControls sets the real range label at the end of
		// buildViews.
		pageText.setText("text");
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		textParams.setMargins(0, 0, 0, (int)(30 * scale));
		pageText.setLayoutParams(textParams);
		rootLayout.addView(pageText);

		// next
		Bitmap nextBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
		if(zoomScale != 1)
			nextBitmap = BitmapUtils.scale(nextBitmap, nextBitmap.getWidth() * activity.getZoomScale() , nextBitmap.getHeight() * activity.getZoomScale());

		// Starts with the disabled next image; updateControls picks the real image and enabled
		// state once it has compared the range with the data size.
		nextButton = new ImageButton(getActivity());
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			nextButton.setBackgroundDrawable(null);
		else
			nextButton.setBackground(null);
		nextButton.setImageBitmap(nextBitmap);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goNextPage();
			}
		});
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(nextParams);
		rootLayout.addView(nextButton);

		// Must come last, because updateControls uses pageText, prevButton and nextButton, which
		// exist only after the steps above.
		updateControls();

	}

	/**
	 * Moves one page forward only if the next page would start at or before the last item. limit
	 * is the one-based first item of the current page.
	 */
	private void goNextPage()
	{
		int viewRows = 4;
		int limit =  1 + viewRows * page;
		int dataLength = RootActivityImpl.CouponStore.getIssues().size();

		// Example with 10 issues: page 0 has limit 1, and 5 is not more than 10, so it advances;
		// page 1 has limit 5 and 9, so it advances; page 2 has limit 9 and 13 exceeds 10, so it
		// returns without redrawing.
		if(limit + viewRows > dataLength)
			return;
		if(limit < dataLength)
		{
			page ++;
		}

		refreshRows();
		updateControls();
	}

	/**
	 * One table row for one coupon issue. Each row owns an ImageLoader whose callbacks come back
	 * to that same row.
	 */
	private class CouponItemRow extends TableRow implements ImageLoader.ImageLoadListener
	{
		ImageView image;
		CouponData.CouponIssue coupon;
		CouponData.Coupon couponInfo = null;
		ImageLoader loader;

		public CouponItemRow(Context context)
		{
			super(context);
			loader = new ImageLoader(getActivity());
			loader.setListener(this);
		}

		/**
		 * Fills this row for issue index `row` and returns it. The issue's own Coupon is used when
		 * present; otherwise it is looked up by id in CouponStore.
		 */
		private TableRow createRow(int row)
		{
			float id = activity.getDensityScale();
			float zoomScale = activity.getZoomScale();

			//coupon一覧からcouponIssueを取り出し
			//couponIssueからcoupon取り出し
			coupon = (CouponData.CouponIssue) RootActivityImpl.CouponStore.getIssues().get(row);
			couponInfo = coupon.getCoupon();

			if(couponInfo == null)
			{
				for(CouponData.Coupon Coupon : RootActivityImpl.CouponStore.getCoupons())
				{
					if ( Coupon.getId() == coupon.getCouponId())
					{
						couponInfo = Coupon;
						break;
					}
				}
				// With no matching coupon, the row is returned with no children; refreshRows still
				// adds it to the table as an empty row.
				if(couponInfo == null)
					return this;

			}

			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());  
			int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());  
			// The icon cell is square at 28.1% of the screen width; for example, 1080 px gives 303
			// px.
			int imageSize =(int)(activity.getScreenWidth()*0.281);// 画像サイズ指定

			FrameLayout imageLayout = new FrameLayout(getActivity());

			image = new ImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int imageId = 0;
			// termFlag true (birthday, stamp, install and introduce issues) takes the validity
			// dates from the issue's base and expiry dates. False takes them from the coupon's
			// expiration period.
			boolean termFlag = false;
			hasBirthCoupon = false;

			//通常クーポン
			if ( couponInfo.getCategory() == CouponCategory.COUPON_NORMAL)
			{
				imageId = R.drawable.coupon_icon_normal;
				termFlag = false;
			}
			//誕生日クーポン
			else if ( couponInfo.getCategory() == CouponCategory.COUPON_BIRTH)
			{
				imageId = R.drawable.coupon_icon_present;
				termFlag = true;
				// The flag is a fragment field that is reset for each row, so only a birthday row
				// enters the birthday block below.
				hasBirthCoupon = true;
			}
			//クーポン景品用
			else if (couponInfo.getCategory() == CouponCategory.COUPON_PROMOTION)
			{
				// Promotion issues show a scratch icon until the issue is scratched, and a product
				// icon after that.
				if(!coupon.isScratched())
				{
					imageId = R.drawable.coupon_icon_scratch;
				}
				else
				{
					imageId = R.drawable.coupon_icon_product;
				}
				termFlag = false;
			}
			//スタンプクーポン
			else if (couponInfo.getCategory() == CouponCategory.COUPON_STAMP)
			{		imageId = R.drawable.coupon_icon_complete;
			termFlag = true;
			}
			//インストールクーポン
			else if(couponInfo.getCategory() == CouponCategory.COUPON_INSTALL)
			{
				imageId = R.drawable.coupon_icon_install;
				termFlag = true;

			}
			//友達紹介クーポン
			else if(couponInfo.getCategory() == CouponCategory.COUPON_INTRODUCE)
			{
				imageId = R.drawable.coupon_listicon_friends;
				termFlag = true;
			}
			Bitmap bitmap = null;
			// imageId stays 0 for a category not listed above, so no bitmap is decoded and the
			// icon is left empty.
			if(imageId != 0)
			{
				Bitmap decodeBitmap = BitmapFactory.decodeResource(resources, imageId);

				if(zoomScale != 1)
					bitmap = BitmapUtils.scale(decodeBitmap, decodeBitmap.getWidth() * activity.getZoomScale() , decodeBitmap.getHeight() * activity.getZoomScale());
				else
					bitmap = decodeBitmap;
				
				image.setImageBitmap(bitmap);
				bitmap.getWidth();
			}
			imageLayout.addView(image);

			// 有効期限有無
			TextView text = new TextView(getActivity());
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			text.setTextColor(Color.parseColor("#686866"));
			String string = "";

			// 0 means "not set" for both values. A non-zero limitStartDate marks the period as
			// already started, and it selects the text below.
			long limitStartDate = 0;
			long limitEndDate = 0;
			//MW現在日時取得・保持
			Date currentDate = coupon.getCurrentTime();

			// Normal case: the period counts as started once the coupon's expiration start is
			// before the issue's current time. The end comes from the expiration end, if there is
			// one.
			if( termFlag ==false)//通常クーポン
			{
				if (couponInfo.getExpirationStart().getTime() < currentDate.getTime())
				{
					limitStartDate = currentDate.getTime();
				}
				// クーポン有効期限終了日取得
				if (couponInfo.getExpirationEnd() != null)
				{
					limitEndDate = couponInfo.getExpirationEnd().getTime();
				}
			}
			else if (termFlag == true && coupon.getExpiryDate() != null)
			{
				// 終了日と比較する開始日時
				long compareStartDate = coupon.getBaseDate().getTime();
				// Term case with an expiry: it counts as started once the base date is before the
				// current time.
				limitEndDate = coupon.getExpiryDate().getTime();
				if (compareStartDate < currentDate.getTime())
				{
					limitStartDate = currentDate.getTime();

				}

				// 貰った誕生日クーポンの場合
				if(hasBirthCoupon == true){
					// For a birthday issue whose expiry is still ahead, the start becomes the
					// first day of the current month at 00:00:00, using the device calendar. The
					// compare date is also switched to the created date for the equality test
					// below.
					Calendar c = Calendar.getInstance();
					compareStartDate = coupon.getCreatedDate().getTime();
					if (coupon.getExpiryDate().getTime() > currentDate.getTime())
					{
						c.set(Calendar.DAY_OF_MONTH, 1);
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						limitStartDate = c.getTime().getTime();

					}
				}
				// クーポン終了日取得
				if (coupon.getExpiryDate() != null)
				{
					limitEndDate = coupon.getExpiryDate().getTime();
					// An end equal to the compare date is treated as having no end, so the row
					// falls through to the "without" text.
					if (compareStartDate == limitEndDate)
					{
						limitEndDate = 0;
					}
				}

			}
			else if (termFlag == true && coupon.getBaseDate().getTime() < currentDate.getTime())
			{
				// A term issue with no expiry counts as started once its base date has passed. Its
				// end stays 0, so the "without" text is shown.
				limitStartDate = currentDate.getTime();
			}

			// 有効期間開始前のクーポン
			if (limitStartDate == 0 )
			{
				// Also reached for a termFlag issue without an end date whose base date has not
				// yet passed.
				string = resources.getString(R.string.coupon_limit_before);
			} 
			// 有効期間終了日のクーポン
			else if (limitEndDate != 0)
			{
				// The remaining days are counted against device time corrected by the gap between
				// ServerClock time and the issue's current time.
				String ka = resources.getString(R.string.term_unit_before);
				String en = resources.getString(R.string.term_unit_after);
				long currentMwTime = coupon.getCurrentTime().getTime();
				long currentCountryTime = ServerClock.getInstance(activity.getApplicationContext()).getCurrentTime();
				long offset = currentCountryTime - currentMwTime;
				Date date = new Date();
				serverOffset = date.getTime() - offset;
				// Integer division truncates. For example, an end 216,000,000 ms after
				// serverOffset is 216,000 s, which is 2.5 days and gives 2. A difference within
				// one day past the end also gives 0.
				int days = (int)((limitEndDate - serverOffset) / 1000 / 86400);
				string = ka + String.valueOf(days) + en;
			}
			// 有効期間終了日、開始日指定のないクーポン
			else
			{
				string = resources.getString(R.string.coupon_limit_without);
			}

			text.setText(string);
			FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			// Overlays the text on the icon at 70% of the icon height, or 64% for introduce
			// issues; a 200 px icon gives a 140 px top margin.
			textLayout.topMargin = (int)(bitmap.getHeight()*0.7);
			if(couponInfo.getCategory() == CouponCategory.COUPON_INTRODUCE)
				textLayout.topMargin = (int)(bitmap.getHeight()*0.64);
			text.setLayoutParams(textLayout);

			imageLayout.addView(text);

			LinearLayout rightLayout = createInfoLayout(row);

			TableRow.LayoutParams imageTableParams = new TableRow.LayoutParams(imageSize,imageSize);// 画像のサイズを指定
			imageTableParams.setMargins(padding, padding, padding / 2, padding);
			addView(imageLayout,imageTableParams);

			// The info column is 64% of the screen width, beside the 28.1% icon cell.
			TableRow.LayoutParams rightTableParams = new TableRow.LayoutParams((int)(activity.getScreenWidth()*0.64), TableRow.LayoutParams.MATCH_PARENT);
			rightTableParams.setMargins(padding / 2, padding / 2, padding, padding / 2);
			addView(rightLayout,rightTableParams);

			//bg
			this.setBackgroundResource((row % 2 == 0) ? R.drawable.news_list_bg_white : R.drawable.news_list_bg_gray);

			// Rows alternate a white and a gray background by even and odd index. A tap sends the
			// issue id under COUPON_ID to analytics.onAction as "move_coupon_detail".
			this.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{				
					Bundle bundle = new Bundle();
					bundle.putInt("COUPON_ID", coupon.getId());
					analytics.onAction(screenName, "move_coupon_detail", bundle);
				}
			});

			return this;
		}

		/**
		 * Builds the right-hand column: the title, the validity dates, and a bottom-right link
		 * text with an arrow.
		 */
		private LinearLayout createInfoLayout(int row)
		{
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());  

			float id = activity.getDensityScale();
			float zoomScale = activity.getZoomScale();
			float scale = id * zoomScale;

			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);

			// title
			Bitmap bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.news_list_bg_white);
			if(zoomScale != 1)
				bgBitmap = BitmapUtils.scale(bgBitmap, bgBitmap.getWidth() * activity.getZoomScale() , bgBitmap.getHeight() * activity.getZoomScale());

			final TextView title = new TextView(getActivity());
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			title.setTypeface(null, Typeface.BOLD);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setTextColor(Color.parseColor("#646464"));
			// Limiting the title to three lines needs the laid-out width, so this waits for the
			// first global layout. The listener removes itself first, so it runs only once.
			title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					title.getViewTreeObserver().removeGlobalOnLayoutListener(this);	
					BitmapUtils.ellipsizeLines(title, 3, TextUtils.TruncateAt.END);
				}
			});
			title.setText(couponInfo.getTitle());

			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleParams.topMargin = (int)(10 * scale);
			layout.addView(title, titleParams);

			title.invalidate();

			// time
			TextView time = new TextView(getActivity());
			time.setTextSize((int)(11 * zoomScale));
			time.setEllipsize(TextUtils.TruncateAt.END);
			time.setTextColor(Color.parseColor("#9b9b9b"));
			time.setMaxLines(2);

			String timeStart = "";
			String timeEnd = "";


			try
			{ 
				String sf = "";

				if(activity != null)
				{
					// 貰った誕生日クーポン、限定クーポン
					if(couponInfo.getCategory() == CouponCategory.COUPON_BIRTH || couponInfo.getCategory() == CouponCategory.COUPON_STAMP ||couponInfo.getCategory() == CouponCategory.COUPON_INSTALL ||couponInfo.getCategory() == CouponCategory.COUPON_INTRODUCE	)
					{
						// The date pattern inserts the localized year, month, day, hour and minute
						// unit strings after each field.
						String y = resources.getString(R.string.date_year);
						String mon = resources.getString(R.string.date_month);
						String d = resources.getString(R.string.date_day);
						String h = resources.getString(R.string.date_hour);
						String min = resources.getString(R.string.date_minute);
						sf = "yyyy" + y + "MM" + mon + "dd" + d + "HH" + h + "mm" + min;
						SimpleDateFormat format = new SimpleDateFormat(sf);

						// Term categories show the issue's base date. The expiry is added only
						// when it exists and differs from the base date.
						timeStart = format.format(coupon.getBaseDate());
						if (coupon.getExpiryDate() != null && coupon.getBaseDate().compareTo(coupon.getExpiryDate()) != 0)
						{
							timeEnd = format.format(coupon.getExpiryDate());
						}
					} else
					{
						String y = resources.getString(R.string.date_year);
						String mon = resources.getString(R.string.date_month);
						String d = resources.getString(R.string.date_day);
						String h = resources.getString(R.string.date_hour);
						String min = resources.getString(R.string.date_minute);
						sf = "yyyy" + y + "MM" + mon + "dd" + d + "HH" + h + "mm" + min;
						SimpleDateFormat format = new SimpleDateFormat(sf);
						// Other categories show the coupon's expiration start, and its end when
						// one is set.
						timeStart = format.format(couponInfo.getExpirationStart());

						if (couponInfo.getExpirationEnd() != null)
						{
							timeEnd = format.format(couponInfo.getExpirationEnd());
						}
					}
				}
			} catch (Exception e)
			{
				// If formatting fails, whatever strings were set so far are kept; empty strings
				// mean no date text is shown.
				e.printStackTrace();
			}


			// Shows two lines (start and end) when an end was formatted, only the start line
			// otherwise, and leaves the view empty when neither was formatted.
			if(! (timeEnd.isEmpty()) && ! (timeEnd.equals("")) )
			{
				time.setText(
						resources.getString(R.string.coupon_limit_start) +
						":" +
						timeStart + "\n" +
						resources.getString(R.string.coupon_limit_end) +
						":" +
						timeEnd
						);
			}
			else if(! (timeStart.isEmpty()) && ! (timeStart.equals("")) )
			{
				String limite_string = resources.getString(R.string.coupon_limit_start);
				time.setText(limite_string + ":" + timeStart);
			}

			// The dates line is 67% of the screen width and uses the same top margin as the title.
			LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams((int)(activity.getScreenWidth() * 0.67), LinearLayout.LayoutParams.WRAP_CONTENT);
			timeParams.topMargin = titleParams.topMargin;
			time.setLayoutParams(timeParams);

			layout.addView(time);

			FrameLayout moveWrap = new FrameLayout(getActivity());

			LinearLayout.LayoutParams moveWrapParams = new LinearLayout.LayoutParams((int)(activity.getScreenWidth()*0.62), LinearLayout.LayoutParams.MATCH_PARENT);
			moveWrap.setLayoutParams(moveWrapParams);
			
			//text
			TextView moveText = new TextView(getActivity());
			moveText.setTextColor(Color.parseColor("#fa3c3e"));
			moveText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			moveText.setText(resources.getString(R.string.coupon_page_move));

			FrameLayout.LayoutParams moveParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			moveParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			moveParams.bottomMargin = (int)(activity.getScreenWidth()*0.01);
			// The right margin adds 20 × scale to the 1% margin used by the arrow, so the text
			// stays to the left of the arrow sharing this corner.
			moveParams.rightMargin = (int)(20 * scale + activity.getScreenWidth()*0.01);
			moveText.setLayoutParams(moveParams);

			moveWrap.addView(moveText);

			layout.addView(moveWrap);

			//arrow
			Bitmap arrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_list_icon_arrow);
			if(zoomScale != 1)
				arrowBitmap = BitmapUtils.scale(arrowBitmap, arrowBitmap.getWidth() * activity.getZoomScale() , arrowBitmap.getHeight() * activity.getZoomScale());
			ImageView arrow = new ImageView(getActivity());
			arrow.setImageBitmap(arrowBitmap);

			// The arrow is sized to its own (possibly zoomed) bitmap and pinned to the
			// bottom-right of moveWrap.
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight());
			arrowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			arrowParams.bottomMargin = padding / 2;
			arrowParams.rightMargin = (int)(activity.getScreenWidth()*0.01);
			arrow.setLayoutParams(arrowParams);

			moveWrap.addView(arrow);

			return layout;
		}

		/**
		 * Replaces the row icon with the loaded bitmap as a square of 175 × zoom; for example,
		 * zoom 1.2 gives 210×210. At zoom 1 it is used unscaled.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, String url)
		{
			//変換
			float zoomScale = activity.getZoomScale();
			Bitmap ina = null;
			if(zoomScale!=1)
				ina =BitmapUtils.scale(bitmap, (int)(175*activity.getZoomScale()) , (int)(175*activity.getZoomScale()));
			else
				ina = bitmap; 
			image.setImageBitmap(ina);
		}
	}

	/**
	 * Sends the tapped link's URL under MOVE_URL, with ACCESS "1", to analytics.onAction as
	 * "move_web".
	 */
	@Override
	public void onLinkClicked(TextView textView, Uri uri)
	{
		// WebViewへ
		Bundle b = new Bundle();
		b.putString("MOVE_URL", uri.toString());
		b.putString("ACCESS", "1");
		analytics.onAction(screenName, "move_web", b);
	}

	// ----------------------------------------------------------------------
	private void goPrevPage()
	{

		// Never goes below page 0, but the rows and controls are redrawn even when the page does
		// not change.
		if (page > 0)
		{
			page --;
		}

		refreshRows();
		updateControls();

	}

	/**
	 * Always returns MATCH_PARENT (-1) for both dimensions, whatever width and height are passed.
	 */
	private TableLayout.LayoutParams rowParams(int width, int height)
	{

		return new TableLayout.LayoutParams(-1, -1);

	}

	/**
	 * Removes all rows and adds those for the current page; indexes into getIssues are zero-based.
	 */
	private void refreshRows()
	{
		// rows
		table.removeAllViews();
		// Asks the VM for a collection once the previous rows and their bitmaps are detached.
		System.gc();// GC 

		int viewRows = 4;

		int start = 1 + viewRows * page;
		int end =  viewRows + viewRows * page;
		int dataSize = RootActivityImpl.CouponStore.getIssues().size();

		if(end> dataSize) end = dataSize;
		if(start > end) start = end;

		int len = end - start;
		// Example with 10 issues on page 2: start 9, end clamps to 10, len = 1 + 1 + 8 = 10, so
		// indexes 8 and 9 are built. With 9 issues, start = end = 9 gives len = 1 + 8, which is
		// index 8 only.
		if(end == start && start != 0)
		{
			len = 1;
		}
		else if(start != 0)
		{
			len += 1;
		}

		len += viewRows * page;

		// With no issues, end clamps to 0 and start to 0, so len is 0. The loop then visits only
		// index -1, which the check below skips.
		for(int i = start - 1; i < len; i++)
		{
			if(i > INVALID_INDEX)// 負のインデックスは飛ばす
			{
				CouponItemRow row = new CouponItemRow(getActivity());
				table.addView(row.createRow(i), rowParams(-1, -1));

			}
		}

		// 描画指示
		table.invalidate();
	}

	/**
	 * Recomputes the same clamped one-based range as refreshRows for the label and the button
	 * states.
	 */
	private void updateControls()
	{
		int viewRows = 4;

		int start = 1 + viewRows * page;
		int end =  viewRows + viewRows * page;
		int dataSize = RootActivityImpl.CouponStore.getIssues().size();

		if(end> dataSize) end = dataSize;
		if(start > end) start = end;

		// 〜のテキスト
		String x1 = this.resources.getString(R.string.table_unit_before);
		String x2 = this.resources.getString(R.string.table_unit_after);

		// Example: 10 issues on page 2 gives "9～10（" + x1 + "10" + x2 + "）". An empty list gives
		// "0～0".
		String text = String.valueOf(start) + "\uff5e" + String.valueOf(end) + "\uff08" + x1 + String.valueOf(dataSize) + x2 + "\uff09"; 

		pageText.setText(text);

		// prev
		int prevImage;
		if ( page == 0)
		{
			prevImage = R.drawable.news_controll_back_disabled;
			prevButton.setEnabled(false);
		}
		else
		{
			prevImage = R.drawable.news_controll_back;
			prevButton.setEnabled(true);
		}

		Bitmap prevBitmap = BitmapFactory.decodeResource(resources, prevImage);
		if(activity.getZoomScale()!=1)
		{
			prevBitmap = BitmapUtils.scale(prevBitmap, prevBitmap.getWidth() * activity.getZoomScale() , prevBitmap.getHeight() *activity.getZoomScale());
		}
		prevButton.setImageBitmap(prevBitmap);

		// next
		int nextImage;
		// Next is disabled once the page reaches the last item; prev is disabled only on page 0.
		if ( end == dataSize)
		{
			nextImage = R.drawable.news_controll_next_disabled;
			nextButton.setEnabled(false);
		}
		else
		{
			nextImage = R.drawable.news_controll_next;
			nextButton.setEnabled(true);
		}

		Bitmap nextBitmap = BitmapFactory.decodeResource(resources, nextImage);
		if(activity.getZoomScale()!=1)
			nextBitmap = BitmapUtils.scale(nextBitmap, nextBitmap.getWidth() * activity.getZoomScale() , nextBitmap.getHeight() * activity.getZoomScale());
		nextButton.setImageBitmap(nextBitmap);
	}

	/**
	 * Runs on the background thread started in onCreateView. It sleeps 400 ms, then posts the
	 * build to the main thread, where views must be created.
	 */
	@Override
	public void run()
	{
		try
		{
			Thread.sleep(400L);

			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					// Skips the build if onDestroy already nulled the layout or the fragment is
					// detached. If the sleep is interrupted, the catch only prints, so nothing is
					// posted.
					if (rootLayout == null || getActivity() == null)
						return;
					buildViews();
					refreshRows();
					//Progress非表示
					activity.showProgress(false);
					activity.trackScreen(getActivity().getString(R.string.ga_coupon));
				}	
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
