/*
 * Builds and shows a share dialog whose message text the user can edit before sharing. onCreate
 * reads the page type from the fragment arguments, creates a title-less, full-screen, transparent
 * Dialog with its layout set, then calls buildViews, which adds the background image, title,
 * prefilled message field, a hidden scroll view and two image buttons to the layout's frame.
 * onCreateDialog hands back that same Dialog instance. The cancel and share buttons call the
 * listener and then dismiss the dialog. refreshPage later resets the title, background, message
 * text and layout positions without recreating any views.
 */
package app.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class SnsDialogFragment extends DialogFragment implements MessageSource {
	
	private String TAG = "SNSDialogFragment";
	/**
	 * Assigned in onCreate by casting the host activity, so the host must be a RootActivityImpl.
	 * Its image scale and position rate size and place every view.
	 */
	private RootActivityImpl activity;
	/**
	 * Created and filled in onCreate, then returned as-is by onCreateDialog, so the fragment shows
	 * the instance that buildViews populated.
	 */
	private Dialog dialog;
	Resources resources;

	private int         pageType;  //0:line 1:twitter 2:facebook
	private FrameLayout frame;
	private ImageView   image;
	ImageButton         cancelButton;
	ImageButton         shareButton;
	private TextView    titleView;
	private EditText    messageField;
	TextView            footerText;
	TextView            detailText;
	ScrollView scrollView;
	
	/**
	 * Reads the field at call time, so the result includes any edits the user made to the
	 * prefilled text. It needs buildViews to have run first.
	 */
	public String getMessageText(){
		return messageField.getText().toString();
	}
	
	/**
	 * Each callback runs just before the dialog dismisses itself.
	 */
	public interface SnsDialogListener {
		public void share();
		public void cancel();
	}
	//ここでイベントリスナーを格納
	private SnsDialogListener listener = null;

	/**
	 * Must be called before either button can be tapped, because both click handlers call the
	 * listener directly.
	 */
	public void setListener(SnsDialogListener l) {
		listener = l;
	}

	/**
	 * Needs the dialog's content view to be set already, because the frame is looked up inside the
	 * dialog. Every view is added to that frame and positioned by top and left margins from a
	 * fixed design layout.
	 */
	public void buildViews() {
		//座標の倍率
		float coordinate_rate = activity.getImageScale() * activity.getPositionRate();

		//Frameを取得
		frame = (FrameLayout)dialog.findViewById(R.id.sns_dialog_frame);
		
		//--------------背景とSNSのページ------------------
		//背景
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_bg);
		// At scale 1.0 the decoded bitmap is kept as is. The bitmap's final size also drives the
		// sizes of the message field and scroll view further down.
		if (activity.getImageScale() != 1.0f) {
			bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * activity.getImageScale(), bitmap.getHeight() * activity.getImageScale());
		}
		
		image = new ImageView(getActivity());
		image.setImageBitmap(bitmap);
		
		// Only the background is centered in the frame; the other children are placed from the
		// frame's top-left corner.
		FrameLayout.LayoutParams param01 = new FrameLayout.LayoutParams(bitmap.getWidth(),bitmap.getHeight());
		param01.gravity = Gravity.CENTER;
		image.setLayoutParams(param01);
		frame.addView(image);
		
		//SNSのタイトル
		String snstitle = "";
		titleView = new TextView(getActivity());
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize((int) (17f * activity.getImageScale()));
		titleView.setTypeface(null, Typeface.BOLD);

		// The values 0, 1 and 2 each pick one title string. Any other value leaves the title
		// empty.
		switch (pageType){

		case 0:
			snstitle = resources.getString(R.string.dialog_introduce_line);
			titleView.setText(snstitle);
			break;
		case 1:
			snstitle = resources.getString(R.string.dialog_introduce_twitter);
			titleView.setText(snstitle);
			break;
		case 2:	
			snstitle = resources.getString(R.string.dialog_introduce_facebook);
			titleView.setText(snstitle);
			break;
		}

		FrameLayout.LayoutParams param02 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		param02.topMargin = (int)(15.0 * coordinate_rate);
		param02.leftMargin = (int) (30.0 * coordinate_rate);
		titleView.setLayoutParams(param02);
		frame.addView(titleView);
		
		//編集フィールド
		messageField = new EditText(getActivity());

		messageField.setTextSize((int) (14f * activity.getImageScale()));
		messageField.setTextColor(Color.BLACK);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable
		// instead. Both calls clear the field's default background.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			messageField.setBackgroundDrawable(null);
        }
        else{
			messageField.setBackground(null);
        }

		//上部
		final String SnsTop = resources.getString(R.string.dialog_introduce_top);
		//中部
		final String SnsCenter =resources.getString(R.string.dialog_introduce_center);
		//下部
		final String SnsLast = resources.getString(R.string.dialog_introduce_last);

		// Joins, in order, the share title, top text, description, center text, app name and last
		// text. refreshPage rebuilds this same string.
		String text = RootActivityImpl.shareInfo.getTitle() + SnsTop + RootActivityImpl.shareInfo.getDescription() + SnsCenter + RootActivityImpl.appInfo.getName() + SnsLast;
		messageField.setText(text);
	
		messageField.setPadding(5,5,5,5);

		// 0x033 is Gravity.TOP (0x30) combined with Gravity.LEFT (0x03), so the text starts in the
		// upper-left corner.
		messageField.setGravity(0x033);
		// Sized as fractions of the scaled background. For example, a 600×400 bitmap gives a field
		// of 534×200.
		FrameLayout.LayoutParams param03 = new FrameLayout.LayoutParams((int)(bitmap.getWidth() * 0.89), (int) (bitmap.getHeight() * 0.5));
		param03.topMargin = (int) (180.0 * coordinate_rate);
		param03.leftMargin = (int) (30.0 * coordinate_rate);
		messageField.setLayoutParams(param03);
		
		frame.addView(messageField);

		//-----スクロールビュー-----

		scrollView = new ScrollView(getActivity());

		LinearLayout scrollContainer = new LinearLayout(getActivity());
		scrollContainer.setOrientation(LinearLayout.VERTICAL);

		footerText = new TextView(getActivity());
		footerText.setTextColor(Color.BLACK);
		footerText.setTextSize((int) (15f * activity.getImageScale()));
		footerText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Disabled, so the footer does not take input; the scroll view's touch listener below also
		// consumes its touches.
		footerText.setEnabled(false);

		String footertext = resources.getString(R.string.dialog_introduce_txt);
		// Appends a full-width closing parenthesis after the app name.
		footerText.setText(footertext + RootActivityImpl.appInfo.getName()+"）" );
		
		LinearLayout.LayoutParams params04 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		params04.setMargins((int) (10 * activity.getImageScale()), (int) (30 * coordinate_rate), (int) (10 * activity.getImageScale()),0);
		footerText.setLayoutParams(params04);

		scrollContainer.addView(footerText);

		detailText = new TextView(getActivity());

		detailText.setTextColor(Color.parseColor("#858585"));
		detailText.setTextSize((int) (10f * activity.getImageScale()));
		detailText.setText(RootActivityImpl.shareInfo.getDescription());
		detailText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout.LayoutParams params05 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params05.setMargins((int) (10 * activity.getImageScale()), (int) (10 *  activity.getImageScale()), (int) (10 *  activity.getImageScale()),0);
		detailText.setLayoutParams(params05);
		scrollContainer.addView(detailText);

		scrollView.addView(scrollContainer);

		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setScrollBarStyle(3);

		// The height is taken from the bitmap's width, not its height. For example, a width of 600
		// gives 534 wide by 141 tall.
		FrameLayout.LayoutParams param04 = new FrameLayout.LayoutParams((int)(bitmap.getWidth() * 0.89), (int) (bitmap.getWidth() * 0.235));
		param04.topMargin = (int) (396.0 * coordinate_rate);
		param04.leftMargin = (int) (30.0 * coordinate_rate);
	
		scrollView.setLayoutParams(param04);

		//最初は非表示
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		scrollView.setVisibility(View.INVISIBLE);

		frame.addView(scrollView);

		//--- キャンセルボタン ----
		Bitmap cancel_bitmap = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_cancel);
		if (activity.getImageScale() != 1.0f) {
			cancel_bitmap = BitmapUtils.resize(cancel_bitmap, cancel_bitmap.getWidth() * activity.getImageScale(), cancel_bitmap.getHeight() * activity.getImageScale());
		}
		
		cancelButton = new ImageButton(getActivity());
		cancelButton.setImageBitmap(cancel_bitmap);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			cancelButton.setBackgroundDrawable(null);
        }
        else{
        	cancelButton.setBackground(null);
        }
    	
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Calls the listener before dismissing, so the cancel callback runs while the
				// dialog is still showing.
				listener.cancel();	
				dismiss();
			}
		});

		FrameLayout.LayoutParams params06 = new FrameLayout.LayoutParams(cancel_bitmap.getWidth(), cancel_bitmap.getHeight());
		// Both buttons share the same top margin of 486 design units. Cancel is placed at left 30
		// and share at left 267, each multiplied by coordinate_rate.
		params06.topMargin = (int) (486.0 * coordinate_rate);
		params06.leftMargin = (int) (30.0 * coordinate_rate);
		cancelButton.setLayoutParams(params06);

		frame.addView(cancelButton);

		//---シェアボタン ----
		Bitmap share_bitmap = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_share);
		if (activity.getImageScale() != 1.0f) {
			share_bitmap = BitmapUtils.resize(share_bitmap, share_bitmap.getWidth() * activity.getImageScale(), share_bitmap.getHeight() * activity.getImageScale());
		}
		shareButton = new ImageButton(getActivity());
		shareButton.setImageBitmap(share_bitmap);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			shareButton.setBackgroundDrawable(null);
        }
        else{
        	shareButton.setBackground(null);
        }

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Calls share before dismissing, so a listener reading getMessageText still sees
				// the field with the user's final text.
				listener.share();
				dismiss();
			}
		});

		FrameLayout.LayoutParams params07 = new FrameLayout.LayoutParams(share_bitmap.getWidth(), share_bitmap.getHeight());
		params07.topMargin = (int) (486.0 * coordinate_rate);
		params07.leftMargin = (int) (267.0 * coordinate_rate);
		shareButton.setLayoutParams(params07);

		frame.addView(shareButton);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters here. requestFeature must come before setContentView, and the content
		// view must exist before buildViews looks up the frame.
		super.onCreate(savedInstanceState);
		activity = (RootActivityImpl )getActivity();
		resources = getActivity().getResources();
		
		// If the key is absent, getInt returns 0, which selects the first title.
		pageType = getArguments().getInt("PAGE_DIALOG");

		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.fragment_sns_dialog);

		buildViews();
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns the dialog prepared in onCreate rather than building a new one, so the views
		// added there are the ones displayed.
		return dialog;
	}
	
	/**
	 * Uses i only for the title; pageType stays unchanged. It needs buildViews to have run, since
	 * it updates the existing title, image, message field, scroll view and buttons.
	 */
	public void refreshPage(int i) {
		//座標の倍率
		float coordinate_rate = activity.getImageScale() * activity.getPositionRate();
		//--------------背景とSNSのページ------------------

		//SNSのタイトル
		String snstitle = "";
		switch (i){

			case 0:
				snstitle = resources.getString(R.string.dialog_introduce_line);
				titleView.setText(snstitle);
				break;
			case 1:
				snstitle = resources.getString(R.string.dialog_introduce_twitter);
				titleView.setText(snstitle);
				break;
			case 2:
				snstitle = resources.getString(R.string.dialog_introduce_facebook);
				titleView.setText(snstitle);
				break;
		}
		// Requests a redraw of the title after its text changes.
		titleView.invalidate();

		//スクロールビューを閉じる
		scrollView.setVisibility(View.INVISIBLE);
		//画像変更
		//背景
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_bg);
		if (activity.getImageScale() != 1.0f) {
			bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * activity.getImageScale(), bitmap.getHeight() * activity.getImageScale());
		}

		// Replaces only the background bitmap; the ImageView keeps the layout params set in
		// buildViews.
		image.setImageBitmap(bitmap);
	
		//上部
		final String SnsTop = resources.getString(R.string.dialog_introduce_top);
		//中部
		final String SnsCenter =resources.getString(R.string.dialog_introduce_center);
		//下部
		final String SnsLast = resources.getString(R.string.dialog_introduce_last);

		String snsMargin = RootActivityImpl.shareInfo.getTitle() + SnsTop + RootActivityImpl.shareInfo.getDescription() + SnsCenter + RootActivityImpl.appInfo.getName() + SnsLast;
		// Overwrites anything the user typed with the default message.
		messageField.setText(snsMargin);

		messageField.setPadding(5,5,5,5);

		messageField.setGravity(0x033);

		// Recomputes the field's size and position with the current scale factors, using the same
		// fractions and margins as buildViews.
		FrameLayout.LayoutParams param03 = new FrameLayout.LayoutParams((int)(bitmap.getWidth() * 0.89), (int) (bitmap.getHeight() * 0.5));
		param03.topMargin = (int) (180.0 * coordinate_rate);
		param03.leftMargin = (int) (30.0 * coordinate_rate);

		messageField.setLayoutParams(param03);

		//ボタン変更
		Bitmap cancel_bitmap = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_cancel);
		if (activity.getImageScale() != 1.0f) {
			cancel_bitmap = BitmapUtils.resize(cancel_bitmap, cancel_bitmap.getWidth() * activity.getImageScale(), cancel_bitmap.getHeight() * activity.getImageScale());
		}
		// The buttons keep their existing bitmaps; only their sizes and margins are recomputed
		// here.
		FrameLayout.LayoutParams params06 = new FrameLayout.LayoutParams(cancel_bitmap.getWidth(), cancel_bitmap.getHeight());
		params06.topMargin = (int) (486.0 * coordinate_rate);
		params06.leftMargin = (int) (30.0 * coordinate_rate);
		cancelButton.setLayoutParams(params06);

		FrameLayout.LayoutParams params07 = new FrameLayout.LayoutParams(cancel_bitmap.getWidth(), cancel_bitmap.getHeight());
		params07.topMargin = (int) (486.0 * coordinate_rate);
		params07.leftMargin = (int) (267.0 * coordinate_rate);
		shareButton.setLayoutParams(params07);	
	}

}
