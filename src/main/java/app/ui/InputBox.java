package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the registration form: a grey title at the left and, at the right, either an edit box
 * (setupEditBox) or a read-only text box (setupBox) that a choice dialog or a date fills. The text
 * box holds editable text, as the form reads it.
 */
public class InputBox extends FrameLayout {
    public enum BoxType { REGISTRATIONBOX_TEXTBOX, REGISTRATIONBOX_DATEBOX }

    private final TextView titleView;
    private final EditText editBox;
    private final EditText textBox;
    private String sendDate;

    public InputBox(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
        titleView = new TextView(context);
        titleView.setTextColor(Color.rgb(150, 150, 150));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleParams.leftMargin = (int) (10 * getResources().getDisplayMetrics().density);
        addView(titleView, titleParams);
        editBox = new EditText(context);
        textBox = new EditText(context);
        textBox.setFocusable(false);
        textBox.setClickable(false);
        textBox.setCursorVisible(false);
        textBox.setKeyListener(null);
        textBox.setBackground(null);
    }

    private LayoutParams fieldParams() {
        return new LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * 0.7), LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /** A read-only box: a text box filled by choice (TEXTBOX) or a date box filled by setDate (DATEBOX). */
    public void setupBox(String title, String value, BoxType type) {
        titleView.setText(title);
        textBox.setText(value, TextView.BufferType.EDITABLE);
        sendDate = (type == BoxType.REGISTRATIONBOX_DATEBOX) ? "" : null;
        addView(textBox, fieldParams());
    }

    public void setupEditBox(String title, String hint) {
        titleView.setText(title);
        editBox.setHint(hint);
        addView(editBox, fieldParams());
    }

    /** A tap shows a choice dialog under dialogTitle; the choice fills the text box. */
    public void setSelectItems(final String dialogTitle, List<String> items) {
        final String[] choices = new ArrayList<String>(items == null ? new ArrayList<String>() : items).toArray(new String[0]);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setTitle(dialogTitle)
                        .setItems(choices, (dialog, which) -> textBox.setText(choices[which], TextView.BufferType.EDITABLE))
                        .show();
            }
        });
    }

    public EditText getEditBox() {
        return editBox;
    }

    public TextView getTextBox() {
        return textBox;
    }

    /** The date as the server takes it (yyyy/MM/dd); "" while a date box is empty, null for other boxes. */
    public String getSendDate() {
        return sendDate;
    }

    public void setDate(String date) {
        sendDate = date;
        textBox.setText(date, TextView.BufferType.EDITABLE);
    }
}
