/*
 * Builds a member registration screen from a RelativeLayout that is inflated once and then reused
 * each time the fragment's view is recreated. onCreateView starts a thread, and that thread only
 * posts back to the main looper, where the user page (name, birthday, and a next or register
 * button) is built. When the member settings enable a next step, tapping next builds the attribute
 * page once and slides it in; that page holds an optional card number, gender, age, two custom
 * choices and favorite shops. Every register button shares one click listener, which checks fields
 * according to flags read in onCreate and then sends "member_regist". Favorite shop ids live in
 * one list, fed either by a FavoriteListView callback or by a comma-separated string from
 * ServerClock, and buildRequestParams and popFavoriteId expose the collected values.
 */
package app.registration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;
import app.config.AppConfig;
import app.config.ShopItem;
import app.listener.TextChangeWatcher;
import app.news.BirthdayPickerFragment;
import app.storage.ServerClock;
import app.ui.FavoriteListView;
import app.ui.InputBox;
import app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Also serves as the Runnable started from onCreateView. The view and box fields stay null until
 * the page that creates them has been built, so code reading them either null-checks them or runs
 * only after that page exists.
 */
public class RegistrationFragment extends BaseFragment implements Runnable{
  /**アクティビティ保持*/
  RootActivityImpl activity = null;
  /**ビュー保持*/
  RelativeLayout rootView = null;
  /**ユーザー登録画面表示領域*/
  LinearLayout userLayout = null;
  /**属性登録画面表示領域*/
  LinearLayout attributeLayout = null;
  /**リソース*/
  Resources resources = null;
  /**ディスプレイ情報*/
  DisplayMetrics displayMetrics = null;
  /**会員カード番号入力ボックス*/
  InputBox cardNumberBox = null;
  /**名前入力ボックス*/
  InputBox nameBox = null;
  /**誕生日入力ボックス*/
  public InputBox birthBox = null;
  /**性別入力ボックス*/
  InputBox genderBox = null;
  /**年齢入力ボックス*/
  InputBox ageBox = null;
  /**属性1入力ボックス*/
  InputBox property1Box = null;
  /**属性2入力ボックス*/
  InputBox property2Box = null;
  /**入力データ未設定値*/
  private final int unsetValue1 = -1;
  private final int unsetValue2 = -1;
  /**登録処理中フラグ*/
  boolean registering = false;
  /**追加情報項目設定フラグ*/
  boolean attributeRequired = false;
  /**ユーザー情報次画面遷移フラグ*/
  boolean userNextMode = false;
  /**追加情報確認必須フラグ*/
  boolean attributeCheckRequired = false;
  /**ユーザー情報画面ボタン*/
  ImageButton userButton = null;
  /**属性情報画面ボタン*/
  ImageButton attributeButton = null;
  /**お気に入りセルの高さ*/
  int cellHeight = 0;
  /**お気に入り選択リスト*/
  ArrayList<Integer> favoriteIds = new ArrayList<Integer>();
  /**セルテーブル*/
  TableLayout favoriteTable;
  /**お気に入り多段設定フラグ*/
  boolean favoriteMode = false;
  /** 属性情報画面のスライドインアニメーション */
  Animation slideAnimation = null;

  /**
   * The framework re-creates fragments through this public no-argument constructor, so all set-up
   * is done in onCreate instead.
   */
  public RegistrationFragment() {
    // Required empty public constructor
  }

  /**
   * スキップの可否を返す
   * @return スキップの可否
   */
  public boolean canSkip(){
    // Always false: registration cannot be skipped from this screen.
    return false;
  }

/** 会員情報登録時のボタン */
  View.OnClickListener registerClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Fields are checked only when the settings require attributes; otherwise every tap goes
      // straight to registration. Each failed check sends "ATTR_ALERT" and returns before the
      // button is disabled, so the user can fix the input and tap again. Attribute boxes are
      // checked only in next-step mode. In that mode this listener is attached only to the
      // attribute page's button, so those boxes already exist when it runs.
      if( attributeRequired ){
        // フィルタ確認処理
        // 項目設定時は登録操作を受け付けるがエラーアラートで通知する
        if( isUserValid() == false ) {
          //未入力あり
          sendAction(fragmentName, "ATTR_ALERT", null);
          return;
        }

        // 属性情報フィルタ設定
        if( userNextMode ){
          // ユーザー情報次画面が有効の場合は
          // 属性情報の入力必須フラグチェック
          if( isAttributeValid() == false ) {
            //未入力あり
            sendAction(fragmentName, "ATTR_ALERT", null);
            return;
          }
        }

        // お気に入り強制必須フラグチェック
        if( attributeCheckRequired ){
          //お気に入り未入力ダイアログ表示
          if(hasFavoriteEntries() == false){
            // When favorites are required, a null or empty favorite list blocks registration with
            // the same alert.
            sendAction(fragmentName, "ATTR_ALERT", null);
            return;
          }
        }

      }

      // ボタン無効化
      ((ImageButton) view).setClickable(false);

      // 多重処理防止
      if ( registering == true) return;
      // The button is made unclickable first, and this flag is set before the action is sent, so a
      // repeated tap that still arrives returns early instead of sending a second request.
      registering = true;

      // その他は通常登録
      Bundle data = new Bundle();
      // The bundle carries only this flag. The entered values stay in this fragment's boxes and
      // favorite list, where the public buildRequestParams and popFavoriteId can read them.
      data.putBoolean("ATTR_REGIST", false);
      sendAction(fragmentName, "member_regist", data);
    }
  };

  /** お気に入り変更イベント通知用リスナ */
  FavoriteListView.OnFavoriteChangeListener favoriteChangeListener = new FavoriteListView.OnFavoriteChangeListener() {

    @Override
    public void onFavoriteChanged(Bundle args) {
      // The bundle from FavoriteListView says whether a shop was added (FAVORITE_REGIST true) or
      // removed, and gives that shop's id.
      boolean registProc = args.getBoolean("FAVORITE_REGIST");
      int shopId = args.getInt("FAVORITE_ID");

      if (registProc) {
        // Adding keeps ids unique: an id already in the list is ignored, so selecting the same
        // shop twice leaves one entry.
        if(favoriteIds.size() > 0 && favoriteIds.contains(shopId))
        {
          // 登録済みのお気に入りは、再登録を行わない
          return;
        }

        // お気に入り追加
        favoriteIds.add( Integer.valueOf(shopId) );
      }else{
        // Removal looks up the position first, because remove with an int argument removes by
        // index, not by value. For [4, 9], removing shop 9 finds index 1 and leaves [4]. An id
        // that is not in the list is ignored.
        if(favoriteIds.contains(shopId)){
          // お気に入り排除
          int index = favoriteIds.indexOf(shopId);
          favoriteIds.remove(index);
        }
      }
    }
  };

  /**
   * お気に入り情報が存在するかどうかを返す。
   * @return 存在の可否
   */
  private boolean hasFavoriteEntries(){
    // A null list and an empty list both count as having no favorites.
    if(favoriteIds == null || favoriteIds.size() == 0) return false;
    return true;
  }

  /**
   * ユーザー情報フィルタの確認を行う
   * 全てが入力されている場合はtrueを返す
   * @return 入力の有無
   */
  private boolean isUserValid(){
    // 名前入力
    if(nameBox != null){
      // Each check is skipped when its box has not been built, so a box that was never built
      // counts as filled.
      if(hasText(nameBox.getEditBox()) == false)
      {
        // 未入力あり
        return false;
      }
    }

    // ユーザー誕生日
    if(birthBox != null){
      // Only a non-null empty send date fails here; a null send date passes the check.
      if (birthBox.getSendDate() != null) {
        if (birthBox.getSendDate().length() <= 0) {
          //未入力あり
          return false;
        }
      }
    }
    // 全て入力されている
    return true;
  }

  /**
   * 属性情報フィルタの確認を行う
   * 全てが入力されている場合はtrueを返す
   * @return 入力の有無
   */
  private boolean isAttributeValid(){
    // 会員カード番号
    if( activity.cardNumberEnabled ){
      // The card number is checked whenever the activity enables card numbers. buildAttributeView
      // creates cardNumberBox under the same flag, and this method runs only from the attribute
      // page's button, so the box exists by then.
      if(hasText(cardNumberBox.getEditBox()) == false){
        // 未入力あり
        return false;
      }
    }

    // 性別
    if( genderBox != null ){
      // Gender, age and the two custom boxes are choice boxes, so their displayed text is checked
      // rather than an edit box. Any single empty box fails the whole check.
      if(hasText(genderBox.getTextBox()) == false){
        // 未入力あり
        return false;
      }
    }

    // 年齢
    if( ageBox != null ){
      if(hasText(ageBox.getTextBox()) == false){
        // 未入力あり
        return false;
      }
    }

    // 属性1
    if( property1Box != null ){
      if(hasText(property1Box.getTextBox()) == false){
        // 未入力あり
        return false;
      }
    }

    // 属性2
    if( property2Box != null ){
      if(hasText(property2Box.getTextBox()) == false){
        // 未入力あり
        return false;
      }
    }

    // 確認項目に未入力なし
    return true;
  }

  /**
   * Cellの間隔などを指定する為のParamsを生成する
   * @param width 横幅
   * @param height 縦幅
   * @return Params
   */
  private TableLayout.LayoutParams createRowParams(int width, int height){
    // Every row gets full width and a fixed height of 50 pixels.
    TableLayout.LayoutParams params = new TableLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 50);
    return params;
  }

  /**
   * 画面の表示をセットアップ
   */
  private void populateUserView()
  {
    // ユーザー情報画面を生成
    buildUserView();
  }

  /**
   * 属性情報画面を生成
   */
  private void buildAttributeView(){
    // 生成済なら終了
    if(attributeButton != null) return;
    // 属性情報入力画面を生成
    ScrollView scrollView =(ScrollView)rootView.findViewById(R.id.scrollView1);
    // The guard above depends on attributeButton, which is assigned only near the end of this
    // method, so the page is built at most once. The layouts are looked up again from the inflated
    // root.
    attributeLayout =(LinearLayout)rootView.findViewById(R.id.registrationAttrView);
    attributeLayout.setBackgroundColor(Color.rgb(242, 240, 235));

    activity.getDensity();
    // Bitmaps are scaled by the activity's scale ratio, and a ratio of exactly 1 skips scaling.
    // For example, a 300×80 image at ratio 1.5 becomes 450×120.
    float ratio = activity.getScaleRatio();

    // 属性情報入力ヘッダーを生成
    Bitmap attributeTitleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.install_attribute_title);
    if(ratio != 1) {
      attributeTitleBitmap = BitmapUtils.scaleBitmap(attributeTitleBitmap, attributeTitleBitmap.getWidth() * ratio, attributeTitleBitmap.getHeight() * ratio);
    }
    ImageView attributeTitleImageView = new ImageView(getActivity());
    attributeTitleImageView.setImageBitmap(attributeTitleBitmap);
    attributeTitleImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    attributeLayout.addView(attributeTitleImageView);

    // 会員カード入力
    if( activity.cardNumberEnabled ){
      // The card section (label, explanation and number box) is added only when the activity
      // enables card numbers, and it sits above the general explanation text.
      String cardTypeLabel = getResources().getString(R.string.registration_card_tag);
      TextView cardTypeTextView = new TextView(getContext());
      cardTypeTextView.setTypeface(null, Typeface.BOLD);
      cardTypeTextView.setTextColor(Color.rgb(63, 63, 63));
      cardTypeTextView.setTextSize(14.0f);
      cardTypeTextView.setText(cardTypeLabel);
      // Dip margins are converted using the screen density and then truncated to int. For example,
      // 15 dp at density 2.75 is 41.25 px, which becomes 41.
      int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
      int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
      int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.topMargin = topMargin;
      params.leftMargin = leftMargin;
      params.rightMargin = rightMargin;
      cardTypeTextView.setLayoutParams(params);
      attributeLayout.addView(cardTypeTextView);

      // COMPLEX_UNIT_PX returns the value unchanged, so letter spacing is always 0.02 em and the
      // line spacing multiplier is always 1.1, whatever the density.
      float charSpaceMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
      float lineSpaceMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
      String registerTextString = getResources().getString(R.string.registration_card_explain);
      TextView registerTextView = new TextView(getContext());
      registerTextView.setTypeface(null, Typeface.BOLD);
      registerTextView.setLetterSpacing(charSpaceMargin);
      registerTextView.setLineSpacing(0, lineSpaceMargin);
      registerTextView.setTextColor(Color.rgb(95, 95, 95));
      registerTextView.setTextSize(12.0f);
      registerTextView.setText(registerTextString);
      int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
      params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.topMargin = topMargin;
      params.leftMargin = leftMargin;
      params.rightMargin = rightMargin;
      params.bottomMargin = bottomMargin;
      registerTextView.setLayoutParams(params);
      attributeLayout.addView(registerTextView);

      // The number box is prefilled with the card number stored for the current user, when there
      // is one.
      cardNumberBox = createInputBox(cardTypeLabel, getContext().getResources().getString(R.string.member_cardnumber_hint), RootActivityImpl.userData.getCardNumber());
      attributeLayout.addView(cardNumberBox);
    }

    // 登録説明テキストを生成
    float charSpaceMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
    float lineSpaceMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
    String registerTextString = getResources().getString(R.string.registration_register_explain);
    TextView registerTextView = new TextView(getContext());
    registerTextView.setTypeface(null, Typeface.BOLD);
    registerTextView.setLetterSpacing(charSpaceMargin);
    registerTextView.setLineSpacing(0, lineSpaceMargin);
    registerTextView.setTextColor(Color.rgb(95, 95, 95));
    registerTextView.setTextSize(12.0f);
    registerTextView.setText(registerTextString);
    int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
    int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
    int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
    int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = topMargin;
    params.leftMargin = leftMargin;
    params.rightMargin = rightMargin;
    params.bottomMargin = bottomMargin;
    registerTextView.setLayoutParams(params);
    attributeLayout.addView(registerTextView);

    // ※確認ダイアログ設定
    // 選択項目の抽出し外部フィールド値をセット
    String confirmMessage = getResources().getString( R.string.dialog_attribute_title );

    // 性別入力ボックス
    ArrayList<String> genderArray = new ArrayList<String>( RootActivityImpl.memberSettings.genderList);
    String typeStr = getResources().getString( R.string.registration_gender_tag );
    genderBox = new InputBox(getActivity());
    genderBox.setupBox( typeStr, "", InputBox.BoxType.REGISTRATIONBOX_TEXTBOX );
    // The same dialog title text is passed with the choices to every choice box. The gender and
    // age choices are copied into new lists before being handed over.
    genderBox.setSelectItems( confirmMessage, genderArray );
    attributeLayout.addView(genderBox);

    // 年代入力ボックス
    ArrayList<String> ageArray = new ArrayList<String>( RootActivityImpl.memberSettings.ageList );
    typeStr = getResources().getString( R.string.registration_age_tag );
    ageBox = new InputBox(getActivity());
    ageBox.setupBox( typeStr, "", InputBox.BoxType.REGISTRATIONBOX_TEXTBOX );
    ageBox.setSelectItems( confirmMessage, ageArray );
    attributeLayout.addView(ageBox);

    // カスタマイズ項目1入力ボックス
    property1Box = new InputBox( getActivity() );
    // A null choice list for a custom property is replaced by an empty list, so the box is still
    // created, added and checked on registration.
    property1Box.setupBox( RootActivityImpl.memberSettings.getProperty1Title(), "", InputBox.BoxType.REGISTRATIONBOX_TEXTBOX );
    // 選択肢が未設定の場合は空リストを渡す
    property1Box.setSelectItems( confirmMessage, ( RootActivityImpl.memberSettings.getProperty1Items() != null ) ?  RootActivityImpl.memberSettings.getProperty1Items() : new ArrayList<>() );
    attributeLayout.addView(property1Box);

    // カスタマイズ項目2入力ボックス
    property2Box = new InputBox( getActivity() );
    property2Box.setupBox( RootActivityImpl.memberSettings.getProperty2Title(), "", InputBox.BoxType.REGISTRATIONBOX_TEXTBOX );
    // 選択肢が未設定の場合は空リストを渡す
    property2Box.setSelectItems( confirmMessage, ( RootActivityImpl.memberSettings.getProperty2Items() != null ) ?  RootActivityImpl.memberSettings.getProperty2Items() : new ArrayList<>() );
    attributeLayout.addView(property2Box);

    // Favorites appear only when the settings require them, in one of two forms chosen by
    // favoriteMode, which is read in onCreate.
    if( RootActivityImpl.memberSettings.isFavoriteRequired() ){
      View view;
      // お気に入り多段設定時
      if(favoriteMode){
        // Multi mode shows a title, an edit button that asks the activity for the shop selection
        // screen, and a table of the shops whose ids are in favoriteIds.
        LinearLayout listLayout = new LinearLayout(getActivity());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        view = listLayout;

        // タイトル領域を作成
        ImageView favoriteTitle = new ImageView(getActivity());
        Bitmap titleBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_favtitle);
        titleBitmap = (ratio != 1) ? BitmapUtils.scaleBitmap(titleBitmap, titleBitmap.getWidth() * ratio, titleBitmap.getHeight() * ratio) : titleBitmap;
        favoriteTitle.setImageBitmap(titleBitmap);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        params2.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, displayMetrics);
        params2.leftMargin = leftMargin;
        favoriteTitle.setLayoutParams(params2);
        listLayout.addView(favoriteTitle);

        // 編集ボタン（別画面を開きお気に入り設定）を作成する
        ImageView multiButton = new ImageView(getActivity());
        Bitmap buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_setting);
        buttonBitmap = (ratio != 1) ? buttonBitmap = BitmapUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * ratio, buttonBitmap.getHeight() * ratio) : buttonBitmap;
        // This value is overwritten by every later ShopCellRow.buildRow call, which takes
        // cellHeight from its own background bitmap.
        cellHeight = (int)(buttonBitmap.getHeight() * ratio);
        multiButton.setImageBitmap(buttonBitmap);
        params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin is 2.5% of the screen width; on a 1080 px wide screen, (int)(1080 ×
        // 0.025) gives 27 px.
        params2.topMargin = (int)(activity.getScreenWidth() * 0.025);
        multiButton.setLayoutParams(params2);
        listLayout.addView(multiButton);

        // 編集ボタンクリックリスナを定義
        multiButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // 店舗選択画面へ遷移
            Bundle data = new Bundle();
            data.putBoolean("memberToShop", true);
            // The activity receives move_category together with memberToShop set to true.
            activity.handleAction(fragmentName, "move_category", data );
          }
        });

        // お気に入り選択リストを生成し追加
        loadFavorites();
        // 表示店舗リストを生成
        ArrayList<ShopItem> shops = RootActivityImpl.shopList.getShops();
        // 追加するテーブルの生成とサイズ指定
        favoriteTable = new TableLayout(getActivity());
        // リスト状に存在する店舗情報を１つずつ生成し追加
        for(int i=0;i<shops.size();i++) {
          // 選択済みフラグを調べる
          if(favoriteIds != null && favoriteIds.contains(shops.get(i).getShopId()) == true ) {
            // セル用レイアウトを作成
            ShopCellRow shopCellRow = new ShopCellRow(getActivity());
            // Stored favorites are loaded first, replacing the in-memory list. Rows then follow
            // shop-list order, not favorite order, and the loop index i is passed so buildRow
            // reads the same shop's name. For shops A(1), B(2), C(3) and favorites [3, 1], the
            // rows are A then C.
            favoriteTable.addView(shopCellRow.buildRow(i), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
          }
        }
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        favoriteTable.setLayoutParams(params3);
        listLayout.addView(favoriteTable);
      }else {
        // お気にいり選択リストを生成し追加
        FavoriteListView favView = new FavoriteListView(getActivity());
        // リスト描画指示
        favView.populate(activity, true);
        // Single mode uses a FavoriteListView whose change callbacks update favoriteIds through
        // favoriteChangeListener.
        favView.setOnFavoriteChangeFrameCallbackListener(favoriteChangeListener);
        view = favView;
        // The list is as wide as the screen and as tall as the listBottom value that populate left
        // in the view.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int)activity.getScreenWidth(), favView.listBottom);
        params2.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        favView.setLayoutParams(params2);
      }
      attributeLayout.addView(view);
    }


    // 登録ボタンを生成し追加
    attributeButton = new ImageButton(getActivity());
    // Unlike the user page's button, this button always registers through the shared listener, and
    // it carries the tag "AttrRegist".
    attributeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    attributeButton.setTag("AttrRegist");
    Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.member_btn_start);
    if(ratio != 1) {
      buttonBitmap = BitmapUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * ratio, buttonBitmap.getHeight() * ratio);
    }
    attributeButton.setImageBitmap(buttonBitmap);
    attributeButton.setBackground(null);
    topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
    bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params4.gravity = Gravity.BOTTOM | Gravity.LEFT;
    params4.topMargin = topMargin;
    params4.leftMargin = 0;
    params4.bottomMargin = bottomMargin;
    attributeButton.setLayoutParams(params4);
    attributeButton.setOnClickListener( registerClickListener );
    attributeLayout.addView(attributeButton);
  }

  /**
   * 属性情報入力ボックスを生成
   * @param title ラベルテキスト
   * @param hint 入力待機テキスト
   * @param value 入力テキスト(任意)
   * @return 生成したボックス
   */
  private InputBox createInputBox(String title, String hint, String value){
    // Builds a numeric edit box, used here for the card number.
    InputBox box = new InputBox(getContext());
    box.setupEditBox( title, hint );
    box.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
    // プレースホルダーの文字色設定
    box.getEditBox().setHintTextColor( Color.rgb(150, 150, 150) );
    // 入力上限の設定
    final int NumberLength = (12 + 8);
    // Input is limited to 20 characters (12 + 8).
    InputFilter[] inputFilter = new InputFilter[1];
    inputFilter[0] = new InputFilter.LengthFilter(NumberLength);
    box.getEditBox().setFilters(inputFilter);
    // 文字をボールドに設定する
    box.getEditBox().setTypeface(null, Typeface.BOLD);

    // The initial text size matches the watcher below: 32 sp times the scale ratio when prefilled
    // and 14 when empty, truncated to int. At ratio 1.3 that gives 41 or 18.
    if( value != null && value.length() > 0 ){
      box.getEditBox().setText(value);
      box.getEditBox().setTextSize((int)(32.0f * activity.getScaleRatio()));
    }else {
      box.getEditBox().setTextSize((int)(14.0f * activity.getScaleRatio()));
    }

    // The edit field takes 77% of the screen width and sits at the right, vertically centered; on
    // a 1080 px screen that is 831 px.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.77), LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    box.getEditBox().setLayoutParams(layoutParams);

    // 会員情報エリア編集コントロールイベントクラス
    TextChangeWatcher
        informationTextSetTextWatcher = new TextChangeWatcher(getActivity(), box.getEditBox()) {
          @Override
          public void onTextChange(View view, Editable s) {

            // 情報埋め込み対象テキストフィールド取得
            EditText informationText = (EditText) view;
            // 入力テキスト取得
            SpannableStringBuilder sp = ( SpannableStringBuilder )informationText.getText();
            String conText = sp.toString();

            // On every change, empty text returns to the small bold style. Any text switches to
            // the large size and the DIN font loaded from assets, and the font is loaded again on
            // each non-empty change.
            if( conText == null || conText.equals("") ){
              informationText.setTextSize((int)(14.0f * RegistrationFragment.this.activity.getScaleRatio()));
              informationText.setTypeface(null, Typeface.BOLD);
            }else{
              // 20桁の入力フォントサイズ仕様調整
              informationText.setTextSize((int)(32.0f * RegistrationFragment.this.activity.getScaleRatio()));
              Typeface font = Typeface.createFromAsset(RegistrationFragment.this.getActivity().getAssets(), "fonts/OSP-DIN.ttf");
              informationText.setTypeface(font);
            }
          }

        };

    box.getEditBox().addTextChangedListener(informationTextSetTextWatcher);

    return box;
  }

  /**
   * ユーザー情報画面を生成
   */
  private void buildUserView(){

    // ユーザー情報入力画面を生成
    ScrollView scrollView =(ScrollView)rootView.findViewById(R.id.scrollView1);
    // Runs on the main thread through run(). It appends views to the layout from the inflated
    // root, so it must run after onCreateView and only once per root, since a second call would
    // add every view again.
    userLayout =(LinearLayout)rootView.findViewById(R.id.registrationUserView);

    activity.getDensity();
    float ratio = activity.getScaleRatio();

    // 登録ヘッダーを生成
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.install_attribute_title);
    if(ratio != 1) {
      bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
    }
    ImageView view = new ImageView(getActivity());
    view.setImageBitmap(bitmap);
    view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    userLayout.addView(view);


    // 登録説明テキストを生成
    float charSpaceMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
    float lineSpaceMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
    String registerTextString = getResources().getString(R.string.registration_register_explain);
    TextView registerTextView = new TextView(getContext());
    registerTextView.setTypeface(null, Typeface.BOLD);
    registerTextView.setLetterSpacing(charSpaceMargin);
    registerTextView.setLineSpacing(0, lineSpaceMargin);
    registerTextView.setTextColor(Color.rgb(95, 95, 95));
    registerTextView.setTextSize(12.0f);
    registerTextView.setText(registerTextString);
    int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
    int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
    int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = topMargin;
    params.leftMargin = leftMargin;
    params.rightMargin = rightMargin;
    registerTextView.setLayoutParams(params);
    userLayout.addView(registerTextView);

    // ユーザー名入力ラベルを生成
    String tagString = getResources().getString(R.string.registration_name_tag);
    TextView textView = new TextView(getContext());
    textView.setTypeface(null, Typeface.BOLD);
    textView.setTextColor(Color.rgb(63, 63, 63));
    textView.setTextSize(14.0f);
    textView.setText(tagString);
    topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);
    int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, displayMetrics);
    params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = topMargin;
    params.leftMargin = leftMargin;
    params.bottomMargin = bottomMargin;
    textView.setLayoutParams(params);
    userLayout.addView(textView);

    // ユーザー名入力ボックスを生成
    String placeString = getResources().getString(R.string.registration_name_placeholder);
    nameBox = new InputBox(getActivity());
    nameBox.setupEditBox( placeString, "" );
    // The name box takes free text at 30 sp times the scale ratio.
    nameBox.getEditBox().setTextSize(30.0f * activity.getScaleRatio() );
    userLayout.addView(nameBox);


    // ユーザー誕生日入力ラベルを生成
    tagString = getResources().getString(R.string.registration_birth_tag);
    textView = new TextView(getContext());
    textView.setTypeface(null, Typeface.BOLD);
    textView.setTextColor(Color.rgb(63, 63, 63));
    textView.setTextSize(14.0f);
    textView.setText(tagString);
    topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, displayMetrics);
    bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, displayMetrics);
    params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = topMargin;
    params.leftMargin = leftMargin;
    params.bottomMargin = bottomMargin;
    textView.setLayoutParams(params);
    userLayout.addView(textView);

    // ユーザー誕生日入力ボックスを生成
    placeString = getResources().getString(R.string.registration_birth_placeholder);
    birthBox = new InputBox(getActivity());
    birthBox.setupBox( placeString, "", InputBox.BoxType.REGISTRATIONBOX_DATEBOX);
    birthBox.getTextBox().setTextSize(30.0f * activity.getScaleRatio() );
    // A stored birthday is set into the box and no click listener is attached, so the picker
    // cannot be opened. Only an empty stored birthday makes a tap on the box show
    // BirthdayPickerFragment.
    String birth = RootActivityImpl.userData.getBirthday();
    if( birth.equals("") ){
      // 誕生日入力ボックスクリック時に日付選択ダイアログを表示
      birthBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Fragmentインスタンス生成
          FragmentManager manager = getActivity().getSupportFragmentManager();
          FragmentTransaction transaction = manager.beginTransaction();
          BirthdayPickerFragment newFragment = BirthdayPickerFragment.newInstance();
          // フラグメント追加表示
          newFragment.show(transaction, "Tag");
        }
      });
    }else{
      birthBox.setDate(birth);
    }
    userLayout.addView(birthBox);

    // 次へボタンを生成し追加
    userButton = new ImageButton(getActivity());
    userButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    Bitmap buttonBitmap = null;
    // Without a next step, the button shows the start image and is tagged "UserRegist"; with a
    // next step, it shows the next image and gets no tag.
    if( RootActivityImpl.memberSettings.isUserNextEnabled() == false ){
      buttonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.member_btn_start);
      userButton.setTag("UserRegist");
    }else{
      buttonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.member_btn_next);
    }
    if(ratio != 1) {
      buttonBitmap = BitmapUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * ratio, buttonBitmap.getHeight() * ratio);
    }
    userButton.setImageBitmap(buttonBitmap);
    userButton.setBackground(null);
    topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
    bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params4.gravity = Gravity.BOTTOM | Gravity.LEFT;
    params4.topMargin = topMargin;
    params4.leftMargin = 0;
    params4.bottomMargin = bottomMargin;
    userButton.setLayoutParams(params4);
    userLayout.addView(userButton);

    // 登録ボタン初期化
    if( userNextMode == false ){
      // Without a next step, this button registers directly with the shared listener; otherwise it
      // opens the attribute page.
      userButton.setOnClickListener( registerClickListener );
    }else{
      // The first tap builds the attribute page while it is invisible and slides it in.
      // slideAnimation stays set afterward, so any later tap returns at the guard and the page is
      // neither rebuilt nor animated again.
      userButton.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // アニメーション生成済みの場合は何もしない
          if( slideAnimation != null ) return;

          // 属性情報画面を動的生成
          attributeLayout.setVisibility(LinearLayout.INVISIBLE);

          buildAttributeView();

          // アニメーション付きスライドイン表示
          slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);

          // アニメーションリスナー登録
          slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
              // The pages swap only when the slide ends: the attribute page becomes visible and
              // the user page invisible beneath it.
              attributeLayout.setVisibility(LinearLayout.VISIBLE);
              userLayout.setVisibility(LinearLayout.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
          });

          // アニメーション開始
          attributeLayout.startAnimation(slideAnimation);
        }
      });
    }
  }

  /**
   * お気に入りデータを取得、保有リストにデータを格納する
   */
  private void loadFavorites()
  {
    // 予め保持してる場合は、リストを削除する
    if (favoriteIds != null && favoriteIds.size() > 0){
      // Any ids already held are dropped by swapping in a fresh list, so after each call the list
      // holds only what storage holds. Ids added through favoriteChangeListener but not stored are
      // discarded.
      favoriteIds.clear();
      favoriteIds = new ArrayList<>();
    }

    // 保存済みのお気に入り情報を取得
    ServerClock serverClock = ServerClock.getInstance( activity.getApplicationContext() );
    // Favorites are stored as one comma-separated string of ids; a null or empty string leaves the
    // list empty.
    String favorites = serverClock.getFavorites();

    // データが存在しないの場合、終了する。
    if (favorites == null || favorites.equals("")) { return; }

    // 取得したお気に入りデータをカンマ区切りでリストに格納する
    List<String> favDatas = new ArrayList<String>( Arrays.asList(favorites.split(",")) );

    // リストデータをお気に入りリストに格納する
    boolean isSet = favorites.equals("");
    if(isSet) return;
    // For "3,12,7" the list becomes [3, 12, 7], and duplicates such as "3,3" are kept.
    // String.split drops trailing empty pieces, so "3,7," gives [3, 7]. A blank or non-numeric
    // piece, as in "3,,7", makes Integer.parseInt throw NumberFormatException, which this method
    // does not catch.
    for (int i = 0; i < favDatas.size(); i++) {
      favoriteIds.add(Integer.parseInt(favDatas.get(i)));
    }
  }

  /**
   * 保持しているお気に入りリストのデータを元にお気に入りフレームをリスト状に生成する。
   */
  private void refreshFavoriteList() {

    // 一度お気に入りViewの中身のChildViewのひとつづつ削除する。
    if(favoriteTable == null) return;
    // The method returns above while no table exists, as in single mode or before the attribute
    // page is built. Each row's children are removed before the rows themselves.
    for(int i = 0; i < favoriteTable.getChildCount(); i++){
      View v = favoriteTable.getChildAt(i);
      if(v instanceof TableRow) {
        ((ViewGroup) v).removeAllViews();
      }
    }

    favoriteTable.removeAllViews();

    // 表示店舗リストを生成
    ArrayList<ShopItem> shops = RootActivityImpl.shopList.getShops();

    // リスト状に存在する店舗情報を１つずつ生成し追加
    for(int i=0;i<shops.size();i++) {
      // お気に入り選択されていない場合は、表示しない。
      if(favoriteIds == null || favoriteIds.contains(shops.get(i).getShopId()) == false ) {continue;}

      // セル用レイアウトを作成
      ShopCellRow shopCellRow = new  ShopCellRow(getActivity());
      // Rows are rebuilt from the reloaded favoriteIds in shop-list order, with each shop's index
      // passed just as in the first build.
      favoriteTable.addView(shopCellRow.buildRow(i), createRowParams(LayoutParams.MATCH_PARENT, 10));
    }
  }

  /**
   * 入力ボックスにテキストがあるかどうかを返す
   * @param view チェック対象のView
   * @return テキスト有無
   */
  private boolean hasText(TextView view){
    // Text made only of spaces counts as present; only the empty string fails.
    SpannableStringBuilder sp = ( SpannableStringBuilder )view.getText();
    String conText = sp.toString();

    // テキストあり
    if( conText != null && !conText.equals("") ){
      return(true);
    }else{
      return(false);
    }
  }

  /**
   * リクエストパラメータを構築
   * @return リクエストパラメータ
   */
  public String buildRequestParams(){
    // リクエストパラメータ構築変数宣言
    String postParam = "";

    // ユーザー名
    if( nameBox != null ) {
      // Each non-empty field adds one "&KEY=value" pair in this fixed order, so the result is
      // either empty or begins with "&". For example, a name and an age alone give
      // "&USER_NAME=<name>&age=<age>".
      String edtNameStr = BitmapUtils.getTextString(nameBox.getEditBox());
      if (edtNameStr != null && edtNameStr.equals("") == false) {
        postParam += "&USER_NAME=" + edtNameStr;
      }
    }

    // The birthday uses the box's send date, not its displayed text.
    if( birthBox != null ) {
      // 誕生日が入力されてる場合送信する
      String birthDate = birthBox.getSendDate();
      if (birthDate != null && birthDate.equals("") == false) {
        postParam += "&USER_BIRTHDAY=" + birthDate;
      }
    }

    // カード番号
    if( activity.cardNumberEnabled && cardNumberBox != null ){
      String cardNumberStr = BitmapUtils.getTextString(cardNumberBox.getEditBox());
      if( cardNumberStr != null && cardNumberStr.equals("") == false ){
        // The key depends on the app: card_number when AppConfig's getPalletAppId equals the
        // activity's applicationId, and membership_number otherwise.
        if(AppConfig.getInstance().getPalletAppId().equals(activity.applicationId)){
          postParam += "&card_number=" + cardNumberStr;
        } else {
          postParam += "&membership_number=" + cardNumberStr;
        }
      }
    }

    // 性別
    if( genderBox != null ){
      // Choice boxes contribute their displayed text.
      String genderStr = BitmapUtils.getTextString(genderBox.getTextBox());
      if( genderStr != null && genderStr.equals("") == false ){
        postParam += "&gender=" + genderStr;
      }
    }

    // 年齢
    if( ageBox != null ){
      String ageStr = BitmapUtils.getTextString(ageBox.getTextBox());
      if( ageStr != null && ageStr.equals("") == false ){
        postParam += "&age=" + ageStr;
      }
    }

    // 属性1
    if( property1Box != null ){
      String property1Str = BitmapUtils.getTextString(property1Box.getTextBox());
      if( property1Str != null && property1Str.equals("") == false ){
        postParam += "&property_param1=" + property1Str;
      }
    }

    // 属性2
    if( property2Box != null ){
      String property2Str = BitmapUtils.getTextString(property2Box.getTextBox());
      if( property2Str != null && property2Str.equals("") == false ){
        postParam += "&property_param2=" + property2Str;
      }
    }

    return postParam;
  }

  /**
   * お気に入りセル用レイアウトのクラス定義
   */
  public class ShopCellRow extends TableRow {
    /** お気に入りセル画像 */
    Bitmap rowBitmap;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public ShopCellRow(Context context) {
      super(context);
    }

    /**
     * お気に入り選択セル用のレイアウトを生成
     */
    public TableRow buildRow(int index){

      // Builds the cell for shops.get(index) inside this row and returns the row itself, so
      // callers can add it to the table directly. Here ratio is density times scale ratio and
      // scales the padding and the separator. For example, density 2 and scale 1 give 20 px of
      // vertical padding and a 4 px separator.
      float ratio = activity.getDensity() * activity.getScaleRatio();

      // セルテキスト領域を生成
      FrameLayout row = new FrameLayout( getActivity() );

      // セルテキスト背景部分の画像を読み込み
      Bitmap rowCenterBitmap = BitmapFactory.decodeResource(resources, R.drawable.stting_cell_bg_center);
      rowCenterBitmap = (activity.getScaleRatio() != 1) ? BitmapUtils.scaleBitmap(rowCenterBitmap, rowCenterBitmap.getWidth() * activity.getScaleRatio(), rowCenterBitmap.getHeight() * activity.getScaleRatio()) : rowCenterBitmap;
      // The cell height comes from the scaled background bitmap and is written to the fragment's
      // shared cellHeight field.
      cellHeight = rowCenterBitmap.getHeight();

      // 店舗名テキスト領域を生成
      TextView shopNameText = new TextView(getActivity());
      // The name text spans the screen width and cellHeight, on a single line with an ellipsis at
      // the end when it is too long.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), cellHeight);
      shopNameText.setEllipsize(TextUtils.TruncateAt.END);
      shopNameText.setLayoutParams(params);
      shopNameText.setSingleLine();
      shopNameText.setBackgroundColor(Color.parseColor("#FFFFFF"));
      shopNameText.setGravity(Gravity.CENTER_VERTICAL);
      // The left padding is 4.5% of the screen width.
      shopNameText.setPadding((int)(activity.getScreenWidth() * 0.045), (int)(10 * ratio), (int)(15 * ratio), (int)(10 * ratio));
      shopNameText.setTextColor(Color.rgb(187, 187, 187));
      shopNameText.setTextSize((int) (14 * activity.getScaleRatio()));
      shopNameText.setText(RootActivityImpl.shopList.getShops().get(index).getShopName());

      // テキストを追加
      row.addView(shopNameText);

      // セルの下線画像を生成し追加
      rowBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
      // When scaling applies, the separator is stretched to the screen width; it is drawn FIT_XY,
      // 2 × ratio tall, and placed just below the text by a top margin of cellHeight.
      rowBitmap = (activity.getScaleRatio() != 1) ? BitmapUtils.scaleBitmap(rowBitmap, activity.getScreenWidth(), rowBitmap.getHeight() * activity.getScaleRatio()) : rowBitmap;
      ImageView iamgeView = new ImageView(getActivity());
      iamgeView.setImageBitmap(rowBitmap);
      iamgeView.setScaleType(ImageView.ScaleType.FIT_XY);
      FrameLayout.LayoutParams params3 =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2 * ratio));
      params3.gravity = Gravity.TOP|Gravity.LEFT;
      params3.topMargin = cellHeight;
      iamgeView.setLayoutParams(params3);
      row.addView(iamgeView);

      // セルを追加
      addView(row);

      return this;
    }
  }

  /**
   * ユーザーのお気に入り選択ID値を取り出す
   * @return ユーザーのお気に入り選択ID値
   */
  public String popFavoriteId(){
    // Takes favorites from the front of the list and returns null when none are left.
    if(favoriteIds.size() == 0) return null;

    int favorite = favoriteIds.get(0).intValue();
    // The id is removed before the required-shop check, so a required shop id is dropped and
    // reported as null. For [5, 9] with required [5], successive calls return null, "9", then
    // null. A null result therefore does not mean the list is empty; hasFavorites tells that.
    favoriteIds.remove(0);

    // 必須店舗ID値チェック
    if( RootActivityImpl.requiredShopData.getShopIds() != null && RootActivityImpl.requiredShopData.getShopIds().size() != 0 ){
      if( RootActivityImpl.requiredShopData.getShopIds().contains( Integer.valueOf(favorite)) == true ){
        return null;
      }
    }

    return String.valueOf(favorite);
  }

  /**
   * お気に入り選択ID値有無確認処理
   * @return 有無
   */
  public boolean hasFavorites(){
    // Tells whether popFavoriteId still has ids to hand out.
    if( favoriteIds.size() > 0 ) return( true );
    else return( false );
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  // Fragment が初めて作成されるときに呼ばれる処理
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set first, so every later sendAction and handleAction call carries this name.
    fragmentName = "RegistrationFragment";

    // アクティビティ保持
    activity = (RootActivityImpl) getActivity();

    // ディスプレイ情報保持
    displayMetrics = getActivity().getResources().getDisplayMetrics();

    // リソースアクセス
    resources = getActivity().getResources();

    // 基本フラグ保持
    attributeRequired = RootActivityImpl.memberSettings.isAttributeRequired();
    // These settings flags are read here once and then used by the register listener and the page
    // builders.
    userNextMode = RootActivityImpl.memberSettings.isUserNextEnabled();
    attributeCheckRequired = RootActivityImpl.memberSettings.isFavoriteRequired();
    favoriteMode = RootActivityImpl.memberSettings.isFavoriteMultiMode();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // With no container, nothing is shown and null is returned.
    if( container == null ) {
      // フラグメント表示環境（プレースホルダ）がない場合
      return( null );
    }
    else if( rootView != null ) {
      // 初回生成済み
      ViewGroup parent = (ViewGroup) rootView.getParent();
      // A recreated view reuses the root built the first time, keeping its pages and inputs. The
      // root is detached from its old parent first, because a view that still has a parent cannot
      // be added to another one.
      if( parent != null ) {
        parent.removeView( rootView );
      }
      return( rootView );
    }
    else {

      // ViewContainer Root_View生成
      rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate( R.layout.fragment_registration, null );
      // On the first build, the user page is not built here but by run() on a new thread, which
      // posts that work back to the main thread.
      rootView.setBackgroundColor(Color.rgb(242, 240, 235));

      // ユーザー情報表示領域保持
      userLayout = (LinearLayout) rootView.findViewById(R.id.registrationUserView);
      // 属性情報表示領域保持
      attributeLayout = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);

      // 画面表示のスレッド化対応
      new Thread(this).start();
    }

    // レイアウト有効化
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the activity-wide flag as the fragment is destroyed.
    RootActivityImpl.registrationShowing = false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // アクティビティ共通設定を適用
    if( activity != null ) {
      // Runs on every resume. After the activity settings are applied, stored favorites are
      // reloaded and the multi-mode table is rebuilt, so it reflects the favorites currently in
      // storage.
      activity.resumeFlag = false;

      activity.refreshScreen();
      activity.currentScreenId = 11;

      // ナビ設定
      if( activity.navigation != null ) {
        activity.navigation.setLeftButton(3);
        activity.navigation.setLeftSubButton(3);
        activity.navigation.setRightSubButton(4);
        activity.navigation.setRightButton(4);
      }

      // The footer is updated only when member data exists.
      if( activity.memberData != null ) {
        activity.updateFooter(false);
      }
    }

    // お気に入りリストデータを再読み込みする
    loadFavorites();
    // お気に入りリストを再生成する
    refreshFavoriteList();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void run() {
    try{
      // Runs on the thread started in onCreateView and only posts to the main looper, because
      // views may be touched only on the main thread. The try block covers creating the Handler
      // and posting, not the posted work, which runs later.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable(){
        public void run() {
          // Builds the user page, then hides the progress indicator.
          populateUserView();
          activity.showProgress(false);
        }
      });
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
