/*
 * Shows one coupon's detail screen, picked by the integer id in the fragment arguments, and lets
 * the user use it, book, or scratch a promotion seal. onCreate finds the coupon and its start and
 * end dates. onCreateView starts a thread that waits, then builds on the main looper either the
 * scratch seal or the full detail card. The card's inner CouponInfoView owns the countdown, which
 * shares the fragment's timer, handler and baseTime fields. Taps on the use button, reserve button
 * and text links are reported as analytics actions or moves, and onUseResult handles the outcome
 * of a use.
 */
package app.news;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.base.BaseFragment;
import app.config.CouponData;
import app.config.CouponData.CouponCategory;
import app.pallet.image.ImageLoader;
import app.storage.ServerClock;
import app.util.BitmapUtils;
import app.util.LinkTouchMovementMethod;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Implements Runnable so that onCreateView can start it on a background thread. Implements the
 * link listener so that taps on URLs in the coupon text reach onLinkClicked. Most fields are
 * filled in onCreate and onCreateView and are read later by the view builders and the nested
 * views.
 */
public class CouponDetailFragment extends BaseFragment implements Runnable, LinkTouchMovementMethod.OnLinkClickListener{
	RootActivityImpl activity;
	/**
	 * Validity window set in onCreate. A null endDate means no expiry, and buildView then shows
	 * the "without limit" texts.
	 */
	private Date startDate;
	private Date endDate;
	Resources resources;
	RelativeLayout rootView;
	CouponData.CouponIssue coupon;
	TextView descriptionView;
	LinkTouchMovementMethod linkHandler;
	/**
	 * Built by buildDetailView. onUseResult reaches it later to stop the countdown or stamp the
	 * card.
	 */
	CouponInfoView infoView;
	
	/**
	 * Counts consecutive failed use results. After five resends it is reset and an error dialog is
	 * shown.
	 */
	int retryCount = 0;
	/**
	 * Only one countdown timer exists at a time: startCountdown returns early while it is set, and
	 * stopCountdown and onDestroy cancel it and null it. onUseResult reads it to tell whether a
	 * countdown is still running.
	 */
	Timer timer = null;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 * Countdown ticks use it to get from the timer thread back onto that thread.
	 */
	Handler handler = new Handler();
	/**
	 * baseTime is the estimated current time the countdown works from. buildView and
	 * startCountdown set it as coupon current time plus the time passed since the server clock
	 * fetch. Each tick then adds 1000.
	 */
	long startNanos = 0, baseTime;

	/**
	 * Read from the "COUPON_ID" argument. The value -1 skips the coupon lookup.
	 */
	int couponId = 0;
	//使用済みクーポンフラグ
	boolean used = false;
	// 電話の確認ダイアログ表示待ち
	private boolean callPending = false;
	/**
	 * Built by the reserve button's click handler and kept here so showCallDialog can show it
	 * again after a permission round trip.
	 */
	private AlertDialog callDialog = null;
	/**
	 * Limits the phone permission request to one prompt per start, unless the platform says a
	 * rationale should be shown. onStart clears it.
	 */
	private boolean permissionRequested = false;
	
	/**
	 * Vertical card with the coupon's icon and title, description, optional server image, place,
	 * usage and term rows, and a black bar with the limit text and countdown. buildView must run
	 * before startCountdown, because the countdown only starts when buildView created
	 * countdownText.
	 */
	class CouponInfoView extends LinearLayout implements ImageLoader.ImageLoadListener{
		ImageLoader imageLoader;
		LinearLayout infoBox;
		/**
		 * Set true when there is no end date, or when the countdown still has time left.
		 * stopCountdown clears it once the stamp is shown.
		 */
		boolean hasLimit = false;
		//刻印アイコン
		ImageView stampIcon = null;
		TextView limitLabel = null;
		TextView dateLabel = null;
		TextView hintLabel = null;
		/**
		 * Created only when the coupon has started and has an end date. It stays null otherwise,
		 * and startCountdown then does nothing.
		 */
		TextView countdownText = null;
		public CouponInfoView(Context context){
			super(context);
			imageLoader = new ImageLoader(getActivity());
			imageLoader.setListener(this);
			this.setOrientation(VERTICAL);
		}
		/**
		 * Adds all rows to this layout in display order and returns this. It needs coupon,
		 * startDate, endDate, resources and descriptionView to be set already. Sizes come from dp
		 * values multiplied by ratio.
		 */
		public LinearLayout buildView(){
			// Pixel factor for dp values. For example, density 3 and image scale 1 give ratio 3,
			// so 35 dp becomes 105 px.
			float ratio = activity.getDensity()*activity.getImageScale();
			int paddingPx = 0;
			int topPaddingPx = (int)(35.0f * ratio);
			int leftPaddingPx = (int)(20.0f * ratio);
			int topPaddingPx2 = (int)(30.0f * ratio);
			int padingPx2 = (int)(10.0f * ratio);
			int innerLeftPx = (int)(15.0f * ratio);
			int rightPadPx = (int)(16.0f*ratio);
			int textSizePx3;
			
			String spatialText,useText,termText;
			int resId = 0;
			int backColor = 0;

			LinearLayout topInfoBox = new LinearLayout(getActivity());
			topInfoBox.setOrientation(HORIZONTAL);

			// Each of the six categories picks its own header icon and a color. The color fills
			// this card's background and is reused as the description text color.
			if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_NORMAL){
				resId = R.drawable.coupon_detail_icon_normal;
				this.setBackgroundColor(Color.parseColor("#c61511"));
				backColor = Color.parseColor("#c61511");
			}else if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_BIRTH){
				resId = R.drawable.coupon_detail_icon_present;
				this.setBackgroundColor(Color.parseColor("#ee396e"));
				backColor = Color.parseColor("#ee396e");
			}else if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_PROMOTION){
				resId = R.drawable.coupon_detail_icon_scratch;
				this.setBackgroundColor(Color.parseColor("#daa727"));
				backColor = Color.parseColor("#daa727");

			} else if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_STAMP) {
				resId = R.drawable.coupon_detail_icon_complete;
				this.setBackgroundColor(Color.parseColor("#0077ce"));
				backColor = Color.parseColor("#0077ce");
			}else if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_INSTALL) {
				resId = R.drawable.coupon_detail_icon_install;
				this.setBackgroundColor(Color.parseColor("#12a94e"));
				backColor = Color.parseColor("#12a94e");
			} else if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_INTRODUCE) {
				resId = R.drawable.coupon_icon_friends;
				this.setBackgroundColor(Color.parseColor("#f18742"));
				backColor = Color.parseColor("#f18742");
			}
			
			// Icons are decoded at resource size and only resized when the image scale differs
			// from 1. For example, scale 1.5 turns a 40 px wide icon into 60 px.
			Bitmap resBmp = BitmapFactory.decodeResource(resources,resId);
			if (activity.getImageScale() != 1.0f) {
				resBmp = BitmapUtils.resize(resBmp, resBmp.getWidth() * activity.getImageScale(), resBmp.getHeight() * activity.getImageScale());
			}
			ImageView icon = new ImageView(getActivity());
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			icon.setImageBitmap(resBmp);
			topInfoBox.addView(icon);
			
			TextView titleText = new TextView(getActivity());
			titleText.setTypeface(null,Typeface.BOLD);
			titleText.setTextColor(Color.WHITE);
			// The title size is in sp, unlike the pixel paddings, so only the image scale is
			// applied to it, not the density.
			titleText.setTextSize((int)(activity.getImageScale()*16.0f));
			titleText.setText(coupon.getCoupon().getTitle());
			titleText.setPadding(leftPaddingPx,paddingPx,(int)(paddingPx*ratio),paddingPx);
			topInfoBox.addView(titleText);
			topInfoBox.setPadding(leftPaddingPx,topPaddingPx,leftPaddingPx,paddingPx);
			this.addView(topInfoBox);
			
			// お知らせの文章
			descriptionView.setTextColor(backColor);
			// descriptionView is created in onCreateView. It gets the frame border and margins
			// here, with the padding in raw pixels.
			descriptionView.setBackgroundResource(R.drawable.frame_border_no_shadow);
			descriptionView.setTextSize(14.0f*activity.getImageScale());
			descriptionView.setText(coupon.getCoupon().getContent());			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = topPaddingPx2;
			params.leftMargin = params.rightMargin = rightPadPx;
			descriptionView.setPadding(20, 20, 20, 20);
			descriptionView.setLayoutParams(params);
			this.addView(descriptionView);
			// Routes URL taps found by the auto-link mask to onLinkClicked through the shared link
			// handler.
			descriptionView.setMovementMethod(linkHandler);
			
			// A positive image id means the coupon has a server image. The id is used both as the
			// request and as the cache key.
			int totalNum = coupon.getCoupon().getImageId();
			//画像がある場合は枠を表示
			if (totalNum > 0) {
				stampIcon = new ImageView(getActivity());
				stampIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				stampIcon.setImageBitmap(null);
				stampIcon.setBackgroundColor(Color.WHITE);

				//枠線追加
				stampIcon.setBackgroundResource(R.drawable.frame_border_no_shadow);
				// Hidden until onBitmapLoaded receives the bitmap, so no empty frame is shown
				// while loading or if the load fails.
				stampIcon.setVisibility(View.GONE);
				LinearLayout.LayoutParams stampParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				stampParams.topMargin = topPaddingPx2;
				stampParams.leftMargin = stampParams.rightMargin = rightPadPx;
				stampIcon.setLayoutParams(stampParams);

				String couponId = String.valueOf(totalNum);
				// The result comes back asynchronously to onBitmapLoaded with the key given here.
				imageLoader.load(getActivity(), "id=" + couponId, couponId);
				this.addView(stampIcon);
			}
			
			// Bordered box with three rows (place, usage, term) split by dotted lines. Its
			// measured width and top are later used to place the used stamp.
			infoBox = new LinearLayout(getActivity());
			infoBox.setOrientation(VERTICAL);
	        infoBox.setBackgroundResource(R.drawable.frame_border_no_shadow);
			
			//利用場所
			LinearLayout spatialBox = new LinearLayout(getActivity());
			// Each row pairs a fixed gray caption with a lighter value taken from the coupon.
			spatialBox.setOrientation(HORIZONTAL);
			spatialText = resources.getString(R.string.coupon_require_spatial); 
			TextView spatialTextView = new TextView(getActivity());
			spatialTextView.setTextColor(Color.parseColor("#5d5d5d"));
			spatialTextView.setTextSize(10.0f*activity.getImageScale());
			spatialTextView.setText(spatialText);
			spatialTextView.setPadding(paddingPx, paddingPx, topPaddingPx, paddingPx);
			
			spatialBox.addView(spatialTextView);
			TextView spatialText2 = new TextView(getActivity());
			spatialText2.setTextColor(Color.parseColor("#939393"));
			spatialText2.setTextSize(11.0f*activity.getImageScale());
			spatialText2.setText(coupon.getCoupon().getRequirement());
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			params.bottomMargin = padingPx2;
			spatialBox.setLayoutParams(params);
			spatialBox.addView(spatialText2);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = innerLeftPx;
			params.bottomMargin = padingPx2;
			spatialBox.setLayoutParams(params);
			infoBox.addView(spatialBox);
			
			//境界線
			Bitmap dot_line = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
			// The dotted line is stretched by the image scale only horizontally, so its thickness
			// stays at resource size.
			if (activity.getImageScale() != 1.0f) {
				dot_line = BitmapUtils.resize(dot_line, dot_line.getWidth() * activity.getImageScale(), dot_line.getHeight());
			}
			ImageView lineView = new ImageView(getActivity());
			lineView.setImageBitmap(dot_line);
			infoBox.addView(lineView);
			
			//利用方法
			LinearLayout useBox = new LinearLayout(getActivity());
			useBox.setOrientation(HORIZONTAL);
			useText = resources.getString(R.string.coupon_require_use); 
			TextView useTextView = new TextView(getActivity());
			useTextView.setText(useText);
			useTextView.setTextSize(10.0f*activity.getImageScale());
			useTextView.setTextColor(Color.parseColor("#5d5d5d"));
			useTextView.setPadding(paddingPx, paddingPx, topPaddingPx, paddingPx);
			useBox.addView(useTextView);
			TextView useText2 = new TextView(getActivity());
			useText2.setTextColor(Color.parseColor("#939393"));
			useText2.setTextSize(11.0f*activity.getImageScale());
			useText2.setText(coupon.getCoupon().getAttention());
			useBox.addView(useText2);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = padingPx2;
			params.leftMargin = innerLeftPx;
			params.bottomMargin = padingPx2;
			useBox.setLayoutParams(params);
			infoBox.addView(useBox);
			
			//境界線
			dot_line = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
			if (activity.getImageScale() != 1.0f) {
				dot_line = BitmapUtils.resize(dot_line, dot_line.getWidth() * activity.getImageScale(), dot_line.getHeight());
			}
			lineView = new ImageView(getActivity());
			lineView.setImageBitmap(dot_line);
			infoBox.addView(lineView);
			
			//期間
			LinearLayout termBox = new LinearLayout(getActivity());
			termBox.setOrientation(HORIZONTAL);
			termText = resources.getString(R.string.coupon_require_term); 
			TextView termTextView = new TextView(getActivity());
			termTextView.setTextSize(10.0f*activity.getImageScale());
			termTextView.setText(termText);
			termTextView.setTextColor(Color.parseColor("#5d5d5d"));
			termTextView.setPadding(paddingPx,paddingPx,topPaddingPx,paddingPx);
			termBox.addView(termTextView);
			TextView termText2 = new TextView(getActivity());
			termText2.setTextSize(11.0f*activity.getImageScale());
			termText2.setTextColor(Color.parseColor("#939393"));
			
			// A coupon without an end date shows the same "without limit" text that the bottom bar
			// uses.
			if(endDate == null){
				termText2.setText(resources.getString(R.string.coupon_limit_without));
			} else {
				String template1 = resources.getString(R.string.date_year);
				String template2 = resources.getString(R.string.date_month);
				String template3 = resources.getString(R.string.date_day);
				// Builds a pattern such as a leading fullwidth tilde followed by year, month and
				// day, each with its localized unit string, so only the end of the term is
				// printed.
				String pattern = "\uff5e yyyy" + template1 + "MM" + template2 + "dd" + template3;				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
				termText2.setText(simpleDateFormat.format(endDate));
			}
			
			termBox.addView(termText2);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = padingPx2;
			params.leftMargin = innerLeftPx;
			termBox.setLayoutParams(params);
			infoBox.addView(termBox);

			//文章と期間の間に余白を作る
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The outer margins of the info box also leave a gap between the description and the
			// term box.
			params.topMargin = innerLeftPx;
			params.leftMargin = params.rightMargin = rightPadPx;
			params.bottomMargin = leftPaddingPx;
			
			infoBox.setPadding(20, 20, 20, 20);
			infoBox.setLayoutParams(params);
			this.addView(infoBox);
			LinearLayout expireBox = new LinearLayout(getActivity());
			expireBox.setOrientation(HORIZONTAL);
			expireBox.setBackgroundColor(Color.BLACK);
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			// Normally the time since start, by the coupon's current time. A negative value means
			// the coupon has not started yet.
			long curdate = coupon.getCurrentTime().getTime();
			float remaindate = curdate - startDate.getTime();
			// With the used flag set, this becomes the time left until the end. The countdown
			// below then shows that static value.
			if(used){
				remaindate = endDate.getTime() - curdate;
			}
			
			limitLabel = new TextView(getActivity());
			limitLabel.setGravity(Gravity.CENTER);
			limitLabel.setTextColor(Color.WHITE);
			String hintText;
			int hintTextSize;
			// Three cases: not yet started, started with no end (hasLimit true), or started with
			// an end date. Only the last case gets a countdown next to the label.
			if(remaindate < 0){
				hintText = resources.getString(R.string.coupon_limit_before);
				hintTextSize = (int)(20.0f*activity.getImageScale());
			} else {
				if(endDate == null){
					hintText = resources.getString(R.string.coupon_limit_without);								
					hintTextSize = (int)(17.0f*activity.getImageScale());
					hasLimit = true;
				} else {
					hintText = resources.getString(R.string.coupon_limit_between);
					hintTextSize = (int)(12.0f*activity.getImageScale());
				}
			}
			limitLabel.setText(hintText);
			limitLabel.setTextSize(hintTextSize);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
			params.gravity = Gravity.CENTER;
			limitLabel.setLayoutParams(params);
			expireBox.addView(limitLabel);
			// The countdown text is only built for a started coupon that has an end date.
			// startCountdown depends on this.
			if(!(remaindate < 0) && endDate != null){
				long enddate = endDate.getTime();
				// timediff is the fetch time minus the coupon's current time, so baseTime equals
				// coupon current time plus now minus fetch time. This is the same estimate that
				// startCountdown recomputes.
				long startdate = coupon.getCurrentTime().getTime();
				ServerClock serverClock = ServerClock.getInstance(activity.getApplicationContext());
				long timediff = serverClock.getFetchTime() - startdate;
				Date now2 = new Date();
				baseTime = now2.getTime() - timediff;
				double remain = enddate - baseTime;
				// When used, the static remaining time from above replaces the live difference.
				if(used){
					remain = (long)remaindate;
				}
				// Splits milliseconds into units. For example, 90061000 ms is one day plus 3661000
				// ms, which gives day 1, hour 1, min 1 and sec 1, shown as "1" plus the day unit
				// and "01:01:01".
				int day = (int)(remain / (1000 * 60 * 60 * 24));
				int hour = (int)(remain / (1000 * 60 * 60 )) % 24;
				int min = (int)(remain / (1000 * 60 )) % 60;
				int sec = (int)(remain /1000) % 60;
				String hourStr = String.format("%1$02d", hour);
				String minStr = String.format("%1$02d", min);
				String secStr = String.format("%1$02d", sec);
				// A longer text, such as a three-digit day count, gets a smaller countdown font.
				// The limit label shrinks with it.
				if(day > 100){
					hintTextSize = (int)(21.0f*activity.getImageScale());
					textSizePx3 = (int)(12*activity.getImageScale());
					limitLabel.setTextSize(textSizePx3);
				} else if(day >= 10){
					hintTextSize = (int)(27.0f*activity.getImageScale());
					textSizePx3 = (int)(13*activity.getImageScale());
					limitLabel.setTextSize(textSizePx3);
				} else if(day >= 1){
					hintTextSize = (int)(29.0f*activity.getImageScale());
					textSizePx3 = (int)(13*activity.getImageScale());
					limitLabel.setTextSize(textSizePx3);
				} else {
					hintTextSize = (int)(29.0f*activity.getImageScale());
					textSizePx3 = (int)(14*activity.getImageScale());
					limitLabel.setTextSize(textSizePx3);
				}
				new LinearLayout(getActivity());
				String timeStr;
				// The day part, with its localized unit, is only printed when at least one full
				// day remains. Otherwise only hours, minutes and seconds are shown.
				if(day > 0){
					String date = resources.getString(R.string.date_day);
					timeStr = String.valueOf(day) + date + hourStr + ":" + minStr + ":" + secStr;
				} else {
					timeStr = hourStr + ":" + minStr + ":" + secStr;
				}
				
				countdownText = new TextView(getActivity());
				countdownText.setGravity(Gravity.CENTER);
				countdownText.setTextSize(hintTextSize);
				countdownText.setTypeface(null,Typeface.BOLD);
				countdownText.setTextColor(Color.WHITE);
				// Already past the end shows zeros, and hasLimit stays as it was.
				if(remain < 0){
					countdownText.setText("00:00:00");
				} else {
					hasLimit = true;
					countdownText.setText(timeStr);
				}
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
				params.gravity = Gravity.CENTER;
				countdownText.setLayoutParams(params);
				expireBox.addView(countdownText);
			}
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			expireBox.setPadding(10, 10, 10, 10);
			expireBox.setLayoutParams(params);
			
			this.addView(expireBox);
			return this;
		}
		/**
		 * Runs at most once per timer and only when buildView created countdownText. It recomputes
		 * baseTime from the server clock and schedules ticks every 1000 ms after a 100 ms delay.
		 */
		public void startCountdown(){
			if(timer != null) return;
			if(countdownText == null) return;

			// A non-daemon timer thread. It keeps running until stopCountdown or onDestroy cancels
			// it.
			timer = new java.util.Timer(false);
			startNanos = System.nanoTime();
			long enddate = endDate.getTime();
			long startdate = coupon.getCurrentTime().getTime();
			ServerClock serverClock = ServerClock.getInstance(activity.getApplicationContext());
			long timediff = serverClock.getFetchTime() - startdate;
			Date now2 = new Date();
			baseTime = now2.getTime() - timediff;
			timer.schedule(new CountdownTask(this, enddate), 100, 1000);
		}
		/**
		 * Cancels the running timer. It shows the used stamp only when the coupon was just used or
		 * the local clock has reached endDate; otherwise it just stops. Calling it without a timer
		 * does nothing.
		 */
		public void stopCountdown(boolean isUsed){
			if(timer == null) return;

			timer.cancel();
			timer = null;

			Date now2 = new Date();
			// Milliseconds from the local clock to the end date. For example, 5000 left and not
			// used means the method returns without a stamp.
			int timediff = (int)Math.ceil(endDate.getTime() - now2.getTime());
			if(timediff > 0 && !isUsed){
				return;
			}
			
			hasLimit = false;
			showUsedStamp();
		}
		/**
		 * Adds the used mark image on top of the card inside the scroll view's frame and animates
		 * it. When the animation ends, it reports "coupon_stamp_end".
		 */
		private void showUsedStamp(){
			FrameLayout parentLayout = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.coupon_detail_frame);
			Bitmap stamp = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_used_mark);
			activity.getDisplayWidth();
			stamp.getWidth();
			if(activity.getImageScale() != 1.0f){
				stamp = BitmapUtils.resize(stamp, stamp.getWidth() * activity.getImageScale(), stamp.getHeight() * activity.getImageScale());
			}
			float ratio = activity.getDensity()*activity.getImageScale();
			ImageView stampImg = new ImageView(getActivity());
			stampImg.setImageBitmap(stamp);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			//レイアウトの都合で微調整
			params.leftMargin = (int)(infoBox.getWidth()*0.73);
			// The position is relative to the info box: about 73 percent of its width from the
			// left, and 50 dp below its top. This needs the box to have been laid out already.
			params.topMargin = (int)(infoBox.getTop()+50.0f*ratio);
			stampImg.setLayoutParams(params);
			parentLayout.addView(stampImg);
			
			// Animation loaded from the stamp_add_anim resource.
			Animation stampAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
			stampAnimation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					notifyEvent(screenName,"coupon_stamp_end");
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationStart(Animation arg0) {}
			});
			stampImg.startAnimation(stampAnimation);
		}
		/**
		 * Timer task carrying the end time in milliseconds. Each run only posts a tick, because
		 * the text views must be changed on the handler's thread, not on the timer thread.
		 */
		class CountdownTask extends TimerTask{
			final CouponInfoView infoView;
			final long targetTime;
			
			CountdownTask(CouponInfoView countdownView, long targetTime){
				super();
				this.infoView = countdownView;
				this.targetTime = targetTime;
			}
			@Override
			public void run() {				
				handler.post(new CountdownTick(this));
			}
			/**
			 * One countdown step, run through the shared handler. It reads the fragment's baseTime
			 * and then advances it.
			 */
			class CountdownTick implements Runnable{
				final CountdownTask task;
				CountdownTick(CountdownTask countdownTask){
					this.task = countdownTask;
				}
				@Override
				public void run() {
					String text;

					// The current value is used first and then advanced by exactly one period, so
					// the display steps by whole seconds even if a timer run is late.
					long currentTime = baseTime;
					double remainTime = this.task.targetTime - currentTime;
					baseTime += 1000;
					
					int day = (int)(remainTime / (1000 * 60 * 60 * 24));
					int hour = (int)(remainTime / (1000 * 60 * 60)) % 24;
					int min = (int)(remainTime / (1000 * 60)) % 60;
					int sec = (int)(remainTime / 1000) % 60;
					
					String hourStr = String.format("%1$02d", hour);
					String minStr = String.format("%1$02d", min);
					String secStr = String.format("%1$02d", sec);
					String timeStr;
					
					if(day > 0){
						String dayTxt = resources.getString(R.string.date_day);
						timeStr = hourStr+":"+minStr+":"+secStr;
						text = String.valueOf(day)+ dayTxt + timeStr;
						
					} else {
						text = hourStr + ":" + minStr + ":" + secStr;
					}
					// Same unit split and format as in buildView. With 59000 ms left it shows
					// "00:00:59".
					infoView.countdownText.setText(text);
					
					// Once no time is left, the countdown stops. stopCountdown then checks the
					// local clock against endDate before stamping.
					int timediff = (int)Math.ceil(remainTime);
					
					if(timediff <= 0){
						infoView.stopCountdown(false);
					}

				}
			}
		}
		/**
		 * The key "maintenance" is only reported as an action. For other keys a null bitmap is
		 * ignored; otherwise the image is scaled to the card's inner width, its corners are
		 * rounded, and the hidden frame is shown at the image's size.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, String key) {
			if(key.equals("maintenance")){
				analytics.onAction(screenName, "maintenance", null);
				return;
			}
			Bitmap infoImage = bitmap;
			if(infoImage == null) return;
			float ratio = activity.getDensity()*activity.getImageScale();
			// The target width is the display width minus the outer margins. For example, 1080 px
			// wide, image scale 1 and density 3 give 1080 − 32 − 96 = 952, so a 476 px image gets
			// scale 2.
			float scale = (activity.getDisplayWidth() - activity.getImageScale()*32.0f - 32.0f*ratio) / infoImage.getWidth();
			if(scale !=0){
				infoImage = BitmapUtils.resize(infoImage, infoImage.getWidth() * scale, infoImage.getHeight() * scale);
			}
			try {
				if (stampIcon != null) {
					if (infoImage != null && !infoImage.isRecycled()) {
						stampIcon.setImageBitmap(null);
						// Rounds the corners by 6 px in each direction. The frame is then sized
						// exactly to the rounded bitmap.
						Bitmap _roundedBitmap = BitmapUtils.roundCorners(infoImage, 6, 6);
						stampIcon.setImageBitmap(_roundedBitmap);
						LinearLayout.LayoutParams stampParams = new LinearLayout.LayoutParams(_roundedBitmap.getWidth(), _roundedBitmap.getHeight());
						stampParams.topMargin = (int)(30.0f * ratio);
						stampParams.leftMargin = stampParams.rightMargin = (int)(16.0f * ratio);
						stampIcon.setLayoutParams(stampParams);
						stampIcon.setPadding(0, 0, 0, 0);
						stampIcon.setBackgroundResource(R.drawable.frame_border_no_shadow);
						stampIcon.setVisibility(VISIBLE);
					}
				}
			}catch(RuntimeException e){
				// Any runtime failure while placing the image leaves the frame without a bitmap.
				stampIcon.setImageBitmap(null);
			}
		}
	}
	
	
	
	
	
	/**
	 * On success, a running countdown is stopped as used, which stamps the card; without a timer,
	 * the stamp is shown directly. On failure, the COUPON_USE action is sent again up to five
	 * times, and the next failure shows an error dialog and resets the counter.
	 */
	public void onUseResult(boolean success) {
		if(success){
			if(timer != null){
				infoView.stopCountdown(true);

			} else {
				infoView.showUsedStamp();
			}
		} else {
			if(retryCount < 5){
				retryCount++;
				Bundle analyticsParam = new Bundle();
				analyticsParam.putInt("COUPON_ID", couponId);
				analytics.onAction(screenName, "COUPON_USE", analyticsParam);
			} else {
				String title = resources.getString(R.string.dialog_error_title);
				String message = resources.getString(R.string.dialog_coupon_use_error);
				retryCount = 0;
				showErrorDialog(title, message);
			}
		}
	}
	/**
	 * Reports a move to the scratch page together with the coupon's id.
	 */
	public void openScratchPage(){
		Bundle analyticsParam = new Bundle();
		analyticsParam.putInt("COUPON_ID", coupon.getId());
		analytics.onMove(screenName, "move_scratch", analyticsParam);
	}
	/**
	 * One-button dialog that only closes and cannot be dismissed by tapping outside it.
	 */
	public void showErrorDialog(String title, String message){
		String okBtn = resources.getString(R.string.dialog_button_close);
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) { }
				})
				.show()
				.setCancelable(false);
	}
	/**
	 * YouTube links open through an ACTION_VIEW intent. Every other link is reported as a web move
	 * with the URL and access flag "1".
	 */
	@Override
	public void onLinkClicked(TextView textView, Uri uri) {
		String uriStr = uri.toString();
		if(uriStr.contains("www.youtube")){
			Intent movieIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
			startActivity(movieIntent);
		} else {
			Bundle analyticsParam = new Bundle();
			analyticsParam.putString("MOVE_URL", uri.toString());
			analyticsParam.putString("ACCESS", "1");
			analytics.onMove(screenName, "move_web", analyticsParam);
		}
	}
	/**
	 * Estimates the current time as the coupon's current time plus the time passed since the clock
	 * fetch. Once that is after the start date, or the used flag is set, the user gets a yes/no
	 * confirmation; otherwise a notice that the coupon is not valid yet.
	 */
	private View.OnClickListener useClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			ServerClock s = ServerClock.getInstance(activity.getApplicationContext());
			// Local milliseconds passed since the server clock fetch. This is added to the
			// coupon's current time below.
			long tmpdate = Calendar.getInstance().getTimeInMillis() - s.getFetchTime();
			long time1 = startDate.getTime();
			long time2 = tmpdate;
				
			AlertDialog.Builder dialogBuilder;
			// For example, if the coupon's current time is 1000 ms before the start and 1500 ms
			// have passed since the fetch, the sum is 500 ms after the start, so the confirmation
			// is shown.
			if((coupon.getCurrentTime().getTime()+time2) > time1 || used) {
				String title = resources.getString(R.string.dialog_confirm_title);
				String message = resources.getString(R.string.dialog_coupon_use);
				String yesBtn = resources.getString(R.string.dialog_button_yes);
				String noBtn = resources.getString(R.string.dialog_button_no);
				dialogBuilder = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							//Google Analytics送信
							activity.sendGaEvent(getActivity().getString(R.string.ga_coupon_detail), getActivity().getString(R.string.ga_coupon_use_act), getActivity().getString(R.string.ga_coupon_use));
							Bundle analyticsParam = new Bundle();
							analyticsParam.putInt("COUPON_ID", couponId);
							// Sends the same COUPON_USE action that onUseResult repeats on
							// failure. The result comes back through onUseResult.
							analytics.onAction(screenName, "COUPON_USE", analyticsParam);
						}
					})
					.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) { }
					});
			} else {
				String title = resources.getString(R.string.dialog_confirm_title);
				String message = resources.getString(R.string.dialog_coupon_invalid);
				String okBtn = resources.getString(R.string.dialog_button_close);
				
				dialogBuilder = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) { }
					});
			}

			// Both dialogs are made non-cancelable after showing, so only their buttons close
			// them.
			dialogBuilder.show().setCancelable(false);
		}
	};
	/**
	 * Finds the coupon in the store by the argument id and sets the validity window. It returns
	 * early, leaving coupon null, when no issue matches, which run() handles by only hiding the
	 * loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName = "CouponDetailFragment";
		// Fields are set on every creation, including one from saved state.
		if(savedInstanceState == null || activity == null){
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			//ローディング表示
			activity.showLoading(true);
			Bundle option = this.getArguments();
			couponId = option.getInt("COUPON_ID");
			
			// Checked before the lookup, so the unread update is reported with the full argument
			// bundle even for an id that does not match an issue.
			if(RootActivityImpl.couponReadManager.isUnread(couponId)){
				analytics.onAction(screenName, "update_unread_coupon", option);
			}
			
			// The id -1 skips the search, so coupon stays null.
			if(couponId != -1){
				for(CouponData.CouponIssue coupon : RootActivityImpl.couponStore.getIssues()){
					if(coupon.getId() == couponId){
						this.coupon = coupon;
						break;
					}
				}
			}
			if(coupon == null) return;
			// Birthday, stamp, install and introduce coupons take their window from the issue's
			// base and expiry dates. The other categories take it from the coupon definition.
			if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_BIRTH || coupon.getCoupon().getCategory() == CouponCategory.COUPON_STAMP ||
					coupon.getCoupon().getCategory() == CouponCategory.COUPON_INSTALL || coupon.getCoupon().getCategory() == CouponCategory.COUPON_INTRODUCE){
				startDate = coupon.getBaseDate();
				endDate = coupon.getExpiryDate();
				// Different dates keep the expiry as the end. Equal dates clear endDate, so the
				// coupon is shown as having no limit.
				if(startDate.compareTo(endDate) != 0) return;
				else endDate = null;
			} else {
				startDate = coupon.getCoupon().getExpirationStart();
				endDate = coupon.getCoupon().getExpirationEnd();
			}

		}
	}
	/**
	 * Inflates the layout and prepares the description view and link handler. Then it starts the
	 * background thread that builds the content, so the screen returns while the loading indicator
	 * is still shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view tree and the background build are created without saved state or when no view exists yet.
		if(savedInstanceState == null || rootView == null){
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);
			rootView.setBackgroundResource(R.drawable.base_wood_bg);
			descriptionView = new TextView(getActivity());
			// Only web URLs are turned into links. Together with the shared movement method, they
			// are handed to onLinkClicked.
			descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
			descriptionView.setLinksClickable(true);
			linkHandler = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
			linkHandler.setOnLinkClickListener(this);
			// Runs this fragment's run(), which waits and then builds the content on the main
			// looper.
			Thread thread = new Thread(this);
			thread.start();
		}
		return rootView;
	}
	/**
	 * Stops the countdown timer so that no more ticks are posted for removed views.
	 */
	@Override
	public void onDestroy(){

		// タイマーの破棄
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		// Clearing rootView also makes a still-pending build runnable in run() return without
		// building.
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}
	/**
	 * Resets the used flag, sets toolbar buttons and the tab indicator, and shows the call dialog
	 * again if a call was waiting, for example after the permission prompt returned.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		if(activity != null){
			activity.resumeContent();
			// 使用済みフラグを戻す
			used = false;

			//ツールバーを更新する
			if(activity.toolbarController != null) {
				activity.toolbarController.updateLeftButton(1);
				activity.toolbarController.bindLeftClick(1);
				activity.toolbarController.updateRightButton(2);
				activity.toolbarController.bindRightClick(2);
			}
			if(activity.progressIndicator != null){
				activity.progressIndicator.selectTab(1);
				activity.setIndicatorVisible(true);
			}

			// callPending stays true after a permission request, so the confirmation comes back
			// once the user returns from the prompt.
			if(callPending){

				// 電話をかける(確認ダイアログを出す)
				showCallDialog();
			}
		}
	}
	/**
	 * Allows one new permission request each time the fragment starts.
	 */
	@Override
	public void onStart(){
		super.onStart();
		this.permissionRequested = false;
	}
	/**
	 * Scratch seal drawn from a mutable bitmap. Finger strokes erase it to transparent, revealing
	 * the hit image placed under it in the same frame.
	 */
	public class ScratchView extends View implements View.OnTouchListener{
		private Path currentPath = new Path();
		ArrayList<Path> paths = new ArrayList<Path>();
		private Canvas scratchCanvas;
		private Bitmap scratchBitmap = null;
		public ScratchView(Context context) {
			super(context);
			// This first bitmap is not mutable. onSizeChanged replaces it with a mutable copy
			// before any stroke is drawn.
			scratchBitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal);

			if (activity.getImageScale() != 1.0f) {
				scratchBitmap = BitmapUtils.resize(scratchBitmap, scratchBitmap.getWidth() * activity.getImageScale(), scratchBitmap.getHeight() * activity.getImageScale());
			}
			this.setOnTouchListener(this);
		}
		/**
		 * Draws the path with a 60 px round stroke in fully transparent color and SRC mode. This
		 * writes transparent pixels into the bitmap instead of blending, which makes it an eraser.
		 */
		private void drawStroke(Canvas canvas, Path path)
		{
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				paint.setColor(Color.argb(0, 0, 0, 0));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeWidth(60.0f);
				canvas.drawPath(path, paint);
		}
		/**
		 * Draws the seal bitmap, including all erased parts, at the view's origin. Failures are
		 * only printed.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try{
				canvas.drawBitmap(scratchBitmap, 0, 0, null);

				super.onDraw(canvas);
			} catch(Exception e){
				e.printStackTrace();

			}
		}
		/**
		 * Decodes the seal again as mutable, scales it the same way, and wraps it in the canvas
		 * used for strokes. A Canvas needs a mutable bitmap, so strokes cannot be drawn onto the
		 * first one.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				scratchBitmap = null;
				scratchBitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal, options);
				if (activity.getImageScale() != 1.0f) {
					scratchBitmap = BitmapUtils.resize(scratchBitmap, scratchBitmap.getWidth() * activity.getImageScale(), scratchBitmap.getHeight() * activity.getImageScale());
				}
				scratchCanvas = null;
				scratchCanvas = new Canvas(scratchBitmap);
			} catch (Exception e) {
				e.printStackTrace();

			}

			super.onSizeChanged(w, h, oldw, oldh);
		}
		/**
		 * Keeps one current path per gesture and redraws it on every move. Returning true on
		 * ACTION_DOWN is what keeps the move and up events of that gesture coming to this view.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch that starts on an already erased pixel reports "scratch_clear" with the
				// coupon id and leaves the event unhandled.
				int pix = scratchBitmap.getPixel((int)x, (int)y);
				if(pix == Color.TRANSPARENT){
					Bundle analyticsParam = new Bundle();
					analyticsParam.putInt("COUPON_ID", coupon.getId());
					analytics.onAction(screenName, "scratch_clear", analyticsParam);
					return false;
				}
				currentPath.reset();
				currentPath.moveTo(x, y);
				drawStroke(scratchCanvas, currentPath);
				invalidate();
				// Later moves extend the same path from this point. Redrawing the whole path again
				// only erases more of the same area.
				return true;
			case MotionEvent.ACTION_MOVE:
				currentPath.lineTo(x, y);
				drawStroke(scratchCanvas, currentPath);
				invalidate();
				break;
			// The final point is added and drawn. The computed bounds, widened by 30 px on each
			// side, are not used after this.
			case MotionEvent.ACTION_UP:
				currentPath.lineTo(x, y);
				drawStroke(scratchCanvas, currentPath);
				RectF rectf = new RectF();
				currentPath.computeBounds(rectf, true);
				rectf.left -= 30;
				rectf.right += 30;
				rectf.top -= 30;
				rectf.bottom += 30;
				invalidate();
				break;
			default:
				break;
			}

			return false;
		}
	}
	/**
	 * Builds the detail card inside the scroll view's frame: a tiled top strip, the
	 * CouponInfoView, a tiled bottom strip, then either one use button or use and reserve buttons.
	 * It starts the countdown last, after buildView has created the countdown text.
	 */
	private void buildDetailView(){
		float ratio = activity.getDensity()*activity.getImageScale();
		float padding = 0;
		float topPaddingPx2 = 30.0f * ratio;
		ScrollView parentView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		FrameLayout subView = (FrameLayout)parentView.findViewById(R.id.coupon_detail_frame);
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);

		Bitmap sideBmp = null;
		//クーポンの色によって変更
		if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_NORMAL) {
			// Each category has its own top strip image. It matches the icon and color choice in
			// buildView.
			sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_upper_normal);
		} else if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_BIRTH){
			sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_upper_present);
		}else if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_PROMOTION){
			sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_upper_scratch);
		} else if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_STAMP) {
			sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_upper_complete);
		} else if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_INSTALL) {
			sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_upper_install);
		} else if (coupon.getCoupon().getCategory() == CouponCategory.COUPON_INTRODUCE) {
			sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_box_pat_upper_orange);
		}
		if(activity.getImageScale() != 1.0f){
			sideBmp = BitmapUtils.resize(sideBmp, sideBmp.getWidth() * activity.getImageScale(), sideBmp.getHeight() * activity.getImageScale());
		}
		// Card width is the display width minus 16 px on each side scaled by the image scale. For
		// example, 1080 px at scale 1 gives 1048 px.
		int w = (int)(activity.getDisplayWidth() - activity.getImageScale() * 32.0f);
		
		// The strip bitmap repeats horizontally to fill the card width. mutate() keeps the tile
		// setting on this drawable only.
		BitmapDrawable drawable = new BitmapDrawable(resources,sideBmp);
		drawable.mutate();
		drawable.setTileModeX(Shader.TileMode.REPEAT);

		ImageView upper = new ImageView(getActivity());

		int sdk = Build.VERSION.SDK_INT;
		// setBackground exists from API level 16 on. Older levels use the deprecated
		// setBackgroundDrawable.
		if (Integer.valueOf(sdk).intValue() < 16) {
			upper.setBackgroundDrawable(drawable);
		}else{
			upper.setBackground(drawable);
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(30.0f * ratio);
		params.leftMargin = (int)(16.0f * activity.getImageScale() + sideBmp.getWidth()*padding);
		upper.setLayoutParams(params);

		view.addView(upper);
		//クーポン情報本体
		infoView = new CouponInfoView(getActivity());
		// buildView fills the info card and returns it, so it is added right after the top strip.
		view.addView(infoView.buildView());
		
		sideBmp = null;
		LinearLayout lower_frame = new LinearLayout(getActivity());
		lower_frame.setOrientation(LinearLayout.HORIZONTAL);
		sideBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_bottom);
		if(activity.getImageScale() != 1.0f){
			sideBmp = BitmapUtils.resize(sideBmp, sideBmp.getWidth() * activity.getImageScale(), sideBmp.getHeight() * activity.getImageScale());
		}
		drawable = new BitmapDrawable(resources,sideBmp);
		drawable.mutate();
		drawable.setTileModeX(Shader.TileMode.REPEAT);
		upper = new ImageView(getActivity());
		
		sdk = Build.VERSION.SDK_INT;
		if (Integer.valueOf(sdk).intValue() < 16) {
			upper.setBackgroundDrawable(drawable);
		}else{
			upper.setBackground(drawable);
		}
		
		upper.setLayoutParams(new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT));
		lower_frame.addView(upper);
		view.addView(lower_frame);
		params = new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT);
		// The card's top margin is the strip offset plus 80 percent of the bottom strip bitmap's
		// height.
		params.topMargin = (int)(topPaddingPx2 + sideBmp.getHeight() * 0.8);
		params.leftMargin = (int)(16.0f * activity.getImageScale());
		view.setLayoutParams(params);
		Bitmap button = null;
		// Without the reserve feature, one large use button is centered. Otherwise use and reserve
		// buttons sit side by side.
		if(!RootActivityImpl.appSettings.isReserveEnabled()){
			button = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_use_large);
			if(activity.getImageScale() != 1.0f){
				button = BitmapUtils.resize(button, button.getWidth() * activity.getImageScale(), button.getHeight() * activity.getImageScale());
			}
			ImageButton btn = new ImageButton(getActivity());
			btn.setOnClickListener(useClickListener);
			sdk = Build.VERSION.SDK_INT;
			if (Integer.valueOf(sdk).intValue() < 16) {
				btn.setBackgroundDrawable(null);
			}else{
				btn.setBackground(null);
			}
			btn.setImageBitmap(button);
			btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparam.gravity = Gravity.CENTER_HORIZONTAL;
			lparam.topMargin = (int)(20*ratio);
			lparam.bottomMargin = (int)(100*ratio);
			btn.setLayoutParams(lparam);
			view.addView(btn);
			
		} else {
			// Each button is 40 percent of the display width, with height 0.359 times that. For
			// example, 1080 px gives 432 by 155 px.
			int btnW2 = (int)(activity.getDisplayWidth() * 0.4);
			int btnH2 = (int)(btnW2 * 0.359);
			LinearLayout btns = new LinearLayout(getActivity());
			lower_frame.setOrientation(LinearLayout.HORIZONTAL);
			lower_frame.setPadding(0, 0, 0, 0);
			button = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_use);
			float btnRatio = activity.getImageScale();
			Bitmap btnBmp = BitmapUtils.resize(button, btnW2, btnH2);
			ImageButton btn = new ImageButton(getActivity());
			btn.setOnClickListener(useClickListener);
			sdk = Build.VERSION.SDK_INT;
			if (Integer.valueOf(sdk).intValue() < 16) {
				btn.setBackgroundDrawable(null);
			}else{
				btn.setBackground(null);
			}
			btn.setImageBitmap(btnBmp);
			btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btnParams.rightMargin = -(int)(10f * btnRatio);
			btnParams.leftMargin = (int)(20f * ratio);
			btn.setRight(-10);
			btn.setLayoutParams(btnParams);
			btns.addView(btn);
			
			button = null;
			button = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_reserve);
			btnRatio = activity.getImageScale();
			int btnW = (int)(activity.getDisplayWidth() * 0.4);
			int btnH = (int)(btnW * 0.359);
			btnBmp = BitmapUtils.resize(button, btnW, btnH);
			btn = new ImageButton(getActivity());
			// Reserve action: a configured URL is reported as a web move. Otherwise a configured
			// phone number gets a non-cancelable call confirmation that shows the number.
			// Otherwise a notice says reservation is not registered.
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					
					if(RootActivityImpl.appSettings.getReserveUrl() != null && !RootActivityImpl.appSettings.getReserveUrl().equals("")){
						Bundle analyticsParam = new Bundle();
						analyticsParam.putString("MOVE_URL",RootActivityImpl.appSettings.getReserveUrl());
						analyticsParam.putString("ACCESS", "1");
						analytics.onMove(screenName, "move_web", analyticsParam);
					} else if(RootActivityImpl.appSettings.getReserveTel() != null && !RootActivityImpl.appSettings.getReserveTel().equals("")){
						String title = resources.getString(R.string.dialog_confirm_title);
						String message = resources.getString(R.string.dialog_call_confirm);
						String yesBtn = resources.getString(R.string.dialog_button_yes);
						String noBtn = resources.getString(R.string.dialog_button_no);
						AlertDialog.Builder callDialogBuilder = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message + RootActivityImpl.appSettings.getReserveTel())
								.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
											// Confirming the call reports "CALLING" with the
											// number and clears callPending, so onResume will not
											// show the dialog again.
											analytics.onAction(screenName, "CALLING", RootActivityImpl.appSettings.getReserveTel());
											callPending = false;
									}
								})
								.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										callPending = false;
									}
								});
						// Kept in the field so showCallDialog can show it now, or again from
						// onResume after the permission prompt.
						callDialog = callDialogBuilder.create();
						// ダイアログ以外をタップしても消えないようにする
						callDialog.setCancelable(false);
						showCallDialog();
					} else {
						String title = resources.getString(R.string.dialog_confirm_title);
						String message = resources.getString(R.string.dialog_reserve_unregister);
						String okBtn = resources.getString(R.string.dialog_button_close);
						AlertDialog.Builder callDialogBuilder = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										analytics.onAction(screenName, "CALLING", null);
										callPending = false;
									}
								});
						callDialog = callDialogBuilder.create();
						// ダイアログ以外をタップしても消えないようにする
						callDialog.setCancelable(false);
						showCallDialog();
					}
				}
			});
			sdk = Build.VERSION.SDK_INT;
			if (Integer.valueOf(sdk).intValue() < 16) {
				btn.setBackgroundDrawable(null);
			}else{
				btn.setBackground(null);
			}
			btn.setImageBitmap(btnBmp);
			btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btnParams.gravity = Gravity.LEFT;
			btn.setLayoutParams(btnParams);
			btns.addView(btn);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.topMargin = (int)(20*ratio);
			params1.bottomMargin = (int)(100*ratio);
			btns.setLayoutParams(params1);
			view.addView(btns);
		}
		subView.addView(view);
		
		// Does nothing unless buildView created the countdown text.
		infoView.startCountdown();
	}
	/**
	 * Marks a call as waiting, then shows the stored call dialog. On Android 6 and later without
	 * the phone permission, it asks for it at most once per start (or when a rationale is due) and
	 * returns, leaving the dialog for onResume.
	 */
	private void showCallDialog(){
		callPending = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			String[] permissions = {Manifest.permission.CALL_PHONE};
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
				// 説明が必要な場合か、まだ要求していない場合のみ許可を求める
				if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || !permissionRequested) {
					// Request code 1001 identifies this request in the permission result.
					permissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), permissions, 1001);
				}
				// Returns even when no request was made, so the dialog only appears once the
				// permission is granted.
				return;
			}
		}
		callDialog.show();
	}
	/**
	 * Replaces the wood background with a solid color and stacks the hit image and the scratch
	 * seal in the same frame. The seal's bitmap size sets the scratch view's size. Any failure is
	 * only printed.
	 */
	private void buildScratchView(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			rootView.setBackgroundDrawable(null);
		} else {
			rootView.setBackground(null);
		}
		rootView.setBackgroundColor(Color.parseColor("#C61511"));
		float ratio = activity.getDensity()*activity.getImageScale();
		ScrollView parentView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		FrameLayout targetLayout = (FrameLayout)parentView.findViewById(R.id.coupon_detail_frame);
		try{
			Bitmap hitScratch = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_hit);
			if(activity.getImageScale() != 1.0f) {
				hitScratch = BitmapUtils.resize(hitScratch, hitScratch.getWidth() * activity.getImageScale(), hitScratch.getHeight() * activity.getImageScale());
			}
			ImageView hitView = new ImageView(getActivity());
			hitView.setImageBitmap(hitScratch);
			FrameLayout.LayoutParams hitParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			hitParams.gravity = Gravity.CENTER_HORIZONTAL;
			hitParams.topMargin = (int)(120.0f*ratio);
			hitView.setLayoutParams(hitParams);
			// Added first, so it lies under the scratch view added next and shows through erased
			// parts.
			targetLayout.addView(hitView);
			Bitmap promoSealBmp = BitmapFactory.decodeResource(resources,R.drawable.coupon_detail_scratch_seal);
			if(activity.getImageScale() != 1.0f) {
				promoSealBmp = BitmapUtils.resize(promoSealBmp, promoSealBmp.getWidth() * activity.getImageScale(), promoSealBmp.getHeight() * activity.getImageScale());
			}
			ScratchView scratchView = new ScratchView(getActivity());
			// The scratch view is sized to the scaled seal bitmap, so its touch coordinates fall
			// inside the bitmap that onSizeChanged creates.
			FrameLayout.LayoutParams scratchParams1 = new FrameLayout.LayoutParams(promoSealBmp.getWidth(), promoSealBmp.getHeight());
			scratchParams1.gravity = Gravity.CENTER_HORIZONTAL;
			scratchParams1.topMargin = (int)(105.0f*ratio);
			scratchView.setLayoutParams(scratchParams1);
			targetLayout.addView(scratchView);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * This runs on the thread started in onCreateView. It waits 400 ms, then builds on the main
	 * looper. Promotion coupons not yet scratched get the scratch view and all others get the detail
	 * view.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(400);
			// The build needs the main looper because it creates and attaches views. The rootView
			// check covers a fragment destroyed during the wait.
			Handler viewHandler = new Handler(Looper.getMainLooper());
			viewHandler.post(new Runnable(){
				public void run() {
					if(rootView == null) return;
					// onCreate returns early and leaves coupon null when no issue matches the id.
					// Then only the loading is hidden.
					if(coupon == null){
						activity.showLoading(false);
						return;
					}
					if(coupon.getCoupon().getCategory() == CouponCategory.COUPON_PROMOTION && !coupon.isScratched())
						buildScratchView();
				   else
				    	buildDetailView();
					activity.showLoading(false);
					activity.sendGaScreen(getActivity().getString(R.string.ga_coupon_detail));
				}
			});
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
