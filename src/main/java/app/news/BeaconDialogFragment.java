/*
 * Shows one news entry in a full-screen dialog with a transparent background. The entry is either
 * a beacon notice matched by UUID or a selected dialog ad, and onCreate chooses it from the
 * fragment arguments. onCreate builds the Dialog and its content view, resolves the entry, then
 * buildLayout fills the scroll frame with an image, a title, the body text, an optional link block
 * and a close button. The image arrives later through ImageLoader and is placed in imageView by
 * onBitmapLoaded, while taps on links come back through onLinkClicked. Each section checks
 * beaconNotice first, so it takes precedence over newsItem.
 */
package app.news;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

import app.config.BeaconData;
import app.config.NewsItem;
import app.pallet.image.ImageLoader;
import app.util.BitmapUtils;
import app.util.LinkTouchMovementMethod;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Acts as its own image-load and link-click listener, so both callbacks work on the views and
 * rootActivity set up in onCreate and buildLayout.
 */
public class BeaconDialogFragment extends DialogFragment implements
        ImageLoader.ImageLoadListener, LinkTouchMovementMethod.OnLinkClickListener {
    Resources resources;
    private Dialog dialog;
    /**
     * Sender tag passed to rootActivity with every event and fragment move made from this dialog.
     */
    private String tag = "SNSDialogFragment";
    /**
     * Host activity, cast in onCreate and used for screen metrics, scale factors, text formatting,
     * events and navigation.
     */
    private RootActivityImpl rootActivity;
    public interface DismissListener {
    }

    // コンテンツ画像表示
    ImageView imageView;
    // コンテンツ画像読み出し
    ImageLoader beaconLoader;

    private DismissListener listener = null;

    // 本体の要素
    String newsUuid;
    String newsId;
    private final int fallbackBeaconId;
    private final int fallbackNewsId;

    /**
     * Set in onCreate to the first notice whose UUID equals NEWS_UUID; null otherwise.
     */
    BeaconData.BeaconNotice beaconNotice = null;
    /**
     * Set only on the NEWS_ID path, to the last ad flagged as selected; stays null when no ad is
     * selected.
     */
    NewsItem newsItem = null;
    Date startDate = null;
    Date endDate = null;
    /**
     * 200dp converted to pixels in buildLayout.
     */
    int frameWidth = 0;

    private FrameLayout dialogFrame;

    public BeaconDialogFragment() {
        fallbackBeaconId = -1;
        fallbackNewsId = -1;
    }

    // フラグメントダイアログの背景を定義する場合、このメソッドを上書きする
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a RootActivityImpl, because this cast throws ClassCastException for any
        // other activity.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // イメージ（コンテンツ）読み込み準備
        beaconLoader = new ImageLoader(getActivity());
        // Registering this fragment as the listener means onBitmapLoaded receives every image
        // requested through beaconLoader.
        beaconLoader.setListener(this);

        // ダイアログ作成
        dialog = new Dialog(getActivity());
        // タイトル無効化
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // フルスクリーン設定
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ダイアログの背景を無効にする。
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features such as no-title must be requested before setContentView, so the layout
        // is attached only after the window setup above.
        dialog.setContentView(R.layout.fragment_ibeacon_dialog);

        // The entry is looked up only on first creation. When the fragment is restored from saved
        // state, the lookup is skipped and beaconNotice and newsItem keep their null defaults.
        if (savedInstanceState == null) {
            // パラメータ取得
            Bundle args = getArguments();
            // Both keys must be present, since the equals checks below call methods on them; the
            // string "-1" marks the id that is not used.
            newsUuid = args.getString("NEWS_UUID");
            newsId = args.getString("NEWS_ID");

            // beaconNoticeまたはnewsItemを取得
            if (!newsUuid.equals("-1")) {
                // Linear scan of the notices; the first notice with a non-empty UUID equal to
                // NEWS_UUID is taken.
                for (BeaconData.BeaconNotice m : RootActivityImpl.beaconData.getNotices()) {
                    if (!m.getUuid().isEmpty() && m.getUuid().length() != 0 && m.getUuid().equals(newsUuid)) {
                        beaconNotice = m;
                        break;
                    }
                }
                // When no notice matches, the dialog is dismissed and buildLayout is skipped.
                if (beaconNotice == null) {
                    dismiss();
                    return;
                }
                // The beacon id is added to the same argument bundle, so the beacon_notice event
                // carries NEWS_UUID, NEWS_ID and BEACON_ID together.
                args.putInt("BEACON_ID", beaconNotice.getBeaconId());
                rootActivity.sendEvent(tag, "beacon_notice", args);
            } else if (!newsId.equals("-1")) {
                // There is no break, so when several ads are selected the last one in the list is
                // shown; if none is selected, newsItem stays null.
                for (NewsItem a : RootActivityImpl.dialogAdData.getAds()) {
                    if (a.isSelected()) {
                        newsItem = a;
                    }
                }
            } else {
                // When both ids are "-1" there is nothing to show, so the dialog is dismissed
                // without building the layout.
                dismiss();
                return;
            }
        }

        buildLayout();
    }

    public void buildLayout() {
        // Combined factor for margins. For example, layout scale 1.0 and image scale 1.5 give 1.5,
        // so the 50 top margin below becomes 75 px.
        float scale = rootActivity.getLayoutScale()
                * rootActivity.getImageScale();

        // 全体を含むレイアウトを表すFrameLayoutの取得
        dialogFrame = (FrameLayout) dialog
                .findViewById(R.id.beacon_dialog_frame);
        ScrollView sv = (ScrollView) dialog
                .findViewById(R.id.scrollView1);
        FrameLayout beaconFrame = (FrameLayout) sv
                .findViewById(R.id.ibeacon_ad_frame);

        // メインコンテンツ全体を格納(背景以外を含む)
        LinearLayout mainContentFrame = new LinearLayout(getActivity());
        mainContentFrame.setBackgroundColor(Color.WHITE);
        mainContentFrame.setBackgroundResource(R.drawable.frame_border);
        mainContentFrame.setOrientation(LinearLayout.VERTICAL);

        // dp values are converted with the display density; at density 3.0 the 5dp pad is 15 px,
        // 200dp is 600 px and 15dp is 45 px.
        int framePad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getActivity().getResources().getDisplayMetrics());

        frameWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0f, getActivity().getResources().getDisplayMetrics());

        int defPadLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, getActivity().getResources().getDisplayMetrics());

        float defTxtSize = 12.0f; // 12dp
        // Text sizes scale with the image scale and are truncated to int, so 12 at image scale 1.5
        // gives 18.
        int txtSize = (int) (defTxtSize * (float)rootActivity.getImageScale());

        LinearLayout.LayoutParams param;

        // コンテンツ
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(Color.WHITE);
        // An image is requested only for a positive content id. The id string serves both as the
        // query suffix and as the key returned to onBitmapLoaded.
        if (beaconNotice != null) {
            if (beaconNotice.getNews().getContentId() > 0) {
                String newsCid = String.valueOf(beaconNotice.getNews().getContentId());
                beaconLoader.load(getActivity(), "id=" + newsCid, newsCid);
            }
        } else if (newsItem != null) {
            if (newsItem.getContentId() > 0) {
                String newsCid = String.valueOf(newsItem.getContentId());
                beaconLoader.load(getActivity(), "id=" + newsCid, newsCid);
            }
        }

        // The image box is a square 86% of the screen width, for example 928 px on a 1080 px
        // screen; onBitmapLoaded scales bitmaps to this same width.
        param = new LinearLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.86),
                (int) (rootActivity.getScreenWidth() * 0.86));
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.setMargins(defPadLeftRight, defPadLeftRight, defPadLeftRight, defPadLeftRight);
        imageView.setLayoutParams(param);
        mainContentFrame.addView(imageView);

        // The title uses 17 scaled by the image scale, for example 25 at 1.5 after truncation.
        txtSize = (int) (17.0f * (float) rootActivity.getImageScale());

        // 題名
        TextView newsSubject = new TextView(getActivity());
        newsSubject.setTextSize(txtSize);
        newsSubject.setTypeface(null, Typeface.BOLD);
        newsSubject.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        if (beaconNotice != null) {
            // This local newsItem shadows the field, so only the notice's news is read in this
            // branch.
            NewsItem newsItem = beaconNotice.getNews();
            newsSubject.setText(newsItem.getTitle());
        } else if (newsItem != null) {
            newsSubject.setText(newsItem.getTitle());
        }
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(defPadLeftRight, 0, defPadLeftRight, 0);
        newsSubject.setLayoutParams(param);
        mainContentFrame.addView(newsSubject);

        // Resets the size to the 12-based value used for the body and the attachment text.
        txtSize = (int) (defTxtSize * (float)rootActivity.getImageScale());

        TextView newsBody = new TextView(getActivity());
        newsBody.setTextSize(txtSize);
        // Unlimited lines with no ellipsis, so the whole body is shown inside the scroll view.
        newsBody.setMaxLines(Integer.MAX_VALUE);
        newsBody.setEllipsize(null);
        newsBody.setLineSpacing(1.3f, 1.3f);
        newsBody.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));

        // content stays null when neither entry is set and is passed to formatText unchanged.
        String content = null;
        if (beaconNotice != null) {
            NewsItem newsItem = beaconNotice.getNews();
            content = newsItem.getContent();
        } else if (newsItem != null) {
            content = newsItem.getContent();

        }
        CharSequence replaceStr = rootActivity.formatText(content);
        newsBody.setText(replaceStr);

        // リンクのクリックを受け取る
        LinkTouchMovementMethod linkTouchMovementMethod = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
        // Makes this fragment the link-click listener, so taps on links in the formatted body
        // reach onLinkClicked.
        linkTouchMovementMethod.setOnLinkClickListener(this);
        newsBody.setMovementMethod(linkTouchMovementMethod);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(defPadLeftRight, defPadLeftRight, defPadLeftRight, 0);
        newsBody.setLayoutParams(param);
        newsBody.setLinksClickable(true);
        mainContentFrame.addView(newsBody);

        TextView newsAttachments = new TextView(getActivity());
        // Built as link title, a newline, then the URL. Either part is left out when empty, and
        // the view is added only if some text remains.
        String attachmentTxt = "";
        newsAttachments.setTextSize(txtSize);
        newsAttachments.setMaxLines(Integer.MAX_VALUE);
        newsAttachments.setEllipsize(null);
        newsAttachments.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
        // Bare web URLs in the text become links, which are reported through onLinkClicked by the
        // movement method set below.
        newsAttachments.setAutoLinkMask(Linkify.WEB_URLS);

        if (beaconNotice != null) {
            if (!beaconNotice.getNews().getLinkTitle().equals("")) {
                attachmentTxt = attachmentTxt + beaconNotice.getNews().getLinkTitle() + "\n";
            }
            if (!beaconNotice.getNews().getLinkUrl().equals("")) {
                attachmentTxt = attachmentTxt + beaconNotice.getNews().getLinkUrl();
            }
        } else if (newsItem != null) {
            if (!newsItem.getLinkTitle().equals("")) {
                attachmentTxt = attachmentTxt + newsItem.getLinkTitle() + "\n";
            }
            if (!newsItem.getLinkUrl().equals("")) {
                attachmentTxt = attachmentTxt + newsItem.getLinkUrl();
            }
        }

        if (!attachmentTxt.equals("")) {
            newsAttachments.setText(attachmentTxt);
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The attachment block gets twice the 15dp margin above and below.
            param.setMargins(defPadLeftRight, 2* defPadLeftRight, defPadLeftRight, 2 * defPadLeftRight);
            newsAttachments.setLayoutParams(param);
            mainContentFrame.addView(newsAttachments);
        }

        // リンクのクリックを受け取る
        LinkTouchMovementMethod linkTouchMovementMethodAttm = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
        // The movement method is set even when the attachment view was not added to the card; in
        // that case it has no effect.
        linkTouchMovementMethodAttm.setOnLinkClickListener(this);
        newsAttachments.setMovementMethod(linkTouchMovementMethodAttm);

        // The card has 60dp of bottom padding and is 90% of the screen width, centred
        // horizontally. Its side margins are 20 scaled by the image scale plus the 5dp pad.
        mainContentFrame.setPadding(0, 0, 0, BitmapUtils.dpToPx(getActivity(), 60));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.9), FrameLayout.LayoutParams.WRAP_CONTENT);
        fp.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        fp.topMargin = (int) (50.0f * scale);
        fp.leftMargin = (int) (20.0f * rootActivity.getImageScale()) + framePad;
        fp.rightMargin = framePad + (int) (20.0f * rootActivity.getImageScale());
        fp.bottomMargin = (int) (23.0f * scale);
        mainContentFrame.setLayoutParams(fp);
        beaconFrame.addView(mainContentFrame);

        // 閉じるボタン
        Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.pop_close);

        // The close icon is resized only when the image scale differs from 1; for example, a 60 px
        // icon becomes 90 px at 1.5.
        if (rootActivity.getImageScale() != 1.0f) {
            bmp = BitmapUtils.resize(bmp, bmp.getWidth() * rootActivity.getImageScale(), bmp.getHeight() * rootActivity.getImageScale());
        }

        ImageButton btnClose = new ImageButton(getActivity());
        btnClose.setImageBitmap(bmp);

        // setBackground exists only from API 16 (Jelly Bean), so older versions use
        // setBackgroundDrawable to remove the button background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btnClose.setBackgroundDrawable(null);
        } else {
            btnClose.setBackground(null);
        }
        // Closing dismisses the dialog and tells the activity that the popup was closed.
        btnClose.setOnClickListener( (v) -> {
            // アラートを閉じる。
            dismiss();
            if ( rootActivity != null ) {
                rootActivity.onPopupClosed();
            }
        });

        // The button is sized to the possibly resized bitmap and pinned to the right at 30*scale
        // from the top. It is added after the card, so it is drawn above it.
        fp = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fp.gravity = Gravity.RIGHT;
        fp.topMargin = (int) (30.0f * scale);
        btnClose.setLayoutParams(fp);
        beaconFrame.addView(btnClose);

    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog already built in onCreate, which runs before onCreateDialog in the
        // fragment lifecycle.
        return this.dialog;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, String cid) {
        // The "maintenance" key is reported to the activity as an event, and no image is shown.
        if (cid.equals("maintenance")) {
            rootActivity.sendEvent(tag, "maintenance", null);
            return;
        }
        if (bitmap == null) {
            return;
        }
        // Maps the bitmap to the width of the 86% image box. For example, a 464 px wide bitmap on
        // a 1080 px screen gives 928/464 = 2.0, so both sides double and the aspect ratio is kept.
        float scale = (float) ((int) (rootActivity.getScreenWidth() * 0.86))
                / bitmap.getWidth();
        // scale is 0 only when the target width truncates to 0, and then the bitmap is used
        // unscaled.
        if (scale != 0.0f) {
            bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * scale,
                    bitmap.getHeight() * scale);
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onLinkClicked(TextView view, Uri uri) {
        // The activity is told the popup closed before the link is followed.
        rootActivity.onPopupClosed();
        String url = uri.toString();
        boolean isYoutube = url.contains("www.youtube");
        if (isYoutube) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Bundle args = new Bundle();
            args.putString("MOVE_URL", uri.toString());
            args.putString("ACCESS", "1");
            rootActivity.moveFragment(tag, "move_web", args);
        }
    }
}
