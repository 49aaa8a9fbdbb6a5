/*
 * Builds a settings page that lists either frequently asked questions or usage topics as
 * collapsible rows, chosen by the SETTING_ID argument (0 for the FAQ list, any other value for the
 * usage list). onCreate reads the argument and turns the activity's loading indicator on.
 * onCreateView inflates the root layout once and starts run(), which posts all view building to
 * the main looper. The posted task adds a scaled header image first, because the height it stores
 * becomes the row container's top margin, then builds the chosen table and turns loading off. Rows
 * are CellView instances stacked by id in a RelativeLayout, and title rows show or hide the hidden
 * rows after them, found by integer tag.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseFragment;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.util.BitmapUtils;

/**
 * 設定画面の「よくある質問」「使い方」の一覧を表示するクラス.
 */
public class SettingTableFragment extends BaseFragment implements Runnable {

    /**
     * Root of the inflated layout; kept while the fragment lives so onCreateView can reattach it,
     * and cleared only in onDestroy.
     */
    RelativeLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    
    boolean ready = false;
    
    /**
     * Selects the table: 0 builds the FAQ rows and any other value the usage rows.
     * CellView.createCell also reads it to choose row styling.
     */
    int settingId = 0;
    /**
     * Pixel height of the scaled header bitmap, set by addHeaderImage and used as the row
     * container's top margin, so it stays 0 if a table were built before the header.
     */
    int headerHeight = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	screenName = "SettingTableFragment";
    	
    	Bundle bundle = getArguments();
        // getArguments() must return a bundle here; getInt returns 0 when the key is absent, which
        // selects the FAQ table.
        settingId = bundle.getInt("SETTING_ID");
        
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Loading is turned on before any view exists and turned off only by the task posted from
        // run().
        activity.setLoading(true);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // When the fragment instance survives but its view is recreated, the existing tree is
        // detached from its old parent and returned as is, so the table is not built a second
        // time.
        if (rootView != null) {
        	ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        
        // The list is built whenever no view exists yet. run() is started on a new thread, but it
        // hands all view work back to the main looper.
        if (rootView == null) {
        	// With a null parent, the layout params declared on the XML root are not applied; the
        	// framework attaches the returned view itself.
        	rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
        	rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
   
        	// 一覧の作成処理
        	new Thread(this).start();
        }
        
        return rootView;
    }
 
    @Override
    public void onDestroy() {
    	if (rootView != null) {
    		// Clearing the children and the field makes the next onCreateView inflate a fresh tree
    		// and rebuild the table.
    		rootView.removeAllViews();
    		rootView = null;
    	}
    	
        super.onDestroy();
    }

    @Override
    public void onResume() {
    	super.onResume();

        // On every resume the shared toolbar gets button modes 1 (left) and 2 (right), footer tab
        // 4 is selected and the header is hidden; the numbers are passed to the activity as is.
        if (activity != null) {
        	activity.resetLayout();
            
            // ヘッダー設定更新
            if (activity.toolbarController != null) {
            	activity.toolbarController.updateLeftButton(1);
            	activity.toolbarController.bindLeftClick(1);
            	activity.toolbarController.updateRightButton(2);
            	activity.toolbarController.bindRightClick(2);
    		}
            
            if (activity.footerFragment != null) {
            	activity.footerFragment.selectTab(4);
            	activity.setHeaderVisible(false);
            }
        }
    }

	@Override
	public void run() {
		
		// The try covers only creating the handler and posting. Exceptions thrown inside the
		// posted task surface later on the main thread, not in this catch.
		try {
			// The worker thread only posts; every view is created and attached on the main thread
			// through this handler, because Android views must not be touched from other threads.
			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The header must come first: it sets headerHeight, which the table builders
					// read for the container's top margin.
					addHeaderImage();
					
					if (settingId == 0) {
						buildFaqTable();
					}
					else {
						buildHowtoTable();
					}
					
		        	activity.setLoading(false);
		        }
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addHeaderImage() {
		FrameLayout accessFrame = null;
    	ScrollView scrollView = null;
    	scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
    	accessFrame = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);
		
		// 表紙
		Bitmap headerBm = BitmapFactory.decodeResource(resources, R.drawable.setting_table_header_img);
		// Bitmaps are scaled only when the activity scale differs from 1. For example, scale 1.5
		// turns a 640×200 image into 960×300, and headerHeight then becomes 300.
		if (activity.getScale() != 1.0f) {
			headerBm = BitmapUtils.scaleBitmap(headerBm, headerBm.getWidth()*activity.getScale(), headerBm.getHeight()*activity.getScale());
		}
		ImageView headerIv = new ImageView(getActivity());
		headerIv.setImageBitmap(headerBm);
		// Added straight to the RelativeLayout root with default params and no rules, so it sits
		// at the root's top-left, outside the scroll view.
		rootView.addView(headerIv);
		
		headerHeight = headerBm.getHeight();
	}
	
	private void buildFaqTable() {
		
		FrameLayout accessFrame = null;
    	ScrollView scrollView = null;
    	scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
    	accessFrame = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);
		
    	// Combined factor for sizes given in design units: with density 2 and scale 1, 22*scale
    	// gives a 44px left margin.
    	final float scale = (activity.getDensity() * activity.getScale());
    	
    	// ラベル
    	int height = BitmapUtils.dpToPx(getActivity(), 80);
    	String title = resources.getString(R.string.setting_table_faq);
    	TextView titleTv = new TextView(getActivity());
    	titleTv.setTextColor(Color.parseColor("#41413f"));
    	titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    	titleTv.setTypeface(null, Typeface.BOLD);
    	titleTv.setText(title);

    	RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// The label sits 80dp, converted to pixels by dpToPx, below the top of the root, and it is
    	// added to the root rather than to the scrolling container.
    	titleParams.topMargin = (int)height;
    	titleParams.leftMargin = (int)(22*scale);
    	titleTv.setLayoutParams(titleParams);
		rootView.addView(titleTv);
		
        // Holds every row. Rows are placed by RelativeLayout rules on ids, so the ids must be
        // unique and run consecutively from 1.
        final RelativeLayout cellContainer = new RelativeLayout(getActivity());
        String text = "";
        // 18 rows in nine question/answer pairs: even i is a question and odd i is its answer. For
        // example, i=4 (id 5) is the coupon-use question and i=5 (id 6) its answer.
        for (int i=0;i<18;i++) { 
        	final  CellView cell = this.new CellView(getActivity());
        	final int cellId = i+ 1;
        	// Id and tag are both i+1. The id anchors the next row's BELOW rule, and the boxed
        	// Integer tag lets click handlers find a row with findViewWithTag, which matches by
        	// equals.
        	cell.setId(i+1);
        	cell.setTag(i+1);
        	
        	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	if (i > 0) {
        		// Row i+1 goes below the view with id i, the previous row, while the first row has
        		// no rule and sits at the top. When an anchor is GONE, RelativeLayout follows that
        		// anchor's own rule, so hidden rows take no space.
        		params2.addRule(RelativeLayout.BELOW, i); 
        	}
        	cell.setLayoutParams(params2);

        	// Each case reads a string resource; the inline literal is used only when resources is
        	// null.
        	switch(i) {
        	case 0:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_spec_title); 
        		} else { text = "推奨環境を教えて下さい。"; }
            	break;
        	case 1:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_spec_text); 
        		} else { text = "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上"; }
            	break;
        	case 2:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_coupon_kind_title); 
        		} else { text = "クーポンの種類を教えて下さい。"; }
            	break;
        	case 3:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_coupon_kind_text); 
        		} else { text = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。"; }
            	break;
        	case 4:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_coupon_used_title); 
        		} else { text = "クーポンの使い方を教えて下さい。"; }
            	break;
        	case 5:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_coupon_used_text); 
        		} else { text = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。"; }
            	break;
        	case 6:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_coupon_reversion_title); 
        		} else { text = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？"; }
            	break;
        	case 7:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_coupon_reversion_text); 
        		} else { text = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。"; }
            	break;
        	case 8:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_stamp_get_title); 
        		} else { text = "スタンプはどうやってもらえるのですか？"; }
            	break;
        	case 9:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_stamp_get_text); 
        		} else { text = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。"; }
            	break;
        	case 10:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_stamp_complete_title); 
        		} else { text = "スタンプが貯まるとどうなるのですか？"; }
            	break;
        	case 11:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_stamp_complete_text); 
        		} else { text = "お得なクーポンをプレゼント致します。"; }
            	break;
        	case 12:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_history_title); 
        		} else { text = "来店履歴のタイムラインからお店にお問合せは出来るのですか？"; }
            	break;
        	case 13:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_history_text); 
        		} else { text = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。"; }
            	break;
        	case 14:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_reserve_title); 
        		} else { text = "次回来店予定を登録するとどうなるのですか？"; }
            	break;
        	case 15:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_reserve_text); 
        		} else { text = "予約日の前日に、プッシュ通知にてお知らせ致します。"; }
            	break;
        	case 16:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_introduce_title); 
        		} else { text = "お友達にどうやって紹介するのですか？"; }
            	break;
        	case 17:
        		if (null != resources) {
        			text = resources.getString(R.string.faq_introduce_text); 
        		} else { text = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。"; }
            	break;
        	}

        	// createCell returns the cell itself, styled by the parity of i, so the view added
        	// here is the same one whose visibility and listener are set below.
        	FrameLayout cellView = cell.createCell(i, text);
        	cellContainer.addView(cellView);
        	
        	// Answer rows start hidden and get no listener; only question rows toggle.
        	if (i % 2 != 0) {
        		cell.setVisibility(View.GONE);
        		continue;
        	}
        	
        	cell.setOnClickListener(new View.OnClickListener() {
        	
				@Override
				public void onClick(View v) {
					final CellView cell1 = (CellView)v;
					// The answer is the row tagged cellId+1, and the null check covers a tag with
					// no matching row.
					final FrameLayout next = (CellView)cellContainer.findViewWithTag(cellId + 1);
					if (next == null) {
						return;
					}
					
					// Showing the answer switches to the down arrow, and hiding it returns to the
					// up arrow that createCell sets first, so the arrow tracks whether the answer
					// is shown.
					if (next.getVisibility() == View.GONE) {
						cell1.updateArrow(false);
						next.setVisibility(View.VISIBLE);
					} else {
						cell1.updateArrow(true);
						next.setVisibility(View.GONE);	
					}
				}
			});
        }
        
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The container starts headerHeight pixels down inside the frame, which keeps rows below
		// the header image, and leaves 150*scale pixels at the bottom.
		params2.topMargin = headerHeight;
		params2.bottomMargin = (int)(150*scale);
		cellContainer.setLayoutParams(params2);
        cellContainer.setBackgroundColor(Color.BLACK);
		// The rows go into the frame inside scrollView1, so they scroll with that view.
		accessFrame.addView(cellContainer);
	}

	private void buildHowtoTable() {

		FrameLayout accessFrame = null;
    	ScrollView scrollView = null;
    	scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
    	accessFrame = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);
		
    	final float scale = (activity.getDensity() * activity.getScale());
    	
    	// ラベル
        int height = BitmapUtils.dpToPx(getActivity(), 80);
    	String title = resources.getString(R.string.setting_table_howto);
    	TextView titleTv = new TextView(getActivity());
    	titleTv.setTextColor(Color.parseColor("#41413f"));
    	titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    	titleTv.setTypeface(null, Typeface.BOLD);
    	titleTv.setText(title);
    	
    	// Unlike the FAQ label, this one wraps its content width.
    	RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	titleParams.topMargin = (int)height;
    	titleParams.leftMargin = (int)(22*scale);
    	titleTv.setLayoutParams(titleParams);
		rootView.addView(titleTv);
		
        final RelativeLayout cellContainer = new RelativeLayout(getActivity());
        String text = "";
        // 17 rows: eight visible section titles, each followed by one hidden text row, except the
        // history title at i=6, which is followed by two hidden detail rows at i=7 and i=8.
        for (int i=0;i<17;i++) {    	
        	final  CellView cell = this.new CellView(getActivity());
        	final int cellId = i+ 1;
        	cell.setId(i + 1);
        	cell.setTag(i + 1);
        	
        	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	if (i > 0) {
        		params2.addRule(RelativeLayout.BELOW, i); 
        	}
            
            cell.setLayoutParams(params2);
        	
        	// The defaults describe a hidden text row; title cases clear isHidden, and the two
        	// detail cases set isDetail.
        	boolean isDetail = false;
        	boolean isHidden = true;
        	switch(i) {
        	case 0:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_coupon_title); 
        		} else { text = "クーポン"; }
            	isHidden = false;
            	break;
        	case 1:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_coupon_text); 
        		} else { text = "お店で使えるお得なクーポンが配信されます。"; }
            	break;
        	case 2:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_news_title); 
        		} else { text = "ニュース"; }
            	isHidden = false;
            	break;
        	case 3:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_news_text); 
        		} else { text = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。"; }
            	break;
        	case 4:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_menu_title); 
        		} else { text = "メニュー"; }
            	isHidden = false;
            	break;
        	case 5:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_menu_text); 
        		} else { text = "お店の商品やサービスなどを確認出来ます。"; }
            	break;
        	case 6:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_history_title); 
        		} else { text = "来店履歴"; }
            	isHidden = false;
            	break;
        	case 7:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_history_reserve_text); 
        		} else { text = "次回来店予定とは"; }
            	isHidden = true;
            	isDetail = true;
            	break;
        	case 8:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_history_timeline_text); 
        		} else { text = "タイムラインとは"; }
            	isHidden = true;
            	isDetail = true;
            	break;
        	case 9:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_introduce_title); 
        		} else { text = "お友達に紹介"; }
            	isHidden = false;
            	break;
        	case 10:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_introduce_text); 
        		} else { text = "お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。"; }
            	break;
        	case 11:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_stamp_title); 
        		} else { text = "スタンプ"; }
            	isHidden = false;
            	break;
        	case 12:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_stamp_text); 
        		} else { text = "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。"; }
            	break;
        	case 13:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_setting_title); 
        		} else { text = "設定"; }
            	isHidden = false;
            	break;
        	case 14:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_setting_text); 
        		} else { text = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。"; }
            	break;
        	case 15:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_access_title); 
        		} else { text = "アクセス"; }
            	isHidden = false;
            	break;
        	case 16:
        		if (null != resources) {
        			text = resources.getString(R.string.howto_access_text); 
        		} else { text = "店舗の住所や電話番号などの店舗情報を確認出来ます。"; }
            	break;
        	}
        	 
        	// createRowForState turns the flags into a pos for createCell: detail rows get 21,
        	// hidden rows 1 and titles 0.
        	FrameLayout cellView = cell.createRowForState(isHidden, text, isDetail);
        	cellContainer.addView(cellView);

        	// Hidden rows include both detail rows, so they start collapsed; only visible
        	// non-detail rows, the titles, get the expand listener.
        	if (isHidden) {
        		cell.setVisibility(View.GONE);
        	} else {
        		if (!isDetail) {
        			cell.setOnClickListener(new View.OnClickListener() {
                    	
        				@Override
        				public void onClick(View v) {
        					final CellView cell1 = (CellView)v;
        					// As in the FAQ table, the row to toggle is the one tagged cellId+1.
        					final FrameLayout next = (CellView)cellContainer.findViewWithTag(cellId + 1);
        					
        					if (next == null) {
        						return;
        					}
        					
        					if (next.getVisibility() == View.GONE) {
        						cell1.updateArrow(false);
        						next.setVisibility(View.VISIBLE);
        					} else {
        						cell1.updateArrow(true);
        						next.setVisibility(View.GONE);
        					}
        					
        					// 来店履歴は詳細行が2つあるため、2つ目も切り替える
        					if (cellId ==  7) {
        						// Tag 9 is the second detail row (i=8). It flips on its own
        						// visibility, which stays in step with tag 8 because both start
        						// GONE and always change together.
        						final FrameLayout next2 = (CellView)cellContainer.findViewWithTag(cellId + 2);
        						if (next2.getVisibility() == View.GONE) {
        							next2.setVisibility(View.VISIBLE);
        						} else {
        							next2.setVisibility(View.GONE);
        						}
        					}
        				}
                	});
        		}
        	}
        	
        	// Detail rows also get a listener even though they start hidden; it takes effect once
        	// the history title shows them.
        	if (isDetail) {
        		// タップイベント
            	cell.setOnClickListener(new View.OnClickListener() {
                	
    				@Override
    				public void onClick(View v) {
    					// 詳細画面へ移動
    					Bundle bundle = new Bundle();
    					// This local shadows the field: the reserve row (tag 8) maps to 0 and the
    					// timeline row (tag 9) to 1.
    					int settingId = 0;
    					if (cellId ==  8) {
    						settingId = 0;
    					} else {
    						settingId = 1;
    					}
    					bundle.putInt("SETTING_ID", settingId);
    					// Reports the tap as an analytics event under screenName, carrying the
    					// chosen id in the bundle.
    					analyticsTracker.trackEvent(screenName, "move_setting_detail", bundle);
    				}
            	});
        	}
        }
        
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Same placement as the FAQ container: below the header, with 150*scale pixels left free
		// at the bottom.
		params2.topMargin = headerHeight;
		params2.bottomMargin = (int)(150*scale);
		cellContainer.setLayoutParams(params2);
        cellContainer.setBackgroundColor(Color.BLACK);
		accessFrame.addView(cellContainer);
	}
	
	/**
	 * A single row view. As an inner class it reads the fragment's activity, resources and
	 * settingId, so those must be set before a row is built.
	 */
	private class CellView extends FrameLayout {
		
		/**
		 * Created in createCell, and updateArrow uses it, so createCell must run first. Plain odd
		 * rows create it but never attach it.
		 */
		ImageView arrowView;
		 
        public CellView(Context context) {
            super(context);
        }
        
        /**
         * true selects the up arrow (row below hidden) and false the down arrow (row below shown);
         * the bitmap is decoded and scaled again on every call.
         */
        private void updateArrow(boolean isUp) {
        	int res;
        	if (isUp) {
        		res = R.drawable.setting_table_up_arrow;
        	} else {
        		res = R.drawable.setting_table_down_arrow;
        	}
        	Bitmap bm = BitmapFactory.decodeResource(resources, res);
			if (activity.getScale() != 1.0f) {
				bm = BitmapUtils.scaleBitmap(bm, bm.getWidth()*activity.getScale(), bm.getHeight()*activity.getScale());
			}
			arrowView.setImageBitmap(bm);
			arrowView.invalidate();
        }
        
        /**
         * isDetail wins over isHidden: (hidden, detail) gives 21, (hidden, not detail) gives 1 and
         * (visible, not detail) gives 0. Because 21 is odd, createCell sizes a detail row's text
         * like a text row and then picks its branch by the exact value.
         */
        private FrameLayout createRowForState(boolean isHidden, String text, boolean isDetail) {
        	int pos = 0;
        	
        	if (isDetail) {
        		pos = 21;
        	} else {
        		if (isHidden) {
        			pos = 1;
        		}
        	}
        	
            return createCell(pos, text);
        }
        
        /**
         * Adds an optional icon, a text view and, except on plain odd rows, a right-aligned arrow
         * to this cell, then returns the cell itself. Odd pos marks text rows, 21 detail rows and
         * even pos title rows.
         */
        private FrameLayout createCell(int pos, String text) {
            
        	final float scale = (activity.getDensity() * activity.getScale());
        	
        	// The icon appears only on FAQ answers; its 35*scale left margin falls inside the
        	// 90*scale text margin set below.
        	if (settingId == 0) {
	        	if (pos % 2 != 0) {
	        		Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.setting_table_faq_icon);
	    			if (activity.getScale() != 1.0f) {
	    				bm = BitmapUtils.scaleBitmap(bm, bm.getWidth()*activity.getScale(), bm.getHeight()*activity.getScale());
	    			}
	    			ImageView icon = new ImageView(getActivity());
	    			icon.setScaleType(ImageView.ScaleType.CENTER);
	    			icon.setImageBitmap(bm);
	    			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
	    			params.topMargin = (int)(20*scale);
	    			params.leftMargin = (int)(35*scale);
	    			icon.setLayoutParams(params);
	    			addView(icon);
	        	}
        	}
        	TextView tv = new TextView(getActivity());
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        	tv.setTypeface(null, Typeface.BOLD);
        	tv.setLineSpacing(1.2f, 1.2f);
        	tv.setTextColor(Color.parseColor("#5b5b5a"));
        	tv.setText(text);
        	
        	FrameLayout.LayoutParams params3;
        	// Text width is a fraction of the screen width. On a 1080px screen, FAQ answers get
        	// 788px, usage text and detail rows 918px, and title rows 896px.
        	if (settingId == 0 && pos % 2 != 0) {  // よくある質問
        		params3 = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.73), FrameLayout.LayoutParams.WRAP_CONTENT);
        		params3.leftMargin = (int)(90*scale);
        	} else if (settingId == 1 && pos % 2 != 0){  // 使い方
        		params3 = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.73), FrameLayout.LayoutParams.WRAP_CONTENT);
        		params3 = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.85), FrameLayout.LayoutParams.WRAP_CONTENT);
        		params3.leftMargin = (int)(50*scale);
        	} else {
        		params3 = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.83), FrameLayout.LayoutParams.WRAP_CONTENT);
        		params3.leftMargin = (int)(30*scale);
        	}
        	// The 20*scale top and bottom margins set each row's vertical padding, for example
        	// 40px each at a combined factor of 2.
        	params3.topMargin = (int)(20*scale);
        	params3.bottomMargin = (int)(20*scale);
        	params3.gravity = Gravity.CENTER_VERTICAL;
        	addView(tv, params3);
        	
        	// Every row starts with the up arrow, which matches the hidden state its following row
        	// begins in.
        	Bitmap arrowBm = BitmapFactory.decodeResource(resources, R.drawable.setting_table_up_arrow);
			if (activity.getScale() != 1.0f) {
				arrowBm = BitmapUtils.scaleBitmap(arrowBm, arrowBm.getWidth()*activity.getScale(), arrowBm.getHeight()*activity.getScale());
			}
			arrowView = new ImageView(getActivity());
			arrowView.setScaleType(ImageView.ScaleType.CENTER);
			arrowView.setImageBitmap(arrowBm);
			FrameLayout.LayoutParams params2;
			
			// Detail rows replace the arrow bitmap and use their own background.
			if (pos == 21) {  // 参照先
				setBackgroundResource(R.drawable.setting_table_history_cell);
				Bitmap bm2 = BitmapFactory.decodeResource(resources, R.drawable.setting_table_howto_arrow);
				if (activity.getScale() != 1.0f) {
					bm2 = BitmapUtils.scaleBitmap(bm2, bm2.getWidth()*activity.getScale(), bm2.getHeight()*activity.getScale());
				}
				arrowView.setImageBitmap(bm2);
				params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			} else if (pos % 2 != 0) {
				setBackgroundColor(Color.WHITE);
				tv.setTextColor(Color.parseColor("#c86b67"));
				return this;
			} else {
				// クエッションマーク
				setBackgroundResource(R.drawable.setting_table_question_cell);
				params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// The arrow is pinned to the right edge, 25*scale pixels in, and centred vertically.
			params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			params2.rightMargin = (int)(25*scale);
			addView(arrowView, params2);
			
			return this;
        }
    }
}
