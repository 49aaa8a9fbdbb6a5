/*
 * Adapts Android's TextWatcher so a subclass implements only onTextChange: the two earlier
 * callbacks do nothing, and afterTextChanged passes on the EditText given at construction with the
 * edited text.
 */
package app.listener;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A TextWatcher that hands each finished change to onTextChange with the edit box it watches.
 */
public abstract class TextChangeWatcher implements TextWatcher {
    protected final Context context;
    private final EditText editText;

    public TextChangeWatcher(Context context, EditText editText) {
        this.context = context;
        this.editText = editText;
    }

    public abstract void onTextChange(View view, Editable s);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // TextWatcher callbacks do not say which box changed, so the stored EditText is passed
        // with the text.
        onTextChange(editText, s);
    }
}
