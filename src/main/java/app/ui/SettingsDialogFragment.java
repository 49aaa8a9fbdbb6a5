package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

/**
 * The choice list SettingsSpinner opens instead of the stock dropdown: the spinner's items under
 * its title; a tap selects the item on the spinner (which tells its listener even when the item
 * is unchanged) and closes the list.
 */
public class SettingsDialogFragment extends DialogFragment {
    private String title;
    private SettingsSpinner spinner;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSpinner(SettingsSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().getString("title") != null) {
            title = getArguments().getString("title");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title);
        // Recreated without its spinner, the list is empty.
        SpinnerAdapter adapter = spinner == null ? null : spinner.getAdapter();
        CharSequence[] items = new CharSequence[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItem(i));
        }
        builder.setSingleChoiceItems(items, spinner == null ? -1 : spinner.getSelectedItemPosition(), (dialog, which) -> {
            spinner.setSelection(which);
            dismiss();
        });
        return builder.create();
    }
}
