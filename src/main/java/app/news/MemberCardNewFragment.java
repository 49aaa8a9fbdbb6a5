/*
 * Builds a member card screen in code at runtime: a rank header, a card image chosen by rank with
 * an editable name, a Code 128 barcode of the member id, an optional second barcode for a card
 * number, and buttons at the bottom for scanning and the timeline. onCreateView inflates the root
 * layout and starts a worker thread. Its run method waits briefly and then posts buildCard to the
 * main looper; buildCard fills the content frame and then clears the loading flag that onCreate
 * set. buildCard places each section of the content frame with a top margin equal to the running
 * contentHeight, then adds that section's height to the total. reload clears the frame and repeats
 * the same thread-and-post path, and encodeBarcode with chooseCharset turns text into a
 * black-and-white bitmap through the ZXing writer.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.EnumMap;
import java.util.Map;

import app.base.BaseFragment;
import app.util.BitmapUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Implements Runnable so the fragment itself is the task given to the worker thread in
 * onCreateView and reload; run only schedules buildCard and builds no views on that thread.
 */
public class MemberCardNewFragment extends BaseFragment implements Runnable {

    RootActivityImpl rootActivity;
    Resources resources;
    RelativeLayout rootLayout;
    FrameLayout contentFrame;
    /**
     * Hold the dialog last opened from a barcode panel; each tap replaces the reference with a new
     * instance.
     */
    MemberNumberDialog numberDialog;
    MemberBarcodeDialog barcodeDialog;

    /**
     * Running vertical offset in pixels where the next section of contentFrame goes. buildCard
     * assigns it from the header height at its start rather than adding to it, so a reload does
     * not carry old offsets forward.
     */
    double contentHeight;

    /**
     * Both are copied from memberData on every build. An empty cardNumber means no card: the
     * second barcode panel is skipped and the scan button is shown instead.
     */
    String rank;
    String cardNumber;

    DisplayMetrics displayMetrics;

    EditText nameEditText;	//お名前EditText

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "MemberCardNewFragment";
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();

        // Stays set until the posted buildCard has finished; onCreate runs before onCreateView
        // starts the thread, so the flag is on for the whole build.
        rootActivity.setLoading(true);

        //引数取得
        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; every card view is added later by buildCard, not here.
        rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null);
        rootLayout.setBackgroundColor(Color.rgb(243, 240, 235));

        //会員カード作成
        Thread thread = new Thread(MemberCardNewFragment.this);
        // The thread only posts work and ends, so this method returns the root while it is still
        // empty and it is filled on a later pass of the main loop.
        thread.start();
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        //レイアウト破棄
        if(rootLayout != null) {
            // Detaches every built view from the root before the reference is cleared.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        
        if(rootActivity != null){
			// Applied on every resume, so returning from another screen sets the toolbar mode and
			// the kinds of the left and right buttons again, by index.
			rootActivity.prepareScreenChange();
			rootActivity.toolbarMode = 1;
			ToolbarController toolbarController = rootActivity.toolbarController;
			if(toolbarController != null){
				if(toolbarController != null){
					toolbarController.updateLeftButton(0);
					rootActivity.toolbarController.bindLeftClick(0);

					rootActivity.toolbarController.updateRightButton(2);
					rootActivity.toolbarController.bindRightClick(2);
				}
			}

            // On this screen the progress indicator has its selection cleared and is hidden.
            ProgressIndicator indicator = rootActivity.progressIndicator;
            if(indicator != null) {
                indicator.clearSelection();
                rootActivity.setIndicatorShown(false);
            }
        }
    }

    @Override
    public void run() {
        try {
            // Short pause on the worker thread before the build is posted; the catch also covers
            // an interrupted sleep.
            Thread.sleep(30);
            // Views must be created on the main thread, so the card is posted to the main looper
            // instead of being built here.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable(){
                public void run() {
                    buildCard();

                    // Loading is turned off only after every section has been added to the frame.
                    rootActivity.setLoading(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        // Needs an earlier buildCard, because contentFrame is assigned only there; clearing first
        // keeps the rebuilt sections from stacking over the old ones.
        contentFrame.removeAllViews();
        rootActivity.setLoading(true);
        //再度コンテンツ作成
        Thread thread = new Thread(MemberCardNewFragment.this);
        thread.start();
    }

    public void buildCard(){
        // Runs before any size is read, since every dimension below comes from the activity's
        // screen width, screen height, scale or densityRatio.
        rootActivity.updateLayoutMetrics();

        rootActivity.getScale();

        //コンテンツフレーム取得
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        // Children of this FrameLayout overlap unless each is given its own top margin, which is
        // why contentHeight is tracked by hand.
        contentFrame = scrollView.findViewById(R.id.member_card_frame);

        //カード番号
        cardNumber = rootActivity.memberData.getCardNumber();

        //カード上部テキスト
        Bitmap manth_title = BitmapFactory.decodeResource(resources, R.drawable.member_title);
        // Scales both sides by the activity scale, so 2.0 doubles the bitmap; at exactly 1.0 the
        // decoded bitmap is used unchanged.
        if(rootActivity.getScale() != 1.0F) {
            //倍率に応じて再設定
            manth_title = BitmapUtils.scaleBitmap(manth_title, manth_title.getWidth() * rootActivity.getScale(), manth_title.getHeight() * rootActivity.getScale());
        }

        BitmapDrawable background = new BitmapDrawable(getResources(), manth_title);

        FrameLayout topFrame = new FrameLayout(getActivity());
        topFrame.setBackground(background);
        // The header is as tall as its bitmap, and that same height seeds contentHeight, so the
        // card starts directly below it.
        topFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, manth_title.getHeight()));

        //コンテンツ高さ設定
        contentHeight = manth_title.getHeight();

        //ランク取得
        rank = rootActivity.memberData.getRank();
        // Regular is the fallback: any rank other than the four listed keeps it, and so does an
        // empty string. rank must not be null, because equals is called on it.
        String rankStr = resources.getString(R.string.regular);

        if(rank.equals("bronze")) {
            rankStr = resources.getString(R.string.bronze);
        } else if(rank.equals("silver")) {
            rankStr = resources.getString(R.string.silver);
        } else if(rank.equals("gold")) {
            rankStr = resources.getString(R.string.gold);
        } else if(rank.equals("platinum")) {
            rankStr = resources.getString(R.string.platinum);
        }

        // 20dp converted to pixels and then divided by densityRatio; used as the right margin of
        // the rank label.
        int rightPadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics)/rootActivity.densityRatio);
        TextView memberrank = new TextView(getActivity());
        memberrank.setText(rankStr + "会員");
        memberrank.setGravity(Gravity.RIGHT);
        memberrank.setTextColor(Color.rgb(255, 255, 255));
        // Size in sp is the scale times 16 divided by densityRatio; for example, scale 1.5 and
        // ratio 1 give 24.
        memberrank.setTextSize(rootActivity.getScale()*16/rootActivity.densityRatio);

        //ランク表示設定
        FrameLayout.LayoutParams rankParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the label right-aligned and vertically centred in the header.
        rankParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        rankParam.rightMargin = rightPadding;
        memberrank.setLayoutParams(rankParam);

        topFrame.addView(memberrank);
        contentFrame.addView(topFrame);

        //カード背景
        Bitmap member_card = BitmapFactory.decodeResource(resources, R.drawable.member_card_regular_new);

        // The same rank fallback applies here: an unknown rank shows the regular card image.
        if(rank.equals("bronze")) {
            member_card = BitmapFactory.decodeResource(resources, R.drawable.member_card_bronze_new);
        } else if(rank.equals("silver")) {
            member_card = BitmapFactory.decodeResource(resources, R.drawable.member_card_silver_new);
        } else if(rank.equals("gold")) {
            member_card = BitmapFactory.decodeResource(resources, R.drawable.member_card_gold_new);
        } else if(rank.equals("platinum")) {
            member_card = BitmapFactory.decodeResource(resources, R.drawable.member_card_platinum_new);
        }

        // The screen width maps to a base width. 480 maps to 540, 1440 maps to 1240, and 768 and
        // every other width map to themselves. Those other widths give memberscale 1 and no
        // rescaling.
        int onOrgW = (int)rootActivity.getScreenWidth();
        //基準値から端末幅
        if(rootActivity.getScreenWidth() == 480) {
            onOrgW = 540;
        } else if(rootActivity.getScreenWidth() == 768) {
            onOrgW = 768;
        } else if(rootActivity.getScreenWidth() == 1440) {
            onOrgW = 1240;
        }

        // Ratio of screen width to base width; at 1440 it is 1440/1240, which enlarges the card
        // bitmap.
        float memberscale = rootActivity.getScreenWidth() / onOrgW;

        if(memberscale != 1.0F) {
            //倍率に応じて再設定
            member_card = BitmapUtils.scaleBitmap(member_card, member_card.getWidth() * memberscale, member_card.getHeight() * memberscale);
        }

        BitmapDrawable memberback = new BitmapDrawable(resources, member_card);

        FrameLayout memberFrame = new FrameLayout(getActivity());
        memberFrame.setBackground(memberback);

        //ポジション調整　差し込み
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(member_card.getWidth()/rootActivity.densityRatio), (int)(member_card.getHeight()/rootActivity.densityRatio));
        // Places the card directly below the header.
        layoutParams.topMargin = (int)contentHeight;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        memberFrame.setLayoutParams(layoutParams);

        //コンテンツ高さ設定
        contentHeight += member_card.getHeight()/rootActivity.densityRatio;

        //アイコン
        int rightPaddingIcon = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,38, displayMetrics)/rootActivity.densityRatio);
        ImageView icon = new ImageView(getActivity());
        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));

        //アイコン表示設定
        FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iconParam.gravity = Gravity.RIGHT;
        iconParam.rightMargin = rightPaddingIcon;
        // Offsets inside the card are fractions of the screen width, so they scale with the card;
        // at width 1080 this is 174 px.
        iconParam.topMargin = (int)(rootActivity.getScreenWidth()*0.162);
        icon.setLayoutParams(iconParam);

        memberFrame.addView(icon);

        //お名前
        FrameLayout nameFrame = new FrameLayout(getActivity());
        // The name area is 92.5% of the screen width by 6% of the screen height; at 1080 wide it
        // is 999 px.
        FrameLayout.LayoutParams nameParam = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.925), (int)(rootActivity.getScreenHeight()*0.06));
        nameParam.gravity = Gravity.TOP;
        // Small left inset of about 3.6% of the width, and the top is at 43.1% of the width inside
        // the card.
        nameParam.leftMargin = (int)(rootActivity.getScreenWidth()*0.0357);
        nameParam.topMargin = (int)(rootActivity.getScreenWidth()*0.431);
        nameFrame.setLayoutParams(nameParam);

        nameEditText = new EditText(getActivity());
        //テキスト設定
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEditText.setTextSize(rootActivity.getScale()*18/rootActivity.densityRatio);
        nameEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        nameEditText.setLines(1);
        // A null background removes the default edit-field underline and padding so the text sits
        // on the card image.
        nameEditText.setBackground(null);
        //もし既に名前が取得済みであれば
        if(rootActivity.memberData.getName() != null && !rootActivity.memberData.getName().equals("")) {
            //名前の値を表示
            nameEditText.setText(rootActivity.memberData.getName());
        }
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only key-down of Enter commits the name; returning true consumes it so no
                // newline or other default action follows.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //キーボード非表示
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    //値書き換え
                    SpannableStringBuilder text = (SpannableStringBuilder) nameEditText.getText();
                    String name = nameEditText.getText().toString();
                    // Writing the plain String back drops any spans the editor had attached to the
                    // text.
                    nameEditText.setText(name);

                    //メンバーデータに保持
                    rootActivity.memberData.setName(name);

                    Bundle params = new Bundle();
                    params.putString("NAME", name);
                    // Reports the new name through the navigator under this screen name, with the
                    // value under the key NAME.
                    navigator.sendEvent(screenName, "update_name", params);

                    return true;
                }
                // Other keys, and the key-up of Enter, go on to the field's default handling.
                return false;
            }
        });

        //レイアウトパラメータ設定
        FrameLayout.LayoutParams editParam = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.925), (int)(rootActivity.getScreenHeight()*0.08));
        editParam.gravity = Gravity.CENTER_VERTICAL;
        // The text starts 20% of the screen width in from the name frame's left edge.
        editParam.leftMargin = (int)(rootActivity.getScreenWidth()*0.2);

        //480サイズでは微調整が必要
        if(rootActivity.getScreenWidth() == 480) {
            editParam.topMargin = (int)(rootActivity.getScreenWidth()*0.01);
        }
        nameEditText.setLayoutParams(editParam);

        nameFrame.addView(nameEditText);
        memberFrame.addView(nameFrame);

        contentFrame.addView(memberFrame);

        //ラインを描写
        int lineH = 2;

        Bitmap line = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        float sx = rootActivity.getScale();
        if(sx != 1.0F) {
            // When the scale is not 1, the line is stretched to the screen width at its original
            // height; FIT_XY then fits it into the 2 px view.
            line = BitmapUtils.scaleBitmap(line, rootActivity.getScreenWidth(), line.getHeight());
        }

        FrameLayout.LayoutParams lineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lineH);
        ImageView lineImage = new ImageView(getActivity());
        lineImage.setImageBitmap(line);
        lineParam.topMargin = (int)contentHeight;
        lineImage.setLayoutParams(lineParam);
        lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        contentFrame.addView(lineImage);

        //コンテンツ高さ設定
        contentHeight += 2f;

        FrameLayout baCardFrame = new FrameLayout(getActivity());
        // White panel for the member barcode, 35% of the screen width tall; at 1080 wide that is
        // 378 px, added to contentHeight below.
        FrameLayout.LayoutParams barPam = new FrameLayout.LayoutParams((int)rootActivity.getScreenWidth(), (int)(rootActivity.getScreenWidth()*0.35));
        barPam.topMargin = (int)contentHeight;
        baCardFrame.setLayoutParams(barPam);
        baCardFrame.setBackgroundColor(Color.rgb(255,255,255));

        //コンテンツ高さ設定
        contentHeight += rootActivity.getScreenWidth()*0.35;

        //会員番号バーコード作成
        //会員番号
        String str_member_id = String.format("%1$07d", rootActivity.memberData.getMemberId());
        // The text in the barcode is the app's prefix followed by the padded id.
        String barcodePrefix = rootActivity.appSettings.getBarcodePrefix();
        //バーコードを作成するための文字列
        String barcodeText = barcodePrefix + str_member_id;
        //バーコード作成
        ImageView imageView = new ImageView(getActivity());
        Bitmap barcode;
        try {
            // 1450 by 250 is the requested size; the bitmap takes the size of the matrix the
            // writer returns. If encodeBarcode returns null, the image view is left with no image.
            barcode = encodeBarcode(barcodeText, BarcodeFormat.CODE_128, 1450, 250);
            imageView.setImageBitmap(barcode);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        //レイアウトパラメータ
        FrameLayout.LayoutParams layoutBar = new FrameLayout.LayoutParams((int)rootActivity.getScreenWidth(), (int)(rootActivity.getScreenWidth()*0.15));
        layoutBar.gravity = Gravity.CENTER_HORIZONTAL;
        layoutBar.topMargin = (int)(rootActivity.getScreenWidth()*0.055);
        imageView.setLayoutParams(layoutBar);

        baCardFrame.addView(imageView);
        // A tap anywhere on the panel opens the barcode dialog in a new fragment transaction under
        // the tag "Tag".
        baCardFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction tra = getActivity().getSupportFragmentManager().beginTransaction();
                barcodeDialog = MemberBarcodeDialog.newInstance();
                barcodeDialog.show(tra, "Tag");
            }
        });

        LinearLayout memberLayout = new LinearLayout(getActivity());
        memberLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams numParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        numParam.gravity = Gravity.CENTER_HORIZONTAL;
        numParam.topMargin = (int)(rootActivity.getScreenWidth()*0.21);
        memberLayout.setLayoutParams(numParam);

        TextView membernumber0 = new TextView(getActivity());
        membernumber0.setText("NO. ");
        // Size is given in dp, divided by densityRatio; the number beside it uses 26 on the same
        // basis.
        membernumber0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14/rootActivity.densityRatio);
        membernumber0.setTextColor(Color.rgb(14, 14, 14));
        memberLayout.addView(membernumber0);

        TextView membernumber = new TextView(getActivity());
        membernumber.setText(str_member_id);
        membernumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26/rootActivity.densityRatio);
        membernumber.setTextColor(Color.rgb(14, 14, 14));
        membernumber.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        membernumber.setMaxLines(1);
        memberLayout.addView(membernumber);

        baCardFrame.addView(memberLayout);
        contentFrame.addView(baCardFrame);

        //ラインを描写
        Bitmap blueline = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        float blues = rootActivity.getScale();
        if(blues != 1.0F) {
            blueline = BitmapUtils.scaleBitmap(blueline, rootActivity.getScreenWidth(), blueline.getHeight());
        }

        FrameLayout.LayoutParams blueLineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
        ImageView blueImage = new ImageView(getActivity());
        blueImage.setImageBitmap(blueline);
        blueLineParam.topMargin = (int)contentHeight;
        blueImage.setLayoutParams(blueLineParam);
        blueImage.setScaleType(ImageView.ScaleType.FIT_XY);
        contentFrame.addView(blueImage);

        //コンテンツ高さ設定
        contentHeight += 2f;

        //カード番号がある場合
        if(!cardNumber.equals("")) {
            FrameLayout famframe = new FrameLayout(getActivity());
            // Spacer 6% of the screen width tall between the two barcode sections.
            FrameLayout.LayoutParams fParam = new FrameLayout.LayoutParams((int)rootActivity.getScreenWidth(), (int)(rootActivity.getScreenWidth()*0.06));
            fParam.gravity = Gravity.TOP;
            fParam.topMargin = (int)contentHeight;
            famframe.setLayoutParams(fParam);
            contentFrame.addView(famframe);

            //コンテンツ高さ設定
            contentHeight += rootActivity.getScreenWidth()*0.06;

            //ラインを描写
            Bitmap pinkLine = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            float pinkLines = rootActivity.getScale();
            if(pinkLines != 1.0F) {
                pinkLine = BitmapUtils.scaleBitmap(pinkLine, rootActivity.getScreenWidth(), pinkLine.getHeight());
            }

            FrameLayout.LayoutParams pinkLineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView pinkImage = new ImageView(getActivity());
            pinkImage.setImageBitmap(pinkLine);
            pinkLineParam.topMargin = (int)contentHeight;
            pinkImage.setLayoutParams(pinkLineParam);
            pinkImage.setScaleType(ImageView.ScaleType.FIT_XY);
            contentFrame.addView(pinkImage);

            //コンテンツ高さ設定
            contentHeight += 2f;

            FrameLayout baCardFrame2 = new FrameLayout(getActivity());
            // Same geometry as the first panel: 35% of the width, with the barcode and number row
            // at the same offsets.
            FrameLayout.LayoutParams barPam2 = new FrameLayout.LayoutParams((int)rootActivity.getScreenWidth(), (int)(rootActivity.getScreenWidth()*0.35));
            barPam2.gravity = Gravity.TOP;
            barPam2.topMargin = (int)contentHeight;
            baCardFrame2.setLayoutParams(barPam2);
            baCardFrame2.setBackgroundColor(Color.rgb(255,255,255));

            //コンテンツ高さ設定
            contentHeight += rootActivity.getScreenWidth()*0.35;

            //カード番号バーコード作成
            //バーコード作成
            ImageView imageView2 = new ImageView(getActivity());
            Bitmap barcode2;
            try {
                // The card number is encoded as it is, with no prefix or padding, unlike the
                // member id.
                barcode2 = encodeBarcode(cardNumber, BarcodeFormat.CODE_128, 1450, 250);
                imageView2.setImageBitmap(barcode2);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            //レイアウトパラメータ
            FrameLayout.LayoutParams layoutBar2 = new FrameLayout.LayoutParams((int)rootActivity.getScreenWidth(), (int)(rootActivity.getScreenWidth()*0.15));
            layoutBar2.gravity = Gravity.CENTER_HORIZONTAL;
            layoutBar2.topMargin = (int)(rootActivity.getScreenWidth()*0.055);
            imageView2.setLayoutParams(layoutBar2);

            baCardFrame2.addView(imageView2);
            baCardFrame2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction tra = getActivity().getSupportFragmentManager().beginTransaction();
                    // This panel opens the number dialog instead of the barcode dialog.
                    numberDialog = MemberNumberDialog.newInstance();
                    numberDialog.show(tra, "Tag");
                }
            });

            LinearLayout memberLayout2 = new LinearLayout(getActivity());
            memberLayout.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams numParam2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            numParam2.gravity = Gravity.CENTER_HORIZONTAL;
            numParam2.topMargin = (int)(rootActivity.getScreenWidth()*0.21);
            memberLayout2.setLayoutParams(numParam2);

            TextView membernumber02 = new TextView(getActivity());
            membernumber02.setText("NO. ");
            membernumber02.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14/rootActivity.densityRatio);
            membernumber02.setTextColor(Color.rgb(14, 14, 14));
            memberLayout2.addView(membernumber02);

            TextView membernumber2 = new TextView(getActivity());
            membernumber2.setText(cardNumber);
            membernumber2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26/rootActivity.densityRatio);
            membernumber2.setTextColor(Color.rgb(14, 14, 14));
            membernumber2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            membernumber2.setMaxLines(1);
            memberLayout2.addView(membernumber2);

            baCardFrame2.addView(memberLayout2);
            contentFrame.addView(baCardFrame2);

            //ラインを描写
            Bitmap pinkline = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            float pinkline2 = rootActivity.getScale();
            if(pinkline2 != 1.0F) {
                pinkline = BitmapUtils.scaleBitmap(pinkline, rootActivity.getScreenWidth(), pinkline.getHeight());
            }

            FrameLayout.LayoutParams pinkLineParam2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView pinkImage2 = new ImageView(getActivity());
            pinkImage2.setImageBitmap(pinkline);
            pinkLineParam2.topMargin = (int)contentHeight;
            pinkImage2.setLayoutParams(pinkLineParam2);
            pinkImage2.setScaleType(ImageView.ScaleType.FIT_XY);
            contentFrame.addView(pinkImage2);

            //コンテンツ高さ設定
            contentHeight += 2f;
        }

        FrameLayout lastFrame = new FrameLayout(getActivity());
        lastFrame.setBackgroundColor(Color.rgb(242,240,235));
        //カード番号の有無によって下部フレームの高さと位置を調整
        FrameLayout.LayoutParams lastParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(rootActivity.getScreenWidth()*0.235));
        double height = 0.05;
        // With no card number, the area grows to 43.5% of the width and the timeline button moves
        // down to 20%, leaving room for the scan button above it at 5%.
        if(cardNumber.equals("")) {
            lastParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(rootActivity.getScreenWidth()*0.435));
            height = 0.2;
            //スキャンボタン表示
            Bitmap btnScan = BitmapFactory.decodeResource(resources, R.drawable.member_btn_scan);
            // Scaling applies only when memberscale differs from 1; at exactly 1 the bitmap keeps
            // its decoded size and densityRatio is not applied either.
            if(memberscale != 1.0F) {
                //倍率に応じて再設定
                btnScan = BitmapUtils.scaleBitmap(btnScan, btnScan.getWidth()*memberscale/rootActivity.densityRatio, btnScan.getHeight()*memberscale/rootActivity.densityRatio);
            }

            ImageView maskimage = new ImageView(getActivity());
            maskimage.setImageBitmap(btnScan);

            //ポジション調整　差し込み
            FrameLayout.LayoutParams maskParam = new FrameLayout.LayoutParams(btnScan.getWidth(), btnScan.getHeight());
            maskParam.gravity = Gravity.CENTER_HORIZONTAL;
            maskParam.topMargin = (int)(rootActivity.getScreenWidth()*0.05);
            maskimage.setLayoutParams(maskParam);

            //タップ設定
            maskimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootActivity.prepareScreenChange();
                    rootActivity.prepareBarcodeScan();

                    //会員バーコード画面へ
                    navigator.navigate(screenName, "move_member_barcode", null);
                }
            });

            lastFrame.addView(maskimage);
        }
        // Set after the branch, so the top margin also reaches the replacement params created when
        // there is no card number.
        lastParam.topMargin = (int)contentHeight;
        lastFrame.setLayoutParams(lastParam);

        //タイムラインボタン表示
        Bitmap time = BitmapFactory.decodeResource(resources, R.drawable.member_timeline);
        if(memberscale != 1.0F) {
            //倍率に応じて再設定
            time = BitmapUtils.scaleBitmap(time, time.getWidth()*memberscale/rootActivity.densityRatio, time.getHeight()*memberscale/rootActivity.densityRatio);
        }
        ImageView timeImage = new ImageView(getActivity());
        timeImage.setImageBitmap(time);

        //ポジション調整　差し込み
        FrameLayout.LayoutParams timeParam = new FrameLayout.LayoutParams(time.getWidth(), time.getHeight());
        timeParam.gravity = Gravity.CENTER_HORIZONTAL;
        // At width 1080 the button sits 54 px down with a card number and 216 px down without one.
        timeParam.topMargin = (int)(rootActivity.getScreenWidth()*height);
        timeImage.setLayoutParams(timeParam);
        timeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootActivity.prepareScreenChange();

                //タイムライン詳細画面へ
                navigator.navigate(screenName, "move_timeline_detail", null);
            }
        });

        lastFrame.addView(timeImage);
        contentFrame.addView(lastFrame);
    }

    /**
     * Returns "UTF-8" as soon as a character above 255 is found; for text such as "ABC123" it
     * returns null, and no charset hint is passed.
     */
    private static String chooseCharset(CharSequence contents)
    {
        for (int i = 0; i < contents.length(); ++i)
            if (contents.charAt(i) > 255)
                return "UTF-8";
        return null;
    }

    private Bitmap encodeBarcode(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight)
            throws WriterException {

        // Null contents give a null bitmap instead of an exception.
        if (contents == null) {
            return null;
        }
        String charset = chooseCharset(contents);
        Map<EncodeHintType, String> hints = null;
        if (charset != null) {
            // Hints are created only when a charset is needed; otherwise null goes to the writer
            // and its defaults apply.
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;

        try {
            // Contents the format cannot encode raise IllegalArgumentException, which becomes a
            // null result here. A WriterException instead goes to the caller, which logs it.
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // Uses the matrix's actual size, which may differ from the requested 1450 by 250.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row; with width 1450, the point (3, 2) goes to index 2903.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set cells become opaque black and clear cells opaque white, so the barcode has a
                // solid background.
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 holds the int colours from the pixel array directly.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
