/*
 * Background loop behind FavoriteClickListener's progress dialog: each round posts a
 * FavoriteDoneUpdater to the click handler, and the loop stops early once the fragment's
 * favoriteDone flag is set.
 */
package app.news;

import android.app.ProgressDialog;
import android.os.Handler;

class FavoriteProgressTask implements Runnable {
    final FavoriteClickListener clickListener;
    final Handler handler;
    final int shopId;
    final ProgressDialog dialog;

    FavoriteProgressTask(FavoriteClickListener clickListener, Handler handler, int tap_shop_id, ProgressDialog progressDialog) {
        this.clickListener = clickListener;
        this.handler = handler;
        shopId = tap_shop_id;
        dialog = progressDialog;
    }

    /**
     * Posts a check every 200 ms, at most 100 times (about 20 s). The dialog is dismissed once
     * they end.
     */
    @Override
    public void run() {
        for (int i = 0; i < 100; i++) {
            // The flag is set by a posted updater, so this check sees it at the next round, up to
            // 200 ms later.
            if (clickListener.row.fragment.favoriteDone)
                break;
            handler.post(new FavoriteDoneUpdater(this));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        handler.post(dialog::dismiss);
    }
}
