/*
 * Background loop behind UnfavoriteClickListener's progress dialog: each round posts
 * applyFavoriteState to the UI-thread handler, which acts once favoriteManager no longer holds the
 * shop id.
 */
package app.news;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import jp.gartador.briocaffe.RootActivityImpl;

class UnfavoriteProgressTask implements Runnable {

    final UnfavoriteClickListener clickListener;
    final Handler handler;
    final int shopId;
    final ProgressDialog dialog;

    UnfavoriteProgressTask(UnfavoriteClickListener clickListener, Handler handler, int shopId, ProgressDialog progressDialog) {
        this.clickListener = clickListener;
        this.handler = handler;
        this.shopId = shopId;
        dialog = progressDialog;
    }

    /**
     * Does nothing while the id is still listed. In a favorites-filtered list it rebuilds the rows
     * without the id and sets favoriteDone, ending the loop at its next round; otherwise it swaps
     * the stars and leaves the flag unchanged, so later rounds swap and dismiss again.
     */
    private void applyFavoriteState(int shopId, ImageView onStar, ImageView offStar, ProgressDialog dialog) {
        if (!RootActivityImpl.favoriteManager.getFavoriteIds().contains(shopId)) {
            if (clickListener.row.fragment.favoritesFiltered) {
                clickListener.row.fragment.refreshFavorites(shopId);
                clickListener.row.fragment.favoriteDone = true;
            } else {
                onStar.setVisibility(View.GONE);
                offStar.setVisibility(View.VISIBLE);
            }
            dialog.dismiss();
        }
    }

    @Override
    public void run() {
        // At most 100 checks, 200 ms apart; the dialog is dismissed once they end.
        for (int i = 0; i < 100; i++) {
            if (clickListener.row.fragment.favoriteDone) break;
            handler.post(() -> applyFavoriteState(shopId, clickListener.onStar, clickListener.offStar, dialog));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        handler.post(dialog::dismiss);
    }
}
