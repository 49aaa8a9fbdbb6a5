package app.news;

/**
 * Where a share's text comes from: the share dialog (SnsDialogFragment), whose share and cancel
 * buttons tell the listener.
 */
public interface MessageSource {
    String getMessageText();

    interface MessageListener extends SnsDialogFragment.SnsDialogListener {
    }
}
