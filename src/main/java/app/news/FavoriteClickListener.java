/*
 * Marks a shop as a favorite when its empty star is tapped. For categoryToShop lists it appends
 * the shop id to the comma-separated favorites string held by ServerClock and swaps the stars at
 * once. Otherwise it shows a modal progress dialog, sends a FAVORITE_CHANGE action with
 * FAVORITE_REGIST true, clears the fragment's favoriteDone flag and starts a FavoriteProgressTask
 * thread, which polls until favoriteManager lists the id.
 */
package app.news;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.config.ShopItem;
import app.storage.ServerClock;
import jp.gartador.briocaffe.R;

class FavoriteClickListener implements View.OnClickListener {

    final ShopFragment.ShopItemRow row;
    final ShopItem shopItem;
    final ImageView offStar;
    final ImageView onStar;

    FavoriteClickListener(
            ShopFragment.ShopItemRow row,
            ShopItem shopItem,
            ImageView offStar,
            ImageView onStar
    ) {
        this.row = row;
        this.shopItem = shopItem;
        this.offStar = offStar;
        this.onStar = onStar;
    }

    @Override
    public void onClick(View view) {
        if (row.fragment.categoryToShop) {
            int tap_shop_id = shopItem.getId();
            ServerClock aServerClockObj = ServerClock.getInstance(row.fragment.activity.getApplicationContext());
            String favoriteList = aServerClockObj.getFavorites();
            // An id already present is appended again, e.g. "7," becomes "7,7,";
            // UnfavoriteClickListener removes every copy.
            favoriteList += tap_shop_id + ",";
            ServerClock serverClockObj = ServerClock.getInstance(row.fragment.activity.getApplicationContext());
            serverClockObj.setFavorites(favoriteList);
            offStar.setVisibility(View.GONE);
            onStar.setVisibility(View.VISIBLE);
            return;
        }
        // onClick runs on the UI thread, so this handler runs the polling task's posts there.
        final Handler handler = new Handler();
        String loadmsg = row.fragment.resources.getString((R.string.dialog_load_message));

        final ProgressDialog progressDialog = new ProgressDialog(row.fragment.getActivity());

        // プログレス　ダイアログのメッセージを指定します
        progressDialog.setMessage(loadmsg);
        // プログレス　ダイアログのスタイルを指定します
        progressDialog.setIndeterminate(false);
        // プログレス　ダイアログのキャンセルが可能かを指定します
        progressDialog.setCancelable(false);

        progressDialog.show();

        Bundle aBundle = new Bundle();
        aBundle.putBoolean("FAVORITE_REGIST", true);
        int tap_shop_id = shopItem.getId();
        aBundle.putInt("FAVORITE_ID", tap_shop_id);
        row.fragment.analytics.sendAction(
                row.fragment.screenName,
                "FAVORITE_CHANGE",
                aBundle
        );

        // Cleared before the thread starts, so a true value left from an earlier tap cannot end
        // the new polling loop at once.
        row.fragment.favoriteDone = false;

        Thread addFav = new Thread(new FavoriteProgressTask(this, handler, tap_shop_id, progressDialog));
        addFav.start();
    }
}
