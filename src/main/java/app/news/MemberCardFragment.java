/*
 * Builds a member-card registration screen in one pass during view creation and keeps the entered
 * card number in RootActivityImpl.memberInfo. buildCardLayout stacks three blocks in a vertical
 * frame: an illustrated title area with a back link and two text lines, a tappable row leading to
 * the barcode camera, and an area with a numeric card-number field and a register button. Every
 * edit of the field writes its text into memberInfo; the register button reads it back, shows an
 * error dialog when it is empty, and otherwise starts registration through the activity's
 * memberCardManager.
 */
package app.news;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseFragment;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.util.BitmapUtils;

public class MemberCardFragment extends BaseFragment {

    RelativeLayout rootView;
    /**
     * Holds the camera-row label first and is then overwritten with the input hint, so only the
     * hint remains after the build.
     */
    String barcodeHint;
    RootActivityImpl activity;
    Resources resources;
    /**
     * The card-number field; its text watcher copies every change into memberInfo.
     */
    EditText barcodeInput;

    /**
     * Used to convert the arrow's 5 dp right margin to pixels.
     */
    DisplayMetrics displayMetrics;

    String extraParam = null;

    public MemberCardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is the category used for the barcode navigation and the registration event.
        tag = "MemberCardNewFragment";
        // Set on a fresh creation, and on a restore into an instance that has none yet.
        if (savedInstanceState == null || activity == null) {
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
            getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built without saved state or when no view exists yet. Otherwise the
        // current rootView is returned unchanged.
        if (savedInstanceState == null || rootView == null) {
            // Inflated without a parent; the container attaches the returned view.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_scan, null);
            rootView.setBackgroundColor(Color.rgb(243, 240, 235));
            // buildCardLayout reads activity, resources and displayMetrics, so onCreate must have
            // set them first.
            buildCardLayout();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets the header buttons, resets the footer's buttons and hides the
        // footer, so this screen shows no footer.
        if (activity != null) {
            activity.updateHeader();
            activity.currentScreen = 1;
            if (activity.headerView != null) {
                if (activity.headerView != null) {
                    activity.headerView.setFirstButtonState(0);
                    activity.headerView.setSecondButtonState(0);
                    activity.headerView.setThirdButtonState(2);
                    activity.headerView.setFourthButtonState(2);
                }
            }
            if (activity.footerView != null) {
                activity.footerView.resetButtons();
                activity.setFooterVisible(false);
            }
        }
    }

    /**
     * Appends views to member_scan_frame without clearing it, so it relies on running once per
     * newly inflated rootView.
     */
    public void buildCardLayout() {

        activity.getDisplayHeight();
        activity.getDisplayScale();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout frame = (LinearLayout) scrollView.findViewById(R.id.member_scan_frame);
        // Vertical orientation stacks the title area, the barcode row and the input area in the
        // order they are added.
        frame.setOrientation(LinearLayout.VERTICAL);

        //タイトル生成
        FrameLayout titleFrameLayout = new FrameLayout(getContext());
        // The title area is a FrameLayout, so its children overlap and each is placed by its own
        // gravity and margins; its height is 0.8 of the display width.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (activity.getDisplayWidth() * 0.8));

        titleFrameLayout.setLayoutParams(titleParams);


        //戻る
        TextView memberNewTextView = new TextView(getActivity());
        memberNewTextView.setText(R.string.title_button_yes);
        // setTextSize takes the value in sp, and the nominal 12 is divided by the activity's
        // densityRatio first.
        float textSize = 12.0F / activity.densityRatio;
        memberNewTextView.setTextSize(textSize);
        memberNewTextView.setTextColor(Color.parseColor("#000000"));
        FrameLayout.LayoutParams memberNewTitleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        memberNewTitleParams.gravity = Gravity.TOP;
        // A left margin of 0.88 of the width puts the back text near the right edge; on a
        // 1000-pixel display it starts at 880 px, 30 px from the top.
        memberNewTitleParams.leftMargin = (int) (activity.getDisplayWidth() * 0.88);
        memberNewTitleParams.topMargin = (int) (activity.getDisplayWidth() * 0.03);
        memberNewTextView.setLayoutParams(memberNewTitleParams);



        memberNewTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is done through the activity's callFunction with the page_back key.
                activity.callFunction(null,
                        "page_back",
                        null);
            }
        });

        titleFrameLayout.addView(memberNewTextView);

        Bitmap memberNewbmp = BitmapFactory.decodeResource(resources, R.drawable.card_illust);

        // Base width the illustration is scaled against
        int baseWidth = (int) activity.getDisplayWidth();
        // Only three widths get a base of their own: 480 maps to 540, 1440 to 1240, and 768 to
        // itself. Any other width is its own base.
        if (activity.getDisplayWidth() == 480) {
            baseWidth = 540;
        } else if (activity.getDisplayWidth() == 768) {
            baseWidth = 768;
        } else if (activity.getDisplayWidth() == 1440) {
            baseWidth = 1240;
        }
        // At 768 and at every unlisted width the ratio is exactly 1, so the illustration and the
        // register button keep their decoded size.
        float scaleValue = activity.getDisplayWidth() / baseWidth;
        if (scaleValue != 1) {
            // The densityRatio division happens only inside this branch, so at factor 1 the bitmap
            // gets no density adjustment either.
            memberNewbmp = BitmapUtils.resize(memberNewbmp, (memberNewbmp.getWidth() * scaleValue / activity.densityRatio), (memberNewbmp.getHeight() * scaleValue / activity.densityRatio));
        }

        ImageView memberNewImgView = new ImageView(getActivity());
        memberNewImgView.setImageBitmap(memberNewbmp);
        // Sizing the params to the bitmap makes the ImageView exactly as large as the possibly
        // resized image.
        FrameLayout.LayoutParams memberNewbmpParams = new FrameLayout.LayoutParams(memberNewbmp.getWidth(), memberNewbmp.getHeight());
        memberNewbmpParams.gravity = Gravity.CENTER_HORIZONTAL;
        memberNewbmpParams.topMargin = (int) (activity.getDisplayWidth() * 0.05);
        memberNewImgView.setLayoutParams(memberNewbmpParams);
        titleFrameLayout.addView(memberNewImgView);

        // A FrameLayout overlaid in the title area: it starts at 0.45 of the width and is 0.35
        // tall, so it ends at 0.8, the title area's bottom. On a 1000-pixel display it spans 450
        // to 800 px.
        FrameLayout linearLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams linearParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (activity.getDisplayWidth() * 0.35));
        linearParams2.gravity = Gravity.TOP;
        linearParams2.topMargin = (int) (activity.getDisplayWidth() * 0.45);
        linearLayout.setLayoutParams(linearParams2);

        TextView memberNewfontText = new TextView(getActivity());
        memberNewfontText.setTextColor(Color.parseColor("#000000"));
        textSize = 20.0F / activity.densityRatio;
        memberNewfontText.setTextSize(textSize);
        memberNewfontText.setText(R.string.member_title);
        FrameLayout.LayoutParams titleParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams2.gravity = Gravity.CENTER_HORIZONTAL;
        memberNewfontText.setLayoutParams(titleParams2);
        linearLayout.addView(memberNewfontText);

        TextView memberNewfontTitleText = new TextView(getActivity());
        memberNewfontTitleText.setText(R.string.member_content);
        memberNewfontTitleText.setTextColor(Color.parseColor("#000000"));
        textSize = 12.0F / activity.densityRatio;
        memberNewfontTitleText.setTextSize(textSize);
        FrameLayout.LayoutParams titleTxtParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The content text sits 0.09 of the width below the top of this block, under the centered
        // title, and 0.02 of the width from the left.
        titleTxtParams.gravity = Gravity.LEFT;
        titleTxtParams.leftMargin = (int) (activity.getDisplayWidth() * 0.02);
        titleTxtParams.topMargin = (int) (activity.getDisplayWidth() * 0.09);
        memberNewfontTitleText.setLayoutParams(titleTxtParams);
        linearLayout.addView(memberNewfontTitleText);

        titleFrameLayout.addView(linearLayout);
        frame.addView(titleFrameLayout);


        // Barcode読み取り
        Bitmap memberfontBmp = BitmapFactory.decodeResource(resources, R.drawable.setting_table_history_cell);
        // This row is scaled by the activity's display scale, not by scaleValue; its bitmap size
        // sets the row's size and later the bordered box's height and the card field's size.
        if (activity.getDisplayScale() != 1) {
            memberfontBmp = BitmapUtils.resize(memberfontBmp, memberfontBmp.getWidth() * activity.getDisplayScale(), memberfontBmp.getHeight() * activity.getDisplayScale());
        }

        BitmapDrawable bmps = new BitmapDrawable(getResources(), memberfontBmp);
        FrameLayout memberfontBtnLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams memberfontBtnLayoutParams = new FrameLayout.LayoutParams(
                memberfontBmp.getWidth(), memberfontBmp.getHeight());
        memberfontBtnLayout.setLayoutParams(memberfontBtnLayoutParams);
        // The scaled bitmap is the row background, and the row has the bitmap's exact size, so the
        // image is not stretched.
        memberfontBtnLayout.setBackground(bmps);
        // A tap opens the barcode camera.
        memberfontBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ボタン押下
                // ボタンのアクションイベントを設定
                analyticsTracker.navigate(tag, "move_barcode", null);

            }
        });

        //アロー
        Bitmap memberfontArrowBmp = BitmapFactory.decodeResource(getResources(), R.drawable.info_icon_arrow);


        ImageView memberfontArrowView = new ImageView(getActivity());
        memberfontArrowView.setImageBitmap(memberfontArrowBmp);

        // マージン。DPからピクセル数取得
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        // The arrow sits at the row's right, vertically centered, 5 dp in from the edge; at a
        // density of 3 that is 15 px.
        FrameLayout.LayoutParams memberfontArrowParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        memberfontArrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        memberfontArrowParams.rightMargin = margin;
        memberfontArrowView.setLayoutParams(memberfontArrowParams);

        memberfontBtnLayout.addView(memberfontArrowView);

        //テキスト
        barcodeHint = resources.getString(R.string.member_barcode_camenra);

        TextView customTextView = new TextView(getActivity());
        customTextView.setText(barcodeHint);
        // The cast truncates before dividing: a display scale of 1.3 gives 20.8, cut to 20, which
        // is then divided by densityRatio.
        textSize = (int) (16 * activity.getDisplayScale()) / activity.densityRatio;
        customTextView.setTextSize(textSize);
        customTextView.setTextColor(Color.parseColor("#000000"));

        FrameLayout.LayoutParams customParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        customParams.gravity = Gravity.TOP;
        // Integer division puts the label's top a quarter of the row bitmap's height down; a
        // 130-pixel row gives 32.
        customParams.topMargin = memberfontBmp.getHeight() / 4;
        customParams.leftMargin = (int) (activity.getDisplayWidth() * 0.04);
        customTextView.setLayoutParams(customParams);
        memberfontBtnLayout.addView(customTextView);
        frame.addView(memberfontBtnLayout);

        //記載エリア
        FrameLayout frame2 = new FrameLayout(getActivity());

        // The input area is 0.5 of the display width divided by densityRatio tall; the bordered
        // box and the register button inside it are placed by top margins.
        FrameLayout.LayoutParams frame2Params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getDisplayWidth() * 0.5 / activity.densityRatio));
        frame2.setLayoutParams(frame2Params);

        FrameLayout linearBetuLayout = new FrameLayout(getActivity());
        linearBetuLayout.setBackgroundResource(R.drawable.layout_border);

        Bitmap rgstBMapbitmap = BitmapFactory.decodeResource(resources, R.drawable.card_btn_register);

        if (scaleValue != 1) {
            rgstBMapbitmap = BitmapUtils.resize(rgstBMapbitmap, (rgstBMapbitmap.getWidth() * scaleValue / activity.densityRatio), (rgstBMapbitmap.getHeight() * scaleValue / activity.densityRatio));
        }

        // The bordered box is as wide as the register button bitmap, as tall as the barcode row
        // bitmap, and centered horizontally.
        FrameLayout.LayoutParams linearBetuLayoutParams = new FrameLayout.LayoutParams(rgstBMapbitmap.getWidth(), memberfontBmp.getHeight());
        linearBetuLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearBetuLayoutParams.topMargin = (int) (activity.getDisplayWidth() * 0.05);
        linearBetuLayout.setLayoutParams(linearBetuLayoutParams);

        barcodeInput = new EditText(getActivity());
        // setBackground exists only from API 16 (Jelly Bean), so older devices clear the
        // background with setBackgroundDrawable; either way the field has no background of its own
        // inside the bordered box.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            barcodeInput.setBackgroundDrawable(null);
        } else {
            barcodeInput.setBackground(null);
        }


        barcodeHint = resources.getString(R.string.member_barcode_input);

        barcodeInput.bringToFront();
        // Numeric keyboard, one line, and a 20-character cap set by a LengthFilter; the font is
        // loaded from the app's assets each time the layout is built.
        barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        barcodeInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textSize = (int) (16 * activity.getDisplayScale()) / activity.densityRatio;
        barcodeInput.setTextSize(textSize);
        barcodeInput.setSingleLine();
        barcodeInput.setHint(barcodeHint);
        barcodeInput.setEnabled(true);
        barcodeInput.setMaxLines(1);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(20);
        barcodeInput.setFilters(FilterArray);
        barcodeInput.setTypeface(Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        // Text size follows content: 16 while empty, so the hint fits, and 32 once digits are
        // entered. beforeTextChanged and onTextChanged set 16 and then 32 on every edit, and
        // afterTextChanged settles the final size by checking the text, so deleting the last digit
        // ends at 16.
        barcodeInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        SpannableStringBuilder builder =  (SpannableStringBuilder) barcodeInput.getText();
                        String inputString = builder.toString();
                        if (inputString != null && inputString.length() != 0) {
                            barcodeInput.setTextSize((int) (32 * activity.getDisplayScale()) / activity.densityRatio);
                        } else {
                            barcodeInput.setTextSize((int) (16 * activity.getDisplayScale()) / activity.densityRatio);

                        }
                        // Every change, including clearing the field to an empty string, is
                        // written to the shared memberInfo, which the register button reads
                        // instead of the field.
                        RootActivityImpl.memberInfo.setCardNumber(inputString);
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                        barcodeInput.setTextSize((int) (16 * activity.getDisplayScale()) / activity.densityRatio);
                    }
                    @Override
                    public void onTextChanged(CharSequence s,
                                              int start, int before, int count) {
                        barcodeInput.setTextSize((int) (32 * activity.getDisplayScale()) / activity.densityRatio);
                    }
                });

        FrameLayout.LayoutParams barcodeInputParams = new FrameLayout.LayoutParams(
                memberfontBmp.getWidth(), memberfontBmp.getHeight());
        barcodeInputParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        barcodeInputParams.leftMargin = (int) (activity.getDisplayWidth() * 0.02);
        barcodeInputParams.topMargin = (int) (activity.getDisplayWidth() * 0.01);

        barcodeInput.setLayoutParams(barcodeInputParams);
        linearBetuLayout.addView(barcodeInput);
        frame2.addView(linearBetuLayout);


        ImageView rgstImageView = new ImageView(getActivity());

        rgstImageView.setImageBitmap(rgstBMapbitmap);

        FrameLayout.LayoutParams registerImageParams = new FrameLayout.LayoutParams(
                rgstBMapbitmap.getWidth(), rgstBMapbitmap.getHeight());
        registerImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The top margin of 0.22 of the display width is measured from the top of the input area,
        // like the bordered box's 0.05.
        registerImageParams.topMargin = (int) (activity.getDisplayWidth() * 0.22);
        rgstImageView.setLayoutParams(registerImageParams);
        rgstImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ボタン押下
                // ボタンのアクションイベントを設定
                String cardNum = RootActivityImpl.memberInfo.getCardNumber();
                // An empty card number stops here with an error dialog and no event or request.
                // Otherwise the event is sent, the loading indicator shown and registerCard
                // called; registerCard gets no arguments, and the typed number is held only in
                // memberInfo.
                if (cardNum.equals("")) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_cardnumber_error);
                    String closeMsg = resources.getString(R.string.dialog_notification_close);
                    activity.showAlertDialog(title, message, closeMsg);
                    return;
                }
                activity.sendEvent(tag,
                        "move_member_card_new",
                        "");
                activity.showLoading(true);
                activity.memberCardManager.registerCard();
            }
        });
        frame2.addView(rgstImageView);
        // The input area is added last, below the barcode row.
        frame.addView(frame2);

    }
}
