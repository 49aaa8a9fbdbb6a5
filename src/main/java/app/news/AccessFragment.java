/*
 * Builds a screen that shows one shop's or one branch's details: a header image, call and map
 * buttons, labelled address, phone, hours and holiday rows, optional link rows, and a static map
 * image with rounded corners. onCreate reads the arguments and picks the record to show. When the
 * favorite-shop flag is on, that is a ShopItem from RootActivityImpl.shopData; otherwise it is a
 * BranchInfo from RootActivityImpl.mainBranch. onCreateView inflates the layout and starts this
 * fragment as a thread. Its run method waits 400 ms and then posts buildShopView or
 * buildBranchView to the main thread. Images arrive later through onBitmapLoaded, which sends map
 * replies to mapView and other replies to photoView. Phone calls go through a confirmation dialog
 * gated by the CALL_PHONE permission, and favorites are toggled by polling the shared favorite
 * data from a background thread.
 */
package app.news;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.config.AppConfig;
import app.config.BranchInfo;
import app.config.ShopItem;
import app.base.BaseFragment;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Implements ImageLoadListener so that every image started by imageLoader comes back through
 * onBitmapLoaded. Implements Runnable so the fragment itself is the delayed build thread started
 * in onCreateView.
 */
public class AccessFragment extends BaseFragment implements ImageLoader.ImageLoadListener, Runnable {
    /**
     * Host activity cast once in onCreate. Every builder and lifecycle method reads screen width,
     * density and image scale from it, so the host must be a RootActivityImpl or the cast in
     * onCreate throws.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Set by onCreateView and cleared by onDestroy. The build runnable posted from run() checks it
     * for null, so a build that is still queued after destruction does nothing.
     */
    RelativeLayout rootView;
    ImageLoader imageLoader;
    /**
     * mapView and photoView are created by the build methods and filled later by onBitmapLoaded.
     * That method null-checks both, because photoView is not created when a branch is selected
     * without a bundled image.
     */
    ImageView mapView;
    ImageView photoView;
    LinearLayout infoLayout;

    /**
     * Copied from the favorite-shop category flag in onCreate. It chooses buildShopView over
     * buildBranchView in run() and forces the alternate left navigation button in onResume.
     */
    boolean shopMode;
    /**
     * True from the moment showCallDialog is entered until one of the dialog buttons is pressed.
     * onResume uses it to reopen the dialog after a permission request.
     */
    private boolean callPending = false;

    /**
     * Taken from the INFO_ID argument. Either -1 or the main branch's own id means the main branch
     * is shown; any other value is looked up among the branches.
     */
    int infoId = 0;
    /**
     * -1 means no bundled access image was chosen. Otherwise it holds one of eight drawables
     * picked from the ACCESS_IMG argument, and the builders show that drawable instead of a
     * downloaded photo.
     */
    int accessImageRes = -1;
    /**
     * Taken from the shop_id argument. It is used to find the shop, its image id and reservation
     * data, and as the key in favorite checks and analytics bundles.
     */
    int shopId = 0;

    /**
     * Starts as an empty ShopItem and is replaced only when shop mode finds a matching id. In
     * branch mode it stays empty, and only buildShopView reads it.
     */
    ShopItem shop;
    BranchInfo branch;

    /**
     * True only when infoId named a branch other than the main one and that branch was found. It
     * suppresses the header photo (unless a bundled image is set) and hides the list of other
     * branches.
     */
    boolean hasSelectedBranch = false;
    /**
     * Filled by buildShopView from the matching shop's isReservable; it stays false when no shop
     * matches. It decides whether the reservation button is added.
     */
    boolean hasReservation;
    /**
     * Rebuilt by each buildBranchView call with only the branches whose type is "0", kept in
     * source order. The branch-list click listeners look up entries by index at click time.
     */
    ArrayList<BranchInfo> branches;

    String extraText = "";

    /**
     * Built fresh by each tap on a call icon, then shown by showCallDialog. onResume may show the
     * same instance again once the permission has been granted.
     */
    private AlertDialog callDialog = null;

    /**
     * Set by the add and added buttons just before toggleFavorite, which reads it to decide which
     * state to wait for. onDestroy reads it as well.
     */
    boolean isFavorite = false;
    /**
     * Cleared only when the user removes a favorite on this screen. Together with isFavorite being
     * false, this makes onDestroy refresh the filtered favorites list.
     */
    boolean firstOpen = true;
    /**
     * The two frames hold the add button and the already-added button. The code keeps one visible
     * and the other hidden, and toggleFavorite swaps them.
     */
    FrameLayout favoriteButtonFrame;
    FrameLayout favoriteAddedFrame;
    /**
     * Limits permission requests to one per start cycle when no rationale is due. onStart resets
     * it.
     */
    private boolean permissionRequested = false;

    /**
     * Table row that fills itself. createRow adds an icon and a label to this same row and returns
     * it, so the caller adds the row and sets its click listener on that one object. Each row must
     * be filled once, because a second call would add a second icon and label.
     */
    private class InfoRow extends TableRow {
        public InfoRow(Context context) {
            super(context);
        }

        /**
         * Type 0 and 1 take localized strings and types 2 to 5 take fixed labels. The file calls
         * it only with 0 to 5, one type per row.
         */
        private TableRow createRow(int type) {
            this.setBackgroundResource(R.drawable.info_table_bg);
            int icon;
            String text = "";
            String text1 = "";

            switch (type) {
                case 0: //homepage
                    icon = R.drawable.info_icon_web;
                    // The fixed texts are fallbacks used only when resources is null; the same
                    // pattern appears for the row labels in both builders.
                    text1 = resources == null ? "ホームページ" : resources.getString(R.string.access_homepage);
                    break;

                case 1: //mail
                    icon = R.drawable.info_icon_mail;
                    text1 = resources == null ? "メールを送る" : resources.getString(R.string.access_mail);
                    break;

                case 2:     //line
                    icon = R.drawable.info_icon_line;
                    text = "LINE";
                    break;
                case 3:     //Twitter
                    icon = R.drawable.info_icon_twitter;
                    text = "Twitter";
                    break;
                case 4:     //Facebook
                    icon = R.drawable.info_icon_facebook;
                    text = "Facebook";
                    break;
                case 5:     //Blog
                    icon = R.drawable.info_icon_blog;
                    text = "Blog";
                    break;
                // Icon resource 0 is reached only for a type outside 0 to 5, and no call in this
                // file passes such a type.
                default:
                    icon = 0;
                    break;
            }

            //アイコン左外側余白
            int iconSize = BitmapUtils.dpToPx(getActivity(), 60);

            //アイコン上下余白
            int verticalMargin = BitmapUtils.dpToPx(getActivity(), 0);


            //アイコン設定
            ImageView iconView = new ImageView(getActivity());
            // CENTER_INSIDE keeps the whole icon inside its cell. The cell height is set by the
            // text cell's height, not by the icon.
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Decoded at the drawable's native size and squared just below.
            Bitmap svBitmap = BitmapFactory.decodeResource(resources, icon);

            // The icon is forced to a square of 10% of the screen width. For example, a 1080 px
            // wide screen gives 108 x 108 px, whatever the original aspect ratio.
            int shiftMargin = (int) (activity.getScreenWidth() * 0.1);
            svBitmap = BitmapUtils.resize(svBitmap, shiftMargin, shiftMargin);
            iconView.setImageBitmap(svBitmap);



            //リンクテキスト設定
            TextView text2 = new TextView(getActivity());
            // Size is in dip, so unlike the rest of the screen it ignores activity.getImageScale.
            text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            text2.setTypeface(null, Typeface.BOLD);
            text2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text2.setTextColor(Color.parseColor("#5b5b5a"));
            // One line only, so a long label is cut rather than making the row taller.
            text2.setMaxLines(1);

            // Types 0 and 1 show the localized text1; the other types show the fixed text, which
            // is empty for unknown types.
            if (type == 0 || type == 1) {
                text2.setText(text1);
            } else {
                text2.setText(text);

            }

            ////////////////////////////////////////////
            //アイコンを本レイアウトに追加
            ////////////////////////////////////////////
            TableRow.LayoutParams svLayoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            svLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // iconSize is not the icon's size but a 60 dp left margin in front of the icon.
            svLayoutParams.leftMargin = iconSize;//外側左余白
            svLayoutParams.topMargin = verticalMargin;
            svLayoutParams.bottomMargin = verticalMargin;
            this.addView(iconView, svLayoutParams);

            // The text cell is 15% of the screen width tall, which also sets the row height. For
            // example, 1080 px gives a 162 px row.
            int height = (int) (activity.getScreenWidth() * 0.15);
            ////////////////////////////////////////////
            //textを本レイアウトに追加
            ////////////////////////////////////////////
            TableRow.LayoutParams svLayoutParams1 = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, height);
            svLayoutParams1.gravity = Gravity.LEFT;
            this.addView(text2, svLayoutParams1);
            // Returning this lets callers write linkLayout.addView(row.createRow(n)) and then
            // attach the click listener to the same row.
            return this;
        }
    }

    /**
     * Resolves everything the builders need before any view exists. It requires fragment
     * arguments, because getArguments() is used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //ref
        tag = "AccessFragment";
        // The progress indicator switched on just below is switched off only by the build runnable
        // in run(), after a successful build.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        //progress ON
        activity.setProgressVisible(true);

        // Read once here. buildShopView reads the same flag again from appSettings when it chooses
        // the photo source.
        shopMode = RootActivityImpl.appSettings.isFavoriteShopCategoryFlag();


        //パラメータを内部変数を取得
        final Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key, so a missing INFO_ID is treated as id 0
        // rather than as the main-branch marker -1.
        infoId = args.getInt("INFO_ID");
        shopId  = args.getInt("shop_id");
        // Values 1 to 8 select a bundled drawable. Any other value, or a missing key, leaves
        // accessImageRes at -1, so a downloaded photo is used instead.
        if (args.containsKey("ACCESS_IMG")) {

            int selectedImage = args.getInt("ACCESS_IMG");
            switch (selectedImage) {
                case 1:
                    accessImageRes = R.drawable.access_01;
                    break;
                case 2:
                    accessImageRes = R.drawable.access_02;
                    break;
                case 3:
                    accessImageRes = R.drawable.access_03;
                    break;
                case 4:
                    accessImageRes = R.drawable.access_04;
                    break;
                case 5:
                    accessImageRes = R.drawable.access_05;
                    break;
                case 6:
                    accessImageRes = R.drawable.access_06;
                    break;
                case 7:
                    accessImageRes = R.drawable.access_07;
                    break;
                case 8:
                    accessImageRes = R.drawable.access_08;
                    break;
                default:
                    break;
            }
        }

        // The loop does not break, so with duplicate shop ids the last match wins. With no match
        // the empty ShopItem stays and its getters supply the displayed values.
        shop = new ShopItem();
        if (shopMode) {
            ArrayList<ShopItem> sho = RootActivityImpl.shopData.getShops();
            for (int i = 0; i < sho.size(); i++) {
                if (sho.get(i).getShopId() == shopId) {
                    shop = sho.get(i);
                }
            }
        }

        // Any id other than the main branch's and -1 is looked up. For example, infoId 12 with
        // main id 3 scans the branches, and the first one with id 12 becomes branch and sets
        // hasSelectedBranch. If none matches, branch stays unset.
        if (infoId != RootActivityImpl.mainBranch.getInfoId() && infoId != -1) {
            if (infoId != -1) {
                ArrayList<BranchInfo> branchInfos = RootActivityImpl.mainBranch.getBranches();
                for (BranchInfo info : branchInfos) {
                    if (info.getInfoId() == infoId) {
                        hasSelectedBranch = true;
                        branch = info;
                        break;
                    } else {
                        continue;
                    }
                }
            }

        } else {
            // Reached for -1 or the main branch's own id. hasSelectedBranch stays false, so the
            // header photo and the list of other branches can appear.
            branch = RootActivityImpl.mainBranch;

        }
    }



    /*
     * Fragment実行時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // On a restore where this instance still holds its rootView, that view is returned as it
        // is. Nothing is inflated, no loader is created and no build thread is started on this path.
        if(savedInstanceState != null && rootView != null){
            return  rootView;
        }

        //Viewの取得
        RelativeLayout moduleview = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.fragment_access, null);

        //ViewにComponentを格納した値を格納
        this.rootView = moduleview;
        this.rootView.setBackgroundResource(R.drawable.base_wood_bg);


        //画像ローダの生成
        imageLoader = new ImageLoader(getActivity());
        imageLoader.setListener(this);
        // The build is not done here. run() sleeps on this thread and posts the build to the main
        // looper, so onCreateView returns the empty layout first.
        new Thread(this).start();
        return rootView;
    }

    /**
     * Clearing rootView also makes any build still queued by run() return early.
     */
    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        // お気に入り解除時の一覧更新
        if (!isFavorite) {
            // The list is refreshed only when the user removed this shop during the visit
            // (firstOpen is false) and did not add it back (isFavorite is false). It also requires
            // favoritesFiltered on the list fragment.
            if (!firstOpen) {

                if (activity.favoriteListFragment.favoritesFiltered) {
                    activity.favoriteListFragment.refreshFavorites(shopId);
                }
            }
        }
        super.onDestroy();
    }

    /*
    * Fragment状態遷移 Pause
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only marks the activity. The matching reset, if any, is done by the activity.
        activity.fragmentPaused = true;
    }

    /*
     * Fragment状態遷移 Resume
     */
    @Override
    public void onResume() {
        // Each resume redraws the shared navigation and footer for this screen, because other
        // fragments change them.
        super.onResume();

        if (activity != null) {
            activity.prepareScreen();

            // Screen code stored on the activity for use elsewhere.
            activity.screenStatus = 7;

            //Navigationの設定
            NavigationFragment navFragment = activity.navigationFragment;
            if (navFragment != null) {
                //左ボタン
                if (hasSelectedBranch || accessImageRes != -1 || shopMode) {
                    // Variant 1 is used for a selected branch, a bundled image or shop mode, and
                    // variant 0 otherwise. The same value goes to both updateLeftButton and
                    // bindLeftClick so the look and the click action stay matched.
                    navFragment.updateLeftButton(1);
                    activity.navigationFragment.bindLeftClick(1);
                } else {

                    navFragment.updateLeftButton(0);
                    activity.navigationFragment.bindLeftClick(0);
                }

                //右ボタン
                activity.navigationFragment.updateRightButton(2);
                activity.navigationFragment.bindRightClick(2);
            }

            //Footerの設定
            FooterFragment footerFragment = activity.footerFragment;
            if (footerFragment != null) {
                // Selects footer tab 2 and switches the footer content.
                footerFragment.selectTab(2);
                //フッターのコンテンツ切り替え
                activity.switchFooterContent(true);
            }
            // A pending call survives the permission request. After the system permission dialog
            // closes and this fragment resumes, showCallDialog runs again only if the permission
            // was granted, so a denial is not asked again on every resume.
            if(callPending && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                showCallDialog();
            }
        }
    }

    /*
     * Fragment状態遷移 Start
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs before onResume. A new start cycle may therefore ask for CALL_PHONE once more, even
        // after an earlier request in the previous cycle.
        permissionRequested = false;
    }

    /**
     * Builds the shop-mode page into access_frame from shop and the shared shop list. It must run
     * on the main thread after onCreateView, as run() ensures. It adds, in order: the header
     * photo, the call/map row, the favorite/reservation box, and the info box ending with the map.
     */
    public void buildShopView() {
        //画像パネル作成
        final float scale = activity.getDensity() * activity.getImageScale();

        //アクセスフレームを取得
        ScrollView scrollLayout = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // Every part built below is appended to this LinearLayout inside the scroll view, so the
        // order of the addView calls is the on-screen order.
        LinearLayout frameLayout = (LinearLayout) scrollLayout.findViewById(R.id.access_frame);

        // The photo is shown unless a branch was selected. A bundled image always shows it.
        if (!hasSelectedBranch || accessImageRes != -1) {

            photoView = new ImageView(getActivity());
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photoView.setAdjustViewBounds(true);
            // With no bundled image, the photo is downloaded. Its source depends on the
            // favorite-shop flag read again here: the first top image when the flag is off, the
            // shop's own image when it is on.
            if (accessImageRes == -1) {
                if (!RootActivityImpl.appSettings.isFavoriteShopCategoryFlag()) {
                    //画像があれば読み込む
                    if (RootActivityImpl.appSettings.getTopImages() != null && RootActivityImpl.appSettings.getTopImages().size() > 0) {
                        // Only the first top image is used. The request key has the form
                        // "id=<image id>", and the reply lands in photoView through
                        // onBitmapLoaded.
                        final String imgid = String.valueOf(RootActivityImpl.appSettings.getTopImages().get(0).getImageId());
                        imageLoader.load(getActivity(), "id="+imgid, imgid);
                    }
                } else {
                    ArrayList<ShopItem> shops = RootActivityImpl.shopData.getShops();
                    for (int index = 0; index < shops.size(); index++) {
                        if(RootActivityImpl.shopData.getShops().get(index).getShopId() == shopId) {
                            String shopImg = RootActivityImpl.shopData.getShops().get(index).getImageId();
                            // The shop's image id must parse as an int, or parseInt throws. A
                            // value of 0 or less clears the photo background and the loop moves
                            // on.
                            if (Integer.parseInt(shopImg) > 0) {
                                imageLoader.load(getActivity(), "id=" + shopImg, shopImg);
                                // The downloaded photo gets the full screen width and wraps its
                                // height.
                                LinearLayout.LayoutParams photoViewLayoutParams = new LinearLayout.LayoutParams((int) activity.getScreenWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                                photoViewLayoutParams.gravity = Gravity.TOP;
                                photoView.setLayoutParams(photoViewLayoutParams);
                                break;
                            } else {
                                photoView.setBackground(null);
                            }
                        }
                    }
                }
            } else {
                //画像の高さを設定
                Bitmap image = BitmapFactory.decodeResource(resources, accessImageRes);

                // Bundled images are scaled by imageScale and the view is given the bitmap's exact
                // size. For example, a 600 x 400 drawable at scale 1.5 becomes a 900 x 600 view.
                if (activity.getImageScale() != 1.0f) {
                    image = BitmapUtils.resize(image, image.getWidth() * activity.getImageScale(), image.getHeight() * activity.getImageScale());
                }

                photoView.setImageBitmap(image);
                LinearLayout.LayoutParams branchViewLayoutParams = new LinearLayout.LayoutParams(image.getWidth(), image.getHeight());
                branchViewLayoutParams.gravity = Gravity.TOP;
                photoView.setLayoutParams(branchViewLayoutParams);
            }
            frameLayout.addView(photoView);
        }

        LinearLayout callMapLayout = new LinearLayout(getActivity());
        callMapLayout.setOrientation(LinearLayout.HORIZONTAL);

        //電話アイコンを表示
        Bitmap svBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_call);
        // btnCall keeps the decoded bitmap unless the scale differs from 1.0; the same pattern is
        // used for every button image below.
        Bitmap btnCall = svBitmap;

        if (activity.getImageScale() != 1.0f) {
            btnCall = BitmapUtils.resize(svBitmap, svBitmap.getWidth() * activity.getImageScale(), svBitmap.getHeight() * activity.getImageScale());
        }

        ImageButton callIcon = new ImageButton(getActivity());

        callIcon.setBackground(null);
        callIcon.setImageBitmap(btnCall);
        // Each tap builds a new dialog. With a phone number it asks for confirmation; with no
        // number it shows an error with a single close button. Either way showCallDialog decides
        // when it may appear.
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shop.getTel() != null && !shop.getTel().equals("")) {
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String m1 = resources.getString(R.string.dialog_call_confirm);
                    final String yes = resources.getString(R.string.dialog_button_yes);
                    final String no = resources.getString(R.string.dialog_button_no);
                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(m1 + shop.getTel())
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The confirm button only reports a CALLING event with the
                                    // number and clears callPending. No dialing call is made in
                                    // this listener.
                                    analytics.sendEvent(tag, "CALLING", shop.getTel());
                                    callPending=false;
                                }
                            })
                            .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //  キャンセルボタン押下時処理
                                    callPending=false;
                                }
                            })
                            .create();
                } else {
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String m1 = resources.getString(R.string.dialog_call_error);
                    final String stop = resources.getString(R.string.dialog_button_close);
                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(m1)
                            .setPositiveButton(stop, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    analytics.sendEvent(tag, "CALLING", null);
                                    callPending=false;
                                }
                            })
                            .create();
                }
                // Not cancelable, so only a button can close it, and the buttons are the only
                // places that clear callPending.
                callDialog.setCancelable(false);
                showCallDialog();
            }
        });
        // Weight 1 on both buttons splits the row evenly. Margins use scale (density times
        // imageScale); for example, density 3 and scale 1.0 give a 60 px outer margin and a 30 px
        // top margin.
        LinearLayout.LayoutParams callLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        int diff = (int) (20 * scale);
        callLayoutParams.leftMargin = diff;
        callLayoutParams.topMargin = (int) (10 * scale);
        callIcon.setLayoutParams(callLayoutParams);
        callMapLayout.addView(callIcon);

        svBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_map);
        Bitmap btnMap = svBitmap;

        if (activity.getImageScale() != 1.0f) {
            btnMap = BitmapUtils.resize(svBitmap, svBitmap.getWidth() * activity.getImageScale(), svBitmap.getHeight() * activity.getImageScale());
        }

        //MAPアイコン表示
        ImageButton mapIcon = new ImageButton(getActivity());
        // setBackground exists only from API level 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mapIcon.setBackgroundDrawable(null);
        } else {
            mapIcon.setBackground(null);
        }
        mapIcon.setImageBitmap(btnMap);
        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //地図を開く
                Bundle b = new Bundle();
                // The location is sent as "latitude,longitude" along with the shop name, in an
                // open_map event.
                b.putString("LOCATION",  String.valueOf(shop.getLatitude()) + "," + String.valueOf(shop.getLongitude()));
                b.putString("SHOP_NAME",shop.getName());
                analytics.sendEvent(tag, "open_map", b);
            }
        });
        LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mapLayoutParams.rightMargin = diff;
        mapLayoutParams.topMargin = (int) (10 * scale);
        mapIcon.setLayoutParams(mapLayoutParams);
        callMapLayout.addView(mapIcon);

        frameLayout.addView(callMapLayout);

        // お気に入りボタンの作成
        LinearLayout favoriteLayout = new LinearLayout(getActivity());
        favoriteLayout.setOrientation(LinearLayout.VERTICAL);
        favoriteLayout.setBackgroundResource(R.drawable.frame_border);
        // The box is the screen width minus 34 x imageScale, centred. For example, 1080 px at
        // scale 1.0 gives 1046 px.
        LinearLayout.LayoutParams favoriteLayoutParams = new LinearLayout.LayoutParams((int) (activity.getScreenWidth() - 34 * activity.getImageScale()), LinearLayout.LayoutParams.WRAP_CONTENT);
        favoriteLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        favoriteLayout.setLayoutParams(favoriteLayoutParams);

        // お気に入りボタンの作成
        FrameLayout addFavoriteLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams addFavoriteLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addFavoriteLayoutParams.gravity = Gravity.CENTER;
        addFavoriteLayoutParams.topMargin = (int) (8 * activity.getImageScale());
        int favoriteMargin = (int) (18 * scale);
        int heightdiff = (int) (8 * scale);
        addFavoriteLayoutParams.setMargins(favoriteMargin, heightdiff, favoriteMargin, 0);
        addFavoriteLayout.setLayoutParams(addFavoriteLayoutParams);

        favoriteButtonFrame = new FrameLayout(getActivity());

        svBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_info_add);
        // ボタン
        float actualScreenWidth = activity.getScreenWidth();
        // Unlike the other buttons, the add-favorite image is scaled to the full screen width
        // rather than by imageScale.
        Bitmap newBitmap = null;


        // For example, a 1080 px screen and a 720 x 120 bitmap give a proportion of 1.5 and a 1080
        // x 180 image. An exact match skips the resize.
        float proportion = actualScreenWidth / svBitmap.getWidth();

        newBitmap = svBitmap;
        if (proportion != 1.0f) {
            newBitmap = BitmapUtils.resize(svBitmap, svBitmap.getWidth() * proportion, svBitmap.getHeight() * proportion);
        }

        ImageButton addFavorite = new ImageButton(getActivity());
        addFavorite.setBackground(null);
        addFavorite.setImageBitmap(newBitmap);
        addFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFavorite must be set before toggleFavorite, because that method reads it to
                // decide which state to wait for.
                isFavorite = true;
                toggleFavorite();
            }
        });

        addFavorite.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        favoriteButtonFrame.addView(addFavorite);
        addFavoriteLayout.addView(favoriteButtonFrame);
        favoriteAddedFrame = new FrameLayout(getActivity());

        svBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_info_added);

        Bitmap addedBitmap = svBitmap;
        if (activity.getImageScale() != 1.0f) {
            addedBitmap = BitmapUtils.resize(svBitmap, svBitmap.getWidth() * activity.getImageScale(), svBitmap.getHeight() * activity.getImageScale());
        }

        ImageButton addedFavorite = new ImageButton(getActivity());
        addedFavorite.setBackground(null);
        addedFavorite.setImageBitmap(addedBitmap);
        addedFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing firstOpen records that the user removed the favorite here, which lets
                // onDestroy refresh the favorites list.
                isFavorite = false;
                firstOpen = false;
                toggleFavorite();
            }
        });
        addedFavorite.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        favoriteAddedFrame.addView(addedFavorite);
        addFavoriteLayout.addView(favoriteAddedFrame);

        // The first build sees isFavorite as false and uses INVISIBLE, so the hidden frame still
        // takes up space.
        if (isFavorite) {
            favoriteAddedFrame.setVisibility(View.VISIBLE);
            favoriteButtonFrame.setVisibility(View.INVISIBLE);
        } else {
            favoriteButtonFrame.setVisibility(View.VISIBLE);
            favoriteAddedFrame.setVisibility(View.INVISIBLE);
        }

        // When the shared favorite list is non-empty, it decides the state instead and the hidden
        // frame is GONE. A null or empty list keeps the result of the check above.
        if (RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0) {
            if (RootActivityImpl.favoriteData.getFavoriteIds().contains(shopId)) {
                favoriteAddedFrame.setVisibility(View.VISIBLE);
                favoriteButtonFrame.setVisibility(View.GONE);
            } else {
                favoriteAddedFrame.setVisibility(View.GONE);
                favoriteButtonFrame.setVisibility(View.VISIBLE);
            }
        }
        favoriteLayout.addView(addFavoriteLayout);

        // hasReservation comes from the last shop whose id matches and stays false with no match.
        ArrayList<ShopItem> shops = RootActivityImpl.shopData.getShops();

        for (int i = 0; i < shops.size(); i++) {
            if (shops.get(i).getShopId() == shopId) {
                hasReservation = shops.get(i).isReservable();
            }
        }

        // 予約ボタンの作成
        if (hasReservation) {
            // The reservation button exists only for a reservable shop.
            Bitmap bookBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_info_reserve);

            Bitmap bookingBitmap = bookBitmap;
            if (activity.getImageScale() != 1.0f) {
                bookingBitmap = BitmapUtils.resize(bookBitmap, bookBitmap.getWidth() * activity.getImageScale(), bookBitmap.getHeight() * activity.getImageScale());
            }

            ImageButton reservationButton = new ImageButton(getActivity());
            reservationButton.setBackground(null);
            reservationButton.setImageBitmap(bookingBitmap);
            reservationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //店舗一覧を取得
                    ArrayList<ShopItem> shops = RootActivityImpl.shopData.getShops();

                    for (int i = 0; i < shops.size(); i++) {
                        if (shops.get(i).getShopId() == shopId) {
                            // The URL is looked up again at tap time. A null or empty reservation
                            // URL makes the tap do nothing.
                            if (shops.get(i).getReservationUrl() != null && !shops.get(i).getReservationUrl().equals("")) {
                                Bundle b = new Bundle();
                                b.putString("MOVE_URL", shops.get(i).getReservationUrl());
                                b.putString("ACCESS","1");
                                analytics.moveScreen(tag, "move_web", b);

                            }
                        }
                    }
                }
            });
            LinearLayout.LayoutParams reservationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A negative top margin pulls the reservation button up over the gap below the
            // favorite button. For example, scale 1.0 gives -15 px.
            int topMargin = -(int) (15 * activity.getImageScale());
            reservationLayoutParams.topMargin = topMargin;
            reservationButton.setLayoutParams(reservationLayoutParams);
            favoriteLayout.addView(reservationButton);
        }
        frameLayout.addView(favoriteLayout);

        //店舗情報表示レイアウト生成
        infoLayout = new LinearLayout(getActivity());
        // The shop info box is the last block of the page, so it carries the 110 x scale bottom
        // margin itself.
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setBackgroundResource(R.drawable.frame_border);
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams((int) (activity.getScreenWidth() - 34 * activity.getImageScale()), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        int topMargin2 = (int) (15*scale);
        infoLayoutParams.topMargin = topMargin2;
        int bottomMargin = (int) (110 * scale);
        infoLayoutParams.bottomMargin = bottomMargin;
        infoLayout.setLayoutParams(infoLayoutParams);

        //タイトル
        TextView storeTitle = new TextView(getActivity());
        // The title, the description and the four labelled rows below all read the shop chosen in
        // onCreate.
        storeTitle.setText(shop.getName());
        storeTitle.setTextSize(20 * activity.getImageScale());
        storeTitle.setTextColor(Color.BLACK);
        storeTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
        int padding1 = (int) (25 * scale);
        int paddingTop = (int) (10 * scale);

        storeTitle.setPadding(padding1, paddingTop, padding1, 0);
        infoLayout.addView(storeTitle);

        //区切り線
        Bitmap dotLineBtm = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
        if (activity.getImageScale() != 1.0f) {
            // When resized, the dotted line is stretched to the full screen width; its height is
            // only scaled.
            dotLineBtm = BitmapUtils.resize(dotLineBtm, activity.getScreenWidth(), dotLineBtm.getHeight() * activity.getImageScale());

        }
        ImageView dotLine = new ImageView(getActivity());
        dotLine.setScaleType(ImageView.ScaleType.FIT_XY);
        dotLine.setImageBitmap(dotLineBtm);
        // The line's layout height is the bitmap's height, and FIT_XY stretches it across the box
        // width.
        LinearLayout.LayoutParams dotLineLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dotLineBtm.getHeight());
        dotLineLayoutParams.topMargin = (int) (10 * activity.getImageScale());
        dotLine.setLayoutParams(dotLineLayoutParams);
        infoLayout.addView(dotLine);

        //サブタイトル
        TextView infoText = new TextView(getActivity());
        infoText.setText(shop.getDescription());
        infoText.setTextSize(14 * activity.getImageScale());
        infoText.setTextColor(Color.parseColor("#b5b4b2"));
        infoText.setPadding(padding1, paddingTop, padding1, 0);
        infoLayout.addView(infoText);

        //詳細
        LinearLayout addressLayout = new LinearLayout(getActivity());
        addressLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Each label cell below is 20% of the screen width, with horizontal padding of 15 x scale.
        String txt = resources != null ? resources.getString(R.string.access_address) : "住所";

        TextView addressText = new TextView(getActivity());
        addressText.setText(txt);
        addressText.setTextSize(12 * activity.getImageScale());
        addressText.setTextColor(Color.parseColor("#b5b4b2"));
        addressText.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams addressTextLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        addressText.setLayoutParams(addressTextLayoutParams);
        addressText.setPadding(topMargin2, paddingTop, topMargin2, paddingTop);
        addressLayout.addView(addressText);

        TextView addressValue = new TextView(getActivity());
        addressValue.setGravity(Gravity.CENTER_VERTICAL);
        addressValue.setTextSize(14 * activity.getImageScale());
        addressValue.setTextColor(Color.parseColor("#b5b4b2"));
        // Both address lines must be non-empty; otherwise a single "-" is shown, so a one-line
        // address is hidden.
        if (shop.getAddressLine2() == null || shop.getAddressLine2().isEmpty() || shop.getAddressLine2().equals("") || shop.getAddressLine1() == null || shop.getAddressLine1().isEmpty() || shop.getAddressLine1().equals("")) {
            addressValue.setText("-");
        } else {
            addressValue.setText(shop.getAddressLine1() + "\n" + shop.getAddressLine2());
        }

        LinearLayout.LayoutParams addressValueLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressValueLayoutParams.bottomMargin = (int) (20 * activity.getImageScale());
        addressValue.setLayoutParams(addressValueLayoutParams);
        addressValue.setPadding(padding1, 0, padding1, 0);
        addressLayout.addView(addressValue);

        LinearLayout.LayoutParams addressLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressLayoutParams.topMargin = paddingTop;
        int steamFlag = (int) (17 * scale);
        addressLayoutParams.leftMargin = steamFlag;
        addressLayoutParams.rightMargin = steamFlag;
        addressLayout.setLayoutParams(addressLayoutParams);
        infoLayout.addView(addressLayout);

        LinearLayout telNumLayout = new LinearLayout(getActivity());
        telNumLayout.setOrientation(LinearLayout.HORIZONTAL);

        String belNumText = resources != null ? resources.getString(R.string.access_telephone) : "電話番号";

        TextView telNumText = new TextView(getActivity());
        telNumText.setText(belNumText);
        telNumText.setTextSize(12 * activity.getImageScale());
        telNumText.setTextColor(Color.parseColor("#b5b4b2"));
        telNumText.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams tellTextLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        telNumText.setLayoutParams(tellTextLayoutParams);
        telNumText.setPadding(topMargin2, paddingTop, topMargin2, paddingTop);
        telNumLayout.addView(telNumText);

        TextView telNumValue = new TextView(getActivity());
        telNumValue.setGravity(Gravity.CENTER_VERTICAL);
        telNumValue.setTextSize(14 * activity.getImageScale());
        telNumValue.setTextColor(Color.parseColor("#b5b4b2"));
        // A missing number shows "-". The call icon above checks the same field at tap time.
        if (shop.getTel() == null || shop.getTel().isEmpty() || shop.getTel().equals("")) {
            telNumValue.setText("-");
        } else {
            telNumValue.setText(shop.getTel());
        }

        LinearLayout.LayoutParams telNumBodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        telNumBodyParams.bottomMargin = (int) (20 * activity.getImageScale());
        telNumValue.setLayoutParams(telNumBodyParams);
        telNumValue.setPadding(padding1, 0, padding1, 0);
        telNumLayout.addView(telNumValue);

        LinearLayout.LayoutParams telNumLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int vertMargin = (int) (2 * scale);
        telNumLayoutParams.topMargin = vertMargin;
        telNumLayoutParams.leftMargin = steamFlag;
        telNumLayoutParams.rightMargin = steamFlag;
        telNumLayout.setLayoutParams(telNumLayoutParams);
        infoLayout.addView(telNumLayout);

        LinearLayout eigyoLayout = new LinearLayout(getActivity());
        eigyoLayout.setOrientation(LinearLayout.HORIZONTAL);

        String eigyoText = resources != null ? resources.getString(R.string.access_officehour) : "営業時間";

        TextView eigyoTellTxt = new TextView(getActivity());
        eigyoTellTxt.setText(eigyoText);
        eigyoTellTxt.setTextSize(12 * activity.getImageScale());
        eigyoTellTxt.setTextColor(Color.parseColor("#b5b4b2"));
        eigyoTellTxt.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams eigyoTellTxtLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        eigyoTellTxt.setLayoutParams(eigyoTellTxtLayoutParams);
        eigyoTellTxt.setPadding(topMargin2, paddingTop, topMargin2, paddingTop);
        eigyoLayout.addView(eigyoTellTxt);

        TextView eigyoTime = new TextView(getActivity());
        eigyoTime.setGravity(Gravity.CENTER_VERTICAL);
        eigyoTime.setTextSize(14 * activity.getImageScale());
        eigyoTime.setTextColor(Color.parseColor("#b5b4b2"));
        // Office hours and the holiday row below follow the same rule: null or empty shows "-".
        if (shop.getOfficeHours() == null || shop.getOfficeHours().isEmpty() || shop.getOfficeHours().equals("")) {
            eigyoTime.setText("-");

        } else {
            eigyoTime.setText(shop.getOfficeHours());
        }

        LinearLayout.LayoutParams eigyoTimeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        eigyoTimeLayoutParams.bottomMargin = diff;
        eigyoTime.setLayoutParams(eigyoTimeLayoutParams);
        eigyoTime.setPadding(padding1, 0, padding1, 0);
        eigyoLayout.addView(eigyoTime);

        LinearLayout.LayoutParams eigyoLayoutLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        eigyoLayoutLayoutParams.topMargin = vertMargin;
        eigyoLayoutLayoutParams.leftMargin = steamFlag;
        eigyoLayoutLayoutParams.rightMargin = steamFlag;
        eigyoLayout.setLayoutParams(eigyoLayoutLayoutParams);
        infoLayout.addView(eigyoLayout);

        LinearLayout teiKyuLayout = new LinearLayout(getActivity());
        teiKyuLayout.setOrientation(LinearLayout.HORIZONTAL);

        String teiKyuText = resources != null ? resources.getString(R.string.access_holiday) : "定休日";

        TextView teiKyuTellTxt = new TextView(getActivity());
        teiKyuTellTxt.setText(teiKyuText);
        teiKyuTellTxt.setTextSize(12 * activity.getImageScale());
        teiKyuTellTxt.setTextColor(Color.parseColor("#b5b4b2"));
        teiKyuTellTxt.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams teiKyuTellTxtLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        teiKyuTellTxtLayoutParams.bottomMargin = paddingTop;
        teiKyuTellTxt.setLayoutParams(teiKyuTellTxtLayoutParams);
        teiKyuTellTxt.setPadding(topMargin2, paddingTop, topMargin2, paddingTop);
        teiKyuLayout.addView(teiKyuTellTxt);

        TextView teiKyuTime = new TextView(getActivity());
        teiKyuTime.setGravity(Gravity.CENTER_VERTICAL);
        teiKyuTime.setTextSize(14 * activity.getImageScale());
        teiKyuTime.setTextColor(Color.parseColor("#b5b4b2"));
        if (shop.getHoliday() == null || shop.getHoliday().isEmpty() || shop.getHoliday().equals("")) {
            teiKyuTime.setText("-");
        } else {
            teiKyuTime.setText(shop.getHoliday());
        }

        LinearLayout.LayoutParams teiKyuTimeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin2 = (int) (30 * scale);
        teiKyuTimeLayoutParams.bottomMargin = bottomMargin2;
        teiKyuTime.setLayoutParams(teiKyuTimeLayoutParams);
        teiKyuTime.setPadding(padding1, 0, padding1, 0);
        teiKyuLayout.addView(teiKyuTime);

        LinearLayout.LayoutParams teiKyuLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        teiKyuLayoutParams.topMargin = vertMargin;
        teiKyuLayoutParams.leftMargin = steamFlag;
        teiKyuLayoutParams.rightMargin = steamFlag;
        teiKyuLayoutParams.bottomMargin = bottomMargin2;
        teiKyuLayout.setLayoutParams(teiKyuLayoutParams);
        infoLayout.addView(teiKyuLayout);

        //リンクテーブル
        TableLayout linkLayout = new TableLayout(getActivity());

        //ホームページ
        InfoRow homepageRow = new InfoRow(getActivity());
        // The homepage row needs only a non-null URL, so an empty string still adds the row. The
        // other link rows also require a non-empty value.
        if ((shop.getHomepageUrl() != null)) {
            // createRow fills and returns the same row, so the listener set next belongs to the
            // added row.
            linkLayout.addView(homepageRow.createRow(0));
            homepageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", shop.getHomepageUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //メール
        InfoRow mailRow = new InfoRow(getActivity());
        if (shop.getMail() != null && !shop.getMail().isEmpty() && !shop.getMail().equals("")) {
            linkLayout.addView(mailRow.createRow(1));
            mailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("SHOP_MAIL",  shop.getMail());
                    b.putString("ACCESS","1");
                    // The mail row sends an open_mail event with the address; the web rows instead
                    // call moveScreen with move_web and MOVE_URL.
                    analytics.sendEvent(tag, "open_mail", b);
                }
            });
        }

        //LINE
        InfoRow lineRow = new InfoRow(getActivity());
        if (shop.getLineUrl() != null && !shop.getLineUrl().isEmpty() && !shop.getLineUrl().equals("")) {
            linkLayout.addView(lineRow.createRow(2));
            lineRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", shop.getLineUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //Twitter
        InfoRow twitterRow = new InfoRow(getActivity());
        if (shop.getTwitterUrl() != null && !shop.getTwitterUrl().isEmpty() && !shop.getTwitterUrl().equals("")) {
            linkLayout.addView(twitterRow.createRow(3));
            twitterRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", shop.getTwitterUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //Facebook
        InfoRow facebookRow = new InfoRow(getActivity());
        if (shop.getFacebookUrl() != null && !shop.getFacebookUrl().isEmpty() && !shop.getFacebookUrl().equals("")) {
            linkLayout.addView(facebookRow.createRow(4));
            facebookRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL",  shop.getFacebookUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //Blog
        InfoRow blogRow = new InfoRow(getActivity());
        if (shop.getBlogUrl() != null && !shop.getBlogUrl().isEmpty() && !shop.getBlogUrl().equals("")) {
            linkLayout.addView(blogRow.createRow(5));
            blogRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", shop.getBlogUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        infoLayout.addView(linkLayout);

        // マップ作成
        mapView = new ImageView(getActivity());
        // The base URL and key come from the AppConfig singleton. The request always asks for a
        // 300 x 300 image at zoom 15 with one marker at the shop's coordinates.
        String staticMapURL = AppConfig.getInstance().getGoogleMap();
        String staticMapKey = AppConfig.getInstance().getMapKey();
        String location = String.valueOf(shop.getLatitude()) + "," + String.valueOf(shop.getLongitude());
        // The displayed map is a square of the screen width minus 50 x imageScale; for example,
        // 1080 px at scale 1.0 gives 1030 px. onBitmapLoaded resizes the reply to the same size.
        String mapSizeWidthText = String.valueOf((int) (activity.getScreenWidth() - 50 * activity.getImageScale()));
        String staticMapUrl = staticMapURL +
                "?center=" + location +
                "&zoom=15" +
                "&size=300x300" +
                "&sensor=false" +
                "&maptype=roadmap" +
                "&markers=color:|label:|" + location +
                "&sensor=false" +
                "&language=ja" +
                "&key=" + staticMapKey;

        // Each map request gets the current shared request id, and the counter is then bumped so
        // the next screen uses a new id.
        imageLoader.loadMapImage(getActivity(), staticMapUrl, RootActivityImpl.mapRequestId);
        RootActivityImpl.mapRequestId++;

        // The width string is parsed back to an int for both sides, giving a square view.
        LinearLayout.LayoutParams mapLayoutParamsN = new LinearLayout.LayoutParams(
                Integer.valueOf(mapSizeWidthText),
                Integer.valueOf(mapSizeWidthText));
        mapLayoutParamsN.gravity = Gravity.CENTER_HORIZONTAL;
        mapView.setLayoutParams(mapLayoutParamsN);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("LOCATION",String.valueOf(shop.getLatitude()) + "," + String.valueOf(shop.getLongitude()));
                b.putString("SHOP_NAME",shop.getName());
                analytics.sendEvent(tag,  "open_map", b);
            }
        });
        infoLayout.addView(mapView);
        // Clipping keeps the map and the rows inside the bordered box.
        infoLayout.setClipToPadding(true);
        infoLayout.setClipChildren(true);
        frameLayout.addView(infoLayout);
    }

    /*
     * 店舗情報オプションレイアウト作成
     */
    private void buildBranchView() {
        //画像パネル作成
        float scale = activity.getDensity() * activity.getImageScale();

        //アクセスフレームを取得
        ScrollView scrollLayout = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // buildBranchView fills the same access_frame from branch instead of shop. It has no
        // favorite or reservation box. It ends with a list of other branches, or with a bottom
        // margin on the info box when no list is shown.
        LinearLayout frameLayout = (LinearLayout) scrollLayout.findViewById(R.id.access_frame);

        if (!hasSelectedBranch || accessImageRes != -1) {
            photoView = new ImageView(getActivity());
            if (accessImageRes == -1) {
                // In branch mode the downloaded photo is always the first top image, cropped into
                // a box 74% as tall as the screen is wide. For example, 1080 px gives 799 px.
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                //画像があれば読み込む
                if (RootActivityImpl.appSettings.getTopImages() != null && RootActivityImpl.appSettings.getTopImages().size() > 0) {
                    final String imgid = String.valueOf(RootActivityImpl.appSettings.getTopImages().get(0).getImageId());
                    imageLoader.load(getActivity(), "id=" + imgid, imgid);
                }
                LinearLayout.LayoutParams photoViewLayoutParams = new LinearLayout.LayoutParams((int) activity.getScreenWidth(), (int) (activity.getScreenWidth() * 0.74));
                photoViewLayoutParams.gravity = Gravity.TOP;
                photoView.setLayoutParams(photoViewLayoutParams);
            } else {
                //画像の高さを設定
                Bitmap image = BitmapFactory.decodeResource(resources, accessImageRes);
                // Same scaling as in shop mode: the bundled image is scaled by imageScale and the
                // view takes the bitmap's exact size.
                if (activity.getImageScale() != 1.0f) {
                    image = BitmapUtils.resize(image, image.getWidth() * activity.getImageScale(), image.getHeight() * activity.getImageScale());
                }
                photoView.setImageBitmap(image);
                LinearLayout.LayoutParams branchViewLayoutParams = new LinearLayout.LayoutParams(image.getWidth(), image.getHeight());
                branchViewLayoutParams.gravity = Gravity.TOP;
                photoView.setLayoutParams(branchViewLayoutParams);
            }
            frameLayout.addView(photoView);
        }

        LinearLayout callMapLayout = new LinearLayout(getActivity());
        callMapLayout.setOrientation(LinearLayout.HORIZONTAL);

        //電話アイコンを表示
        Bitmap svBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_call);
        Bitmap btnCall = svBitmap;

        if (activity.getImageScale() != 1.0f) {
            btnCall = BitmapUtils.resize(svBitmap, svBitmap.getWidth() * activity.getImageScale(), svBitmap.getHeight() * activity.getImageScale());
        }
        ImageButton callIcon = new ImageButton(getActivity());
        int currentApiVersion = Build.VERSION.SDK_INT;
        // Same API check as for the map icon: setBackground needs API level 16.
        if (Integer.valueOf(currentApiVersion) < Build.VERSION_CODES.JELLY_BEAN) {
            callIcon.setBackgroundDrawable(null);
        } else {
            callIcon.setBackground(null);
        }
        callIcon.setImageBitmap(btnCall);
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch's number is checked at tap time. An empty or null number gives the
                // error dialog with only a close button.
                if (branch.getTel() != null && !branch.getTel().equals("")) {
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String m1 = resources.getString(R.string.dialog_call_confirm);
                    final String yes = resources.getString(R.string.dialog_button_yes);
                    final String no = resources.getString(R.string.dialog_button_no);
                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(m1 + branch.getTel())
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    analytics.sendEvent(tag, "CALLING", branch.getTel());
                                    callPending=false;
                                }
                            })
                            .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //  キャンセルボタン押下時処理
                                    callPending=false;
                                }
                            })
                            .create();
                } else {
                    final String title = resources.getString(R.string.dialog_confirm_title);
                    final String m1 = resources.getString(R.string.dialog_call_error);
                    final String stop = resources.getString(R.string.dialog_button_close);
                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(m1)
                            .setPositiveButton(stop, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    analytics.sendEvent(tag, "CALLING", null);
                                    callPending=false;
                                }
                            })
                            .create();
                }

                callDialog.setCancelable(false);
                showCallDialog();
            }
        });

        // Unlike shop mode, these buttons have no top margin.
        LinearLayout.LayoutParams callLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        int diffDistance = (int) (20 * scale);
        callLayoutParams.leftMargin = diffDistance;
        callIcon.setLayoutParams(callLayoutParams);
        callMapLayout.addView(callIcon);

        svBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_map);
        Bitmap btnMap = svBitmap;

        if (activity.getImageScale() != 1.0f) {
            btnMap = BitmapUtils.resize(svBitmap, svBitmap.getWidth() * activity.getImageScale(), svBitmap.getHeight() * activity.getImageScale());
        }

        //MAPアイコン表示
        ImageButton mapIcon = new ImageButton(getActivity());
        if (Integer.valueOf(currentApiVersion) < Build.VERSION_CODES.JELLY_BEAN) {
            mapIcon.setBackgroundDrawable(null);
        } else {
            mapIcon.setBackground(null);
        }
        mapIcon.setImageBitmap(btnMap);
        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //地図を開く
                Bundle b = new Bundle();
                b.putString("LOCATION", String.valueOf(branch.getLatitude()) + "," + String.valueOf(branch.getLongitude()));
                b.putString("SHOP_NAME", branch.getName());
                analytics.sendEvent(tag, "open_map", b);
            }
        });

        LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mapLayoutParams.rightMargin = diffDistance;
        mapIcon.setLayoutParams(mapLayoutParams);
        callMapLayout.addView(mapIcon);

        frameLayout.addView(callMapLayout);

        //店舗情報表示レイアウト生成
        infoLayout = new LinearLayout(getActivity());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setBackgroundResource(R.drawable.frame_border);
        // These params have no margins. If no branch list follows, they are replaced at the end of
        // this method.
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams((int) (activity.getScreenWidth() - 34 * activity.getImageScale()), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        infoLayout.setLayoutParams(infoLayoutParams);

        //タイトル
        TextView sTitle = new TextView(getActivity());
        sTitle.setText(branch.getName());
        sTitle.setTextSize(20 * activity.getImageScale());
        sTitle.setTextColor(Color.BLACK);
        sTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
        int paddingHorizontal = (int) (25 * scale);
        int paddingTop = (int) (10 * scale);

        sTitle.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, 0);
        infoLayout.addView(sTitle);

        //区切り線作成
        Bitmap dotLineBtm = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
        if (activity.getImageScale() != 1.0f) {
            dotLineBtm = BitmapUtils.resize(dotLineBtm, activity.getScreenWidth(), dotLineBtm.getHeight() * activity.getImageScale());
        }
        ImageView dotLine = new ImageView(getActivity());
        dotLine.setScaleType(ImageView.ScaleType.FIT_XY);
        dotLine.setImageBitmap(dotLineBtm);
        LinearLayout.LayoutParams dotLineLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dotLineBtm.getHeight());
        dotLineLayoutParams.topMargin = (int) (10 * activity.getImageScale());
        dotLine.setLayoutParams(dotLineLayoutParams);
        infoLayout.addView(dotLine);

        //サブタイトル
        TextView subTitle = new TextView(getActivity());
        subTitle.setText(branch.getDescription());
        subTitle.setTextSize(14 * activity.getImageScale());
        subTitle.setTextColor(Color.parseColor("#b5b4b2"));
        subTitle.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, 0);
        infoLayout.addView(subTitle);

        //詳細
        LinearLayout addressLayout = new LinearLayout(getActivity());
        addressLayout.setOrientation(LinearLayout.HORIZONTAL);

        String addr = (resources != null ? resources.getString(R.string.access_address) : "住所");
        TextView addressText = new TextView(getActivity());
        addressText.setText(addr);
        addressText.setTextSize(12 * activity.getImageScale());
        addressText.setTextColor(Color.parseColor("#b5b4b2"));
        addressText.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams addressTextLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        addressText.setLayoutParams(addressTextLayoutParams);
        // Label padding is 15 x scale horizontally, matching shop mode's topMargin2.
        int labelPadding = (int) (15 * scale);
        addressText.setPadding(labelPadding, paddingTop, labelPadding, paddingTop);
        addressLayout.addView(addressText);

        TextView addressValue = new TextView(getActivity());
        addressValue.setGravity(Gravity.CENTER_VERTICAL);
        addressValue.setTextSize(14 * activity.getImageScale());
        addressValue.setTextColor(Color.parseColor("#b5b4b2"));
        // As in shop mode, both address lines are needed, or "-" is shown.
        if (branch.getAddressLine2() == null || branch.getAddressLine2().isEmpty() || branch.getAddressLine2().equals("") || branch.getAddressLine1() == null || branch.getAddressLine1().isEmpty() || branch.getAddressLine1().equals("")) {
            addressValue.setText("-");
        } else {
            addressValue.setText(branch.getAddressLine1() + "\n" + branch.getAddressLine2());
        }

        LinearLayout.LayoutParams addressValueLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressValueLayoutParams.bottomMargin = (int) (20 * activity.getImageScale());
        addressValue.setLayoutParams(addressValueLayoutParams);
        addressValue.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        addressLayout.addView(addressValue);

        LinearLayout.LayoutParams addressLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressLayoutParams.topMargin = paddingTop;
        int sideMargin = (int) (17 * scale);
        addressLayoutParams.leftMargin = sideMargin;
        addressLayoutParams.rightMargin = sideMargin;
        addressLayout.setLayoutParams(addressLayoutParams);
        infoLayout.addView(addressLayout);

        //電話
        LinearLayout tellLayout = new LinearLayout(getActivity());
        tellLayout.setOrientation(LinearLayout.HORIZONTAL);

        String tell = resources != null ? resources.getString(R.string.access_telephone) : "電話番号";
        TextView tellNumText = new TextView(getActivity());
        tellNumText.setText(tell);
        tellNumText.setTextSize(12 * activity.getImageScale());
        tellNumText.setTextColor(Color.parseColor("#b5b4b2"));
        tellNumText.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams tellNumTextLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        tellNumText.setLayoutParams(tellNumTextLayoutParams);
        tellNumText.setPadding(labelPadding, paddingTop, labelPadding, paddingTop);
        tellLayout.addView(tellNumText);

        TextView tellNumValue = new TextView(getActivity());
        tellNumValue.setGravity(Gravity.CENTER_VERTICAL);
        tellNumValue.setTextSize(14 * activity.getImageScale());
        tellNumValue.setTextColor(Color.parseColor("#b5b4b2"));
        if (branch.getTel() == null || branch.getTel().isEmpty() || branch.getTel().equals("")) {
            tellNumValue.setText("-");
        } else {
            tellNumValue.setText(branch.getTel());
        }

        LinearLayout.LayoutParams tellNumValueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tellNumValueLayoutParams.bottomMargin = (int) (20 * activity.getImageScale());
        tellNumValue.setLayoutParams(tellNumValueLayoutParams);
        tellNumValue.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        tellLayout.addView(tellNumValue);

        LinearLayout.LayoutParams tellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int rowTopMargin = (int) (2 * scale);
        tellLayoutParams.topMargin = rowTopMargin;
        tellLayoutParams.leftMargin = sideMargin;
        tellLayoutParams.rightMargin = sideMargin;
        tellLayout.setLayoutParams(tellLayoutParams);
        infoLayout.addView(tellLayout);

        //営業時間
        LinearLayout officeHourLayout = new LinearLayout(getActivity());
        officeHourLayout.setOrientation(LinearLayout.HORIZONTAL);

        String eigyouTime = resources != null ? resources.getString(R.string.access_officehour) : "営業時間";

        TextView officeTIme = new TextView(getActivity());
        officeTIme.setText(eigyouTime);
        officeTIme.setTextSize(12 * activity.getImageScale());
        officeTIme.setTextColor(Color.parseColor("#b5b4b2"));
        officeTIme.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams officeTImeLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        officeTIme.setLayoutParams(officeTImeLayoutParams);
        officeTIme.setPadding(labelPadding, paddingTop, labelPadding, paddingTop);
        officeHourLayout.addView(officeTIme);

        TextView timeText = new TextView(getActivity());
        timeText.setGravity(Gravity.CENTER_VERTICAL);
        timeText.setTextSize(14 * activity.getImageScale());
        timeText.setTextColor(Color.parseColor("#b5b4b2"));
        if (branch.getOfficeHours() == null || branch.getOfficeHours().isEmpty() || branch.getOfficeHours().equals("")) {
            timeText.setText("-");

        } else {
            timeText.setText(branch.getOfficeHours());
        }

        LinearLayout.LayoutParams timeTextLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeTextLayoutParams.bottomMargin = diffDistance;
        timeText.setLayoutParams(timeTextLayoutParams);
        timeText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        officeHourLayout.addView(timeText);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.topMargin = rowTopMargin;
        textLayoutParams.leftMargin = sideMargin;
        textLayoutParams.rightMargin = sideMargin;
        officeHourLayout.setLayoutParams(textLayoutParams);
        infoLayout.addView(officeHourLayout);

        //定休日
        LinearLayout fixedHolidayLayout = new LinearLayout(getActivity());
        fixedHolidayLayout.setOrientation(LinearLayout.HORIZONTAL);

        String freeDayText = resources != null ? resources.getString(R.string.access_holiday) : "定休日";

        TextView freeDay = new TextView(getActivity());
        freeDay.setText(freeDayText);
        freeDay.setTextSize(12 * activity.getImageScale());
        freeDay.setTextColor(Color.parseColor("#b5b4b2"));
        freeDay.setBackgroundColor(Color.parseColor("#f0efed"));
        LinearLayout.LayoutParams freeDayLayoutParams = new LinearLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.2), LinearLayout.LayoutParams.MATCH_PARENT);
        freeDayLayoutParams.bottomMargin = paddingTop;
        freeDay.setLayoutParams(freeDayLayoutParams);
        freeDay.setPadding(labelPadding, paddingTop, labelPadding, paddingTop);
        fixedHolidayLayout.addView(freeDay);

        TextView fixedHoliday = new TextView(getActivity());
        fixedHoliday.setGravity(Gravity.CENTER_VERTICAL);
        fixedHoliday.setTextSize(14 * activity.getImageScale());
        fixedHoliday.setTextColor(Color.parseColor("#b5b4b2"));
        if (branch.getHoliday() == null || branch.getHoliday().isEmpty() || branch.getHoliday().equals("")) {
            fixedHoliday.setText("-");

        } else {
            fixedHoliday.setText(branch.getHoliday());
        }

        LinearLayout.LayoutParams fixedHolidayLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin1 = (int) (30 * scale);
        fixedHolidayLayoutParams.bottomMargin = bottomMargin1;
        fixedHoliday.setLayoutParams(fixedHolidayLayoutParams);
        fixedHoliday.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        fixedHolidayLayout.addView(fixedHoliday);

        LinearLayout.LayoutParams fixedHolidayTextLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fixedHolidayTextLayoutParams.topMargin = rowTopMargin;
        fixedHolidayTextLayoutParams.leftMargin = sideMargin;
        fixedHolidayTextLayoutParams.rightMargin = sideMargin;
        fixedHolidayTextLayoutParams.bottomMargin = bottomMargin1;
        fixedHolidayLayout.setLayoutParams(fixedHolidayTextLayoutParams);
        infoLayout.addView(fixedHolidayLayout);

        //リンクテーブル
        TableLayout linkLayout = new TableLayout(getActivity());

        //ホームページ
        InfoRow homepageRow = new InfoRow(getActivity());
        // As in shop mode, the homepage row needs only a non-null URL; the other rows also need a
        // non-empty value.
        if ((branch.getHomepageUrl() != null)) {
            linkLayout.addView(homepageRow.createRow(0));
            homepageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", branch.getHomepageUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //メール
        InfoRow mailRow = new InfoRow(getActivity());
        if (branch.getMail() != null && !branch.getMail().isEmpty() && !branch.getMail().equals("")) {
            linkLayout.addView(mailRow.createRow(1));
            mailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("SHOP_MAIL",  branch.getMail());
                    b.putString("ACCESS","1");
                    analytics.sendEvent(tag, "open_mail", b);
                }
            });
        }

        //LINE
        InfoRow lineRow = new InfoRow(getActivity());
        if (branch.getLineUrl() != null && !branch.getLineUrl().isEmpty() && !branch.getLineUrl().equals("")) {
            linkLayout.addView(lineRow.createRow(2));
            lineRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", branch.getLineUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //Twitter
        InfoRow twitterRow = new InfoRow(getActivity());
        if (branch.getTwitterUrl() != null && !branch.getTwitterUrl().isEmpty() && !branch.getTwitterUrl().equals("")) {
            linkLayout.addView(twitterRow.createRow(3));
            twitterRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", branch.getTwitterUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //Facebook
        InfoRow facebookRow = new InfoRow(getActivity());
        if (branch.getFacebookUrl() != null && !branch.getFacebookUrl().isEmpty() && !branch.getFacebookUrl().equals("")) {
            linkLayout.addView(facebookRow.createRow(4));
            facebookRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL",  branch.getFacebookUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        //Blog
        InfoRow blogRow = new InfoRow(getActivity());
        if (branch.getBlogUrl() != null && !branch.getBlogUrl().isEmpty() && !branch.getBlogUrl().equals("")) {
            linkLayout.addView(blogRow.createRow(5));
            blogRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("MOVE_URL", branch.getBlogUrl());
                    b.putString("ACCESS","1");
                    analytics.moveScreen(tag, "move_web", b);
                }
            });
        }

        infoLayout.addView(linkLayout);

        // 地図
        mapView = new ImageView(getActivity());
        String staticMapURL = AppConfig.getInstance().getGoogleMap();
        String staticMapKey = AppConfig.getInstance().getMapKey();
        String location = String.valueOf(branch.getLatitude()) + "," + String.valueOf(branch.getLongitude());
        String mapSizeWidthText = String.valueOf((int) (activity.getScreenWidth() - 50 * activity.getImageScale()));

        String staticMapUrl = staticMapURL +
                "?center=" + location +
                "&zoom=15" +
                "&size=300x300" +
                "&sensor=false" +
                "&maptype=roadmap" +
                "&markers=color:|label:|" + location +
                "&sensor=false" +
                "&language=ja" +
                "&key=" + staticMapKey;

        // Uses the same shared request counter as shop mode, so map requests from both builders
        // never reuse an id.
        imageLoader.loadMapImage(getActivity(), staticMapUrl, RootActivityImpl.mapRequestId);
        RootActivityImpl.mapRequestId++;
        LinearLayout.LayoutParams mapLayoutParamsN;
        mapLayoutParamsN = new LinearLayout.LayoutParams(Integer.valueOf(mapSizeWidthText), Integer.valueOf(mapSizeWidthText));
        mapLayoutParamsN.gravity = Gravity.CENTER_HORIZONTAL;
        mapView.setLayoutParams(mapLayoutParamsN);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("LOCATION", String.valueOf(branch.getLatitude()) + "," + String.valueOf(branch.getLongitude()));
                b.putString("SHOP_NAME",branch.getName());
                analytics.sendEvent(tag,  "open_map", b);
            }
        });

        infoLayout.addView(mapView);
        infoLayout.setClipToPadding(true);
        infoLayout.setClipChildren(true);

        frameLayout.addView(infoLayout);

        // Only branches of type "0" are kept, in the order mainBranch returns them. The click
        // listeners below index into this list.
        branches = new ArrayList<>();
        for (int i = 0; i < RootActivityImpl.mainBranch.getBranches().size(); i++) {
            if (RootActivityImpl.mainBranch.getBranches().get(i).getBranchType().equals("0")) {
                BranchInfo temp = RootActivityImpl.mainBranch.getBranches().get(i);
                branches.add(temp);
            }
        }

        // The list appears only for the main branch, with more than one type "0" branch and no
        // bundled image. Entry 0 is never listed; for example, four entries give rows for indices
        // 1, 2 and 3, with separators before rows 2 and 3.
        if (!hasSelectedBranch && branches.size() > 1 && accessImageRes == -1) {

            // The name width is based on the dotted line's bitmap width, which equals the screen
            // width when imageScale is not 1.0.
            final float widthDiff = dotLineBtm.getWidth();

            Bitmap moveIconBtm0 = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
            Bitmap moveIconBtm = moveIconBtm0;
            if (activity.getImageScale() != 1.0f) {
                moveIconBtm = BitmapUtils.resize(moveIconBtm0, moveIconBtm0.getWidth() * activity.getImageScale(), moveIconBtm0.getHeight() * activity.getImageScale());
            }

            BranchInfo nonBranch = branches.get(1);

            LinearLayout branchLayout = new LinearLayout(getActivity());
            branchLayout.setOrientation(LinearLayout.VERTICAL);
            branchLayout.setBackgroundResource(R.drawable.frame_border);

            FrameLayout nonNabBranchLayout = new FrameLayout(getActivity());
            TextView nonBranchName = new TextView(getActivity());
            nonBranchName.setTextColor(Color.BLACK);
            nonBranchName.setGravity(Gravity.CENTER_VERTICAL);
            nonBranchName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            nonBranchName.setText(nonBranch.getName());
            nonBranchName.setPadding(diffDistance, 0, diffDistance, 0);
            // The name cell width is the line width minus the arrow width minus 50 x imageScale.
            // For example, 1080 - 40 - 50 gives 990 px, which leaves room for the right-aligned
            // arrow.
            FrameLayout.LayoutParams nonBranchNameLayoutParams = new FrameLayout.LayoutParams(
                    (int) widthDiff - moveIconBtm.getWidth() - (int) (50 * activity.getImageScale()), FrameLayout.LayoutParams.MATCH_PARENT);
            nonBranchNameLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            nonBranchNameLayoutParams.topMargin = paddingTop;
            nonBranchNameLayoutParams.bottomMargin = paddingTop;
            nonBranchName.setLayoutParams(nonBranchNameLayoutParams);
            nonNabBranchLayout.addView(nonBranchName);

            Bitmap moveIconBtm1 = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
            Bitmap moveIconBtm_L = moveIconBtm1;
            if (activity.getImageScale() != 1.0f) {
                moveIconBtm_L = BitmapUtils.resize(moveIconBtm1, moveIconBtm1.getWidth() * activity.getImageScale(), moveIconBtm1.getHeight() * activity.getImageScale());
            }

            ImageView moveIconBtmN = new ImageView(getActivity());
            moveIconBtmN.setImageBitmap(moveIconBtm_L);
            FrameLayout.LayoutParams moveIconBtmNLayoutParams = new FrameLayout.LayoutParams(moveIconBtm_L.getWidth(),
                    moveIconBtm_L.getHeight());
            moveIconBtmNLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            moveIconBtmNLayoutParams.rightMargin = diffDistance;
            moveIconBtmN.setLayoutParams(moveIconBtmNLayoutParams);

            nonNabBranchLayout.addView(moveIconBtmN);

            // The first row always refers to index 1. The listener reads branches when tapped, so
            // it follows whichever list the latest build created.
            final int   branchId = 1;
            nonNabBranchLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BranchInfo nonBranch = branches.get(branchId);
                    //店舗切り替え
                    Bundle b = new Bundle();
                    b.putInt("INFO_ID",nonBranch.getInfoId());
                    // Switching branch is requested by passing the branch's INFO_ID to moveScreen
                    // with move_branch; this fragment does not reload itself.
                    analytics.moveScreen(tag,  "move_branch", b);
                }
            });
            branchLayout.addView(nonNabBranchLayout);

            // Each later row is preceded by a separator and repeats the first row's layout, with
            // the name width based on the separator bitmap's width.
            for (int i = 2; i < branches.size(); i++) {
                //  セパレータを取得
                Bitmap svBitmap1 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
                Bitmap separatorBtm = svBitmap1;
                if (activity.getImageScale() != 1.0f) {
                    separatorBtm = BitmapUtils.resize(svBitmap1, activity.getScreenWidth(), svBitmap1.getHeight() * activity.getImageScale());
                }

                final float lineRightDiff = separatorBtm.getWidth();
                ImageView separator = new ImageView(getActivity());
                separator.setImageBitmap(separatorBtm);
                LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                separator.setLayoutParams(separatorLayoutParams);

                branchLayout.addView(separator);
                Bitmap moveIconBtm0R = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
                Bitmap moveIconBtm2 = moveIconBtm0R;
                if (activity.getImageScale() != 1.0f) {
                    moveIconBtm2 = BitmapUtils.resize(moveIconBtm0R, moveIconBtm0R.getWidth() * activity.getImageScale(), moveIconBtm0R.getHeight() * activity.getImageScale());
                }

                BranchInfo nonBranch1 = branches.get(i);

                FrameLayout nonNabBranchLayout1 = new FrameLayout(getActivity());
                TextView nonBranchName1 = new TextView(getActivity());
                nonBranchName1.setTextColor(Color.BLACK);
                nonBranchName1.setGravity(Gravity.CENTER_VERTICAL);
                nonBranchName1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                nonBranchName1.setText(nonBranch1.getName());
                nonBranchName1.setPadding(diffDistance, 0, diffDistance, 0);
                FrameLayout.LayoutParams nonBranchNameLayoutParams1 = new FrameLayout.LayoutParams(
                        (int) lineRightDiff - moveIconBtm2.getWidth() - (int) (50 * activity.getImageScale()), FrameLayout.LayoutParams.MATCH_PARENT);
                nonBranchNameLayoutParams1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                nonBranchNameLayoutParams1.topMargin = paddingTop;
                nonBranchNameLayoutParams1.bottomMargin = paddingTop;
                nonBranchName1.setLayoutParams(nonBranchNameLayoutParams1);
                nonNabBranchLayout1.addView(nonBranchName1);

                ImageView moveIconBtmN1 = new ImageView(getActivity());
                moveIconBtmN1.setImageBitmap(moveIconBtm2);
                FrameLayout.LayoutParams moveIconBtmNLayoutParams1 = new FrameLayout.LayoutParams(moveIconBtm2.getWidth(), moveIconBtm2.getHeight());
                moveIconBtmNLayoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                moveIconBtmNLayoutParams1.rightMargin = diffDistance;
                moveIconBtmN1.setLayoutParams(moveIconBtmNLayoutParams1);
                nonNabBranchLayout1.addView(moveIconBtmN1);
                // A final copy of the loop index, so each listener keeps its own row's index.
                final int   branchId1 = i;
                nonNabBranchLayout1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        BranchInfo nonBranch = branches.get(branchId1);
                        //店舗切り替え
                        Bundle b = new Bundle();
                        b.putInt("INFO_ID",nonBranch.getInfoId());
                        analytics.moveScreen(tag,  "move_branch", b);
                    }
                });

                branchLayout.addView(nonNabBranchLayout1);
            }
            // The list sits 30 dp below the info box and takes the page's 110 x scale bottom
            // margin because it is last.
            int siftHeight = BitmapUtils.dpToPx(getActivity(), 30);

            LinearLayout.LayoutParams branchLayoutParamsN = new LinearLayout.LayoutParams(
                    (int) (activity.getScreenWidth() - 34 * activity.getImageScale()), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            branchLayoutParamsN.gravity = Gravity.CENTER_HORIZONTAL;
            branchLayoutParamsN.topMargin = siftHeight;
            int bottomMargin3 = (int) (110 * scale);
            branchLayoutParamsN.bottomMargin = bottomMargin3;
            branchLayout.setLayoutParams(branchLayoutParamsN);

            frameLayout.addView(branchLayout);
        } else {
            // Without a branch list, the info box is last and gets the page's bottom margin
            // instead.
            LinearLayout.LayoutParams infoLayoutParamsN = new LinearLayout.LayoutParams(
                    (int) (activity.getScreenWidth() - 34 * activity.getImageScale()), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            infoLayoutParamsN.gravity = Gravity.CENTER_HORIZONTAL;
            int bottomMargin2 = (int) (110 * scale);
            infoLayoutParamsN.bottomMargin = bottomMargin2;
            infoLayout.setLayoutParams(infoLayoutParamsN);
        }
    }

    //  電話をかける
    private void showCallDialog(){

        // callPending is set before the permission check. If the permission request takes the user
        // away, onResume sees the flag and, once it is granted, calls this method again. Only the
        // dialog buttons clear it.
        callPending=true;
        int SDK_INT = Build.VERSION.SDK_INT; //* SDKバージョン用数値
        // Runtime permission exists only from API level 23 (M). Older devices go straight to
        // show().
        if (SDK_INT >= Build.VERSION_CODES.M)
        {
            final String[] perms = {Manifest.permission.CALL_PHONE};
            boolean isPhoneCallPermission = false;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            {
                isPhoneCallPermission = true;
            }
            if (!isPhoneCallPermission) {
                // Without CALL_PHONE, the permission is requested at most once per onStart cycle,
                // unless Android reports that a rationale should be shown. In both cases the
                // dialog is not shown now; the next onResume shows it if the permission was
                // granted, because callPending is still true.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || !permissionRequested) {
                    permissionRequested = true;
                    // Request code 1001 goes to the activity. This fragment does not read the
                    // result directly; onResume checks the permission again instead.
                    ActivityCompat.requestPermissions(getActivity(), perms, 1001);
                }
                return;
            }
        }

        // callDialog must already exist. It is set by a call-icon tap before the first call, and
        // onResume only calls this method after such a tap has set callPending.
        callDialog.show();
    }

    /**
     * Routes each finished load by its url. Null, "request_map" and "maintenance" take the map
     * branch; any other url is treated as the header photo.
     */
    @Override
    public void onBitmapLoaded(Bitmap bmp, String url) {
        // Photo replies are scaled by imageScale and dropped silently when the bitmap is null or
        // photoView was never created.
        if (url != null && !url.equals("request_map") && !url.equals("maintenance")) {
            if (bmp != null) {
                //画像の高さを設定
                Bitmap image = bmp;
                if (activity.getImageScale() != 1.0f) {
                    image = BitmapUtils.resize(bmp, bmp.getWidth() * activity.getImageScale(), bmp.getHeight() * activity.getImageScale());
                }
                if (photoView != null) {
                    photoView.setImageBitmap(image);
                }
            }
        } else {
            // A maintenance reply only sends an event, and no image is set.
            if ("maintenance".equals(url)) {
                analytics.sendEvent(tag,"maintenance", null);
                return;
            }

            if (bmp == null) {
                return;
            }

            //画像の角を丸くする
            double sizeWidth = (int) (activity.getScreenWidth() - 50 * activity.getImageScale());
            // The map reply is resized to the square computed for mapView in the builders. For
            // example, 1030 px gives a 1030 x 1030 bitmap.
            Bitmap resizeBtm = BitmapUtils.resize(bmp, sizeWidth, sizeWidth);
            Rect rect1 = new Rect(0, 0, resizeBtm.getWidth(), resizeBtm.getHeight());
            Rect rect2 = new Rect(0, 0, resizeBtm.getWidth(), resizeBtm.getHeight() - 5);
            RectF rectF = new RectF(0f, 0f, resizeBtm.getWidth(), resizeBtm.getHeight());
            // Corner radii are 1/24 of each side; for example, 1030 px gives 42 px. Integer
            // division rounds down.
            final int w = resizeBtm.getWidth() / 24;//角の半径　調整
            final int h = resizeBtm.getHeight() / 24;
            Bitmap bitmap2 = Bitmap.createBitmap(
                    resizeBtm.getWidth(), resizeBtm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap2);
            Paint paint = new Paint();
            // The rounded rectangle is drawn first as a mask. With SRC_IN set next, the map pixels
            // are kept only where the mask is opaque.
            canvas.drawRoundRect(rectF, w, h, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(resizeBtm, rect1, rect1, paint);

            //下半分のみ角を四角にする
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.DST_ATOP));
            // rect2 covers all but the bottom 5 px. Each Xfermode applies to the draws that follow
            // it, so the order of these steps decides the final corner shape.
            canvas.drawRect(rect2, paint);//角の座標
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(resizeBtm, rect1, rect1, paint);

            if (mapView != null) {
                // The finished bitmap is shown only if a map view exists.
                mapView.setImageBitmap(bitmap2);
            }
        }
    }

    //  お気に入り状態を変更
    public void toggleFavorite() {
        // Handler() binds to the calling thread's looper. This method is called from button clicks
        // on the main thread, so the polls below touch views on the main thread.
        Handler handler = new Handler();

        final String message = resources.getString(R.string.dialog_load_message);
        // The dialog stays up while the shared favorite data catches up with the requested state.
        final ProgressDialog progressBar = new ProgressDialog(getActivity());
        progressBar.setMessage(message);
        progressBar.setIndeterminate(false);
        // The progress dialog cannot be cancelled by the user. Only the thread below dismisses it,
        // at the latest after its last poll.
        progressBar.setCancelable(false);
        progressBar.show();

        // Only an analytics event records the change, with FAVORITE_REGIST as add or remove and
        // FAVORITE_ID as the shop. This method never writes favoriteData itself; it only watches
        // it.
        if (isFavorite) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("FAVORITE_REGIST", true);
            bundle.putInt("FAVORITE_ID", shopId);
            analytics.sendEvent(tag, "FAVORITE_CHANGE", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("FAVORITE_REGIST", false);
            bundle.putInt("FAVORITE_ID", shopId);
            analytics.sendEvent(tag, "FAVORITE_CHANGE", bundle);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 100 polls, 200 ms apart, give a watch window of about 20 seconds. All 100 polls
                // are posted even after the state matches.
                for (int i = 0; i < 100; i++) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Until favoriteIds holds shopId after an add, or no longer holds it
                            // after a removal, a poll changes nothing. At the first poll where it
                            // does, the progress dialog is dismissed and the buttons are swapped
                            // according to isFavorite. Every later poll repeats that dismissal and swap.
                            if (RootActivityImpl.favoriteData.getFavoriteIds().contains(shopId) != isFavorite) {
                            } else {
                                progressBar.dismiss();
                                if (isFavorite) {
                                    favoriteButtonFrame.setVisibility(View.GONE);
                                    favoriteAddedFrame.setVisibility(View.VISIBLE);
                                } else {
                                    favoriteButtonFrame.setVisibility(View.VISIBLE);
                                    favoriteAddedFrame.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    try {
                        // An interrupt only shortens that wait; the loop carries on.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                // After the last poll, the dialog is closed if it is still showing, even when the
                // state never matched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void run() {
        try {
            // This runs on the thread started in onCreateView. The 400 ms wait lets onCreateView
            // return and the empty layout attach before the build is queued.
            Thread.sleep(400);

            //メインスレッドのハンドラーを取得
            Handler handler = new Handler(Looper.getMainLooper());
            //メインスレッドで画面を作成
            handler.post(new Runnable() {
                // The build runs on the main looper. It is skipped when the view was destroyed or
                // the fragment was detached during the wait, and then the progress indicator stays
                // on.
                public void run() {
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    if(shopMode){
                        buildShopView();
                    }else{
                        buildBranchView();
                    }
                    //progress OFF
                    activity.setProgressVisible(false);
                    //Google Analytics
                    activity.sendScreenName(getActivity().getString(R.string.ga_access));
                }
            });

        } catch (Exception e) {
            // Any exception, including an interrupt of the sleep, is only printed, and no build is
            // queued.
            e.printStackTrace();
        }
    }
}
