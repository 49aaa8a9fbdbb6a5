/*
 * Posted to the UI thread once per polling round of FavoriteProgressTask. When favoriteManager
 * holds the shop id, it sets favoriteDone to stop the loop, dismisses the dialog and shows the
 * filled star; otherwise it does nothing.
 */
package app.news;

import android.view.View;

import jp.gartador.briocaffe.RootActivityImpl;

class FavoriteDoneUpdater implements Runnable {

    final FavoriteProgressTask progressTask;

    FavoriteDoneUpdater(FavoriteProgressTask progressTask) {
        this.progressTask = progressTask;
    }

    @Override
    public void run() {
        if (RootActivityImpl.favoriteManager.getFavoriteIds().contains(progressTask.shopId)) {
            progressTask.clickListener.row.fragment.favoriteDone = true;
            progressTask.dialog.dismiss();
            progressTask.clickListener.offStar.setVisibility(View.GONE);
            progressTask.clickListener.onStar.setVisibility(View.VISIBLE);
        }
    }
}
