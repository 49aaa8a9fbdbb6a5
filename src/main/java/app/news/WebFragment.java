/*
 * Hosts a WebView page with back, forward, open-outside and reload buttons, and keeps cookies per
 * host in SharedPreferences for pages outside the member set. onCreate reads MOVE_URL and ACCESS
 * from the arguments and adds an https prefix when the URL lacks http. onCreateView inflates the
 * layout and starts a thread that, 400 ms later on the main thread, configures the WebView, loads
 * the first URL and wires the buttons. loadInitialUrl picks one of three paths: the login URL is
 * loaded with client id and secret headers; URLs matching the smart-reserve URL, the member URL or
 * an append-list entry clear all cookies once and get a members number; any other URL turns on
 * cookie syncing and has saved cookies restored first. While syncing is on, the WebViewClient
 * copies cookies into preferences as resources load and pages finish, and it keeps http and https
 * inside the view while handing other schemes to outside apps.
 */
package app.news;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.base.BaseFragment;
import app.config.AppConfig;
import app.config.AppendUrlLoader;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Runnable for the delayed setup thread.
 */
public class WebFragment extends BaseFragment implements Runnable {

    /**
     * Target address; onCreate may prefix it with https and loadInitialUrl may append a members
     * query to it before loading.
     */
    String url;
    WebView webView;
    LinearLayout toolbar;
    /**
     * Set when the arguments contain ACCESS with any value, and never cleared; onResume then uses
     * left toolbar button kind 1 instead of 0.
     */
    boolean accessMode = false;

    // ファイルアップロード用
    private ValueCallback<Uri> uploadMessage;
    /**
     * Static, so it is shared by every instance of this fragment; onFileChooserResult delivers to
     * it once and then clears it.
     */
    public static ValueCallback<String[]> filePathCallback;
    private final int requestCode = 1002;


    // trueの間はCookieの保存と復元を行わない
    private boolean skipCookieSync = true;

    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;
    public boolean ready;

    /////////////////////////////////////////////////////////////////////
    // WebViewClient
    /////////////////////////////////////////////////////////////////////
    private WebViewClient webViewClient = new WebViewClient() {

        // Cookie string read for the most recently finished page while syncing is on.
        private String lastCookie = null;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Called for each resource the page loads. While syncing is on, the cookie string for
            // that resource's URL is stored under the resource's host, so a later resource from
            // the same host replaces the earlier value.
            if (!skipCookieSync) {
                String resourceCookie = CookieManager.getInstance().getCookie(url);

                try {
                    saveCookie(url, resourceCookie);
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ページ読み込み完了：CookieをWebViewに入れ直す
            if (!skipCookieSync) {
                // Reads the WebView's cookies for the page, writes each one back with a fixed
                // expiry through applyCookies, then stores the whole string under the page's host.
                lastCookie = CookieManager.getInstance().getCookie(url);
                applyCookies(url, lastCookie);

                try {
                    saveCookie(url, lastCookie);
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Enables the back and forward toolbar buttons from the view's history after every
            // finished page, whether or not syncing is on; the state lists set in setupWebView
            // show the disabled images otherwise.
            if (view.canGoBack()) {
                ((ImageButton)toolbar.findViewById(R.id.imageButton1)).setEnabled(true);
            } else {
                ((ImageButton)toolbar.findViewById(R.id.imageButton1)).setEnabled(false);
            }
            if (view.canGoForward()) {
                ((ImageButton)toolbar.findViewById(R.id.imageButton2)).setEnabled(true);
            } else {
                ((ImageButton)toolbar.findViewById(R.id.imageButton2)).setEnabled(false);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // SSLエラー時の処理

            // エラーメッセージダイアログを表示
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog leaves the choice to the user: continue calls proceed on the handler,
            // while cancel calls cancel and sends a page_back event through the activity.
            builder.setTitle( R.string.dialog_security_title );
            builder.setMessage( R.string.dialog_security_warning_message );
            builder.setPositiveButton(R.string.dialog_security_continue_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    }
            );
            builder.setNegativeButton(R.string.dialog_security_cancel_button,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            activity.sendEvent(screenName, "page_back", null);
                        }
                    }
            );
            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 「http:」と「https:」はWebView内で読み込む
            if(url.startsWith("http:") || url.startsWith("https:")) {
                // Returning false lets the WebView load http and https URLs itself.
                return false;
            }

            // intent URLs go to one fixed app package when it is installed, or to that package's
            // store listing when it is not; either way true is returned so the WebView does not
            // load them.
            if (url.startsWith("intent:")) {

                // LINEのインストールチェック
                if (isAppInstalled("jp.naver.line.android")) {

                    // LINEアプリ起動
                    try {
                        // The parsed intent has its component and selector cleared and the
                        // browsable category added, so the target is chosen from its action and
                        // data alone; when no activity matches, the error is only printed.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                } else {

                    try {
                        // Tries the store app URI first and falls back to the store's web page
                        // when no activity handles the market scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android"));
                        startActivity(intent);
                    }

                }
                return true;
            }


            // デフォルトブラウザで開く
            try {
                // Every other scheme, such as mailto or tel, is handed to whatever app views it; a
                // failure to start one is ignored and the URL is still reported as handled.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            } catch (Exception ignore) {
            }
            return true;

        }

    };

    /**
     * Stores the whole cookie string under the URL's host, in the preference file named from the
     * app's pref key and id. Null or empty cookies or URLs are ignored, an unparsable URL throws
     * MalformedURLException to the caller, and commit writes synchronously.
     */
    private void saveCookie(String url, String cookies) throws MalformedURLException {
        if (cookies == null || cookies.length() == 0) {
            return;
        }

        if (url == null || url.length() == 0) {
            return;
        }

        URL targetUrl = new URL(url);
        // Only the host is kept, so a page and every resource on the same host share one entry,
        // and paths and ports are ignored.
        String domain = targetUrl.getHost();

        String prefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences pref = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(domain, cookies);
        e.commit();
    }

    /**
     * Splits the cookie string on semicolons and sets each piece back for the URL with an expires
     * attribute appended; for "a=1; b=2" it sets "a=1" and " b=2", so each becomes a persistent
     * cookie instead of a session cookie. Null or empty input does nothing.
     */
    private void applyCookies(String url, String cookies) {
        if (cookies == null) {
            return;
        }

        if (cookies.length() == 0) {
            return;
        }

        CookieManager manager = CookieManager.getInstance();
        String[] cookies_list = cookies.split(";");

        for (String cookie : cookies_list) {
            manager.setCookie(url, cookie + "; expires=Tue, 1-Jan-2030 00:00:00 GMT");
        }
    }



    /////////////////////////////////////////////////////////////////////
    // コンストラクタ
    /////////////////////////////////////////////////////////////////////

    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * Binds the four toolbar buttons: back and forward move through the history, the third opens
     * the current URL in an outside viewer, and the fourth reloads. It must run after
     * setupWebView, which sets toolbar and webView.
     */
    private void setupButtons() {
        // WEBビューボタン設定
        ((ImageButton)toolbar.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        ((ImageButton)toolbar.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        ((ImageButton)toolbar.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        ((ImageButton)toolbar.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * Clears every WebView cookie at most once for this preference file: the IS_ONCE_REMOVE flag
     * is committed before the asynchronous removal starts, so every later call returns at once.
     */
    private void removeCookiesOnce() {
        Resources res = getActivity().getResources();
        String prefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences pref = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        boolean isOnce = pref.getBoolean("IS_ONCE_REMOVE", false);

        if (isOnce) {
            return;
        }

        e.putBoolean("IS_ONCE_REMOVE", true);
        e.commit();

        CookieManager.getInstance();
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

            }
        });
    }


    private void setupWebView() {

        // WEBビュー設定
        toolbar = (LinearLayout)rootView.findViewById(R.id.web_frame);
        // WEBビュー設定
        webView = (WebView) toolbar.findViewById(R.id.webView1);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
        });


        // JavaScript有効
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        String ua = webView.getSettings().getUserAgentString();
        // Appends a fixed marker to the default user agent string, so every request from this view
        // carries it.
        webView.getSettings().setUserAgentString(ua + " PalletApp");

        // ズーム有効
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        try {
            // Sets a private field of the settings object by reflection; if that field does not
            // exist on the device's settings class, the exception is printed and the settings stay
            // as configured above.
            Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            field.setAccessible(true);
            field.set(webView.getSettings(), false); // ズームコントロール非表示
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loads at once only for a non-empty URL; applyArguments can load a later URL through the
        // same path.
        if (url!= null && (!url.equals("") )) {
            loadInitialUrl();
        }

        webView.setScrollContainer(true);

        // 戻るボタンの状態を設定
        ImageButton imageButton1 = (ImageButton)toolbar.findViewById(R.id.imageButton1);
        // The back and forward buttons get state lists keyed on the enabled state, which
        // onPageFinished switches after each page.
        Drawable d = resources.getDrawable(R.drawable.homepage_controll_back);
        Drawable d_disable = resources.getDrawable(R.drawable.homepage_controll_back_disable);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_enabled}, d);
        states.addState(new int[] {-android.R.attr.state_enabled}, d_disable);
        imageButton1.setImageDrawable(states);

        // 進むボタンの状態を設定
        ImageButton imageButton2 = (ImageButton)toolbar.findViewById(R.id.imageButton2);
        Drawable d_next = resources.getDrawable(R.drawable.homepage_controll_next);
        Drawable d_next_disable = resources.getDrawable(R.drawable.homepage_controll_next_disable);
        StateListDrawable states_next = new StateListDrawable();
        states_next.addState(new int[] {android.R.attr.state_enabled}, d_next);
        states_next.addState(new int[] {-android.R.attr.state_enabled}, d_next_disable);
        imageButton2.setImageDrawable(states_next);
    }

    /**
     * Returns the stored cookie string for the URL's host, or an empty string when the URL is null
     * or empty or nothing has been stored for that host.
     */
    private String loadCookie(String url) throws MalformedURLException {
        if (url == null || url.length() == 0) {
            return "";
        }
        String prefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences pref = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);

        String domain = new URL(url).getHost();

        String result = pref.getString(domain, "");

        return result;
    }

    private void loadInitialUrl() {

        boolean isMemberApp = false;
        String cookie;

        // The URL is compared with the session's login URL by equals, so any extra query or prefix
        // sends it down the other branch.
        String login_url = RootActivityImpl.sessionStore.getLoginUrl();

        if (url.equals(login_url)) {
            String client_id = RootActivityImpl.sessionStore.getClientId();
            String client_secret = RootActivityImpl.sessionStore.getClientSecret();

            Map<String, String> targetHeader = new HashMap<String, String>();
            // The client id and secret are sent only as headers on this first load, and cookie
            // syncing stays off on this path.
            targetHeader.put("X-Pallet-Client-Id", client_id);
            targetHeader.put("X-Pallet-Client-Secret", client_secret);
            webView.loadUrl(url, targetHeader);

        } else {

            String smartReserveUrl = AppConfig.getInstance().getSmartReserveUrl();
            String member_url = RootActivityImpl.sessionStore.getMemberUrl();

            isMemberApp = false;

            // 追加URLリスト上にあるかないかをチェック
            AppendUrlLoader loader;

            // The append list is read only once the loader reports it has loaded; before that,
            // only the two configured URLs can mark a page as a member page.
            if (AppendUrlLoader.getInstance(getActivity()).isLoaded()) {
                loader = AppendUrlLoader.getInstance(getActivity());
                JSONObject object = loader.getAppendUrlJson();

                try {
                    JSONArray array = object.getJSONArray("append_url_list");
                    for (int i = 0; i < array.length(); i++) {
                        String baseUrl = array.getString(i);
                        // Substring match: a URL that contains any listed base string counts as a
                        // member page, and the loop stops at the first hit.
                        if (url.contains(baseUrl)) {
                            isMemberApp = true;
                            break;
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            // The isEmpty checks matter because every string contains the empty string, so an
            // unset URL would otherwise match every page.
            if ((url.contains(smartReserveUrl) && !smartReserveUrl.isEmpty()) ||
                    (url.contains(member_url) && !member_url.isEmpty())) {
                isMemberApp = true;
            }

            // 一度だけ全Cookieを削除する
            if (isMemberApp) {
                // Member pages keep skipCookieSync true, so the client callbacks neither save nor
                // restore their cookies.
                removeCookiesOnce();

                // メンバー番号の付与
                int remoteId = RootActivityImpl.memberStore.getMemberNumber();
                // The member number is zero-padded to seven digits; for example 4213 becomes
                // 0004213.
                String strNumber = String.format("%1$07d", remoteId);
                if (!url.contains("?members=") && !url.contains("&members=")) {
                    // Added only when no members parameter exists, using & when the URL already
                    // has a query: a URL ending in ?x=1 gains &members=0004213, one with no query
                    // gains ?members=0004213. The url field itself is changed.
                    url = url + (url.contains("?") ? "&" : "?") + "members=" + strNumber;
                }

            } else {
                // Turning syncing on here lets the client callbacks save cookies for this page and
                // for all later navigation in this fragment, since nothing sets the flag back.
                skipCookieSync = false;
                try {
                    // Cookieをロードする
                    cookie = loadCookie(url);
                    // Saved cookies are put back into the WebView before the load, so the first
                    // request already carries them.
                    applyCookies(url, cookie);
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Both non-login paths load without extra headers.
            webView.loadUrl(url);
        }
    }


    public void applyArguments(Bundle b) {
        // Unlike onCreate it adds no https prefix, and it loads at once, so webView must already
        // exist when this is called.
        if (b.containsKey("MOVE_URL")) {
            url = b.getString("MOVE_URL");
        }

        if (b.containsKey("ACCESS")) {
            accessMode = true;
        }

        if (url!= null && (!url.equals("") )) {
            loadInitialUrl();
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Fragment
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "WebFragment";

        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // The indicator stays on until the delayed setup in run hides it.
        activity.showProgress(true);

        // The arguments must hold a non-null MOVE_URL, since url is used right after without a
        // null check.
        Bundle bundle = getArguments();
        if (bundle.containsKey("MOVE_URL")) {
            url = bundle.getString("MOVE_URL");
        }

        // Any URL without the text http anywhere gets an https prefix, so an address with no
        // scheme becomes an https one, while a string containing http elsewhere is left unchanged.
        if (!url.contains("http")) {
            url = "https://" + url;
        }

        if (bundle.containsKey("ACCESS")) {
            accessMode = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 2回目以降は強制再生成しないようガード
        if (savedInstanceState == null || rootView == null) {
            // The view is built only once per instance: when rootView is kept from an earlier call
            // it is returned as is and no second setup thread starts.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);

            activity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        //Viewの後始末
        if (null != webView) {
            // The view is stopped and both clients removed before destroy; webView is then nulled,
            // which the two upload result methods check before using it.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activity != null) {
            // Navigation stays locked while this fragment is paused; onResume unlocks it before
            // refreshing the navigation.
            activity.setNavigationLocked(true);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.setNavigationLocked(false);
            activity.refreshNavigation();

            activity.screenType = 8;
            if (activity.toolbarController != null) {
                // screenType is set to 8 above; ACCESS mode selects left toolbar kind 1 instead of
                // 0, and the right side always uses kind 2.
                if (accessMode) {
                    activity.toolbarController.updateLeftButton(1);
                    activity.toolbarController.bindLeftClick(1);
                } else {
                    activity.toolbarController.updateLeftButton(0);
                    activity.toolbarController.bindLeftClick(0);
                }

                activity.toolbarController.updateRightButton(2);
                activity.toolbarController.bindRightClick(2);
            }

            if (activity.footerFragment != null) {
                activity.footerFragment.clearSelection();
                activity.setFooterVisible(false);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //// Runnable ///////////////////////////////////////
    @Override
    public void run() {
        try
        {
            // Sleeps on the background thread, then posts the view work to the main looper,
            // because Android views may only be changed on the main thread.
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setupWebView must come before setupButtons, which reads the toolbar and
                    // webView it sets, and the progress indicator is hidden only after both.
                    setupWebView();
                    setupButtons();
                    activity.showProgress(false);
                }
            });

        }
        catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定パッケージのアプリがインストールされているかどうかをチェック
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            // アプリケーション情報取得
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // アプリケーション情報が取れたかどうかでインストールの有無を判定
            if (ai != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * ファイル選択の結果をWebViewに通知する
     */
    public void onUploadResult(Uri results) {
        if (webView != null) {
            webView.requestFocus();
        }

        // Hands the chosen file's URI to the pending single-file callback, then clears it so a
        // second result for the same request is dropped.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(results);
        }
        uploadMessage = null;
    }

    /**
     * ファイル選択の結果をWebViewに通知する
     */
    public void onFileChooserResult(String cameraImagePath, Uri results) {
        if (webView != null) {
            webView.requestFocus();
        }

        try {
            if (filePathCallback != null) {
                // Delivers the camera image path when there is one, otherwise an empty array; the
                // static callback is then cleared, unless the delivery threw, in which case the
                // exception is printed.
                if (cameraImagePath != null) {
                    filePathCallback.onReceiveValue(new String[] { cameraImagePath });
                }
                else {
                    filePathCallback.onReceiveValue(new String[] { });
                }
            }
            filePathCallback = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
