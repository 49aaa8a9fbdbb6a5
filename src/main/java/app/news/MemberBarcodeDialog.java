package app.news;

/**
 * The point card as the member card's barcode tap opens it: the member's barcode enlarged for the
 * shop's scanner.
 */
public class MemberBarcodeDialog extends PointDialogFragment {

    public static MemberBarcodeDialog newInstance() {
        return new MemberBarcodeDialog();
    }
}
