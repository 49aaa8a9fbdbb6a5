/*
 * Runs a five-tab bottom bar whose tabs are indexed 0 home, 1 coupon, 2 access or shop search, 3
 * menu category and 4 setting. onCreateView inflates the bar and reads the search flag. setupTabs
 * then styles each tab from the shared app settings, binds its click and applies spacing, and
 * updateBadge shows the coupon count. Selection lives only in view state: clearSelection and
 * selectTab toggle setSelected on each tab's frame, icon and label, and the StateListDrawables and
 * ColorStateList built in styleTab switch images and colours from that. setFooterMode,
 * setButtonState, reset and resetButtons simply forward to selectTab or clearSelection.
 */
package app.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.config.AppConfig;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class FooterFragment extends BaseFragment implements ProgressIndicator {
	/**
	 * Root of the bar; set in onCreateView, then emptied and nulled in onDestroy, after which
	 * clearSelection, selectTab and setFooterVisible return at once.
	 */
	LinearLayout footerLayout;
    RootActivityImpl activity;
    Resources resources;
    /** 非選択状態のタブのラベルの下端余白
     */
    int unselectedBottomMargin = 0;
    /** 選択状態のタブのラベルの下端余白
     */
    int selectedBottomMargin = 0;
    /**
     * Read again on each onCreateView; picks tab 2's icons, label and tracking event.
     */
    boolean searchEnabled = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent with every tab-click event in bindTabClick.
        screenName = "FooterFragment"; // ログの送信時のスクリーン名
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are inflated and wired on every call, with or without saved state.
		footerLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_footer, null);
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// 検索機能の有/無
		searchEnabled = RootActivityImpl.featureFlags.isSearchEnabled();
		// Runs after searchEnabled and resources are set, because styleTab and bindTabClick read
		// the flag and styleTab does nothing without resources.
		setupTabs();

		// フッターのバッジ数の設定
		updateBadge();
		return footerLayout;
	}
	@Override
	public void onDestroy() {
		  // Dropping the reference makes the null guards in the public methods stop later calls
		  // from touching detached views.
		  if (footerLayout!=null){
			  footerLayout.removeAllViews();
			  footerLayout = null;
		  }
		  super.onDestroy();
	}

    private void setupTabs() {
        // フッター背景リソースの設定
        if (RootActivityImpl.appSettings.footerBackgroundRes != 0) {
            footerLayout.setBackgroundResource(RootActivityImpl.appSettings.footerBackgroundRes);
        } else if (RootActivityImpl.appSettings.footerBackgroundColor != 0) {
            footerLayout.setBackgroundColor(RootActivityImpl.appSettings.footerBackgroundColor);
        }

        // Unselected labels sit 3dp above the bottom; selected ones sit selectedBottomBase
        // (truncated to int) plus 3 dp. At density 2.0 with a base of 2.5 that gives (2+3)*2 = 10
        // pixels against 6.
        unselectedBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, getActivity().getResources().getDisplayMetrics());
        selectedBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)RootActivityImpl.appSettings.selectedBottomBase +
                3, getActivity().getResources().getDisplayMetrics());
        // ホーム
        FrameLayout homeLayout = (FrameLayout) footerLayout.findViewById(R.id.home_frame);
        ImageView homeIcon = (ImageView) footerLayout.findViewById(R.id.imageView1);
        TextView homeLabel = (TextView) footerLayout.findViewById(R.id.textView1);
        // Each tab goes through the same three steps with its index, and that index must match the
        // cases in styleTab, bindTabClick and selectTab.
        styleTab(homeLayout, homeIcon, homeLabel, 0);
        bindTabClick(homeLayout, homeIcon, homeLabel, 0);
        applyTabSpacing(homeLayout);
        // クーポン
        FrameLayout couponLayout = (FrameLayout) footerLayout.findViewById(R.id.coupon_frame);
        ImageView couponIcon = (ImageView) footerLayout.findViewById(R.id.ImageView01);
        TextView couponLabel = (TextView) footerLayout.findViewById(R.id.TextView01);
        styleTab(couponLayout, couponIcon, couponLabel, 1);
        bindTabClick(couponLayout, couponIcon, couponLabel, 1);
        applyTabSpacing(couponLayout);
        // アクセス
        FrameLayout accessLayout = (FrameLayout) footerLayout.findViewById(R.id.access_frame);
        ImageView accessIcon = (ImageView) footerLayout.findViewById(R.id.ImageView02);
        TextView accessLabel = (TextView) footerLayout.findViewById(R.id.TextView02);
        styleTab(accessLayout, accessIcon, accessLabel, 2);
        bindTabClick(accessLayout, accessIcon, accessLabel, 2);
        applyTabSpacing(accessLayout);
        // メニュー
        FrameLayout menuLayout = (FrameLayout) footerLayout.findViewById(R.id.menu_frame);
        ImageView menuIcon = (ImageView) footerLayout.findViewById(R.id.ImageView03);
        TextView menuLabel = (TextView) footerLayout.findViewById(R.id.TextView03);
        styleTab(menuLayout, menuIcon, menuLabel, 3);
        bindTabClick(menuLayout, menuIcon, menuLabel, 3);
        applyTabSpacing(menuLayout);
        // 設定
        FrameLayout settingLayout = (FrameLayout) footerLayout.findViewById(R.id.setting_frame);
        ImageView settingIcon = (ImageView) footerLayout.findViewById(R.id.ImageView04);
        TextView settingLabel = (TextView) footerLayout.findViewById(R.id.TextView04);
        styleTab(settingLayout, settingIcon, settingLabel, 4);
        bindTabClick(settingLayout, settingIcon, settingLabel, 4);
        applyTabSpacing(settingLayout);
    }

    private void styleTab(FrameLayout tabLayout, ImageView tabIcon, TextView tabLabel, int tabId) {
        // 背景セレクター
        if (resources == null) return;
        // The selector holds only a selected-state entry, so an unselected tab gets no background
        // from it.
        if (RootActivityImpl.appSettings.selectedBackgroundRes != 0) {
            StateListDrawable selector = new StateListDrawable();
            Drawable drawableSelected = resources.getDrawable(RootActivityImpl.appSettings.selectedBackgroundRes);
            selector.addState(new int[] { android.R.attr.state_selected }, drawableSelected);

            // View.setBackground exists only from API 16 (JELLY_BEAN); older devices use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                tabLayout.setBackgroundDrawable((Drawable)selector);
            } else {
                tabLayout.setBackground((Drawable)selector);
            }
        }
        // アイコン／ラベルをタブごとに決定
        int iconNormal = 0, iconSelected = 0;
        String label = "";
        // An index outside 0 to 4 leaves both icon ids at 0 and the label empty.
        switch (tabId) {
            case 0:
                iconNormal = RootActivityImpl.appSettings.homeIconNormal;
                iconSelected = RootActivityImpl.appSettings.homeIconSelected;
                label = RootActivityImpl.appSettings.homeLabel;
                break;
            case 1:
                iconNormal = RootActivityImpl.appSettings.couponIconNormal;
                iconSelected = RootActivityImpl.appSettings.couponIconSelected;
                label = RootActivityImpl.appSettings.couponLabel;
                break;
            case 2:
                if (searchEnabled) {
                    iconNormal = RootActivityImpl.appSettings.accessSearchIconNormal;
                    iconSelected = RootActivityImpl.appSettings.accessSearchIconSelected;
                    label = RootActivityImpl.appSettings.accessSearchLabel;
                } else {
                    iconNormal = RootActivityImpl.appSettings.accessIconNormal;
                    iconSelected = RootActivityImpl.appSettings.accessIconSelected;
                    label = RootActivityImpl.appSettings.accessLabel;
                }
                break;
            case 3:
                iconNormal = RootActivityImpl.appSettings.menuIconNormal;
                iconSelected = RootActivityImpl.appSettings.menuIconSelected;
                label = RootActivityImpl.appSettings.menuLabel;
                break;
            case 4:
                iconNormal = RootActivityImpl.appSettings.settingIconNormal;
                iconSelected = RootActivityImpl.appSettings.settingIconSelected;
                label = RootActivityImpl.appSettings.settingLabel;
                break;
        }

        // アイコンの寸法取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource below only fills options with the image's
        // size and allocates no bitmap.
        options.inJustDecodeBounds = true;
        final DisplayMetrics dm = resources.getDisplayMetrics();
        int targetDensity = dm.densityDpi;
        options.inDensity = targetDensity;
        options.inScaled = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeResource(resources, iconSelected, options);
        int screenWidth = (int) activity.getScreenWidth();
        // The icon is 90% of a tenth of the screen width: at 1080 that is 108, then 97 pixels; at
        // density 2 dpFix is 4, so the bounds run from 0,4 to 97,101.
        int originalWidth = screenWidth / 10;
        int dpFix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        // アイコンの上端余白 [Px]
        int dpTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RootActivityImpl.appSettings.iconTopMargin, resources.getDisplayMetrics());
        float dpBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        float dpBottomMarginSelected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, resources.getDisplayMetrics());
        Drawable drawableSelected = resources.getDrawable(iconSelected);
        Drawable drawableNormal = resources.getDrawable(iconNormal);

        // アイコンは画面幅の1/10の9割の大きさで配置
        StateListDrawable sld = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so the selected image is listed
        // before the not-selected catch-all.
        sld.addState(new int[] { android.R.attr.state_selected }, drawableSelected);
        sld.addState(new int[] { -android.R.attr.state_selected }, drawableNormal);
        int iconWidth = (int) (originalWidth * 0.9);
        sld.setBounds(
                0,
                dpFix,
                iconWidth,
                iconWidth + dpFix
        );
        tabIcon.setImageDrawable(sld);

        // The icon's existing params are changed in place, so the parent is asked to lay out again
        // for the new top margin to take effect.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabIcon.getLayoutParams();
        layoutParams.topMargin = dpTopMargin;
        tabIcon.getParent().requestLayout();

        // テキストカラー
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{-android.R.attr.state_selected}
        };
        // Each colour pairs by index with the state list above: selected first, then not selected.
        int[] colors = new int[]{
                RootActivityImpl.appSettings.selectedTextColor,
                RootActivityImpl.appSettings.unselectedTextColor
        };
        ColorStateList textColor = new ColorStateList(states, colors);
        // Ten scaled by the activity's screen scale and truncated, in the default sp unit;
        // typeface style 1 is Typeface.BOLD.
        tabLabel.setTextSize((int)(10 * activity.getScreenScale()));
        tabLabel.setTextColor(textColor);
        tabLabel.setTypeface(null, 1);
        tabLabel.setText(label);
    }

    public void bindTabClick(final FrameLayout tabLayout, final ImageView tabIcon, final TextView tabLabel, final int tab) {
        // Any earlier listener is removed before the new one is set.
        tabLayout.setOnClickListener(null);
        String target = "";
        // The event name follows the tab index, and tab 2's depends on searchEnabled; an index
        // outside 0 to 4 logs an empty name.
        switch (tab) {
            case 0: target = "move_home"; break;
            case 1: target = "move_coupon"; break;
            case 3: target = "move_menu_category"; break;
            case 2: {
                if (searchEnabled) {
                    target = "move_search_shop";
                } else {
                    target = "move_access";
                }
                break; }
            case 4: target = "move_setting"; break;
        }
        final String move_screen = target;
        tabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every tab, marks the clicked one (selectTab clears again first), then
                // logs the move under screenName.
                clearSelection();
                selectTab(tab);
                tracker.track(screenName, move_screen, null);
            }
        });
    }

    public void applyTabSpacing(FrameLayout tabLayout) {
        // tabSpacing is truncated and used as raw pixels with no dp conversion; 0 keeps the params
        // from the XML.
        int spacingPx = (int) RootActivityImpl.appSettings.tabSpacing;
        if (spacingPx == 0) return;
        // Replaces the tab's params entirely, giving it an equal weighted share of the row, pushed
        // down by the spacing.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        layoutParams.topMargin = spacingPx;
        tabLayout.setLayoutParams(layoutParams);
    }

    /**
     * Unselects frame, icon and label of all five tabs, restores each label's unselected bottom
     * margin and redraws each frame.
     */
    public void clearSelection(){
		  if  ( footerLayout == null ) {
			  return;
		  }
		  // ホーム
		  FrameLayout home_frame = (FrameLayout) footerLayout.findViewById(R.id.home_frame);
	      ImageView imageView1 = (ImageView) footerLayout.findViewById(R.id.imageView1);
	      TextView textView1 = (TextView) footerLayout.findViewById(R.id.textView1);

	      home_frame.setSelected(false);
	      imageView1.setSelected(false);
	      textView1.setSelected(false);
	      // The params are changed in place and set back so that the new margin is applied.
	      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView1.getLayoutParams();
	      layoutParams.bottomMargin = unselectedBottomMargin;
	      textView1.setLayoutParams(layoutParams);
	      home_frame.invalidate();

	      // クーポン
	      FrameLayout coupon_frame = (FrameLayout) footerLayout.findViewById(R.id.coupon_frame);
	      ImageView ImageView01 = (ImageView) footerLayout.findViewById(R.id.ImageView01);
	      TextView TextView01 = (TextView) footerLayout.findViewById(R.id.TextView01);

	      coupon_frame.setSelected(false);
	      ImageView01.setSelected(false);
	      TextView01.setSelected(false);
	      layoutParams = (FrameLayout.LayoutParams) TextView01.getLayoutParams();
	      layoutParams.bottomMargin = unselectedBottomMargin;
	      TextView01.setLayoutParams(layoutParams);
	      coupon_frame.invalidate();

	      // アクセス
	      FrameLayout access_frame = (FrameLayout) footerLayout.findViewById(R.id.access_frame);
	      ImageView ImageView02 = (ImageView) footerLayout.findViewById(R.id.ImageView02);
	      TextView TextView02 = (TextView) footerLayout.findViewById(R.id.TextView02);

	      access_frame.setSelected(false);
	      ImageView02.setSelected(false);
	      TextView02.setSelected(false);
	      layoutParams = (FrameLayout.LayoutParams) TextView02.getLayoutParams();
	      layoutParams.bottomMargin = unselectedBottomMargin;
	      TextView02.setLayoutParams(layoutParams);
	      access_frame.invalidate();

	      // メニュー
	      FrameLayout menu_frame = (FrameLayout) footerLayout.findViewById(R.id.menu_frame);
	      ImageView ImageView03 = (ImageView) footerLayout.findViewById(R.id.ImageView03);
	      TextView TextView03 = (TextView) footerLayout.findViewById(R.id.TextView03);

	      menu_frame.setSelected(false);
	      ImageView03.setSelected(false);
	      TextView03.setSelected(false);
	      layoutParams = (FrameLayout.LayoutParams) TextView03.getLayoutParams();
	      layoutParams.bottomMargin = unselectedBottomMargin;
	      TextView03.setLayoutParams(layoutParams);
	      menu_frame.invalidate();

	      // 設定
	      FrameLayout setting_frame = (FrameLayout) footerLayout.findViewById(R.id.setting_frame);
	      ImageView ImageView04 = (ImageView) footerLayout.findViewById(R.id.ImageView04);
	      TextView TextView04 = (TextView) footerLayout.findViewById(R.id.TextView04);

	      setting_frame.setSelected(false);
	      ImageView04.setSelected(false);
	      TextView04.setSelected(false);
	      layoutParams = (FrameLayout.LayoutParams) TextView04.getLayoutParams();
	      layoutParams.bottomMargin = unselectedBottomMargin;
	      TextView04.setLayoutParams(layoutParams);
	      setting_frame.invalidate();
	}
	
	public void selectTab(int tab){

		if  ( footerLayout == null ) {
			  return;
		}
        // 全タブを非選択状態に
        clearSelection();

        // Only indexes 0 to 4 assign these; the calls after the switch assume one of them did.
        FrameLayout tabLayout = null;
        ImageView tabIcon = null;
        TextView tabLabel = null;

        // 指定のタブを選択状態に
        switch (tab) {
        case 0:
            tabLayout = (FrameLayout) footerLayout.findViewById(R.id.home_frame);
            tabIcon = (ImageView) footerLayout.findViewById(R.id.imageView1);
            tabLabel = (TextView) footerLayout.findViewById(R.id.textView1);
            break;
        case 1:
            tabLayout = (FrameLayout) footerLayout.findViewById(R.id.coupon_frame);
            tabIcon = (ImageView) footerLayout.findViewById(R.id.ImageView01);
            tabLabel = (TextView) footerLayout.findViewById(R.id.TextView01);
            break;
        case 2:
            tabLayout = (FrameLayout) footerLayout.findViewById(R.id.access_frame);
            tabIcon = (ImageView) footerLayout.findViewById(R.id.ImageView02);
            tabLabel = (TextView) footerLayout.findViewById(R.id.TextView02);
            break;
        case 3:
            tabLayout = (FrameLayout) footerLayout.findViewById(R.id.menu_frame);
            tabIcon = (ImageView) footerLayout.findViewById(R.id.ImageView03);
            tabLabel = (TextView) footerLayout.findViewById(R.id.TextView03);
            break;
        case 4:
            tabLayout = (FrameLayout) footerLayout.findViewById(R.id.setting_frame);
            tabIcon = (ImageView) footerLayout.findViewById(R.id.ImageView04);
            tabLabel = (TextView) footerLayout.findViewById(R.id.TextView04);
            break;
        }

        // Besides the selected state, only the chosen label gets the larger selectedBottomMargin,
        // which lifts it relative to the others.
        tabLayout.setSelected(true);
        tabIcon.setSelected(true);
        tabLabel.setSelected(true);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabLabel.getLayoutParams();
        layoutParams.bottomMargin = selectedBottomMargin;
        tabLabel.setLayoutParams(layoutParams);
	}
	
	// フッターの表示/非表示を切り替える
	public void setFooterVisible(boolean bVisible){
		  if  ( footerLayout == null ) {
			  return;
		  }
		  // INVISIBLE hides the bar but keeps its space in the layout.
		  if(bVisible){
			  footerLayout.setVisibility(View.VISIBLE);
		  }else{
			  footerLayout.setVisibility(View.INVISIBLE);
		  }
          // The activity is told the requested visibility on every call that gets past the null
          // check.
          activity.updateFooterVisibility(bVisible);
	}

	
	public void  updateBadge()
	{
        // Fetched again here so the method works when called from outside onCreateView.
        activity = (RootActivityImpl) getActivity();

        // ログインしていなければ表示しない
        if ((RootActivityImpl.userSession.getCustomerId() == null) || (RootActivityImpl.userSession.getCustomerId().equals("")))
            return;

        // Returns before onCreateView has set resources.
        if (resources == null) return;
        // The preference file name joins the app's pref key and app id with "_"; the badge only
        // updates once INSTALL_TAG reads "INSTALL_END", and a missing key reads "" and returns
        // here.
        String tag = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences installTagPref = getActivity().getSharedPreferences(tag, Context.MODE_PRIVATE);
        String setDate = installTagPref.getString("INSTALL_TAG", "");

        if ((!setDate.equals("INSTALL_END") || (RootActivityImpl.userSession.getCustomerId().equals(""))))
        {
            return;
        }

        // A layout without a navi_badge view skips the badge.
        TextView badgeView = (TextView) footerLayout.findViewById(R.id.navi_badge);

        if (badgeView == null)
            return;

        int badgeNumber = 0;

        // The count is the coupon list size, or 0 when the list is null or empty or while the
        // activity is loading.
        if(RootActivityImpl.userSession.getCouponList() != null && RootActivityImpl.userSession.getCouponList().size() != 0 && !activity.loading) {
                badgeNumber += RootActivityImpl.userSession.getCouponList().size();
        }
        // Used as the left margin: 40dp from the frame's left edge, which is 80 pixels at density
        // 2.0.
        int dpRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());
        // Counts from 1 to 9 get a fixed 21dp square (42 pixels at density 2.0) with white text; 0
        // and counts of 10 or more wrap their content so that text such as "12" fits.
        if (badgeNumber > 0 && badgeNumber < 10 ) {
            // 1桁
            int circleDiameter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21.0f, resources.getDisplayMetrics());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(circleDiameter, circleDiameter);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = dpRightMargin;
            badgeView.setLayoutParams(layoutParams);
            badgeView.setTextColor(Color.WHITE);
        } else {
            // 0 または2桁以上
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = dpRightMargin;
            badgeView.setLayoutParams(layoutParams);
        }

        badgeView.setText(String.valueOf(badgeNumber));
        // The text is set even for 0, but the view is only visible for a non-zero count.
        if (badgeNumber != 0) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.INVISIBLE);
        }

        footerLayout.invalidate();
	}

    /**
     * Same as selectTab; setButtonState below forwards the same way and reset forwards to
     * clearSelection.
     */
    public void setFooterMode(int tab) {
        selectTab(tab);
    }

    public void setButtonState(int tab) {
        selectTab(tab);
    }

    public void reset() {
        clearSelection();
    }

    /** clearSelection under the name of the member card screen. */
    public void resetButtons() {
        clearSelection();
    }

    /** The tab bar as the activity's side menu: hidden. */
    public void hide() {
        setFooterVisible(false);
    }
}
