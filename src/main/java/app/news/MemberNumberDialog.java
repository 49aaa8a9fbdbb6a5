package app.news;

import jp.gartador.briocaffe.RootActivityImpl;

/**
 * The card-number barcode enlarged: Code 128 of the member card number, with the number under it.
 */
public class MemberNumberDialog extends MemberBarcodeDialog {

    public static MemberNumberDialog newInstance() {
        return new MemberNumberDialog();
    }

    @Override
    protected String content() {
        return RootActivityImpl.memberData.getCardNumber();
    }
}
