/*
 * Builds an introduction screen that shows a composed introduction text, which can be copied with
 * a long press, and three buttons for LINE, Twitter and Facebook. onCreateView inflates the layout
 * and starts a thread running this fragment's run(), which waits and then posts buildLayout to the
 * main thread; that step also hides the loading indicator shown in onCreate. The three buttons
 * share the busy flag so that only one action runs at a time. Each button first checks launcher
 * labels to see whether the target app is present, and shows a dialog if it is not.
 * showShareDialog records the share target and the message source, and the later share() callback
 * reads the edited text and dispatches on that target, so showShareDialog must come before
 * share().
 */
package app.news;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.List;

import app.config.AppConfig;
import app.util.BitmapUtils;
import app.base.BaseFragment;
import app.share.PendingShare;
import app.share.TwitterPoster;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Implementing Runnable lets the fragment itself serve as the body of the build thread, and the
 * two listener interfaces route callbacks from the share dialog and the poster back here, where
 * the shown handlers clear busy.
 */
public class IntroduceFragment extends BaseFragment implements TwitterPoster.PosterListener, MessageSource.MessageListener, Runnable{
    RelativeLayout rootView;
    RootActivityImpl mainActivity;
    Resources resources;
    CallbackManager callbackManager;
    AccessToken accessToken;
    PendingShare pendingShare = null;
    TwitterPoster twitterPoster = null;
    /**
     * Set by showShareDialog and read by share(); it stays null until a share dialog has been
     * opened.
     */
    private MessageSource messageSource = null;
    /**
     * Filled in share() from the message source, then read by shareTweet, shareLineText and
     * postToFacebook.
     */
    private String shareText = "";
    private String note = "";
    /**
     * Holds "LINE", "TW" or "FB" after showShareDialog; the open and LINE methods reset it to
     * null.
     */
    private String shareTarget = "";
    /**
     * Set to true when a button is tapped or a share dialog opens, and cleared by install-dialog
     * buttons, the open and share methods, and the listener callbacks; while it is true, button
     * taps return at once.
     */
    public boolean busy = false;

    /**
     * Empty until buildLayout composes it; it is both the displayed text and the text that
     * shareToLine sends.
     */
    private String introText = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "IntroduceFragment";

        // callbackManager must exist before onActivityResult forwards results to it, so the SDK is
        // set up first.
        initFacebookSdk();

        // The cast throws ClassCastException if the hosting activity is not a RootActivityImpl;
        // every later use of mainActivity relies on it.
        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        accessToken = AccessToken.getCurrentAccessToken();
        // The indicator stays visible until the posted build step in run() has finished
        // buildLayout.
        mainActivity.setLoadingVisible(true);
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A fresh create, or a recreate that has no view yet, inflates the layout and starts the build thread.
        if (savedInstanceState == null || rootView == null){
            // The inflated view is kept in rootView and returned below; buildLayout later fills
            // it.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_introduce, null);
            rootView.setBackgroundResource(R.drawable.base_wood_bg);
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Nulling rootView makes the delayed build step in run() return early if the fragment is
        // destroyed during the wait.
        if (rootView != null){
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        mainActivity.fragmentPaused = true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Header and footer setup runs on every resume rather than once, so the activity's shared
        // bars are set again each time this screen returns; each part is skipped while the
        // activity has not created it.
        if (mainActivity != null){
            mainActivity.prepareScreen();
            mainActivity.currentPage = 6;

            if (mainActivity.headerBar != null){
                mainActivity.headerBar.updateLeftButton(0);
                mainActivity.headerBar.bindLeftClick(0);
                mainActivity.headerBar.updateRightButton(2);
                mainActivity.headerBar.bindRightClick(2);
            }
            if (mainActivity.footerMenu != null){
                mainActivity.footerMenu.clearSelection();
                mainActivity.showFooterMenu(true);
            }
        }
    }

    //少し待ってからUIスレッドで画面を構築する
    public void run () {
        try {
            // If the sleep is interrupted, the catch block skips the post, so buildLayout never
            // runs and the loading indicator is not hidden.
            Thread.sleep(400);
            // View changes must run on the main looper, so the build is posted there from the
            // background thread.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                public void run() {
                    // A null rootView here means onDestroy already ran during the 400 ms wait.
                    if (rootView == null) {
                        return;
                    }
                    buildLayout();

                    mainActivity.setLoadingVisible(false);
                    mainActivity.sendAnalytics(mainActivity.getString(R.string.ga_introduce));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the title, the sized copy-text box, the introduction text, the three share buttons and
     * the bottom text to the inflated layout. It must run on the main thread and depends on
     * mainActivity and resources set in onCreate.
     */
    private void buildLayout(){
        RelativeLayout r_layout = rootView;
        if (r_layout == null)
            return;

        ScrollView scrollView1 = (ScrollView) r_layout.findViewById(R.id.scrollView1);
        final FrameLayout introduce_frame = (FrameLayout) scrollView1.findViewById(R.id.introduce_frame);
        FrameLayout scroll = (FrameLayout) introduce_frame.findViewById(R.id.scroll_frame);

        final ScrollView scrollIntro = (ScrollView) r_layout.findViewById(R.id.scrollIntro);
        final TextView textView1 = (TextView) scrollIntro.findViewById(R.id.txt_introduce);

        //上部タイトル
        final TextView top_title = new TextView(getActivity());
        top_title.setText(resources.getString(R.string.introduce_title_top));
        top_title.setTypeface(null, Typeface.BOLD);
        top_title.setTextSize(16);
        top_title.setTextColor(Color.rgb(42, 42, 42));
        FrameLayout.LayoutParams title_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        title_params.gravity = Gravity.CENTER;
        title_params.topMargin = (int)(mainActivity.getBaseSize() * 0.035);
        top_title.setLayoutParams(title_params);
        introduce_frame.addView(top_title);

        //コピーで使うテキストを載せる背景画像
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.box_copy_text);

        // Bitmaps are resized only when the image scale differs from 1; the same check repeats for
        // each button image below.
        if(mainActivity.getImageScale() != 1){
            //スケーリングあり
            bm = BitmapUtils.resize(bm, (bm.getWidth() * mainActivity.getImageScale()), (bm.getHeight() * mainActivity.getImageScale()));
        }

        // This product scales every fixed offset below; for example, base scale 1.5 and image
        // scale 1 give a LINE button top margin of 380 × 1.5 = 570 px.
        float screen_scale = mainActivity.getBaseScale() * mainActivity.getImageScale();
        FrameLayout.LayoutParams imgParam;
        // The box size is chosen by the width bucket of mainActivity.x in pixels: x = 1080 falls
        // in the third branch and gives 1020 × 440, while any width above 1600 uses the possibly
        // scaled bitmap's own size.
        if (mainActivity.x <= 720){
            imgParam = new FrameLayout.LayoutParams(680,280);
        }else if (mainActivity.x <= 768){
            imgParam = new FrameLayout.LayoutParams(730,300);
        }else if (mainActivity.x <= 1080){
            imgParam = new FrameLayout.LayoutParams(1020,440);
        }else if (mainActivity.x <= 1440){
            imgParam = new FrameLayout.LayoutParams(1360,586);
        }else if (mainActivity.x <= 1600){
            imgParam = new FrameLayout.LayoutParams(1450,610);
        }else{
            imgParam = new FrameLayout.LayoutParams(bm.getWidth(), bm.getHeight());
        }
        imgParam.gravity = Gravity.CENTER_HORIZONTAL;
        imgParam.topMargin = (int)(mainActivity.getBaseSize() * 0.15);
        scroll.setLayoutParams(imgParam);

        //取得したリソースIDをセット(背景画像)
        scroll.setBackground(new BitmapDrawable(this.getResources(), bm));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int)(mainActivity.getBaseSize() * 0.075);
        params.bottomMargin = (int)(mainActivity.getBaseSize() * 0.02);
        scrollIntro.setLayoutParams(params);

        //紹介文のテキストリソースを取得して組み立てる
        String text1 = resources.getString(R.string.dialog_introduce_top);
        String text2 = resources.getString(R.string.dialog_introduce_center);
        String text3 = resources.getString(R.string.dialog_introduce_last);
        // Joined in a fixed order: two blank lines, the app header, the top string, a newline, the
        // app body, the center string, the user's intro value, then the last string.
        introText = "\n" + "\n" + RootActivityImpl.appSettings.getIntroHeader() + text1 + "\n" + RootActivityImpl.appSettings.getIntroBody() + text2 + RootActivityImpl.userSettings.getIntroValue() + text3;

        //テキストの設定
        textView1.setText(introText);
        // Adds 6 dp, converted to pixels for this display, of extra space between lines, with a
        // line-spacing multiplier of 1.
        textView1.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1f);
        textView1.setTextSize(13);
        textView1.setTextColor(Color.rgb(42, 42, 42));
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        textParams.leftMargin = (int)(mainActivity.getBaseSize() * 0.04);
        textParams.rightMargin = (int)(mainActivity.getBaseSize() * 0.04);
        textView1.setLayoutParams(textParams);

        //ロングタッチ時クリップボードコピーする
        textView1.setOnLongClickListener(new View.OnLongClickListener() {
            //長押し系
            public boolean onLongClick(View v) {
                // Copies the whole displayed text with an empty clip label. Returning false leaves
                // the long press unconsumed, so the view's own long-press handling can still run.
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip((ClipData.newPlainText("", textView1.getText().toString())));

                // ダイアログ表示する文字列を取得して渡す
                final String dialogText = resources.getString(R.string.dialog_copy_box);
                showCopiedDialog(dialogText);
                return false;
            }
        });

        //コピーも出来る上スクロールが出来るように
        textView1.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // The text view's parent may still intercept touches and scroll, while the
                // grandparent is told not to, so dragging on the text scrolls the inner box
                // instead of the whole page. Returning false keeps the long press working.
                textView1.getParent().requestDisallowInterceptTouchEvent(false);
                textView1.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        //------LINEボタン------//
        Bitmap LAYtmp = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_line);

        if(mainActivity.getImageScale() != 1){
            //スケーリングあり
            LAYtmp = BitmapUtils.resize(LAYtmp, (LAYtmp.getWidth() * mainActivity.getImageScale()), (LAYtmp.getHeight() * mainActivity.getImageScale()));
        }

        ImageButton LAYimgBtn = new ImageButton(getActivity());
        LAYimgBtn.setImageBitmap(LAYtmp);

        // setBackground needs API 16, so older devices use the older call. A null background
        // removes the default button frame so only the bitmap shows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            LAYimgBtn.setBackgroundDrawable(null);
        } else {
            LAYimgBtn.setBackground(null);
        }

        //クリックリスナー
        LAYimgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                busy = true;
                // The dialog is not cancelable, so its close button is the only way that busy is
                // cleared on this path; the same holds for the Twitter and Facebook buttons.
                if (!isLineInstalled()) {

                    // ダイアログを生成
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String message = resources.getString(R.string.dialog_install_line);
                    final String positive = resources.getString(R.string.dialog_button_close);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int whichButton) {
                                    busy = false;
                                }
                            })
                            .show()
                            .setCancelable(false);

                    return;
                }

                // shareToLine clears busy itself before it starts the LINE activity.
                shareToLine();
                mainActivity.sendAnalytics(getActivity().getString(R.string.ga_line));

            }
        });

        // The button takes the size of its possibly scaled bitmap, and the same holds for the
        // other two buttons.
        FrameLayout.LayoutParams Line_params = new FrameLayout.LayoutParams(LAYtmp.getWidth(),LAYtmp.getHeight());
        Line_params.gravity = Gravity.TOP;
        // The buttons are stacked 155 units apart (380, 535, 690), with the bottom text at 860,
        // all multiplied by screen_scale and with a 14-unit left margin.
        Line_params.topMargin = (int)(380.0 * screen_scale);
        Line_params.leftMargin = (int)(14.0 * screen_scale);
        LAYimgBtn.setLayoutParams(Line_params);

        introduce_frame.addView(LAYimgBtn);

        //-----Tweetボタン -----//
        //取得したリソースIDをセット(ボタン)
        Bitmap ATRtmp = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_twitter);

        if(mainActivity.getImageScale() != 1){
            //スケーリングあり
            ATRtmp = BitmapUtils.resize(ATRtmp, (ATRtmp.getWidth() * mainActivity.getImageScale()), (ATRtmp.getHeight() * mainActivity.getImageScale()));
        }

        ImageButton ATRimgBtn = new ImageButton(getActivity());
        ATRimgBtn.setImageBitmap(ATRtmp);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ATRimgBtn.setBackgroundDrawable(null);
        } else {
            ATRimgBtn.setBackground(null);
        }

        //クリックリスナー
        ATRimgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                busy = true;
                if (!isTwitterInstalled()) {

                    // ダイアログを生成
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String message = resources.getString(R.string.dialog_install_twitter);
                    final String positive = resources.getString(R.string.dialog_button_close);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int whichButton) {
                                    busy = false;
                                }
                            })
                            .show()
                            .setCancelable(false);

                    return;
                }
                // This only launches the Twitter app; posting through TwitterPoster happens only
                // via share() after showShareDialog.
                openTwitterApp();
                mainActivity.sendAnalytics(getActivity().getString(R.string.ga_twitter));
            }
        });

        FrameLayout.LayoutParams Atr_params = new FrameLayout.LayoutParams(ATRtmp.getWidth(),ATRtmp.getHeight());
        Atr_params.gravity = Gravity.TOP;
        Atr_params.topMargin = (int)(535.0 * screen_scale);
        Atr_params.leftMargin = (int)(14.0 * screen_scale);
        ATRimgBtn.setLayoutParams(Atr_params);

        introduce_frame.addView(ATRimgBtn);

        //-----Facebook Menuボタン -----//
        //取得したリソースIDをセット(ボタン)
        Bitmap FACEtmp = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_facebook);

        if(mainActivity.getImageScale() != 1){
            //スケーリングあり
            FACEtmp = BitmapUtils.resize(FACEtmp, (FACEtmp.getWidth() * mainActivity.getImageScale()), (FACEtmp.getHeight() * mainActivity.getImageScale()));
        }

        ImageButton FACEimgBtn = new ImageButton(getActivity());
        FACEimgBtn.setImageBitmap(FACEtmp);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            FACEimgBtn.setBackgroundDrawable(null);
        } else {
            FACEimgBtn.setBackground(null);
        }

        //クリックリスナー
        FACEimgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy){
                    return;
                }
                busy = true;
                if (!isFacebookInstalled()){

                    // ダイアログを生成
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String message = resources.getString(R.string.dialog_install_facebook);
                    final String positive = resources.getString(R.string.dialog_button_close);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int whichButton) {
                                    busy = false;
                                }
                            })
                            .show()
                            .setCancelable(false);

                    return;
                }
                openFacebookApp();
                mainActivity.sendAnalytics(getActivity().getString(R.string.ga_facebook));
            }
        });

        FrameLayout.LayoutParams FACE_params = new FrameLayout.LayoutParams(FACEtmp.getWidth(),FACEtmp.getHeight());
        FACE_params.gravity = Gravity.TOP;
        FACE_params.topMargin = (int)(690.0 * screen_scale);
        FACE_params.leftMargin = (int)(14.0 * screen_scale);
        FACEimgBtn.setLayoutParams(FACE_params);

        introduce_frame.addView(FACEimgBtn);

        //下部文言
        final TextView bottomText = new TextView(getActivity());
        // The size is 12 sp multiplied by the image scale, so an image scale of 1.5 gives 18 sp.
        bottomText.setTextSize(12 * (mainActivity.getImageScale()));
        bottomText.setTextColor(Color.rgb(42, 42, 42));
        bottomText.setGravity(Gravity.LEFT);
        bottomText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1f);
        bottomText.setPadding((int)(30.0 * screen_scale), 0, (int)(30.0 * screen_scale), (int)(30.0 * screen_scale));
        String footer = resources.getString(R.string.introduce_expline_bot);
        bottomText.setText(footer);

        FrameLayout.LayoutParams btxt_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btxt_params.gravity = Gravity.TOP;
        btxt_params.topMargin = (int)(860.0 * screen_scale);
        bottomText.setLayoutParams(btxt_params);


        //外枠scrollViewと内側のテキスト用scrollViewでタッチイベントの横取りを切り替える
        final ScrollView scrollIntroCopy = scrollIntro;
        scrollView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollIntroCopy.getParent().requestDisallowInterceptTouchEvent(false);
                Log.v("PARENT", "PARENT TOUCH");
                return false;
            }
        });
        scrollIntro.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                Log.v("PARENT", "PARENT TOUCH");
                return false;
            }
        });

        // Added last, so the FrameLayout draws it above the earlier children wherever they
        // overlap.
        introduce_frame.addView(bottomText);
    }

    /**
     * Facebook
     */
    protected void initFacebookSdk() {
        // Facebook認証用のSDK初期化
        FacebookSdk.sdkInitialize(getActivity());
        // コールバック用のクラスを生成
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Sends shareText as the "message" field of a POST to /me/feed using the current token. The
     * completion callback shows the success message. busy is cleared as soon as the request is
     * queued, so the buttons respond again while the request is still in flight.
     */
    public void postToFacebook() {
        String msg = shareText;


        Bundle params = new Bundle();
        params.putString("message", msg);
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        final String message = getResources().getString(R.string.sns_share_success);
                        showResultDialog(message, false);

                    }
                }
        );
        request.executeAsync();
        busy = false;
    }
    /**
     * Clears state first, then launches the app's launcher activity by package name; when the
     * package manager returns no intent, nothing happens.
     */
    private void openFacebookApp() {
        shareTarget = null;
        busy = false;
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
        if( intent != null ) {
            startActivity(intent);
        }
    }



    @Override
    public void onShareDone() {
        busy = false;
    }

    @Override
    public void cancel() {
        busy = false;
    }

    @Override
    public void share() {
        // The edited text is read before dispatching on the target recorded by showShareDialog; an
        // unknown target only clears busy.
        shareText = messageSource.getMessageText();
        if (shareTarget.equals("TW"))
            shareTweet();
        else if (shareTarget.equals("LINE"))
            shareLineText();
        else if (shareTarget.equals("FB"))
            postToFacebook();
        else
            busy = false;
    }

    @Override
    public void onTextReady(String source) {
        AnalyticsTracker.track(source);
    }

    @Override
    public void onShareFinished() {
        busy = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Facebook callback manager created in initFacebookSdk,
        // so SDK flows started from this fragment receive their results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Twitter
     */
    public void setShareText(String txt) {
        // twitterPoster is created only in shareTweet, so this call needs shareTweet to have run
        // first.
        twitterPoster.setText(txt);
        twitterPoster.execute();
    }
    private void shareTweet() {

        twitterPoster = new TwitterPoster(getActivity(), shareText);
        twitterPoster.setListener(this);

        // The preferences file name is the configured prefix, an underscore, then the app id, and
        // both OAuth values are read from that file.
        String key = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences prefs = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        String token = prefs.getString("OAUTH_TOKEN", null);
        String secret = prefs.getString("OAUTH_TOKEN_SECRET", null);
        if (token != null && secret != null) {
            // Text longer than 140 characters is not posted; for example, 150 characters shows the
            // error dialog with the count 150, and busy is cleared only by its button.
            if (shareText.length() > 140) {
                // ダイアログを生成
                final String title = resources.getString(R.string.dialog_confirm_title);
                final String message = resources.getString(R.string.twitter_share_error)
                        + "\n文字数:" + String.valueOf(shareText.length());
                final String positive = resources.getString(R.string.dialog_button_close);

                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                busy = false;
                            }
                        })
                        .show()
                        .setCancelable(false);
                return;
            }

            twitterPoster.post();
        } else {
            // If either the token or the secret is missing, the poster runs authorization instead
            // of posting.
            twitterPoster.authorize();
        }
    }
    private void openTwitterApp() {
        shareTarget = null;
        busy = false;
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.twitter.android");
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Line
     */

    private void shareLineText() {
        shareTarget = null;
        busy = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The text is URI-encoded after the path, so "a b" becomes "a%20b".
        intent.setData(Uri.parse("line://msg/text/" + Uri.encode(shareText)));
        startActivity(intent);
    }
    private void shareToLine() {

        shareTarget = null;
        busy = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // This sends introText, not the dialog text, with a "?" before it. startActivity throws
        // ActivityNotFoundException when no app handles the URI, and the button calls this only
        // after isLineInstalled succeeds.
        intent.setData(Uri.parse("line://msg/text/?" + Uri.encode(introText)));
        startActivity(intent);
    }

    /**
     * FacebookInstall
     */

    private boolean isFacebookInstalled() {
        // Lists every launcher activity and compares each label, not its package, with the package
        // string or with "FACEBOOK", ignoring case; it stops at the first match.
        final PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);
        if (resList != null) {
            for (ResolveInfo ri : resList) {
                if (ri.loadLabel(pm).toString().equals("com.facebook.katana")
                        || ri.loadLabel(pm).toString().compareToIgnoreCase("FACEBOOK") == 0) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * LineInstall
     */
    private boolean isLineInstalled() {
        final PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);
        if (resList != null) {
            for (ResolveInfo ri : resList) {
                // Unlike the Facebook and Twitter checks, the "LINE" label comparison here is
                // case-sensitive.
                if (ri.loadLabel(pm).toString().equals("jp.naver.line.android")
                        || ri.loadLabel(pm).toString().equals("LINE")) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * TwitterInstall
     */
    private boolean isTwitterInstalled() {
        final PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);
        if (resList != null) {
            for (ResolveInfo ri : resList) {
                if (ri.loadLabel(pm).toString().equals("com.twitter.android")
                    || ri.loadLabel(pm).toString().compareToIgnoreCase("TWITTER") == 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 成功/失敗用ダイアログ
     */
    private void showResultDialog(final String message,  final boolean isError) {
        // isError picks the error title; otherwise the confirm title is used.
        final String title = !isError ? getActivity().getString(R.string.dialog_confirm_title) : getActivity().getString(R.string.dialog_error_title);
        final String positive = "OK";
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    //コピーしました★ダイアログ
    public void showCopiedDialog(final String message){

        final String title = getActivity().getResources().getString(R.string.dialog_confirm_title);
        final String positive = getActivity().getResources().getString(R.string.dialog_button_ok);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })


                .show()
                .setCancelable(false);

    }

    /** Shows the share dialog for LINE (0), Twitter (1) or Facebook (2); its share button sends the edited text there. */
    public void showShareDialog(int page) {
        SnsDialogFragment dialog = new SnsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("PAGE_DIALOG", page);
        dialog.setArguments(args);
        dialog.setListener(this);
        // The dialog is both the message source read in share() and the listener that receives the
        // share callbacks.
        messageSource = dialog;
        // page indexes this array directly, so 0 is LINE, 1 is TW and 2 is FB; any other value
        // throws ArrayIndexOutOfBoundsException before busy is set or the dialog is shown.
        shareTarget = new String[] {"LINE", "TW", "FB"}[page];
        // busy stays true until share(), cancel() or another callback clears it.
        busy = true;
        dialog.show(getParentFragmentManager(), "sns");
    }
}
