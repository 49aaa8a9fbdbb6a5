/*
 * Builds a favorites settings screen inside a FrameLayout. It shows a title image, then a table
 * with one row per branch whose status is "0", each row holding the branch name and a SeekBar used
 * as an on/off switch. The regular (non-install) variant also adds a note image below the table.
 * populate reads the screen width and density from the activity, the shared branch list and the
 * user's favorite ids, and records in listBottom the pixel y where the built content ends. Each
 * switch release calls the listener directly, so one has to be set beforehand.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.config.BranchInfo;
import app.util.BitmapUtils;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class FavoriteListView extends FrameLayout{
	
	private Context context;
	
	/**
	 * Receives a Bundle holding FAVORITE_ID and FAVORITE_REGIST each time a switch is released.
	 */
	protected OnFavoriteChangeListener listener;
	/**
	 * Pixel offset from the top of this view to the bottom of the last part added; it stays 0
	 * until populate runs.
	 */
	public int listBottom;
	private Resources resources;
	/**
	 * Both are set by populate and read by the row class for its sizes, so rows are only built
	 * correctly after populate has stored them.
	 */
	private float screenWidth = 0;
	private float screenDensity = 0;

	public FavoriteListView(Context context) {
		super(context);
		this.context = context;
		resources = context.getResources();
	}

	/**
	 * お気に入り画面作成(通常)
	 * @param rootBody
	 */
	public void populate(RootActivityImpl rootBody){
		this.populate(rootBody, false);
	}

	/**
	 * お気に入り画面作成
	 * @param rootBody
	 * @param isInstall
	 */
	public void populate(RootActivityImpl rootBody, boolean isInstall){
		
		// スクリーンサイズ取得
		this.screenWidth = rootBody.getScreenWidth();
		// デンシティ取得
		this.screenDensity = rootBody.getScreenDensity();
		
		// 固定パーツ作成
		Bitmap b1 = BitmapFactory.decodeResource(resources, R.drawable.setting_attribute_favtitle);
		// Title size scales with screen width, not density: on a 1080 px wide screen the regular
		// title is 223 x 45 px and the install one is 867 x 111 px.
		Double favTitleWidth = this.screenWidth * 0.207;
		Double favTitleHeight = this.screenWidth * 0.042;
		// install版の場合
		if(isInstall){
			b1 = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_favtitle);
			favTitleWidth = this.screenWidth * 0.803;
			favTitleHeight = this.screenWidth * 0.1031;
		}
		b1 = BitmapUtils.resizeBitmap(b1, favTitleWidth.intValue(), favTitleHeight.intValue());
		ImageView iv = new ImageView(context);
		iv.setImageBitmap(b1);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(b1.getWidth(), b1.getHeight());
		lp.leftMargin = (int) (25 * this.screenDensity);			// デンシティ(横幅寄せ)
		iv.setLayoutParams(lp);
		addView(iv);
		
		TableLayout tlFavorite = new TableLayout(context);
		// If no branch qualifies, this initial row keeps rowHeight 0, which does no harm because
		// branchSize is then 0 as well.
		FavoriteRowView objFavoriteRowView = new FavoriteRowView(context);
		int i=0;
		
		// 店舗数分繰り返し
		for(BranchInfo loop : RootActivityImpl.branchManager.getBranches()){
			// お気に入り対象で無いものはスキップ
			if(!loop.getStatus().equals("0")){	continue;	}
			// A fresh row is created on each pass; the last one outlives the loop, and its
			// rowHeight sizes the list below.
			objFavoriteRowView = new FavoriteRowView(context);
			boolean onOff = false;
			// The switch starts on only when the id list is non-null, non-empty and contains this
			// branch's id; a null or empty list leaves every switch off.
			if(RootActivityImpl.userData.getFavoriteIds() != null){
				if(RootActivityImpl.userData.getFavoriteIds().size() == 0){
					// スキップ
				}else{
					if(RootActivityImpl.userData.getFavoriteIds().contains(loop.getId())){
						onOff = true;
					}
				}
			}
			tlFavorite.addView(objFavoriteRowView.bind(loop,onOff));
		}

		// タイトル部分の直下から開始
		int top = (int)(b1.getHeight() + 15 * this.screenDensity);
		// The table starts 15 dp below the title bitmap's actual height, the same value already
		// kept in top.
		lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) (b1.getHeight() + 15 * this.screenDensity);		// デンシティ(縦幅スクリーンピクセル変換)
		tlFavorite.setLayoutParams(lp);
		addView(tlFavorite);
		tlFavorite.invalidate();
		
		// 後続パーツの基準位置を算出
		// 店舗数取得
		int branchSize = 0;
		// Counts the same status "0" branches as the loop above, so the height estimate matches
		// the number of rows added.
		for(i=0;i<RootActivityImpl.branchManager.getBranches().size();i++){
			// お気に入り対象で無いものはスキップ
			if(!(RootActivityImpl.branchManager.getBranches().get(i).getStatus().equals("0"))){	continue;	}
			branchSize++;
		}
		// The height is computed from rowHeight rather than measured. Example: at 1080 px width
		// and density 3, top starts at 45 + 45 = 90, rows are 162 px each, so 4 rows give 90 + 648
		// + 45 = 783.
		top += objFavoriteRowView.rowHeight * branchSize + (int)(15 * this.screenDensity);
		this.listBottom = top;
		
		// install以外の場合、下にお気に入りの注意が入る
		if(!isInstall){
	 		// Only the regular screen adds the note, after which listBottom moves from the table's
	 		// end to the note's bottom edge.
	 		b1 = BitmapFactory.decodeResource(resources, R.drawable.setting_attribute_favtxt);
	 		Double favTxtWidth = this.screenWidth * 0.801;
	 		Double favTxtHeight = this.screenWidth * 0.032;
	 		b1 = BitmapUtils.resizeBitmap(b1, favTxtWidth.intValue(), favTxtHeight.intValue());
	 		iv = new ImageView(context);
	 		iv.setImageBitmap(b1);
	 		lp = new FrameLayout.LayoutParams(b1.getWidth(), b1.getHeight());
	 		lp.topMargin = top;			// 店舗数の直下に設定
			lp.leftMargin = (int) (25 * this.screenDensity);	// デンシティ(横幅寄せ)
			iv.setLayoutParams(lp);
			addView(iv);
			top = this.listBottom;
			this.listBottom = top + b1.getHeight();
		}
	}
	
	/**
	 * One table row per branch; it keeps the branch id so its switch listener can report which
	 * branch changed.
	 */
	private class FavoriteRowView extends TableRow{

		private int favoriteId;
		private SeekBar switchBar;
		public int rowHeight;
		private float switchWidth;
		private float switchHeight;

		public FavoriteRowView(Context context) {
			super(context);
		}

		/**
		 * 店舗の行を作成
		 * @param branch
		 * @param isSwitchOn	true=マイ・メニューON、false=マイ・メニューOFF
		 * @return 作成した行
		 */
		private TableRow bind(BranchInfo branch, boolean isSwitchOn){

			this.setBackgroundResource(R.drawable.favorite_table_bg);
			BitmapUtils.dpToPx(context, 60);
			BitmapUtils.dpToPx(context, 0);
			
			// 店舗名テキスト
			this.favoriteId = branch.getId();
			TextView tvName = new TextView(context);
			tvName.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB));
			tvName.setTypeface(null,Typeface.BOLD);

			tvName.setTextSize(14);	// スケールピクセル(sp)指定
			tvName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tvName.setMaxLines(2);
			tvName.setText(branch.getName());

			// Row height is 15% of the screen width, and populate also reads it to place content
			// under the table.
			this.rowHeight = (int) (screenWidth * 0.15);
			// 店舗テキストセル作成
			TableRow.LayoutParams lpText = new TableRow.LayoutParams((int) (screenWidth * 0.6303),(int)(this.rowHeight), 2);
			lpText.gravity = Gravity.LEFT;
			lpText.leftMargin = (int) (25 * screenDensity);	// デンシティ(横幅)
			addView(tvName, lpText);
			
			// スイッチバーセット
			setSwitchState(isSwitchOn);
			
			FrameLayout fl = new FrameLayout(context);
			// switchWidth and switchHeight are filled in by setSwitchState, so that call has to
			// come before this point.
			FrameLayout.LayoutParams lpFrame = new FrameLayout.LayoutParams((int)(switchWidth), (int)(switchHeight), 1);
			lpFrame.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			this.switchBar.setLayoutParams(lpFrame);
			fl.addView(this.switchBar);
			lpText = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
			lpText.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;		//右寄せ
			// The negative left margin pulls the switch cell 32 dp toward the name cell, and the
			// 25 dp right margin mirrors the name's left inset.
			lpText.leftMargin = -(int)(screenDensity * 32);
			lpText.rightMargin = (int)(screenDensity * 25);
			this.addView(fl,lpText);
			
			return this;
		}
		
	    /**
	     * スイッチON・OFF設定
	     * ONはマイ・メニュー登録有効、OFFは無効化設定
	     * @param isOn
	     */
	    private void setSwitchState(boolean isOn){
	    	Bitmap bitmapTmp = BitmapFactory.decodeResource(resources, R.drawable.setting_switch_bg);
	    	// Scales the background by density whenever density is not 1; for example, a 60x30
	    	// image becomes 180x90 at density 3, and that size then sizes the switch frame.
	    	if(screenDensity != 1){
	    		bitmapTmp = BitmapUtils.resizeBitmap(bitmapTmp, bitmapTmp.getWidth() * screenDensity, bitmapTmp.getHeight() * screenDensity);
	    	}
	    	this.switchWidth = bitmapTmp.getWidth();
	    	this.switchHeight = bitmapTmp.getHeight();
	    	this.switchBar = new SeekBar(context);  
			// The thumb is a square 11.5% of the screen width, for example 124 px on a 1080 px
			// screen.
			int switchThumbWidth = (int) (screenWidth * 0.115);
	    	bitmapTmp = BitmapFactory.decodeResource(resources, R.drawable.setting_switch_thumb);
	    	bitmapTmp = BitmapUtils.resizeBitmap(bitmapTmp, switchThumbWidth, switchThumbWidth);
	    	BitmapDrawable thumb = new BitmapDrawable(getResources(), bitmapTmp);
	        this.switchBar.setThumb(thumb);
	        this.switchBar.setBackgroundResource(R.drawable.setting_switch_bg);
	        // With no progress drawable, the bar shows only its background and thumb.
	        this.switchBar.setProgressDrawable(null);
	        this.switchBar.setPadding(5, -4, 5, 0);
	        this.switchBar.setThumbOffset(10);
	        
	        // On puts the thumb at max progress with the on background; off puts it at 0 with the
	        // off background.
	        if(isOn){
	        	this.switchBar.setProgress(this.switchBar.getMax());
	        	this.switchBar.setBackgroundResource(R.drawable.setting_switch_bg);
	        }
	        else{
	        	this.switchBar.setProgress(0);
	        	this.switchBar.setBackgroundResource(R.drawable.setting_switch_bg_off);
	        }
	        
	        this.switchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            	Bundle bundle = new Bundle();
	            	// On release the switch snaps to whichever end is nearer: with the SeekBar
	            	// default max of 100, progress 49 goes to 0 (off) and 50 goes to 100 (on).
	            	if(switchBar.getProgress() < switchBar.getMax()/2.){
	            		switchBar.setProgress(0);
	            		bundle.putBoolean("FAVORITE_REGIST", false);
	            		switchBar.setBackgroundResource(R.drawable.setting_switch_bg_off);
	            	}
	            	else{
	            		switchBar.setProgress(switchBar.getMax());
	            		bundle.putBoolean("FAVORITE_REGIST", true);
	            		switchBar.setBackgroundResource(R.drawable.setting_switch_bg);
	            	}
	            	bundle.putInt("FAVORITE_ID", favoriteId);
	            	
        			// Called with no null check, so a listener must be registered before any
        			// switch is released.
        			listener.onFavoriteChanged(bundle);
	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	            }
	        });
	    	
	    }
	}
	
	public void setOnFavoriteChangeFrameCallbackListener(OnFavoriteChangeListener l){
		this.listener = l;
	}
	
	public interface OnFavoriteChangeListener{
		public void onFavoriteChanged(Bundle bundle);
	}
	
}
