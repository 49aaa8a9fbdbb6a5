/*
 * Builds a plain dialog showing the member card number as a Code 128 barcode, as wide as the
 * screen and one third as tall, with the number printed beneath it in black on white. The number
 * is read from the shared member data each time the dialog is created, so it shows the value held
 * at that moment.
 */
package app.news;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import jp.gartador.briocaffe.RootActivityImpl;

/**
 * The card-number barcode enlarged: Code 128 of the member card number, with the number under it.
 */
public class MemberNumberDialog extends DialogFragment {

    public static MemberNumberDialog newInstance() {
        return new MemberNumberDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String content = RootActivityImpl.memberData.getCardNumber();
        int width = getResources().getDisplayMetrics().widthPixels;
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(getActivity());
        try {
            // For a screen 1080 pixels wide the bitmap is 1080 by 360. On a WriterException the
            // image stays empty, but the number text is still shown.
            image.setImageBitmap(new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.CODE_128, width, width / 3));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        layout.addView(image);
        TextView number = new TextView(getActivity());
        number.setText("NO. " + content);
        number.setTextColor(Color.BLACK);
        number.setTextSize(20);
        number.setGravity(android.view.Gravity.CENTER);
        layout.addView(number);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(layout);
        return dialog;
    }
}
