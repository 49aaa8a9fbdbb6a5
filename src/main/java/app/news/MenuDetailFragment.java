/*
 * Shows one menu item's detail screen and its list of menu rows. onCreate resolves the item from
 * the shared RootActivityImpl.menuData using the MENU_ID and CATEGORY_ID arguments. onCreateView
 * inflates the layout, creates an ImageLoader with this fragment as listener, then builds the
 * views in buildContent. The item photo arrives asynchronously in onBitmapLoaded, which scales it
 * into photoView. Taps on auto-linked URLs are reported through onLinkClicked, and taps on a menu
 * row hand that row's name to activity.selectMenuItem. onDestroy drops photoView and rootView, so
 * a late image callback finds no view to fill.
 */
package app.news;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import app.util.BitmapUtils;
import app.util.LinkTouchMovementMethod;
import app.config.NewsData;
import app.pallet.image.ImageLoader;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.base.BaseFragment;

public class MenuDetailFragment extends BaseFragment implements ImageLoader.ImageLoadListener,
	LinkTouchMovementMethod.OnLinkClickListener {

    /**
     * Set in onCreate; onCreateView and buildContent read it, so onCreate must run before them.
     */
    RootActivityImpl activity = null;
    Resources resources;

    /**
     * Both ids come from the fragment arguments, and -1 in either one disables the lookup.
     */
    int categoryId;
    int menuId;
    /**
     * Stays null when no item in the category has a matching id, and buildContent then adds
     * nothing to the frame.
     */
    NewsData.MenuItem menuItem = null;
    Date startDate = null;
    Date endDate = null;

    ImageView photoView;
    /**
     * Pixel height of the photo box, 200dp converted in buildContent (for example 400 px at
     * density 2.0). onBitmapLoaded uses it as the height cap.
     */
    int imageHeight;

    RelativeLayout rootView;

    ImageLoader imageLoader;

	@Override
	public void onLinkClicked(TextView aTextView, Uri aUri) {
		// Reports the tapped URL as a "move_web" transition under this fragment's tag.
		Bundle params = new Bundle();
		params.putString("MOVE_URL",aUri.toString());
		params.putString("ACCESS","1");
		AnalyticsTracker.sendTransition(tag, "move_web" ,params);
	}

	@Override
    public void onBitmapLoaded(Bitmap bitmap, String urlString){
    	// The "maintenance" url string is handled apart from real images: only an analytics event
    	// is sent and the photo is left unchanged.
    	if( urlString.equals("maintenance") ){
    		AnalyticsTracker.sendEvent(tag,"maintenance",null);
    		return;
    	}

    	if( bitmap == null ){
    		return;
    	}
    	// Fits the bitmap to 86% of the screen width, truncated to whole pixels before dividing.
    	// For example, a 1080 px screen gives 928, so a 464 px wide bitmap gets scale 2.0.
    	float scale = ((float)(int)(activity.getScreenWidth() * 0.86) / bitmap.getWidth() );

    	// If the width fit would overflow the photo box, the scale is chosen by height instead.
    	// For example, a 300 px tall bitmap at 2.0 would be 600 px; with imageHeight 400 the scale
    	// drops to about 1.333.
    	if( imageHeight < ( bitmap.getHeight() * scale )){
    		scale = (float)imageHeight / bitmap.getHeight() ;
    	}
		// A zero scale leaves the bitmap at its loaded size.
		if( scale != 0.0 ){
			bitmap = BitmapUtils.scaleBitmap(bitmap, (bitmap.getWidth()*scale),
					(bitmap.getHeight()*scale));
		}
		// photoView is null after onDestroy, which covers a load that finishes after the view is
		// gone.
		if (photoView != null) {
			photoView.setImageBitmap(bitmap);
		}
    }

    /**
     * Needs rootView inflated, activity and resources set, and imageLoader created. It stacks the
     * title, a rule, the photo, a dotted rule, the summary and body, the notes and the optional
     * menu rows into one bordered vertical card, then adds that card to the scroll frame.
     */
    private void buildContent(){
    	if( menuItem == null ){
    		return;
    	}
    	// フラグメントのコンテンツを受け取る
    	FrameLayout contentLayout = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.news_detail_frame);

    	float xy_rate = activity.getXRate() * activity.getScaleRate();

    	// コンテンツ表示用のViewのパディング追加
    	LinearLayout lir = new LinearLayout(getActivity());
    	lir.setBackgroundColor(Color.WHITE);
    	lir.setBackgroundResource(R.drawable.frame_border);
    	lir.setOrientation(LinearLayout.VERTICAL);

    	// 5dp in pixels, used as the card's left and right margin.
    	int iPaddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());

    	// imageViewのサイズ設定
    	imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
    	// TextViewのマージンサイズ設定
    	int m_txtmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
    	// テキストの文字サイズ
    	int txtSize = (int)(12f*activity.getScaleRate());

		// タイトル表示
		TextView dayText = new TextView(getActivity());
		dayText.setTextSize((int)(17f * activity.getScaleRate()));
		dayText.setTypeface(null, Typeface.BOLD);
		dayText.setTextColor(Color.rgb(68, 68, 68));
		dayText.setText(menuItem.getTitle());

		LinearLayout.LayoutParams lpdayText = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpdayText.setMargins(m_txtmargin, m_txtmargin, m_txtmargin,0);
		dayText.setLayoutParams(lpdayText);
		lir.addView(dayText);

		// 線1の表示
		Bitmap lineBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
		// The rule is stretched to screen width only when a scale rate is in effect; FIT_XY then
		// draws it into a view that is one pixel tall.
		if (activity.getScaleRate() != 1.0f){
			lineBitmap = BitmapUtils.scaleBitmap(lineBitmap, activity.getScreenWidth(), lineBitmap.getHeight() * activity.getScaleRate() );
		}
		ImageView lineView = new ImageView(getActivity());
		lineView.setImageBitmap(lineBitmap);
		lineView.setScaleType(ScaleType.FIT_XY);
		LinearLayout.LayoutParams lpline = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		lpline.topMargin = (int) (10 * xy_rate) ;
		lpline.bottomMargin = (int) (10 * xy_rate);
		lineView.setLayoutParams(lpline);
		lir.addView(lineView);

		// 画像を表示する処理
    	photoView = new ImageView(getActivity());
    	photoView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
    	photoView.setBackgroundColor(Color.rgb(220,217,212));
		float scale = 1.0f * activity.getScaleRate();
		// The photo is requested only for a positive image id, with the query "id=<n>". The result
		// arrives in onBitmapLoaded.
		if( menuItem.getImageId() > 0 ) {
			String imgId = String.valueOf( menuItem.getImageId() );
			imageLoader.load( getActivity(), "id=" + imgId, imgId);
		}

    	// The box height is fixed at imageHeight, which matches the cap in onBitmapLoaded.
    	// CENTER_INSIDE keeps the scaled bitmap inside it.
    	LinearLayout.LayoutParams photoViewLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, imageHeight );
    	photoViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

    	photoViewLayoutParams.setMargins(m_txtmargin, m_txtmargin, m_txtmargin, m_txtmargin);

    	photoView.setLayoutParams(photoViewLayoutParams);

    	//LinearLayoutへ追加
    	lir.addView(photoView);


		// 線2の表示
		Bitmap lineBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
		if (activity.getScaleRate() != 1.0f){
			lineBitmap2 = BitmapUtils.scaleBitmap(lineBitmap2, activity.getScreenWidth(), lineBitmap2.getHeight() * activity.getScaleRate() );
		}
		ImageView lineView2 = new ImageView(getActivity());
		lineView2.setImageBitmap(lineBitmap2);
		lineView2.setScaleType(ScaleType.FIT_XY);
		// Unlike the first rule, this view takes its height from the possibly scaled dotted-line
		// bitmap.
		LinearLayout.LayoutParams lpline2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (lineBitmap2.getHeight() ));
		lpline2.topMargin = (int) (10 * xy_rate);
		lpline2.bottomMargin = (int) (10 * xy_rate);
		lineView2.setLayoutParams(lpline2);
		lir.addView(lineView2);

		// 概要表示用TextView
		TextView dayText1 = new TextView(getActivity());
		dayText1.setTextSize(txtSize);
		dayText1.setMaxLines(Integer.MAX_VALUE);
		dayText1.setEllipsize(null);
		dayText1.setLineSpacing(1.3f, 1.3f);
		dayText1.setTextColor(Color.rgb(91, 91, 91));

		dayText1.setAutoLinkMask(Linkify.WEB_URLS);
		// Summary and body are joined with one blank line between them, and web URLs in either
		// part become links.
		dayText1.setText(menuItem.getSummary() + "\n" + "\n" + menuItem.getBody());
		LinearLayout.LayoutParams lpitemTxt1 = new  LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpitemTxt1.setMargins(m_txtmargin, (int)(m_txtmargin/2), m_txtmargin, 0);

		dayText1.setLayoutParams(lpitemTxt1);
		lir.addView(dayText1);

		// Link taps in this text reach onLinkClicked through this listener.
		LinkTouchMovementMethod lttDayText1 = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
		lttDayText1.setOnLinkClickListener(this);
		dayText1.setMovementMethod(lttDayText1);

		// 注釈表示用TextView
		TextView dayText2 = new TextView(getActivity());
		dayText2.setTextSize(txtSize);
		dayText2.setMaxLines(Integer.MAX_VALUE);
		dayText2.setEllipsize(null);
		dayText2.setLineSpacing(1.3f, 1.3f);
		dayText2.setTextColor(Color.rgb(91, 91, 91));
		dayText2.setAutoLinkMask(Linkify.WEB_URLS);

		// Combines note and supplement. Note "A" with supplement "B" gives "A\nB"; an empty note
		// with "B" gives "B"; both empty gives "" and the view is not added. Both getters must
		// return non-null, since equals is called on them.
		String addText = "";
		if( !menuItem.getNote().equals("") ){
			addText = menuItem.getNote();
		}

		if( !menuItem.getSupplement().equals("") && !menuItem.getNote().equals("") ){
			addText = addText + "\n" + menuItem.getSupplement();
		}
		else if( !menuItem.getSupplement().equals("")  && menuItem.getNote().equals("") ){
			addText = addText + menuItem.getSupplement();
		}

		if( !addText.equals("") ){
			dayText2.setText(addText);
			LinearLayout.LayoutParams lpitemTxt2 = new  LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lpitemTxt2.setMargins(m_txtmargin, (int)(m_txtmargin*2), m_txtmargin, (int)(m_txtmargin*2));
			dayText2.setLayoutParams(lpitemTxt2);
			lir.addView(dayText2);
		}

		// The movement method is set whether or not dayText2 was added to the card.
		LinkTouchMovementMethod lttDayText2 = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
		lttDayText2.setOnLinkClickListener(this);
		dayText2.setMovementMethod(lttDayText2);

		//メニュー項目を追加
		LinearLayout menuListViewFrame = new LinearLayout(getActivity());
		menuListViewFrame.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams menuLLParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		menuLLParams.leftMargin = (int)(activity.getScreenWidth() * 0.011);
		menuLLParams.topMargin = (int)(activity.getScreenWidth() * 0.03);
		menuListViewFrame.setLayoutParams(menuLLParams);

		// The row list is built only when the config enables it. An empty frame is still added to
		// the card either way.
		if( RootActivityImpl.config.isMenuListEnabled() ){

			// Splitting an empty string yields one empty element, which is why the check below
			// tests the first name and not just the count.
			String[] menuNameAry = menuItem.getMenuNames().split(",");
			// Prices are read by the same index as names. A row without a matching price entry
			// shows an empty price.
			String[] menuPriceAry = menuItem.getMenuPrices().split(",");
			int menuCnt = menuNameAry.length;

			if(menuCnt > 0 && !menuNameAry[0].equals("")){

				for(int i=0;i < menuCnt;i++) {

					final String tmpMenuName = menuNameAry[i];
					// Rows are numbered from 1 for display.
					final int iNumber = i + 1;

					FrameLayout menuItemFrameLayout = new FrameLayout(getActivity());
					// Each row is 93% of the screen wide, and its children are placed by margins
					// given as fractions of screen width: number at 3%, name at 10%, call icon at
					// 73% and vertically centered, price at 10% and 8% down.
					FrameLayout.LayoutParams menuItemFrameParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.93), FrameLayout.LayoutParams.WRAP_CONTENT);
					menuItemFrameLayout.setLayoutParams(menuItemFrameParams);

					ImageView muteline = new ImageView(getActivity());
					// The same lineBitmap object serves as the separator for every row and for the
					// rule above the photo.
					muteline.setImageBitmap(lineBitmap);
					muteline.setScaleType(ScaleType.FIT_XY);
					FrameLayout.LayoutParams lpmuteline = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					muteline.setLayoutParams(lpmuteline);
					menuItemFrameLayout.addView(muteline);

					TextView iStage = new TextView(getActivity());
					iStage.setText(String.valueOf(iNumber) + ".");
					iStage.setTextSize(txtSize);
					FrameLayout.LayoutParams lpstage = new  FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					lpstage.gravity = Gravity.TOP;
					lpstage.leftMargin = (int)(activity.getScreenWidth() * 0.03);
					lpstage.topMargin = (int)(activity.getScreenWidth() * 0.02);
					iStage.setLayoutParams(lpstage);
					menuItemFrameLayout.addView(iStage);

					TextView menuListItemTextView = new TextView(getActivity());

					menuListItemTextView.setText(tmpMenuName);
					menuListItemTextView.setTextSize(txtSize);
					menuListItemTextView.setTypeface(null, Typeface.BOLD);
					menuListItemTextView.setTextColor(Color.rgb(64, 64, 64));
					FrameLayout.LayoutParams lpsmenuListItemTxt = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					menuListItemTextView.setLayoutParams(lpsmenuListItemTxt);
					lpsmenuListItemTxt.gravity = Gravity.TOP;


					lpsmenuListItemTxt.leftMargin = (int)(activity.getScreenWidth() * 0.1);
					lpsmenuListItemTxt.topMargin = (int)(activity.getScreenWidth() * 0.02);

					menuItemFrameLayout.addView(menuListItemTextView);

					// The call icon is decoded and, if needed, scaled again for every row.
					Bitmap imgCall = BitmapFactory.decodeResource(resources, R.drawable.menu_detail_call);
					if (activity.getScaleRate() != 1.0f){
						imgCall = BitmapUtils.scaleBitmap(imgCall,  (imgCall.getWidth()*activity.getScaleRate()), imgCall.getHeight() * activity.getScaleRate() );
					}
					ImageView viewCallIcon = new ImageView(getActivity());
					viewCallIcon.setImageBitmap(imgCall);
					FrameLayout.LayoutParams lpIconParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					viewCallIcon.setLayoutParams(lpIconParams);
					lpIconParams.gravity = Gravity.CENTER_VERTICAL;
					lpIconParams.leftMargin = (int)(activity.getScreenWidth() * 0.73);

					viewCallIcon.setLayoutParams(lpIconParams);
					menuItemFrameLayout.addView(viewCallIcon);

					TextView menuListItemTextViewPrice = new TextView(getActivity());

					// The bounds check lets a shorter price list leave the trailing rows without a
					// price.
					menuListItemTextViewPrice.setText(i < menuPriceAry.length ? String.valueOf(menuPriceAry[i]) : "");
					menuListItemTextViewPrice.setTextSize(txtSize);
					FrameLayout.LayoutParams lpsmenulistPrice = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.63), FrameLayout.LayoutParams.WRAP_CONTENT);
					lpsmenulistPrice.gravity = Gravity.TOP;
					lpsmenulistPrice.topMargin = (int)(activity.getScreenWidth() * 0.08);
					lpsmenulistPrice.leftMargin = (int)(activity.getScreenWidth() * 0.1);

					lpsmenulistPrice.bottomMargin = (int)(activity.getScreenWidth() * 0.01);

					menuListItemTextViewPrice.setLayoutParams(lpsmenulistPrice);
					menuItemFrameLayout.addView(menuListItemTextViewPrice);
					menuItemFrameLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// tmpMenuName is final so the listener captures each row's own name.
							activity.selectMenuItem(tmpMenuName);

						}
					});
					menuListViewFrame.addView(menuItemFrameLayout);
				}
			}

		}
		lir.addView(menuListViewFrame);
		// コンテンツレイアウトにスクロール対象Viewを登録し親Viewのフレームレイアウトへ登録
    	BitmapUtils.dpToPx(getActivity(), 10);
    	// The card is 95% of the screen wide, centered horizontally, with a top margin that scales
    	// with xy_rate.
    	FrameLayout.LayoutParams frameLayParamsScroll = new FrameLayout.LayoutParams(
        		(int)(activity.getScreenWidth() * 0.95), FrameLayout.LayoutParams.WRAP_CONTENT );
    	// 中央寄せ
    	frameLayParamsScroll.gravity = Gravity.CENTER_HORIZONTAL;
    	frameLayParamsScroll.topMargin = (int)(xy_rate * 23);
    	frameLayParamsScroll.rightMargin = frameLayParamsScroll.leftMargin = iPaddingSize;
    	lir.setLayoutParams( frameLayParamsScroll );
    	contentLayout.addView(lir);
    }

    @Override
    public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState){

    	// Content is built on a fresh creation or when no view exists yet. Otherwise the current
    	// rootView field is returned as it stands.
    	if( savedInstanceState == null || rootView == null ){

    		// Inflated with no parent; the returned view is attached by the fragment framework.
    		rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);
			rootView.setBackgroundResource(R.drawable.base_wood_bg);
			// 画像取得用ローダーの作成
			imageLoader = new ImageLoader( getActivity() );
			imageLoader.setListener( this );
			// Must come after imageLoader and its listener are set, because buildContent may start
			// an image load.
			buildContent();
    	}

        return rootView;
    }

	@Override
	public void onDestroy(){

		// Clearing the background and nulling photoView makes any later onBitmapLoaded call skip
		// setting the image.
		if( photoView != null ){
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				photoView.setBackgroundDrawable(null);
	    	} else {
	    		photoView.setBackground(null);
	    	}
			photoView = null;
		}

		// コンテントのVIEWを削除
		if( rootView != null ){
			// Detaches all built children before rootView is dropped.
			rootView.removeAllViews();
			rootView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// The tag names this fragment in every analytics call it makes.
		tag = "MenuDetailFragment";

		// アクティビティの取得
		activity = (RootActivityImpl)getActivity();
		// リソースの取得
        resources = getActivity().getResources();

        // ヘッダとフッダー画面コントロール
        activity.toolbar.setBackButtonMode( 1 );

        //リクエストバンドルの情報を取得
		Bundle bundle = getArguments();
		// getArguments must be non-null. A missing key reads as 0, not -1, so it still triggers a
		// lookup.
		menuId = bundle.getInt("MENU_ID");
		categoryId = bundle.getInt("CATEGORY_ID");

		ArrayList<NewsData.MenuItem> menuItems = null;
		if( categoryId != -1 ) {
			// The category id is used as an index into the shared category list and is checked
			// against its size first.
			if( RootActivityImpl.menuData.getCategories().size() > categoryId ){
				menuItems = RootActivityImpl.menuData.getMenuItems(categoryId);
			}
		}
		// The first item whose id equals menuId is kept; any later duplicates are ignored.
		if( menuId != -1 && menuItems != null ){
			for( NewsData.MenuItem item : menuItems){
				if( item.getId() == menuId ){
					menuItem = item;
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
    	// Toolbar and footer modes are reapplied on every resume, so they are restored after
    	// another screen has changed them.
    	if( activity != null ){
    		activity.prepareScreen();
    		if( activity.toolbar != null ){
				activity.toolbar.setBackButtonMode( 1 );
			    activity.toolbar.setTopImageMode( 1 );
			    activity.toolbar.setDropDownMode( 2 );
			    activity.toolbar.setScheduleButtonMode( 2 );
    		}
    		if( activity.footer != null ){
        		activity.footer.selectTab( 3 );
        		activity.updateFooter( false );
    		}
    	}
	}


}
