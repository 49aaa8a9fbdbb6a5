package jp.gartador.briocaffe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import app.base.PalletXmlLoader;
import app.base.PalletXmlParser;
import app.config.AppConfig;
import app.config.AppSettings;
import app.config.BranchInfo;
import app.config.MaintenanceData;
import app.config.ReservationData;
import app.config.ShopData;
import app.config.ThemeCatalog;
import app.config.TimelineResponse;
import app.config.UserData;
import app.news.FooterFragment;
import app.news.HistoryFragment;
import app.news.NavigationFragment;
import app.news.ReserveFragment;
import app.news.TimelineDetailFragment;
import app.news.TimelineEditFragment;
import app.news.TopFragment;
import app.util.BitmapUtils;

/**
 * The launcher activity: loads the configuration and the start-up data from the server, then
 * shows the header, the top screen and the tab bar. Every action a screen sends ends in
 * {@link #onAction}.
 */
public class RootActivityImpl extends FragmentActivity implements LoaderManager.LoaderCallbacks<String> {
    private static final String TAG = "RootActivityImpl";
    private static final int APPS_LOADER = 1;
    private static final int BASIS_LOADER = 2;

    /** The app data and the look of the screens; one object under each name the screens use. */
    public static final ShopData appSettings = new ShopData();
    public static final ShopData shopData = appSettings;
    public static final ShopData appTheme = appSettings;
    public static final MaintenanceData maintenanceData = new MaintenanceData();
    public static final UserData userSession = new UserData();
    /** The configuration asset, under the names the screens use. */
    public static AppConfig config;
    public static AppConfig featureFlags;
    public static boolean topActive = false;

    public final ThemeCatalog planTable = new ThemeCatalog();
    public final BranchInfo storeInfo = new BranchInfo();
    public final RootActivityImpl contentManager = this;
    public NavigationFragment headerBar;
    public FooterFragment footerBar;

    public boolean autoSlideEnabled;
    public int slideInterval;
    public boolean directWebMode;
    public boolean loading;
    public boolean isStopped;
    public boolean topShown;
    public boolean subPageShown;
    public boolean transitioning;
    public int selectedMenuIndex;

    private RelativeLayout rootLayout;

    /** The user under the name the history screens use. */
    public static final UserData userData = userSession;
    private int nextRequestId = 100;
    /** The user's reservations and timeline, read when the history screens open; one object under each name. */
    public static final ReservationData reservationData = new ReservationData();
    public static final TimelineResponse timelineData = new TimelineResponse();
    public static final TimelineResponse timelineInfo = timelineData;
    public static final TimelineResponse timelineResponse = timelineData;
    public static final TimelineResponse unreadInfo = timelineData;
    private static final int PICK_TIMELINE_IMAGE = 1010;
    public NavigationFragment toolbar;
    public NavigationFragment toolbarController;
    public NavigationFragment navigationBar;
    /** The app has no side menu; the screens check for one. */
    public Dialog sideMenu;
    public Animatable progressView;
    public final RootActivityImpl imageSaver = this;
    public final RootActivityImpl imagePreview = this;
    public int navigationMode;
    public boolean busy;
    public boolean isLoading;
    public boolean timelineChanged;
    public int dialogTheme;
    public float densityRatio;
    public int displayWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this);
        config = AppConfig.getInstance();
        featureFlags = config;
        densityRatio = getDensity();
        displayWidth = (int) getScreenWidth();
        autoSlideEnabled = config.isSlideOn();
        slideInterval = config.getTimeSlideOn();
        directWebMode = config.isWakeBrowse();

        setContentView(R.layout.activity_root);
        rootLayout = findViewById(R.id.root_layout);
        setLoading(true);
        showOverlay(getIntent().getStringExtra("message"));
        requestXml(APPS_LOADER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }

    /** POSTs base_url + the request of the loader id; the answer arrives in onLoadFinished. */
    private void requestXml(int id) {
        LoaderManager.getInstance(this).restartLoader(id, null, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        String request = (id == APPS_LOADER) ? config.getAppsRequest() : config.getBasisRequest();
        return new PalletXmlLoader(this, config.getBaseUrl() + request, "apps_id=" + config.getPalletAppId(),
                config.getUserId(), config.getUserPass());
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String xml) {
        int id = loader.getId();
        LoaderManager.getInstance(this).destroyLoader(id);
        if (id == APPS_LOADER) {
            maintenanceData.reset();
            parse(maintenanceData, xml);
            if (maintenanceData.isMaintenance()) {
                setLoading(false);
                new AlertDialog.Builder(this).setMessage(maintenanceData.getMaintenanceText())
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            shopData.clearLists();
            parse(shopData, xml);
            shopData.sortTopImages();
            requestXml(BASIS_LOADER);
        } else {
            planTable.clear();
            parse(planTable, xml);
            parse(storeInfo, xml);
            showTop();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    private static void parse(PalletXmlParser parser, String xml) {
        try {
            parser.parse(xml);
        } catch (Exception e) {
            Log.w(TAG, "unreadable answer", e);
        }
    }

    /** Header, top screen and tab bar, added in that order so the tab bar exists when the top resumes. */
    private void showTop() {
        headerBar = new NavigationFragment();
        footerBar = new FooterFragment();
        toolbar = toolbarController = navigationBar = headerBar;
        topActive = true;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.header_frame, headerBar)
                .replace(R.id.footer_frame, footerBar)
                .replace(R.id.content_frame, new TopFragment())
                .commit();
    }

    /** Two images over the screen; a tap removes them and shows the launch message, else the default one. */
    private void showOverlay(String message) {
        boolean useMessage = message != null && !message.equals("");
        if (!useMessage && config.getDefaultMessage().equals("")) {
            return;
        }
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.overlay_back);
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView tap = new ImageView(this);
        tap.setImageResource(R.drawable.overlay_tap);
        RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        center.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(back, full);
        rootLayout.addView(tap, center);
        OverlayClickListener listener = new OverlayClickListener(this, rootLayout, back, tap, useMessage, message);
        back.setOnClickListener(listener);
        tap.setOnClickListener(listener);
    }

    /** Shows a message once the overlay is gone. */
    public void show(boolean showMessage, String message) {
        if (showMessage && message != null && !message.equals("")) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /** The one action handler: from is the sender's name, payload an int, a String, a Bundle or null. */
    public void onAction(String from, String action, Object payload) {
        Log.i(TAG, from + " " + action + (payload == null ? "" : " " + payload));
        switch (action) {
            case "move_home":
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TopFragment()).commit();
                break;
            case "CALL_RESERVE":
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shopData.getReserveTel())));
                break;
            case "move_top_image":
                for (AppSettings.TopImage image : shopData.getTopImages()) {
                    if (String.valueOf(image.getImageId()).equals(payload) && image.getTargetUrl() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", image.getTargetUrl());
                        onAction(from, "move_web", bundle);
                        break;
                    }
                }
                break;
            case "move_history":
                loadReservations(() -> loadTimeline(() -> showContent(new HistoryFragment(), payload)));
                break;
            case "move_reserve":
                showContent(new ReserveFragment(), payload);
                break;
            case "move_timeline_detail":
                loadTimeline(() -> showContent(new TimelineDetailFragment(), payload));
                break;
            case "move_timeline":
            case "move_timeline_editor":
                showContent(new TimelineEditFragment(), payload);
                break;
            case "reserve_add":
                addReservation((Bundle) payload);
                break;
            case "timeline_detail_magnify":
                showImage((Drawable) payload);
                break;
            case "timeline_edit_get":
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        PICK_TIMELINE_IMAGE);
                break;
            case "timeline_edit_remove":
                postTimeline(((TimelineEditFragment) currentContent()).buildTimelineParams());
                break;
            case "header_left":
                getSupportFragmentManager().popBackStack();
                break;
            case "header_right":
                if ((Integer) payload == 1 && currentContent() instanceof HistoryFragment) {
                    ((HistoryFragment) currentContent()).moveToTimeline();
                } else if ((Integer) payload == 3 && currentContent() instanceof TimelineEditFragment) {
                    saveTimelineEntry((TimelineEditFragment) currentContent());
                }
                break;
        }
    }

    public void navigate(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void call(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void track(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void dispatchAction(String from, String action, String payload) {
        onAction(from, action, payload);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public void resetHeader() {
        if (headerBar != null) {
            headerBar.setTitle(shopData.getAppName());
            headerBar.setLeftButtonState(0);
            headerBar.setLeftButtonMode(0);
            headerBar.setRightButtonState(0);
            headerBar.setRightButtonMode(0);
        }
    }

    public void setFooterVisible(boolean visible) {
        footerBar.setFooterVisible(visible);
    }

    /** The content area reaches down to the bottom while the tab bar is hidden. */
    public void updateFooterVisibility(boolean visible) {
        findViewById(R.id.footer_frame).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Screen metrics. Design units (640 across) × getDensity() × getScaleRatio() = pixels.

    public float getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public float getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Layout part of the design scale: density / 2 (the art is drawn for xhdpi). */
    public float getDensity() {
        return getResources().getDisplayMetrics().density / 2f;
    }

    /** Text and image part of the design scale: screen width in dp / 320. */
    public float getScaleRatio() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density / 320f;
    }

    public float getWidthRate() {
        return getDensity();
    }

    public float getDensityRate() {
        return getScaleRatio();
    }

    public float getScreenScale() {
        return getScaleRatio();
    }

    /** What a screen's request does with the server's answer ("" when there was none). */
    public interface XmlAnswer {
        void onAnswer(String xml);
    }

    /** Gets the id the server gave an uploaded image, -1 when the upload failed. */
    public interface ImageRegistListener {
        void onImageRegistered(int imageId);
    }

    /** POSTs base_url + request with the app id and the body's further fields; the answer comes on the main thread. */
    public void postXml(final String request, final String body, final XmlAnswer answer) {
        final int id = nextRequestId++;
        LoaderManager.getInstance(this).restartLoader(id, null, new LoaderManager.LoaderCallbacks<String>() {
            @Override
            public Loader<String> onCreateLoader(int loaderId, Bundle args) {
                return new PalletXmlLoader(RootActivityImpl.this, config.getBaseUrl() + request,
                        "apps_id=" + config.getPalletAppId() + body, config.getUserId(), config.getUserPass());
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String xml) {
                LoaderManager.getInstance(RootActivityImpl.this).destroyLoader(id);
                answer.onAnswer(xml == null ? "" : xml);
            }

            @Override
            public void onLoaderReset(Loader<String> loader) {
            }
        });
    }

    /** Uploads the picture at uri for the user with image_regist; the listener gets its new image id. */
    public void registImage(Uri uri, ImageRegistListener listener) {
        String image;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            image = URLEncoder.encode(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), "UTF-8");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unreadable image " + uri, e);
            listener.onImageRegistered(-1);
            return;
        }
        postXml(config.getImageRegist(), "&users_id=" + userData.getUserId() + "&image=" + image, xml -> {
            int[] imageId = {-1};
            parse(new PalletXmlParser() {
                @Override
                protected void onText(String currentTag, String text, String value) {
                    if (text.equals("image_id")) {
                        imageId[0] = Integer.parseInt(value.trim());
                    }
                }
            }, xml);
            listener.onImageRegistered(imageId[0]);
        });
    }

    // The history screens' names for the shared members.

    public void sendEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public void moveScreen(String from, String action, Bundle payload) {
        onAction(from, action, payload);
    }

    public void onFragmentEvent(String from, String action, Object payload) {
        onAction(from, action, payload);
    }

    public float getScale() {
        return getScaleRatio();
    }

    public float getScaleFactor() {
        return getScaleRatio();
    }

    public float getSizeRatio() {
        return getScaleRatio();
    }

    public float getImageScale() {
        return getScaleRatio();
    }

    public float getScreenRatio() {
        return getDensity();
    }

    public float getLayoutScale() {
        return getDensity();
    }

    public void showLoading(boolean loading) {
        setLoading(loading);
    }

    public void setProgressVisible(boolean visible) {
        setLoading(visible);
    }

    public void sendScreenName(String screenName) {
        trackScreen(screenName);
    }

    public void sendScreenView(String screenName) {
        trackScreen(screenName);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Resume hook of the screens: the header's title and the tab bar back as the top screen has them. */
    public void updateHeader() {
        resetHeader();
        if (footerBar != null) {
            setFooterVisible(true);
            setFooterEnabled(true);
        }
    }

    public void hideDialogs() {
        updateHeader();
    }

    public void onContentResumed() {
        updateHeader();
    }

    public void updateFooter() {
        updateHeader();
    }

    /** Lets the tabs take taps or not. */
    public void setFooterEnabled(boolean enabled) {
        setEnabled(findViewById(R.id.footer_frame), enabled);
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                setEnabled(((android.view.ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /** Puts the screen in the content area, the payload as its arguments; back returns to the one before. */
    private void showContent(Fragment screen, Object payload) {
        if (payload instanceof Bundle) {
            screen.setArguments((Bundle) payload);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen).addToBackStack(null).commit();
    }

    private Fragment currentContent() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Reads the user's reservations into reservationData, the newest of each day kept. */
    private void loadReservations(Runnable then) {
        postXml(config.getReserveRequest(), "&users_id=" + userData.getUserId(), xml -> {
            reservationData.resetReservations();
            parse(reservationData, xml);
            reservationData.sortReservations();
            reservationData.removeDuplicateReservations();
            then.run();
        });
    }

    /** Reads the user's timeline into timelineData, after the entry of the app's install. */
    private void loadTimeline(Runnable then) {
        postXml(config.getTimelineRequest(), "&users_id=" + userData.getUserId(), xml -> {
            long installed = 0;
            try {
                installed = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "no package info", e);
            }
            timelineData.resetEntries(getString(R.string.timeline_install_txt), new Date(installed));
            parse(timelineData, xml);
            timelineData.sortEntries();
            then.run();
        });
    }

    /** Saves (or, with an empty content and start, deletes) the reservation, then goes back to the calendar. */
    private void addReservation(Bundle reserve) {
        String body = "&users_id=" + userData.getUserId() + "&id=" + reserve.getInt("RESERVE_ID")
                + "&content=" + BitmapUtils.encodeText(reserve.getString("RESERVE_CONTENT"))
                + "&reserve_date=" + reserve.getString("RESERVE_DATE")
                + "&reserve_time_start=" + reserve.getString("RESERVE_START")
                + "&reserve_time_end=" + reserve.getString("RESERVE_END", "");
        postXml(config.getReserveAddRequest(), body,
                xml -> loadReservations(() -> getSupportFragmentManager().popBackStack()));
    }

    /** The editor's save: each picked picture uploaded in turn, then the entry with their ids. */
    private void saveTimelineEntry(TimelineEditFragment editor) {
        if (editor.tryStartBusy()) {
            return;
        }
        uploadPicked(editor);
    }

    private void uploadPicked(TimelineEditFragment editor) {
        Uri picked = editor.getPickedUri();
        if (picked != null) {
            registImage(picked, imageId -> {
                editor.setPendingImageId(imageId);
                uploadPicked(editor);
            });
            return;
        }
        String params = editor.buildSaveParams();
        if (!params.equals("")) {
            postTimeline(params);
        }
    }

    /** Sends an entry (a blank content removes it), reloads the timeline and goes back. */
    private void postTimeline(String params) {
        postXml(config.getTimelineAddRequest(), params.startsWith("&") ? params : "&" + params,
                xml -> loadTimeline(() -> {
                    timelineChanged = true;
                    getSupportFragmentManager().popBackStack();
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TIMELINE_IMAGE && resultCode == RESULT_OK && data != null
                && currentContent() instanceof TimelineEditFragment) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ((TimelineEditFragment) currentContent()).setPickedImage(BitmapFactory.decodeStream(in), data.getData());
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "unreadable picture " + data.getData(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == 1004 || requestCode == 0) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && currentContent() instanceof TimelineEditFragment) {
            ((TimelineEditFragment) currentContent()).pickImage();
        }
    }

    /** After the photo permission was refused: offers the app's settings page. */
    public void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.permission_settings_message)
                .setPositiveButton(R.string.permission_settings_open, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The picture enlarged over the screen; a tap closes it. */
    public void showImage(Drawable image) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView view = new ImageView(this);
        view.setImageDrawable(image);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }

    public void show(Bitmap image) {
        showImage(new BitmapDrawable(getResources(), image));
    }

    /** Saves the picture to the device's gallery. */
    public void save(Bitmap image) {
        MediaStore.Images.Media.insertImage(getContentResolver(), image, getString(R.string.ga_timeline), null);
    }
}
