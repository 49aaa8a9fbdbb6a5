/*
 * Shows the member's point card as a full-screen dialog: a card image, a CODE_128 barcode of the
 * code prefix plus the seven-digit member id, the same id as text, and a close button, over a
 * translucent white backdrop. The Dialog is created and fully built in onCreate, and
 * onCreateDialog only hands back that instance, so onCreate must run first. The activity's dialog
 * state is set to 1 when the dialog is built and back to 0 by the close button or a cancel.
 */
package app.news;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.util.BitmapUtils;

public class PointDialogFragment extends DialogFragment {

    /**
     * Built once in onCreate and returned by onCreateDialog; the close button dismisses it.
     */
    private Dialog 					dialog;
    private	RootActivityImpl		activity;
    Resources resources;
    private FrameLayout             pointFrame;

    int screenWidth;

    public PointDialogFragment() {
        // 空のコンストラクタが必須
    }

    int counter = 0;
    /**
     * Encodes contents with ZXing at the requested size and draws the BitMatrix into an ARGB_8888
     * bitmap, with set modules black and all others white. Returns null for null contents or when
     * the writer rejects the input with IllegalArgumentException; a WriterException reaches the
     * caller. The bitmap takes the matrix's size, which may differ from the requested one.
     */
    private Bitmap encodeBarcode(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character set hint is passed only when charsetFor finds a character above 0xFF;
        // otherwise hints stays null.
        String encoding = charsetFor(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major layout: pixel (x, y) is at y times width plus x, matching the stride given
            // to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns UTF-8 as soon as any character lies above 0xFF, e.g. a kanji; null for empty text or
     * text entirely within that range.
     */
    private static String charsetFor(CharSequence contentsToEncode) {
        for (int index = 0; index < contentsToEncode.length(); index++) {
            if (contentsToEncode.charAt(index) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * ダイアログの表示
     */
    private void buildDialogLayout() {
        // Needs dialog and activity from onCreate. Adds two layers to layout_dialog_frame: a
        // screen-sized backdrop, then a centred FrameLayout stacking card image, barcode, id text
        // and close button in that order, so the button is drawn on top.
        Bitmap  img;
        float	adj	= activity.getDensity();
        float 	adjParam = activity.getScale();

        pointFrame = (FrameLayout) dialog.findViewById(R.id.point_dialog_fragment);
        //スクロールを表示
        ScrollView scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);

        //背景を表示
        FrameLayout baseLayout = (FrameLayout)scrollView.findViewById(R.id.layout_dialog_frame);
        RelativeLayout basePopupLayout = new RelativeLayout(getActivity());
        basePopupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                (int)(activity.getScreenWidth()),
                (int)(activity.getScreenHeight())
        ));
        //背景を半透明の白で覆う
        basePopupLayout.setBackgroundColor(Color.argb(204, 255, 255,255));
        // The backdrop, white at alpha 204 of 255 (80% opaque), goes in first so everything after
        // it is drawn over it.
        baseLayout.addView(basePopupLayout);

        //ポップアップ本体
        FrameLayout popupLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        popupParams.gravity = Gravity.CENTER;
        popupLayout.setLayoutParams(popupParams);

        Bitmap bitmap = BitmapFactory.decodeResource(resources,R.drawable.point_popup);
        //スクリーンのサイズを画像のサイズへの比率とする。
        int image_resize_param = (int)activity.getScreenWidth();

        // image_resize_param equals the screen width except for widths 480 and 1440, so on every
        // other width, 768 included, the ratio below is 1 and the decoded card image is used
        // unchanged.
        if(activity.getScreenWidth() == 480) {
            image_resize_param = 540;
        }else if(activity.getScreenWidth() == 768) {
            image_resize_param = 768;
        }else if(activity.getScreenWidth() == 1440){
            image_resize_param = 1240;
        }

        float imgScale = activity.getScreenWidth() / image_resize_param;
        // When scaling, each side is multiplied by the ratio and divided by activity.densityScale.
        if(imgScale != 1.f){
            //	最大サイズの設計でリサイズ
            img = BitmapUtils.createScaledBitmap(bitmap, imgScale * bitmap.getWidth()/activity.densityScale, imgScale * bitmap.getHeight()/activity.densityScale);
        }else{
            img = bitmap;
        }

        ImageView    pointbox = new ImageView(getActivity());
        // The view is sized to the possibly scaled bitmap, with 15dp top and side margins.
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(
                img.getWidth(),
                img.getHeight()
        );
        int	left_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        int	right_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        int	top_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        pointParams.topMargin = top_margin;
        pointParams.leftMargin = left_margin;
        pointParams.rightMargin = right_margin;
        pointbox.setLayoutParams(pointParams);
        pointbox.setImageBitmap(img);
        popupLayout.addView(pointbox);

        // The member number is zero-padded to seven digits and the code prefix is put in front, e.g.
        // 42 gives prefix + "0000042", as on the member card. This same string is encoded and shown as text.
        String PointID = String.format("%1$07d",RootActivityImpl.memberData.getMemberId());
        PointID = RootActivityImpl.appConfig.getCodePrefix()+PointID;

        /*BitmapにIDのバーコードを表示*/
        Bitmap codeBitmap = null;
        ImageView imgView = new ImageView(getActivity());
        try {
            /*バーコードのサイズは画面幅から決める*/
            int img_width = (int)(activity.getScreenWidth()*0.6);
            int img_height = (int)(activity.getScreenWidth()*0.18);
            // The barcode box is 60% by 18% of the screen width, e.g. 648x194 on a 1080px screen.
            codeBitmap = this.encodeBarcode(PointID, BarcodeFormat.CODE_128, img_width, img_height);
            imgView.setImageBitmap(codeBitmap);
        }catch( WriterException e ){
            // On a WriterException codeBitmap stays null and imgView is left empty.
            e.printStackTrace();
        }

        // A null codeBitmap falls back to WRAP_CONTENT in both directions.
        FrameLayout.LayoutParams codeImgViewParams = new FrameLayout.LayoutParams(
                codeBitmap != null ? codeBitmap.getWidth() : FrameLayout.LayoutParams.WRAP_CONTENT,
                codeBitmap != null ? codeBitmap.getHeight() : FrameLayout.LayoutParams.WRAP_CONTENT
        );
        codeImgViewParams.gravity = Gravity.CENTER;
        // Barcode and id text are both centred; their top margins of 10% and 23% of the screen
        // width set their offsets in the popup.
        codeImgViewParams.topMargin = (int)(0.1 *activity.getScreenWidth());
        imgView.setLayoutParams(codeImgViewParams);
        popupLayout.addView(imgView);


        TextView pointIdTxt = new TextView(getActivity());
        pointIdTxt.setTextColor(Color.parseColor("#000000"));
        pointIdTxt.setText(PointID);
        FrameLayout.LayoutParams idParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        //コードの下にIDを表示する
        idParams.gravity = Gravity.CENTER;
        idParams.topMargin = (int)(0.23 *activity.getScreenWidth());
        pointIdTxt.setLayoutParams(idParams);
        popupLayout.addView(pointIdTxt);

        //ポップアップのクローズボタン
        Bitmap popupClose = BitmapFactory.decodeResource(resources,R.drawable.pop_close);
        // The close image is scaled by the activity's scale only when it differs from 1.
        if (activity.getScale() != 1.f) {
            popupClose = BitmapUtils.createScaledBitmap(popupClose,popupClose.getWidth()*activity.getScale(),popupClose.getHeight()*activity.getScale());
        }
        // 閉じるボタン
        ImageView    buttonClose = new ImageView(getActivity());
        buttonClose.setImageBitmap(popupClose);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                popupClose.getWidth(),
                popupClose.getHeight()
        );
        // Right-aligned at the popup's top edge.
        closeParams.gravity = Gravity.RIGHT;
        buttonClose.setLayoutParams(closeParams);
        buttonClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Dismisses and resets the dialog state set in onCreate.
                dialog.dismiss();
                activity.setDialogState(0);
            }
        });
        //ポイントに閉じるを重ねて表示する
        popupLayout.addView(buttonClose);
        baseLayout.addView(popupLayout);


    }

    /**
     * ダイアログを生成
     *
     * @return PointDialogFragment
     */
    public static PointDialogFragment newInstance() {
        PointDialogFragment fragment = new PointDialogFragment();
        return fragment;
    }

    /**
     * ダイアログ生成時に呼び出される
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the dialog here rather than in onCreateDialog. The fullscreen theme, no title and
        // the window flags let it show over the lock screen, turn the screen on and keep it on;
        // the transparent window background lets the translucent backdrop show.
        super.onCreate(savedInstanceState);

        activity	= (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // Dialogを取得
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // レイアウト設定
        dialog.setContentView(R.layout.dialog_point_layout);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Marks the dialog as open; the close button or the back key sets it back to 0.
        activity.setDialogState(1);
        this.buildDialogLayout();
    }

    /**
     * ダイアログを返す
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Returns the instance built in onCreate; no new dialog is created here.
        return this.dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        // Keeps the activity's dialog state at 0 when the dialog is cancelled instead of closed
        // with the button.
        super.onCancel(dialogInterface);
        activity.setDialogState(0);
    }
}
