/*
 * Builds a reservation entry screen inside the ScrollView's frame of an inflated layout, placing
 * each image, the title field, the start and end time rows and the action buttons at fixed top
 * margins multiplied by the activity's screen ratio and scale factor. onCreate reads the day and
 * reservation id from the arguments and looks up a stored reservation. onCreateView then builds
 * the views, taking the initial times from that reservation or from midnight of the day. The time
 * rows open 24-hour TimePickerDialogs that overwrite startTime and endTime. The submit and delete
 * buttons pass a Bundle to listener.onAction under the action name reserve_add.
 */
package app.news;

import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.base.BaseFragment;
import app.config.ReservationData;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * State flows one way: onCreate fills date, reserveId and reserve; createViews turns them into
 * startTime, endTime and the view contents; the pickers then overwrite the times; the buttons read
 * everything back when tapped.
 */
public class ReserveFragment extends BaseFragment {
    /**
     * Set on the first accepted submit tap so repeated taps are ignored; it is cleared again only
     * when validation rejects the input or when onCreate runs.
     */
    boolean submitting = false;
    RootActivityImpl activity;
    RelativeLayout rootLayout;

    Resources resources;
    EditText titleInput;
    TextView startTimeView;
    TextView endTimeView;

    /**
     * The reservation whose id matches reserveId, or null when reserveId is -1 or no stored
     * reservation has that id.
     */
    ReservationData.Reservation reserve;
    /**
     * Day string from the arguments; it is joined with " HH:mm:ss" and parsed with the pattern
     * yyyy/MM/dd HH:mm:ss, so it has to be in yyyy/MM/dd form for those parses to line up.
     */
    String date;
    /**
     * -1 marks a new entry: onCreate skips the lookup, the start defaults to midnight, the end
     * stays blank and no delete button is added.
     */
    int reserveId;
    /**
     * Currently chosen times; startTime is required to submit, endTime is optional.
     */
    Date startTime = null;
    Date endTime = null;

    public ReserveFragment() {
        reserve = null;
    }

    /**
     * Runs from onCreateView after activity and resources are set, and relies on reserve,
     * reserveId and date from onCreate. Views are added to one frame and positioned only by top
     * margin, so a later view draws over an earlier one where they overlap; this is how the
     * transparent time buttons cover the time text rows.
     */
    private void createViews() {
        FrameLayout scrollLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.reserve_frame);
        
        //予約イメージ画像
        Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.reserve_add_event_pic);
        // Bitmaps are rescaled only when the factor differs from 1.0; with factor 1.5 a 200x100
        // image becomes 300x150, and the ImageView's layout size is then taken from the scaled
        // bitmap.
        if (activity.getScaleFactor() != 1.0f) {
            bmp = BitmapUtils.scaleBitmap(bmp, bmp.getWidth()*activity.getScaleFactor(), bmp.getHeight()*activity.getScaleFactor());
        }
        activity.getScreenRatio();
        activity.getScaleFactor();

        ImageView reserve_add_event_pic = new ImageView(this.getActivity());
        reserve_add_event_pic.setImageBitmap(bmp);

        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fp.gravity = Gravity.TOP;
        reserve_add_event_pic.setLayoutParams(fp);
        scrollLayout.addView(reserve_add_event_pic);


        //予約追加画像
        bmp = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_add);
        if (activity.getScaleFactor() != 1.0f) {
            bmp = BitmapUtils.scaleBitmap(bmp, bmp.getWidth()*activity.getScaleFactor(), bmp.getHeight()*activity.getScaleFactor());
        }
        // Layout unit for the fixed offsets below: with screen ratio 0.5 and scale factor 1.0,
        // scale is 0.5 and the 400 offset becomes a 200 px top margin.
        float scale = activity.getScreenRatio() * activity.getScaleFactor();
        ImageView reserve_event_add = new ImageView(this.getActivity());
        reserve_event_add.setImageBitmap(bmp);

        fp = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(400*scale); // ここのfloatは暗黙の増減値です。
        reserve_event_add.setLayoutParams(fp);
        scrollLayout.addView(reserve_event_add);

        //予約インプット


        titleInput=new EditText(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){//SDKがバージョン4.1ないか判定
            titleInput.setBackgroundDrawable(null); //枠線外す
        } else{
            titleInput.setBackground(null); //枠線外す
        }
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT);

        titleInput.setTextColor(Color.BLACK);
        titleInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
        String hint = resources.getString(R.string.reserve_edit_title);
        titleInput.setHint(hint);
        // Content that is empty or a single space leaves the field blank so the hint shows
        // instead.
        if (reserve!=null && !reserve.getContent().equals("") && !reserve.getContent().equals(" ")) {
            titleInput.setText(reserve.getContent());
        }

        // The field spans the frame width at 86 units tall; with scale 0.5 that is 43 px high,
        // placed 228 px from the top.
        fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(86*scale));
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(456.0 * scale); // ここのfloatは暗黙の増減値です。
        fp.leftMargin = (int)(0.0 * scale);
        titleInput.setLayoutParams(fp);
        scrollLayout.addView(titleInput);

        //開始日時
        startTimeView=new TextView(getActivity());
        // The base size of 16 is multiplied by the scale factor; single-argument setTextSize
        // interprets it in sp.
        startTimeView.setTextSize(16*activity.getScaleFactor());
        startTimeView.setTextColor(Color.BLACK);
        startTimeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(86*scale));
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(630.0 * scale); // ここのfloatは暗黙の増減値です。
        fp.rightMargin = (int)(20.0 * scale); // ここのfloatは暗黙の増減値です。
        startTimeView.setLayoutParams(fp);
        scrollLayout.addView(startTimeView);
        // Must run after startTimeView exists, since it writes the initial start time into that
        // view and also sets startTime.
        updateStartTimeText();

        //開始日時分
        Button startTimeButton = new Button(getActivity());



        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){//SDKがバージョン4.1ないか判定
            startTimeButton.setBackgroundDrawable(null); //枠線外す
        } else{
            startTimeButton.setBackground(null); //枠線外す
        }
        // This transparent button is added after the start row and begins 10 units higher, so it
        // lies over the row and taps on the row open the picker.
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no start time yet the picker opens at 00:00; otherwise it opens at
                // startTime's hour and minute.
                int hour=0;
                int min = 0;
                if (startTime!=null) {
                    hour = startTime.getHours();
                    min = startTime.getMinutes();
                }

                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // ここで指定した時刻を使う処理を実行
                        String hourText = getHourText(view);
                        // Text read from the picker's hour field, when available, replaces the
                        // hourOfDay the dialog reported.
                        if(!TextUtils.isEmpty(hourText)){
                            hourOfDay = Integer.parseInt(hourText);
                        }
                        String minuteStr = getMinuteText(view);
                        if(!TextUtils.isEmpty(minuteStr)) {
                            minute = Integer.parseInt(minuteStr);
                        }

                        // Zero padding keeps the string in the parse pattern: hour 9 and minute 5
                        // give date + " 09:05:00", while the label shows only down to the minute.
                        String hour2 = String.format("%1$02d", hourOfDay);
                        String min2 = String.format("%1$02d", minute);
                        String timeStr = date + " "+ hour2+ ":"+ min2+":00";
                        startTime = BitmapUtils.parseDate(timeStr, "yyyy/MM/dd HH:mm:ss");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        String timeStrFormat = format.format(startTime);
                        startTimeView.setText(timeStrFormat);
                    }

                }, hour, min, true).show();
            }
        });

        fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(86*scale));
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(620.0 * scale); // ここのfloatは暗黙の増減値です。
        startTimeButton.setLayoutParams(fp);
        scrollLayout.addView(startTimeButton);

        //終了日時
        endTimeView=new TextView(getActivity());
        endTimeView.setTextSize(16*activity.getScaleFactor());
        endTimeView.setTextColor(Color.BLACK);
        endTimeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(86*scale));
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(715.0 * scale); // ここのfloatは暗黙の増減値です。
        fp.rightMargin = (int)(20.0 * scale); // ここのfloatは暗黙の増減値です。
        endTimeView.setLayoutParams(fp);
        scrollLayout.addView(endTimeView);
        // Fills the end row from the stored reservation, or blanks it for a new or unmatched
        // entry.
        updateEndTimeText();


        //終了日時分
        Button endTimeButton = new Button(getActivity());



        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){//SDKがバージョン4.1ないか判定
            endTimeButton.setBackgroundDrawable(null); //枠線外す
        } else{
            endTimeButton.setBackground(null); //枠線外す
        }
        // Same flow as the start picker, but it writes endTime and endTimeView; start and end are
        // not compared anywhere here.
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour=0;
                int min = 0;
                if (endTime!=null) {
                    hour = endTime.getHours();
                    min = endTime.getMinutes();
                }

                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourText = getHourText(view);
                        if(!TextUtils.isEmpty(hourText)){
                            hourOfDay = Integer.parseInt(hourText);
                        }
                        String minuteStr = getMinuteText(view);
                        if(!TextUtils.isEmpty(minuteStr)) {
                            minute = Integer.parseInt(minuteStr);
                        }

                        String hour2 = String.format("%1$02d", hourOfDay);
                        String min2 = String.format("%1$02d", minute);
                        String timeStr = date + " "+ hour2+ ":"+ min2+":00";
                        endTime = BitmapUtils.parseDate(timeStr, "yyyy/MM/dd HH:mm:ss");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        String timeStrFormat = format.format(endTime);
                        endTimeView.setText(timeStrFormat);
                    }

                }, hour, min, true).show();
            }
        });

        fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(86*scale));
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(700.0 * scale); // ここのfloatは暗黙の増減値です。
        endTimeButton.setLayoutParams(fp);
        scrollLayout.addView(endTimeButton);

        //決定のボタン
        Bitmap buttonGreenBmp = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_add_cell);
        if (activity.getScaleFactor() != 1.0f) {
            buttonGreenBmp = BitmapUtils.scaleBitmap(buttonGreenBmp, buttonGreenBmp.getWidth()*activity.getScaleFactor(), buttonGreenBmp.getHeight()*activity.getScaleFactor());
        }

        ImageButton buttonGreenImage = new ImageButton(getActivity());
        buttonGreenImage.setImageBitmap(buttonGreenBmp);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){//SDKがバージョン4.1ないか判定
            buttonGreenImage.setBackgroundDrawable(null); //枠線外す
        } else{
            buttonGreenImage.setBackground(null); //枠線外す
        }
        buttonGreenImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Guards against double submission: the flag stays true after a successful
                // hand-off, so later taps on this instance do nothing.
                if(!submitting){//２重処理
                    submitting = true;
                    Bundle params = new Bundle();
                    params.putInt("RESERVE_ID", reserveId);


                    SpannableStringBuilder ssb;
                    ssb = (SpannableStringBuilder)titleInput.getText();
                    String contentString = ssb.toString();
                    // An empty title rejects the tap and re-enables submitting without any
                    // message; a title made only of spaces is accepted.
                    if(contentString.isEmpty() || contentString.length() == 0){
                        submitting = false;

                        return;
                    }
                    params.putString("RESERVE_CONTENT", contentString);

                    // A missing start time rejects the tap the same way, resetting the flag so the
                    // user can try again.
                    if (startTime==null) {
                        submitting = false;
                        return;
                    }
                    params.putString("RESERVE_DATE", date);
                    // Start and end go out as HH:mm only; the day travels separately in
                    // RESERVE_DATE, so the date part of startTime and endTime is never sent.
                    params.putString("RESERVE_START", new SimpleDateFormat("HH:mm").format(startTime));
                    // RESERVE_END is left out of the bundle entirely when no end time was set.
                    if (endTime!=null) {
                        params.putString("RESERVE_END", new SimpleDateFormat("HH:mm").format(endTime));
                    }
                    listener.onAction(fragmentName, "reserve_add", params);
                }
            }
        });
        fp = new FrameLayout.LayoutParams(
                buttonGreenBmp.getWidth(),
                buttonGreenBmp.getHeight());
        fp.gravity = Gravity.TOP;
        fp.topMargin = (int)(842.0 * scale); // ここのfloatは暗黙の増減値です。
        fp.rightMargin = (int)(20.0 * scale); // ここのfloatは暗黙の増減値です。
        buttonGreenImage.setLayoutParams(fp);
        scrollLayout.addView(buttonGreenImage);

        // The delete button is skipped for a new entry or for a reservation whose content is a
        // single space; in that case the submit button's params are replaced to add a bottom
        // margin, so the scroll content ends below it.
        if (reserveId==-1||(reserve!=null&&reserve.getContent().equals(" "))) {
            // 削除ボタンなし：決定ボタンの下に余白を付ける
            fp = new FrameLayout.LayoutParams(
                    buttonGreenBmp.getWidth(),
                    buttonGreenBmp.getHeight());
            fp.gravity = Gravity.TOP;
            fp.topMargin = (int)(842.0 * scale);
            fp.bottomMargin = (int)(50 * scale);
            buttonGreenImage.setLayoutParams(fp);
            return;
        }
        //削除ボタン。
        //ボタンイメージ
        Bitmap blackBmp = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_remove);
        if (activity.getScaleFactor() != 1.0f) {
            blackBmp = BitmapUtils.scaleBitmap(blackBmp, blackBmp.getWidth()*activity.getScaleFactor(), blackBmp.getHeight()*activity.getScaleFactor());
        }
        ImageButton buttonBlackImage = new ImageButton(getActivity());
        buttonBlackImage.setImageBitmap(blackBmp);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){//SDKがバージョン4.1ないか判定
            buttonBlackImage.setBackgroundDrawable(null); //枠線外す
        } else{
            buttonBlackImage.setBackground(null); //枠線外す
        }
        // Delete sends the same action name as submit and differs only by an empty RESERVE_CONTENT
        // and RESERVE_START, with no end time; it neither checks nor sets submitting.
        buttonBlackImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Bundle params = new Bundle();
                params.putInt("RESERVE_ID", reserveId);
                params.putString("RESERVE_CONTENT", "");
                params.putString("RESERVE_DATE", date);
                params.putString("RESERVE_START", "");

                listener.onAction(fragmentName, "reserve_add", params);
            }
        });
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float dp = 2;
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        // offset is the scale factor times 2, truncated: factor 1.5 gives 3 px.
        int offset = (int)(activity.getScaleFactor()*dp);
        fp = new FrameLayout.LayoutParams(
                blackBmp.getWidth(),
                blackBmp.getHeight());
        fp.gravity = Gravity.TOP;
        // Places the delete button one delete-image height below the submit button's top, pulled
        // up by offset; with scale 0.5, a 100 px image and offset 3 the margin is 421 + 100 - 3 =
        // 518.
        fp.topMargin = (int)(842.0 * scale + blackBmp.getHeight() - offset);
        fp.bottomMargin = (int)(50 * scale);

        buttonBlackImage.setLayoutParams(fp);
        scrollLayout.addView(buttonBlackImage);
    }

    // TimePickerDialogのhourを取得
    private String getHourText(TimePicker picker) {
        String result = "";
        // Reflectively calls TimePicker's declared getHourView and reads its text only if the
        // result is an EditText; a missing method or a failed invoke is printed and leaves the
        // result empty, and the caller then keeps the dialog's own hour.
        try {
            Method method = TimePicker.class.getDeclaredMethod("getHourView");
            method.setAccessible(true);
            View obj = (View) method.invoke(picker);
            if (obj instanceof EditText) {
                EditText area = (EditText) obj;
                result = area.getText().toString();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    // TimePickerDialogのminuteを取得
    private String getMinuteText(TimePicker picker) {
        String result = "";
        // Mirrors getHourText for the minute field via getMinuteView; an empty result tells the
        // caller to keep the minute the dialog reported.
        try {
            Method method = TimePicker.class.getDeclaredMethod("getMinuteView");
            method.setAccessible(true);
            View obj = (View) method.invoke(picker);
            if (obj instanceof EditText) {
                EditText area = (EditText) obj;
                result = area.getText().toString();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void updateEndTimeText(){
        // On this blank path endTime is left untouched, so it stays null for a new entry until the
        // picker sets it.
        if(reserveId==-1||reserve==null||reserve.getEndTime()==null) {
            endTimeView.setText("");
            return;
        }

        // The stored end time is formatted to the minute, shown, then re-parsed with ":00"
        // appended, so endTime keeps the same minute with the seconds dropped: 14:30:45 becomes
        // 14:30:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String timeStrFormat = format.format(reserve.getEndTime());
        endTimeView.setText(timeStrFormat);
        timeStrFormat +=":00";
        endTime = BitmapUtils.parseDate(timeStrFormat, "yyyy/MM/dd HH:mm:ss");

    }

    private void updateStartTimeText(){
        // A new entry, or an id with no matching reservation, starts at midnight of date, which is
        // also where the start picker then opens.
        if(reserveId==-1||reserve==null) {
            String timeStr = date + " 00:00:00";
            startTime = BitmapUtils.parseDate(timeStr, "yyyy/MM/dd HH:mm:ss");
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            timeStr = format.format(startTime);
            startTimeView.setText(timeStr);
            return;
        }
        // Same round trip as for the end time: formatting to the minute and re-parsing drops the
        // seconds from the stored start time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String timeStrFormat = format.format(reserve.getStartTime());
        startTimeView.setText(timeStrFormat);
        timeStrFormat +=":00";
        startTime = BitmapUtils.parseDate(timeStrFormat, "yyyy/MM/dd HH:mm:ss");

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentName = "ReserveFragment";
        submitting = false;
        // The arguments must be present and carry RESERVE_DATE and RESERVE_ID; getInt returns 0
        // when the id is absent, and 0 is then treated as an existing id.
        Bundle nextCatParams = getArguments();
        date = nextCatParams.getString("RESERVE_DATE");
        reserveId = nextCatParams.getInt("RESERVE_ID");

        if (reserveId!=-1) {
            ReservationData reserveData = RootActivityImpl.reservationData;
            List<ReservationData.Reservation> reserves =reserveData.getReservations();
            // Linear search over the shared reservation list; the first reservation with a
            // matching id wins, and no match leaves reserve null.
            for(ReservationData.Reservation _news:reserves){
                if(_news.getId()!=reserveId) {
                    continue;
                }
                reserve = _news;
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are built without saved state or when no layout exists yet. Otherwise the current
        // rootLayout is returned unchanged.
        if (savedInstanceState == null || rootLayout == null) {
            // Inflated without a parent; activity and resources are assigned before createViews
            // because it reads both.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve, null);
            rootLayout.setBackgroundResource(R.drawable.base_wood_bg);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            createViews();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy()
    {
        // Clearing rootLayout makes the next onCreateView rebuild the form, since its condition
        // treats a null layout as needing creation.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // activity is assigned only in onCreateView, so all of this is skipped if no view was ever
        // built.
        if(activity != null){
            activity.onContentResumed();

            if (activity.toolbarController != null) {
                // Sets the toolbar's left and right buttons with codes 2 and 4 and binds their
                // clicks to the same codes.
                activity.toolbarController.updateLeftButton(2);
                activity.toolbarController.bindLeftClick(2);
                activity.toolbarController.updateRightButton(4);
                activity.toolbarController.bindRightClick(4);
            }
            // Any running progress indicator is stopped and hidden when this screen appears.
            if (activity.progressView != null) {
                activity.progressView.stop();
                activity.setProgressVisible(false);
            }

            // Reports the screen name taken from the ga_reserve string resource.
            String ga_news_detail = getActivity().getString(R.string.ga_reserve);
            activity.sendScreenName(ga_news_detail);
        }


    }
}
