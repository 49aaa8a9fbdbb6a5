/*
 * Shows a month calendar of 42 day cells with star and circle markers on days that have
 * reservations or timeline entries, plus a panel with the next reservation from today on. It also
 * has a reserve button that sends the selected day, and moveToTimeline does the same for the
 * timeline. onCreateView inflates the layout once and starts run, which waits 400 ms and then, on
 * the main thread, builds every view in createViews before refreshDays and markEntryIcons fill
 * them, so those methods need createViews first. The calendar field holds the shown month and is
 * shared by all drawing code. Tapping a cell calls selectDay, which stores the cell and the
 * matching reservation and timeline IDs that are sent on later. Reservation and timeline lists are
 * read from static fields of RootActivityImpl.
 */
package app.news;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.base.BaseFragment;
import app.config.ReservationData;
import app.config.TimelineResponse;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import app.util.BitmapUtils;

/**
 * Runnable only for the delayed first build in run; the thread started from onCreateView does
 * nothing else.
 */
public class HistoryFragment extends BaseFragment implements Runnable  {

	RelativeLayout root;
	RootActivityImpl activity;
	Resources resources;

	// 描画UI
	ImageView calendarBackground;
	ImageView todayMarker;
	ImageView selectionMarker;
	TextView dateText;
	TextView timeRangeText;
	TextView dashText;
	ImageView reserveLabel;
	/**
	 * Density times app scale, the same factor createViews calls f; markEntryIcons and addMarker
	 * use it for the grid's top offset.
	 */
	float scale;
	TextView monthTitle;
	/**
	 * The 42 grid cells, Sunday first, indexed as row * 7 + column; nulled by onDestroy and
	 * recreated by run if needed.
	 */
	ArrayList<TextView> dayCells = new ArrayList<>();

	// 状態
	Calendar calendar = Calendar.getInstance();
	/**
	 * -1 in both means no cell is selected; set by selectDay, and reset by the touch handler and
	 * the month arrows.
	 */
	int selectedColumn = -1;
	int selectedRow = -1;
	int fallbackColumn = -1;
	int fallbackRow = -1;
	/**
	 * Cell of today's date in the shown month, or -1 when the shown month doesn't contain today;
	 * refreshDays sets it.
	 */
	int todayColumn = -1;
	int todayRow = -1;
	String js1 = "";

    /**
     * 予約詳細に遷移するために利用する予約ID
     */
    int reserveId = -1;

    /**
     * タイムラインに遷移するために利用するタイムラインID
     */
    int timelineId = -1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName = "HistoryFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// Same density-times-scale factor used for every pixel offset below. Loading is turned on
		// here and only turned off once run has built the views.
		scale = activity.getDensity() * activity.getScale();

		//ローディング画面_ON
		activity.setLoading(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A kept fragment returns its existing view tree, which must first be detached from its
		// old parent because Android refuses to add a view that already has one. The selection
		// marker is hidden, and days, markers and the upcoming panel are redrawn from current
		// data.
		if(root != null){
			ViewGroup parent = (ViewGroup) root.getParent();
			if(parent != null) {
				parent.removeView(root);
			}
			if(selectionMarker != null) {
				selectionMarker.setVisibility(View.INVISIBLE);
			}
			refreshDays();
			markEntryIcons();
			showUpcomingEntry();
			return root;
		}
		// Views are inflated and built when there is no root yet.
		if (root == null) {
	        // Inflated with no parent; view construction is left to run, which posts it back to
	        // the main thread after a short wait, so this method returns right away.
	        root = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_history, null);
			root.setBackgroundColor(Color.WHITE);
			new Thread(this).start();
		}
		return root;
	}

	@Override
	public void onStart() { super.onStart(); }

	@Override
	public void onResume() { super.onResume();
		// Reapplied on every resume: dialogs closed, side menu hidden and the toolbar button
		// states set for this screen.
		if(activity != null){
			//ダイアログクローズ
			activity.hideDialogs();
			//ナビゲーションバーの状態を更新する
			activity.navigationMode = 3;
			if(activity.toolbar != null) {
				activity.toolbar.setLeftButtonState(0);
				activity.toolbar.setLeftButtonMode(0);
				activity.toolbar.setRightButtonState(1);
				activity.toolbar.setRightButtonMode(1);
			}
			if(activity.sideMenu != null) {
				activity.sideMenu.hide();
				activity.setBusy(true);
			}
		}
	}

	@Override
	public void onPause() { super.onPause(); }

	@Override
	public void onDestroy() {
		// Releasing the cells and root makes run's posted block return early if it fires after
		// destruction, and makes the next onCreateView build from scratch.
		if (dayCells != null) {
			dayCells.clear();
			dayCells = null;
		}
		if(root != null) {
			root.removeAllViews();
		    root = null;
		}
		super.onDestroy();
	}

	/**
	 * Adds views to the frame in a fixed order that is also the drawing order: background, title,
	 * arrows, today marker, selection marker, day cells, buttons and info panel, so the day
	 * numbers are drawn above both markers.
	 */
	private void createViews(){
		FrameLayout frame = root.findViewById(R.id.scrollView1).findViewById(R.id.history_frame);
		float f = activity.getDensity() * activity.getScale();

		// カレンダー背景
		Bitmap backBm = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_bg);
		// Each drawable is scaled by the app scale when that is not 1; the background's resulting
		// size also becomes its layout size.
		if (activity.getScale() != 1) backBm = BitmapUtils.scaleBitmap(backBm,
				backBm.getWidth() * activity.getScale(),
				backBm.getHeight() * activity.getScale());

		calendarBackground = new ImageView(getActivity());
		calendarBackground.setImageBitmap(backBm);
		LayoutParams layout = new LayoutParams(backBm.getWidth(),backBm.getHeight());
		calendarBackground.setLayoutParams(layout);
		frame.addView(calendarBackground);

		// 年月テキスト
		monthTitle = new TextView(getActivity());
		monthTitle.setTextSize(20 * activity.getScale());
		monthTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		monthTitle.setTextColor(Color.rgb(114, 105, 58));
		LayoutParams layout3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout3.gravity = Gravity.TOP;
		layout3.topMargin = (int)(18 * f);
		monthTitle.setLayoutParams(layout3);
		frame.addView(monthTitle);

		// 左右ボタン
		Bitmap leftImg = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_arrow_left);
		if (activity.getScale() != 1) leftImg = BitmapUtils.scaleBitmap(leftImg,
				leftImg.getWidth() * activity.getScale(), leftImg.getHeight() * activity.getScale());
		ImageButton leftBtn = new ImageButton(getActivity());
		leftBtn.setImageBitmap(leftImg);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			leftBtn.setBackgroundDrawable(null);
		} else {
			leftBtn.setBackground(null);
		}
		LayoutParams layout4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout4.gravity = Gravity.TOP;
		layout4.topMargin = (int)(10 * f);

		leftBtn.setLayoutParams(layout4);
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previousMonth();
			}
		});
		frame.addView(leftBtn);

		Bitmap rightImg = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_arrow_right);
		if (activity.getScale() != 1) rightImg = BitmapUtils.scaleBitmap(rightImg,
				rightImg.getWidth() * activity.getScale(), rightImg.getHeight() * activity.getScale());

		ImageButton rightBtn = new ImageButton(getActivity());
		rightBtn.setImageBitmap(rightImg);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			rightBtn.setBackgroundDrawable(null);
		} else {
			rightBtn.setBackground(null);
		}
		LayoutParams layout5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout5.gravity = Gravity.TOP;
		layout5.topMargin = (int)(10 * f);
		// The right arrow is pushed 565 scaled pixels from the left; the left arrow keeps margin
		// 0.
		layout5.leftMargin = (int)(565 * f);
		rightBtn.setLayoutParams(layout5);
		rightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextMonth();
			}
		});
		frame.addView(rightBtn);

		// 今日マーカー
		Bitmap todayBm = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_today);
		if (activity.getScale() != 1) todayBm = BitmapUtils.scaleBitmap(todayBm,
				todayBm.getWidth() * activity.getScale(), todayBm.getHeight() * activity.getScale());
		todayMarker = new ImageView(getActivity());
		todayMarker.setImageBitmap(todayBm);
		frame.addView(todayMarker);

		// 選択マーカー
		Bitmap selectBm = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_selected);
		if (activity.getScale() != 1) selectBm = BitmapUtils.scaleBitmap(selectBm,
				selectBm.getWidth() * activity.getScale(), selectBm.getHeight() * activity.getScale());
		ImageView selectImg = selectionMarker = new ImageView(getActivity());
		selectionMarker.setImageBitmap(selectBm);
		// The marker is one cell square (screen width / 7); its position is replaced on each tap.
		LayoutParams layout11 = new LayoutParams((int)(activity.getScreenWidth() / 7f), (int)(activity.getScreenWidth() / 7f));
		layout11.gravity = Gravity.TOP;
		layout11.topMargin = (int) (126 * f);
		selectionMarker.setLayoutParams(layout11);
		selectionMarker.setVisibility(View.INVISIBLE);
		frame.addView(selectImg);

		// 日付グリッド（6週×7日）
        calendarBackground.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float f = activity.getDensity() * activity.getScale();
				// Column and row come from the touch point divided by the cell size, with the grid
				// starting 125 scaled pixels down. Example: on a 700 px wide screen each cell is
				// 100 px, so a touch at x 250 gives column 2.
				int newSelectedColumn = (int)(event.getX() / (activity.getScreenWidth() / 7f));
				int newSelectedRow = (int)((event.getY() - 125 * f) / (activity.getScreenWidth() / 7f));

				// 不正な領域を指定した場合
				if(newSelectedRow > 5){
					return false;
				}

				if(newSelectedRow < 0){
					return false;
				}

				// The cast truncates toward zero, so a touch up to one cell above the grid still
				// yields row 0; this check rejects it.
				if (event.getY() - 125 * f < 0){
					return false;
				}

				LayoutParams layout12 = new LayoutParams((int)(activity.getScreenWidth() / 7f), (int)(activity.getScreenWidth() / 7f));
				layout12.gravity = Gravity.TOP;
				// The marker is placed with 92 scaled pixels per row and column from the grid
				// origin.
				layout12.topMargin = (int)(126 * f + newSelectedRow * 92 * f);
				layout12.leftMargin = (int) (newSelectedColumn * 92 * f);

				selectionMarker.setLayoutParams(layout12);

				// 前回選択した日付の色変更
				if(selectedRow * 7 + selectedColumn < 42
						&& (selectedRow * 7 + selectedColumn) >= 0 ){
					// Runs only when a cell was selected before (-1 and -1 give -8 and are
					// skipped) and restores its text color. Today's cell goes back to white; days
					// above 14 in row index 0 or 1, or up to 14 in row index 4 or 5, are treated
					// as other-month days and grayed.
					TextView dayTextOld = dayCells.get(selectedRow * 7 + selectedColumn );
					// 前回選択した日付の文字列取得（判定のため）
					String day = dayTextOld.getText().toString();
					if( !(todayColumn == selectedColumn && todayRow == selectedRow)) {
						// 本日以外
						if (( selectedRow >= 4 && Integer.valueOf(day) <= 14) // 5週目以降：15日未満は翌月
								|| ( selectedRow < 2 && Integer.valueOf(day) > 14)){ // 2週目まで：15日以上は先月
							dayTextOld.setTextColor(Color.LTGRAY);
						}else {
							dayTextOld.setTextColor(Color.rgb(114, 105, 58));
						}
					} else {
						// 本日の場合
						dayTextOld.setTextColor(Color.WHITE);
					}
				}
				// Tapping the selected cell again clears the selection and hides the marker.
				if(newSelectedColumn==selectedColumn && newSelectedRow==selectedRow){
					selectionMarker.setVisibility(View.INVISIBLE);
					selectedColumn = -1;
					selectedRow = -1;
					return false;
				} else if (newSelectedRow*7+newSelectedColumn >= dayCells.size()) {
					selectionMarker.setVisibility(View.INVISIBLE);
				} else if (newSelectedRow*7+newSelectedColumn < 0) {
					selectionMarker.setVisibility(View.INVISIBLE);
				} else {
					// A valid new cell is drawn white and passed to selectDay, which stores it and
					// looks up its IDs.
					TextView dayText = dayCells.get(newSelectedRow*7+newSelectedColumn);
					dayText.setTextColor(Color.WHITE);
					selectionMarker.setVisibility(View.VISIBLE);
					selectDay(newSelectedColumn, newSelectedRow);
				}
				// Every path returns false, so the touch is never consumed here.
				return false;
			}
		});

		// Keeps the list at exactly the 42 cells built below, since refreshDays and the touch
		// handler index it as row * 7 + column.
		if(dayCells.size() != 0){
			dayCells.clear();
			dayCells = new ArrayList<>();
		}
		for (int i = 0; i < 42; i++) {
			TextView dayText = new TextView(getActivity());
			dayText.setTextSize(20 * activity.getScale());
			dayText.setGravity(Gravity.CENTER_HORIZONTAL);
			dayText.setTextColor(Color.rgb(114, 104, 58));
			LayoutParams layout30 = new LayoutParams( (int)(activity.getScreenWidth() / 7f), (int)(activity.getScreenWidth() / 7f));
			layout30.gravity = Gravity.TOP;
			// Cells are one screen-width/7 square each, starting 140 scaled pixels down; each
			// column also gets i % 7 extra pixels to the right.
			layout30.topMargin = (int) (140 * f + (i/7)*(int)(activity.getScreenWidth() / 7f));
			layout30.leftMargin = (int)(activity.getScreenWidth() / 7f)*(i%7) + (i%7);
			dayText.setLayoutParams(layout30);
			frame.addView(dayText);
			dayCells.add(dayText);
		}

		// 予約ボタン
		Bitmap reservBtn = BitmapFactory.decodeResource(resources, R.drawable.history_reserve_button);
		if (activity.getScale() != 1) reservBtn = BitmapUtils.scaleBitmap(reservBtn,
				reservBtn.getWidth() * activity.getScale(), reservBtn.getHeight() * activity.getScale());
		ImageButton reservButton = new ImageButton(getActivity());
		reservButton.setImageBitmap(reservBtn);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			reservButton.setBackgroundDrawable(null);
		} else {
			reservButton.setBackground(null);
		}

		LayoutParams layout8 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout8.gravity = Gravity.TOP;
		layout8.topMargin = (int)(694 * f);
		layout8.leftMargin = (int)(10 * f);
		reservButton.setLayoutParams(layout8);
		reservButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int y = 0;
				int m = 0;
				int d = 0;
				// The date sent is the selected cell's day, with the shown month corrected when
				// the cell belongs to a neighboring month. m is 1-based, so the previous month is
				// the 0-based MONTH itself and the next is MONTH + 2. Example: December shown
				// (MONTH 11), cell '3' in row 5 gives 13, which wraps to 1 with the year plus one.
				if(selectedColumn != -1 && selectedRow != -1) {
					y = calendar.get(Calendar.YEAR);
					m = calendar.get(Calendar.MONTH) + 1;
					d = Integer.valueOf((String) dayCells.get(selectedColumn + selectedRow * 7).getText());
					if (d > 20 && selectedRow == 0) {
						// 前月の日付の場合は月を1つ戻す
						m = calendar.get(Calendar.MONTH);
						if(m == 0 ){
							m = calendar.get(Calendar.MONTH) + 12;
							y = calendar.get(Calendar.YEAR) - 1;
						}
					} else if ((d < 15 && selectedRow > 3)) {
						// 翌月の日付の場合は月を1つ進める
						m = calendar.get(Calendar.MONTH) + 2;
						if(m == 13 ){
							m = calendar.get(Calendar.MONTH) - 10;
							y = calendar.get(Calendar.YEAR) + 1;
						}
					}
				}else{
					// With no selection, today's date is sent.
					Calendar cal = Calendar.getInstance();
					y = cal.get(Calendar.YEAR);
					m = cal.get(Calendar.MONTH) + 1;
					d = cal.get(Calendar.DAY_OF_MONTH);
				}
				// Formatted as year/month/day without zero padding; reserveId is -1 unless
				// selectDay found a reservation on that day.
				String js1 = String.valueOf(y)+"/"+String.valueOf(m)+"/"+String.valueOf(d);
				Bundle bundle = new Bundle();
				bundle.putString("RESERVE_DATE", js1);
				bundle.putInt("RESERVE_ID", reserveId );
				navigator.navigate(screenName, "move_reserve", bundle);
			}
		});
		frame.addView(reservButton);

		// タイムラインボタンの設置
		Bitmap timeLineBtn = BitmapFactory.decodeResource(resources, R.drawable.history_timeline_button);
		if (activity.getScale() != 1) timeLineBtn = BitmapUtils.scaleBitmap(timeLineBtn,
				timeLineBtn.getWidth() * activity.getScale(), timeLineBtn.getHeight() * activity.getScale());

		ImageButton timeLineButton = new ImageButton(getActivity());
		timeLineButton.setImageBitmap(timeLineBtn);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			timeLineButton.setBackgroundDrawable(null);
		} else {
			timeLineButton.setBackground(null);
		}
		timeLineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the timeline detail screen without any date or ID.
				navigator.navigate(screenName, "move_timeline_detail", null);
			}
		});

		LayoutParams layout9 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout9.gravity = Gravity.TOP;
		layout9.topMargin = (int)(694 * f);
		layout9.leftMargin = (int)(305 * f);
		timeLineButton.setLayoutParams(layout9);

		frame.addView(timeLineButton);

		// 情報フレーム
		Bitmap flameBm = BitmapFactory.decodeResource(resources, R.drawable.history_reserve_frame);
		if (activity.getScale() != 1) flameBm = BitmapUtils.scaleBitmap(flameBm,
				flameBm.getWidth() * activity.getScale(), flameBm.getHeight() * activity.getScale());
		ImageView infoFrame = new ImageView(getActivity());
		infoFrame.setImageBitmap(flameBm);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			infoFrame.setBackgroundDrawable(null);
		} else {
			infoFrame.setBackground(null);
		}
		LayoutParams layout6c = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout6c.gravity = Gravity.TOP;
		layout6c.topMargin = (int)(786 * f);
		layout6c.leftMargin = (int)(30 * f);
		layout6c.bottomMargin = (int)(150 * f);
		infoFrame.setLayoutParams(layout6c);
		frame.addView(infoFrame);


		// 日付テキスト
		dateText = new TextView(getActivity());
		dateText.setTextSize(17 * activity.getScale());
		dateText.setGravity(Gravity.RIGHT);
		dateText.setTextColor(Color.rgb(74, 65, 48));
		Typeface typeface1 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		dateText.setTypeface(typeface1);
		// Width runs from the 58 px left margin to 59% of the screen width, and the text is
		// right-aligned so it ends there.
		LayoutParams layout7 = new LayoutParams((int)((double) activity.getScreenWidth() * 0.59d - (58 * f)), LayoutParams.WRAP_CONTENT);
		layout7.gravity = Gravity.TOP;
		layout7.topMargin = (int)(845 * f);
		layout7.leftMargin = (int)(58 * f);
		dateText.setLayoutParams(layout7);
		frame.addView(dateText);

		// 時間テキスト
		timeRangeText = new TextView(getActivity());
		timeRangeText.setTextSize(15 * activity.getScale());
		timeRangeText.setGravity(Gravity.LEFT);
		timeRangeText.setTextColor(Color.BLACK);
		// Placeholder shown until showEntryDetails fills in the real times.
		timeRangeText.setText("8:00 ～ 12:00");
		LayoutParams layout7b = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout7b.gravity = Gravity.TOP;
			layout7b.topMargin = (int)(850 * f);
			layout7b.leftMargin = (int)(390 * f);
		timeRangeText.setLayoutParams(layout7b);
		frame.addView(timeRangeText);

		// 範囲テキスト
		dashText = new TextView(getActivity());
		dashText.setTextSize(12 * activity.getScale());
		dashText.setGravity(Gravity.CENTER_HORIZONTAL);
		dashText.setTextColor(Color.LTGRAY);
		// Stays as '～' whenever showEntryDetails gets an empty label.
		dashText.setText("～");
		LayoutParams layout7c = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50*activity.getScale()));
		layout7c.gravity = Gravity.TOP;
		layout7c.topMargin = (int)(890 * f);
		dashText.setLayoutParams(layout7c);
		frame.addView(dashText);

		// 予約なしラベル
		Bitmap noReserveBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_reserve_label);
		if (activity.getScale() != 1) noReserveBitmap = BitmapUtils.scaleBitmap(noReserveBitmap,
				noReserveBitmap.getWidth() * activity.getScale(), noReserveBitmap.getHeight() * activity.getScale());
		reserveLabel = new ImageView(getActivity());
		reserveLabel.setImageBitmap(noReserveBitmap);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			reserveLabel.setBackgroundDrawable(null);
		} else {
			reserveLabel.setBackground(null);
		}
		LayoutParams layout7d = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout7d.gravity = Gravity.TOP;
		layout7d.topMargin = (int)(860 * f);
		layout7d.leftMargin = (int)(275 * f);
		reserveLabel.setLayoutParams(layout7d);
		frame.addView(reserveLabel);
		// Fills the info panel now; refreshDays and markEntryIcons still run after this method
		// returns.
		showUpcomingEntry();
	}

	@Override
	public void run() {
		try {
	        // Runs on the new thread: the sleep delays the build, then every view call is posted
	        // to the main looper.
	        Thread.sleep(400);
	        // View系の処理はUIスレッドで行わないとエラー発生
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
	          public void run() {
	        	  // Skips the build when the fragment was destroyed (root nulled) or detached
	        	  // during the wait.
	        	  if(root == null || getActivity() == null) return;
	        	  if(dayCells == null) dayCells = new ArrayList<>();

	        	  // Order matters: createViews makes the views that refreshDays and markEntryIcons
	        	  // write to.
	        	  createViews();
				refreshDays();
				markEntryIcons();
				//ローディング画面_OFF
				activity.setLoading(false);
				activity.trackScreen(getActivity().getString(R.string.ga_history));

	          }
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//前の月
	private void previousMonth()
	{
		// Calendar is lenient, so month -1 from January becomes December of the previous year, and
		// the day is already 1 after refreshDays, so nothing overflows. Selection and IDs are
		// cleared before the redraw, so refreshDays can select today again if it falls in the new
		// month.
		calendar.set(Calendar.MONTH,  calendar.get(Calendar.MONTH) - 1);
		selectedColumn = selectedRow = -1;
		reserveId = timelineId = -1;
		selectionMarker.setVisibility(View.INVISIBLE);
		refreshDays();
		markEntryIcons();
	}

	//次の月
	private void nextMonth(){
		// Same steps as previousMonth; December + 1 rolls into January of the next year.
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
		selectedColumn = selectedRow = -1;
		reserveId = timelineId = -1;
		selectionMarker.setVisibility(View.INVISIBLE);
		refreshDays();
		markEntryIcons();
	}

	private void refreshDays(){
		// Today's position is reset first and set again only if today is in the shown month.
		todayColumn = todayRow = -1;
	  	todayMarker.setVisibility(View.INVISIBLE);

		// Moves the shared calendar to the 1st, so DAY_OF_WEEK below is the weekday the month
		// starts on.
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		// 前月
		Calendar lastMonthC = (Calendar) calendar.clone();
		// 月末日のまま月を戻すと翌月に繰り越されるため、先に1日にする
		lastMonthC.set(Calendar.DAY_OF_MONTH, 1);
		lastMonthC.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
		int lastMaxDay = lastMonthC.getActualMaximum(Calendar.DAY_OF_MONTH);
		// 今日
		Calendar today = Calendar.getInstance();
		int todayDate = -1;
		// todayDate stays -1 unless the shown year and month are the current ones.
		if(calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH))
			todayDate = today.get(Calendar.DAY_OF_MONTH);
		// 当月
	  	String js2 = String.format("%d年 %d月", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);

		monthTitle.setText(js2);

		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK is 1 for Sunday, so day starts at 1 - firstColumn and reaches 0 (the 1st) in
		// that weekday's column. Example: a month starting on Wednesday (4) gives day -3 in cell
		// 0.
		int firstColumn = calendar.get(Calendar.DAY_OF_WEEK);
		int day = -firstColumn + 1;

		String s3 = String.format("lastmax %d day %d", lastMaxDay, day);

		for (int i = 0, len = dayCells.size(); i < len; i++, day++) {
			TextView dayText = dayCells.get(i);
			// Leading cells show the previous month's last days: with lastMaxDay 30 and day -3,
			// -2, -1, the cells read 28, 29, 30.
			if (day < 0) {
				// 前月の日付ー無効
				dayText.setText(String.valueOf(lastMaxDay + day + 1));
				dayText.setTextColor(Color.LTGRAY);
			} else if (day >= maxDay) {
				// 翌月の日付ー無効
				dayText.setText(String.valueOf(day - maxDay + 1));
				// For trailing cells day - maxDay + 1 restarts at 1: with maxDay 31, day 31 shows
				// 1; they are grayed like the leading ones.
				dayText.setTextColor(Color.LTGRAY);
			} else {
				// 今月の日付ー有効
				if (day + 1 == todayDate) {
					todayMarker.setVisibility(View.VISIBLE);
					// firstColumn - 1 + day equals the loop index i, so column and row follow from
					// % 7 and / 7. Example: a month starting on Wednesday with today the 10th
					// gives day 9, index 12, column 5, row 1.
					int todayColumnTmp = (firstColumn - 1) + day;
					todayColumn = todayColumnTmp % 7;
					todayRow = todayColumnTmp / 7;

					float f = activity.getDensity()*activity.getScale();

					LayoutParams layout10 = new LayoutParams((int)(activity.getScreenWidth() / 7f), (int)( activity.getScreenWidth() / 7f));
					layout10.gravity = Gravity.TOP;
					// The today marker uses the same 126 px top and 92 px step as the selection
					// marker.
					layout10.topMargin = (int) (126 * f + (todayColumnTmp / 7 * 92 * f));
					layout10.leftMargin = (int) ((todayColumnTmp % 7 * 92 * f));

					todayMarker.setLayoutParams(layout10);
					dayText.setText(String.valueOf(day + 1));
					dayText.setTextColor(Color.WHITE);

					// Inside the loop, today is selected only if nothing is selected yet.
					if (selectedColumn == -1 && selectedRow == -1) {
						selectDay(todayColumn, todayRow);
					}
				} else {
					// 本日以外
					dayText.setText(String.valueOf(day + 1));
					dayText.setTextColor(Color.rgb(114, 105, 58));
				}
			}
		}
		// After the loop, today is selected again whenever it is in the shown month, so it
		// replaces any earlier selection and its IDs.
		if(todayColumn != -1 && todayRow != -1)selectDay(todayColumn, todayRow);

	}

	private void markEntryIcons(){

		// Markers are found by the tags reserve_N and timeline_N, N being the cell index. They are
		// hidden first and reused, so repeated calls only add a view through addMarker for an
		// index that has none yet.
		FrameLayout frame = root.findViewById(R.id.scrollView1).findViewById(R.id.history_frame);
		// マークをクリアする
		for (int i = 0; i < 42; i++) {
			ImageView markImg = (ImageView) frame.findViewWithTag("reserve_" + String.valueOf(i));
			if (markImg != null) {
				markImg.setVisibility(View.INVISIBLE);
			}

			ImageView timeImg = (ImageView) frame.findViewWithTag("timeline_" + String.valueOf(i));
			if (timeImg != null) {
				timeImg.setVisibility(View.INVISIBLE);
			}
		}

		// Only reservations with isAvailable false, a start time and content other than a single
		// space are marked, and only if their start falls in the shown year and month, both
		// written as yyyy/MM with the month zero-padded to match.
		if(RootActivityImpl.reservationData.getReservations() != null && RootActivityImpl.reservationData.getReservations().size() !=0) {
			for (ReservationData.Reservation list : RootActivityImpl.reservationData.getReservations()) {
					//表示データが予約データの時だけ着色する
					if (list.isAvailable()) {
						continue;
					}
					//開始日付
					if (list.getStartTime() == null || list.getContent().equals( " ") ) {
						continue;
					}

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
					String sDate = sdf.format(list.getStartTime());

					//当月に予約がある場合に色表示する
					if ((String.format("%1$02d", calendar.get(Calendar.YEAR)) + "/" + String.format("%1$02d", calendar.get(Calendar.MONTH) + 1))
							.equals(sDate)) {
						//月の初日を0としたときの曜日のインデックスを取得する
						Calendar today = calendar;
						// today aliases the shared calendar, so this sets its day to 1 again;
						// firstColumn counts from 0 for Sunday.
						today.set(Calendar.DAY_OF_MONTH, 1);
						int firstColumn = today.get(Calendar.DAY_OF_WEEK) - 1;

						SimpleDateFormat sdfs = new SimpleDateFormat("yyyy/MM/dd");
						String sDateDay = sdfs.format(list.getStartTime());
						String[] ss1 = sDateDay.split("/");

						// Cell index = firstColumn + day of month - 1, the same index refreshDays
						// uses. Example: a month starting on Wednesday (3) with a reservation on
						// the 10th gives cell 12.
						ImageView markImg = (ImageView) frame.findViewWithTag("reserve_" + String.valueOf(firstColumn + Integer.valueOf(ss1[2]) - 1));
						if (markImg != null) {
							markImg.setVisibility(View.VISIBLE);
						} else {
							addMarker(firstColumn + Integer.valueOf(ss1[2]) - 1, true);
						}
					}
			}
		}

		//タイムラインの表示マーク
		if (RootActivityImpl.timelineData.getEntries() != null && RootActivityImpl.timelineData.getEntries().size() != 0) {
			// Timeline entries are skipped when the date is null, the id is -1 or the title equals
			// the install_mes string; the rest are placed like reservations but with the timeline
			// tag.
			String check = resources.getString(R.string.install_mes);
			for (TimelineResponse.TimelineEntry timelineEntry : RootActivityImpl.timelineData.getEntries()) {
				if(timelineEntry.getDate() == null) continue;
				if (timelineEntry.getId() != -1) {
					if (timelineEntry.getTitle().equals(check)) continue;

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
					String sDate = sdf.format(timelineEntry.getDate());

					//当月に予約がある場合に色表示する
					if ((String.format("%1$02d", calendar.get(Calendar.YEAR)) + "/" + String.format("%1$02d", calendar.get(Calendar.MONTH) + 1))
							.equals(sDate)) {
						//月の初日を0としたときの曜日のインデックスを取得する
						Calendar today = calendar;
						today.set(Calendar.DAY_OF_MONTH, 1);
						int firstColumn = today.get(Calendar.DAY_OF_WEEK) - 1;

						SimpleDateFormat sdfs = new SimpleDateFormat("yyyy/MM/dd");
						String sDateDay = sdfs.format(timelineEntry.getDate());
						String[] ss1 = sDateDay.split("/");

						ImageView markImg = (ImageView) frame.findViewWithTag("timeline_" + String.valueOf(firstColumn + Integer.valueOf(ss1[2]) - 1));
						if (markImg != null) {
							markImg.setVisibility(View.VISIBLE);
						} else {
							addMarker(firstColumn + Integer.valueOf(ss1[2]) - 1, false);
						}
					}
				}
			}
		}

		// Layout pass for cells that have both kinds of marker view: when both are visible they
		// sit side by side at 0.2 and 0.6 of the cell width, otherwise both return to the centered
		// 0.4 position addMarker uses. Cells with only one marker view are not touched here.
		for (int i = 0; i < 42; i++) {
			ImageView markImg = (ImageView) frame.findViewWithTag("reserve_" + String.valueOf(i));
			ImageView timeImg = (ImageView) frame.findViewWithTag("timeline_" + String.valueOf(i));
			if (markImg != null && timeImg != null) {
				if( markImg.getVisibility() == View.VISIBLE && timeImg.getVisibility() == View.VISIBLE ){
					//位置調整用
					LayoutParams layoutReserve = new LayoutParams((int)(activity.getScreenWidth() / 32f), (int)(activity.getScreenWidth() / 32f));//リサイズ後の画像のサイズ
					layoutReserve.gravity = Gravity.TOP;
					// Top is 58% of a cell below the cell's top, under the day number; left adds
					// the same i % 7 pixel step as the day cells.
					layoutReserve.topMargin = (int) (140 * scale + ((i/7)*(int)(activity.getScreenWidth() / 7f)) +(int)(activity.getScreenWidth() / 7f)*0.58);
					layoutReserve.leftMargin = (int) ( (int)(activity.getScreenWidth() / 7f) * (i % 7) + (i % 7) +(int)(activity.getScreenWidth() / 7f)*0.2);
					markImg.setLayoutParams(layoutReserve);

					LayoutParams layoutTime  = new LayoutParams((int)(activity.getScreenWidth() / 32f), (int)(activity.getScreenWidth() / 32f));//リサイズ後の画像のサイズ
					layoutTime .gravity = Gravity.TOP;
					layoutTime .topMargin = (int)(140* scale + ((i/7)*(int)(activity.getScreenWidth() / 7f)) +(int)(activity.getScreenWidth() / 7f)*0.58);
					layoutTime .leftMargin = (int) ( (int)(activity.getScreenWidth() / 7f) * (i % 7) + (i % 7) +(int)(activity.getScreenWidth() / 7f)*0.6);
					timeImg.setLayoutParams(layoutTime);

				}else{
					LayoutParams layoutReserve  = new LayoutParams((int)(activity.getScreenWidth() / 32f), (int)(activity.getScreenWidth() / 32f));//リサイズ後の画像のサイズ
					layoutReserve .gravity = Gravity.TOP;
					layoutReserve .topMargin = (int)(140* scale + ((i/7)*(int)(activity.getScreenWidth() / 7f)) +(int)(activity.getScreenWidth() / 7f)*0.58);
					layoutReserve .leftMargin = (int) ( (int)(activity.getScreenWidth() / 7f) * (i % 7) + (i % 7) +(int)(activity.getScreenWidth() / 7f)*0.4);
					markImg.setLayoutParams(layoutReserve);
					timeImg.setLayoutParams(layoutReserve);
				}
			}
		}
	}

	/**
	 * Shows the first reservation in list order whose reserve date is today or later, or only the
	 * reserveLabel image if there is none.
	 */
	private void showUpcomingEntry() {
		dateText.setVisibility(View.INVISIBLE);
		timeRangeText.setVisibility(View.INVISIBLE);
		dashText.setVisibility(View.INVISIBLE);
		reserveLabel.setVisibility(View.INVISIBLE);

		Calendar today = Calendar.getInstance();
		int y = today.get(Calendar.YEAR);
		int m = today.get(Calendar.MONTH) + 1;
		int d = today.get(Calendar.DAY_OF_MONTH);

		boolean upcoming = false;

		if (RootActivityImpl.reservationData.getReservations() != null && !RootActivityImpl.reservationData.getReservations().isEmpty()) {
			if( RootActivityImpl.reservationData.getReservations().size() != 0) {
				for (ReservationData.Reservation reservation : RootActivityImpl.reservationData.getReservations()) {
					if (reservation.isAvailable()) continue;
					if(reservation.getContent().equals(" ")) continue;
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
					// The date parts are compared numerically: year, then month, then day.
					// Example: in the same year with today 5/20, a reservation on 5/20 or 6/1
					// qualifies and one on 5/19 does not.
					String[] ss1 = sdf1.format(reservation.getReserveDate()).split("/");
					// 今後の予約を範囲に含めるかどうか
					if (y < Integer.valueOf(ss1[0]) ||
							(y <= Integer.valueOf(ss1[0]) && (
									m < Integer.valueOf(ss1[1]) ||
											(m <= Integer.valueOf(ss1[1]) && d <= Integer.valueOf(ss1[2])))
							)
					) {
						// The panel text comes from the start and end times; the reserve date only
						// decides which entry qualifies.
						showEntryDetails(reservation.getContent(), reservation.getStartTime(), reservation.getEndTime());
						upcoming = true;
						break;
					}
				}
			}
		}

		if (!upcoming) {
			showEntryDetails(null, null, null);
		}
	}

	/**
	 * Hides all panel views, then either fills date, time range and label from start and end, or
	 * shows only the reserveLabel image when start is null or the label is a single space. label
	 * must be non-null whenever start is, since it is dereferenced then.
	 */
	private void showEntryDetails(String label, java.util.Date start, java.util.Date end) {
		dateText.setVisibility(View.INVISIBLE);
		timeRangeText.setVisibility(View.INVISIBLE);
		dashText.setVisibility(View.INVISIBLE);
		reserveLabel.setVisibility(View.INVISIBLE);

		if (start != null && !label.equals(" ")) {
			dateText.setVisibility(View.VISIBLE);
			timeRangeText.setVisibility(View.VISIBLE);
			dashText.setVisibility(View.VISIBLE);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start.getTime());
			// The weekday number goes through BitmapUtils.getWeekdayName to give the name shown in
			// parentheses.
			String wdName = BitmapUtils.getWeekdayName(cal.get(Calendar.DAY_OF_WEEK));

			SimpleDateFormat sdfV = new SimpleDateFormat("HH:mm");
			String label1 = sdfV.format(start);
			// A missing end leaves the range open, such as '10:00 ～ '.
			String label2 = (end != null) ? sdfV.format(end) : "";
			String ls4 = resources.getString(R.string.date_year);
			String ls5 = resources.getString(R.string.date_month);
			String ls6 = resources.getString(R.string.date_day);

			// The separators after year, month and day come from the date_year, date_month and
			// date_day string resources.
			String dateFormat = "yyyy" + ls4 + "MM" + ls5 + "dd" + ls6;
			String dateStr = new SimpleDateFormat(dateFormat).format(start);
			dateText.setText(dateStr + "(" + wdName + ")");
			timeRangeText.setText(label1 + " ～ " + label2);
			// An empty label keeps dashText's previous text.
			if(!label.isEmpty() && !label.equals("")){
				dashText.setText(label);
			}
		} else {
			reserveLabel.setVisibility(View.VISIBLE);
		}
  	}

	/**
	 * Records the selected cell and looks up the reservation and timeline IDs for its day in the
	 * year and month the cell belongs to. The first match in each list wins.
	 */
	private void selectDay(int column, int row) {
		// 日付選択

		reserveId = -1;
		// IDs are cleared first, so a day with no match leaves -1 for the buttons.
		timelineId = -1;

		selectedColumn = column;
		selectedRow = row;

		// The selection is stored even when there are no cells to read.
		if (dayCells == null || dayCells.size() == 0) {
			return;
		}

		TextView dayText = dayCells.get(column + row * 7);
		String day = dayText.getText().toString();

		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		// The cell's month is inferred from its number and row: above 20 in row 0 means the
		// previous month, below 15 in row index 4 or 5 the next, with the year wrapping. Example:
		// with March shown, '29' in row 0 is taken as February.
		if (Integer.valueOf(day) > 20 && row == 0) {
			currentMonth--;
			if (currentMonth == 0) { currentMonth = 12; currentYear--; }
		} else if (Integer.valueOf(day) < 15 && row > 3) {
			currentMonth++;
			if (currentMonth == 13) { currentMonth = 1; currentYear++; }
		}

        // 予約情報から値を取得する
        if(RootActivityImpl.reservationData.getReservations() != null && !RootActivityImpl.reservationData.getReservations().isEmpty()) {
            if (RootActivityImpl.reservationData.getReservations().size() != 0) {
                // Reservations match on their reserve date, and only entries with isAvailable
                // false count.
                for (ReservationData.Reservation list : RootActivityImpl.reservationData.getReservations()) {

                    //予約情報以外の場合
                    if (list.isAvailable()) continue;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    String[] ss = sdf.format(list.getReserveDate()).split("/");

                    if (Integer.valueOf(ss[0]) == currentYear
                            && Integer.valueOf(ss[1]) == currentMonth
                            && Integer.valueOf(ss[2]) == Integer.valueOf(day)) {
                        reserveId = list.getId();
                        break;
                    }
                }
            }
        }

        // インストールメッセージの文字列
        String installString = resources.getString(R.string.timeline_install_txt);

		// タイムラインIDを取得する
        if(RootActivityImpl.timelineData.getEntries() != null && !RootActivityImpl.timelineData.getEntries().isEmpty()) {
            if (RootActivityImpl.timelineData.getEntries().size() != 0) {
                // Entries are skipped for id -1, a title equal to the timeline_install_txt string,
                // or a null date; the stored value is getTimelineId, not getId.
                for (TimelineResponse.TimelineEntry list : RootActivityImpl.timelineData.getEntries()) {
                    // タイムライン情報が入っていない場合
                    if (list.getId() == -1) continue;

                    // インストールの場合は表示しない
                    if (list.getTitle().equals(installString)) continue;

                    if (list.getDate() == null) continue;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    String[] ss = sdf.format(list.getDate()).split("/");

                    if (Integer.valueOf(ss[0]) == currentYear
                            && Integer.valueOf(ss[1]) == currentMonth
                            && Integer.valueOf(day) == Integer.valueOf(ss[2])) {
                        timelineId = list.getTimelineId();
                        break;
                    }
                }
            }
        }
	}

	/**
	 * Sends the timeline screen the same date the reserve button builds, with the month corrected
	 * for neighboring-month cells or today's date when nothing is selected, plus timelineId from
	 * the last selectDay. Any exception here is caught and printed.
	 */
	public void moveToTimeline() {
        try{
            int y = 0;
            int m = 0;
            int d = 0;

            if(selectedColumn != -1 && selectedRow != -1) {
                y = calendar.get(Calendar.YEAR);
                m = calendar.get(Calendar.MONTH) + 1;
                d = Integer.valueOf((String) dayCells.get(selectedColumn + selectedRow * 7).getText());
                if (d > 20 && selectedRow == 0) {
                    // 前月の日付の場合は月を1つ戻す
                    m = calendar.get(Calendar.MONTH);
                    if(m == 0 ){
                        m = calendar.get(Calendar.MONTH) + 12;
                        y = calendar.get(Calendar.YEAR) - 1;
                    }
                } else if ((d < 15 && selectedRow > 3)) {
                    // 翌月の日付の場合は月を1つ進める
                    m = calendar.get(Calendar.MONTH) + 2;
                    if(m == 13 ){
                        m = calendar.get(Calendar.MONTH) - 10;
                        y = calendar.get(Calendar.YEAR) + 1;
                    }
                }
            }else{
                Calendar cal = Calendar.getInstance();
                y = cal.get(Calendar.YEAR);
                m = cal.get(Calendar.MONTH) + 1;
                d = cal.get(Calendar.DAY_OF_MONTH);
            }
            String js1 = String.valueOf(y)+"/"+String.valueOf(m)+"/"+String.valueOf(d);

			Bundle bundle = new Bundle();
			bundle.putString("TIMELINE_DATE",js1);
			bundle.putInt("TIMELINE_ID", timelineId );
			navigator.navigate(screenName, "move_timeline", bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Creates one marker for cell i. b true makes a star tagged reserve_i, one screen-width/32
	 * square; false makes a circle tagged timeline_i, width/45. The bitmap is resized to width/32
	 * only when the app scale is not 1.
	 */
	private void addMarker(int i, boolean b) {
		FrameLayout frame = root.findViewById(R.id.scrollView1).findViewById(R.id.history_frame);
		// 予約・タイムライン対マーカー (リサイズ)
		Bitmap markerBm = BitmapFactory.decodeResource(resources,
				b ? R.drawable.calendar_icon_star : R.drawable.calendar_icon_circle);
		if (activity.getScale() != 1) markerBm = BitmapUtils.scaleBitmap(markerBm,
				(int)(activity.getScreenWidth() / 32f), (int)(activity.getScreenWidth() / 32f));

		ImageView markerImg = new ImageView(getActivity());
		markerImg.setImageBitmap(markerBm);
		LayoutParams lp;
		if (b) {
			markerImg.setTag("reserve_" + String.valueOf(i));
			lp = new LayoutParams((int) (activity.getScreenWidth() / 32f), (int) (activity.getScreenWidth() / 32f));
		} else {
			markerImg.setTag("timeline_" + String.valueOf(i));
			lp = new LayoutParams((int) (activity.getScreenWidth() / 45f), (int) (activity.getScreenWidth() / 45f));
		}
		lp.gravity = Gravity.TOP;
		// Placed at 0.4 of the cell width and 58% of a cell down, matching the layout
		// markEntryIcons gives a cell with a single marker.
		lp.topMargin = (int) (140 * scale + ((i / 7) * (int) (activity.getScreenWidth() / 7f)) + (int) (activity.getScreenWidth() / 7f) * 0.58);
		lp.leftMargin = (int) ((int) (activity.getScreenWidth() / 7f) * (i % 7) + (i % 7) + (int) (activity.getScreenWidth() / 7f) * 0.4);
		markerImg.setLayoutParams(lp);
		markerImg.setVisibility(View.VISIBLE);
		frame.addView(markerImg);
	}
}
