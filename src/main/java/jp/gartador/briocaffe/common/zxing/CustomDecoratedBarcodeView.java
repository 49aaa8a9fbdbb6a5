package jp.gartador.briocaffe.common.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scanner view of the QR stamp and card scan screens: zxing-android-embedded's camera
 * preview with its viewfinder, placed from the layouts under this name.
 */
public class CustomDecoratedBarcodeView extends DecoratedBarcodeView {

    public CustomDecoratedBarcodeView(Context context) {
        super(context);
    }

    public CustomDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
