/*
 * Shows a full-screen custom dialog holding a date spinner with OK and No buttons, and saves the
 * confirmed date as the user's birthday. onCreate works out a density factor from the screen
 * width, builds the Dialog and calls buildDialogLayout. That method sizes every view as a fraction
 * of the screen width and starts the picker at today. onCreateDialog only returns that prepared
 * Dialog. The picker's change listener keeps year, month and day current, and OK opens a yes/no
 * confirmation whose yes branch saves the date twice: unpadded to the user session, then
 * zero-padded through formatBirthday to the listener or the profile store.
 */
package app.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class BirthdayPickerFragment extends DialogFragment {

    private Dialog dialog;
    private RootActivityImpl activity;
    private FrameLayout layout;
    /**
     * Month is the zero-based value that Calendar and DatePicker use, and day is the day of month;
     * all three start at today in buildDialogLayout and then follow the picker.
     */
    int year;
    int month;
    int day;
    public String birthday;
    public String dayText;
    public String monthText;
    Resources resources;
    DatePicker datePicker;
    AlertDialog alertDialog;

    int pickerState = 0;

    /**
     * Divisor for the 1.2 or 1.4 picker scale in buildDialogLayout; it stays 1.0 when none of
     * onCreate's width checks match.
     */
    float densityScale = 1.0F;

    private void buildDialogLayout() {

        layout = (FrameLayout) dialog.findViewById(R.id.layout_dialog_frame);
        datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        layout.setBackgroundColor(Color.BLACK);

        // The outer frame is 92% of the screen width wide and 61% of it tall, so a width of 1080
        // gives 993 by 658 pixels after truncation.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.92), (int) (activity.getScreenWidth() * 0.61));
        layout.setLayoutParams(layoutParams);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        FrameLayout.LayoutParams layoutParams2;
        // The picker takes 85% by 42% of the screen width, centred horizontally, 1% below the top;
        // at 1080 that is 918 by 453 with a 10 pixel margin.
        layoutParams2 = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.85), (int) (activity.getScreenWidth() * 0.42));
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = (int) (activity.getScreenWidth() * 0.01);

        // The listener copies every change into the fields, and the OK handler reads those fields
        // rather than the picker.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                BirthdayPickerFragment.this.year = year;
                BirthdayPickerFragment.this.month = monthOfYear;
                BirthdayPickerFragment.this.day = dayOfMonth;
            }
        });

        // Looks up the framework's spinner ids in the android package, and the text box of each
        // group is enlarged.
        ViewGroup numPickerGrpMonth = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        EditText editTextMonth = findEditText(numPickerGrpMonth);
        editTextMonth.setTextSize(20);
        ViewGroup numPickerGrpDay = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        EditText editTextDay = findEditText(numPickerGrpDay);
        editTextDay.setTextSize(20);
        ViewGroup numPickerGrpYear = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        EditText editTextYear = findEditText(numPickerGrpYear);
        editTextYear.setTextSize(20);

        // Example: width 1080 with densityDpi 420 gives densityScale 420/480 = 0.875, so the scale
        // is 1.2/0.875, about 1.37. Widths under 540, from 1081 to 1439, or above 1440 keep the
        // picker at its natural size.
        if(activity.getScreenWidth() >= 540 && activity.getScreenWidth() <= 1080) {
            datePicker.setScaleX(1.2f / densityScale);
            datePicker.setScaleY(1.2f / densityScale);
        }else if(activity.getScreenWidth() == 1440) {
            datePicker.setScaleX(1.4f / densityScale);
            datePicker.setScaleY(1.4f / densityScale);
        }

        datePicker.setLayoutParams(layoutParams2);

        FrameLayout footer = new FrameLayout(getActivity());
        footer.setBackgroundColor(Color.GRAY);
        // A grey bar across the full width at the bottom of the frame, 17% of the screen width
        // tall (183 pixels at 1080).
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.17));
        layoutParams3.gravity = Gravity.BOTTOM;
        footer.setLayoutParams(layoutParams3);

        // OKボタン
        Button mButton = new Button(getActivity());
        mButton.setText(R.string.dialog_button_ok);
        FrameLayout.LayoutParams layoutParams4;
        // OK and No are each 43% of the width wide, with left margins of 2% and 47%, so they sit
        // side by side; at 1080 both are 464 pixels wide, starting at 21 and 507.
        layoutParams4 = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.43), (int) (activity.getScreenWidth() * 0.15));
        layoutParams4.gravity = Gravity.CENTER_VERTICAL;
        layoutParams4.leftMargin = (int) (activity.getScreenWidth() * 0.02);
        mButton.setLayoutParams(layoutParams4);
        footer.addView(mButton);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taking focus off the spinners applies any text still being typed in one, through
                // the change listener, before the fields are read.
                datePicker.clearFocus();
                dialog.dismiss();

                String title = resources.getString(R.string.dialog_confirm_title);
                String msg = resources.getString(R.string.setting_birthday_attention);
                String okLabel = resources.getString(R.string.dialog_button_yes);
                String cancelLabel = resources.getString(R.string.dialog_button_no);


                alertDialog = new AlertDialog.Builder(getContext())
                        // タイトルの追加
                        .setTitle(title)
                        // メッセージの追加
                        .setMessage(msg)
                        // OKボタンの追加
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The session gets the unpadded form first (month index 2 and day
                                // 5 end in /3/5), which is also logged. birthday is then replaced
                                // by formatBirthday's padded /03/05 form, which goes to the
                                // listener, or to the profile store when no listener is set.
                                birthday = year + "/" + (month + 1) + "/" + day;
                                RootActivityImpl.userSession.saveBirthday(birthday);
                                Bundle bundle = new Bundle();
                                bundle.putString("Birthday", birthday);
                                activity.logEvent("DatePickerDialog", "setting_regist_birth", bundle);
                                birthday = formatBirthday();
                                if (activity.birthdayListener != null) {
                                    activity.birthdayListener.onBirthdayChanged(birthday);
                                } else {
                                    activity.profileController.profileStore.saveBirthday(birthday);
                                }

                            }
                        })
                        // キャンセルボタンの追加
                        .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the confirmation closes here; the picker was already
                                // dismissed, so the chosen date is dropped.
                                alertDialog.dismiss();
                            }
                        })
                        // ダイアログの作成
                        .show();
                // Applied after show, so the back key cannot close the confirmation; only Yes or
                // No can.
                alertDialog.setCancelable(false);

            }
        });

        // NOボタン
        Button noButton = new Button(getActivity());
        noButton.setText(R.string.dialog_button_no);
        FrameLayout.LayoutParams layoutParams5;
        layoutParams5 = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.43), (int) (activity.getScreenWidth() * 0.15));
        layoutParams5.gravity = Gravity.CENTER_VERTICAL;
        layoutParams5.leftMargin = (int) (activity.getScreenWidth() * 0.47);
        noButton.setLayoutParams(layoutParams5);
        footer.addView(noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        layout.addView(footer);
    }

    /**
     * Fragment のインスタンス取得
     */
    public static BirthdayPickerFragment newInstance() {
        BirthdayPickerFragment fragment = new BirthdayPickerFragment();
        // ダイアログ以外の領域をタッチしても閉じない
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Fragment 生成時にコールされる
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a RootActivityImpl; buildDialogLayout relies on activity and resources
        // being set here first.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        final DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        int nowDensity = dm.densityDpi;

        // Widths 720 to 800 divide densityDpi by 320, 1080 by 480, and 1440 by 560; for example
        // 1440 at 640 dpi gives about 1.14.
        if(activity.getScreenWidth() >= 720 && activity.getScreenWidth() <= 800) {
            densityScale = nowDensity / 320.0f;
        }else if(activity.getScreenWidth() == 1080){
            densityScale = nowDensity / 480.0f;
        }else if(activity.getScreenWidth() == 1440){
            densityScale = nowDensity / 560.0f;
        }

        // カスタムダイアログ生成
        dialog = new Dialog(getActivity());
        // The window feature has to be requested before setContentView, and the content has to be
        // set before buildDialogLayout looks up its views.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Colour 0 is fully transparent, so only the black frame is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_datepicker);
        buildDialogLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            //カスタムダイアログを返す
        return dialog;
    }
    /**
     * Zero-pads the day and the one-based month to two digits, then stores the result in birthday
     * and the parts in dayText and monthText, besides returning it. The month < 9 test runs on the
     * zero-based index, so index 8 (month 9) becomes "09" and index 9 becomes "10".
     */
    public String formatBirthday() {
        if(day < 10) {
            dayText = '0' + String.valueOf(day);
        }
        else {
            dayText = String.valueOf(day);
        }
        if(month < 9) {
            monthText = '0' + String.valueOf(month + 1);
        }
        else {
            monthText = String.valueOf(month + 1);
        }
        birthday = year + "/" + monthText + "/" + dayText;
        return birthday;
    }

    /** The number picker's text box, wherever the theme's picker layout puts it. */
    private static EditText findEditText(ViewGroup group) {
        // Only direct children are searched, and the first EditText found is returned; null comes
        // back when there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
        }
        return null;
    }
}
