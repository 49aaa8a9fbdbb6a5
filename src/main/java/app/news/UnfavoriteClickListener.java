/*
 * Removes a shop from the favorites when its filled star is tapped. For categoryToShop lists it
 * drops the id from the ServerClock string and then removes the row or swaps the stars at once.
 * Otherwise a progress dialog, a FAVORITE_CHANGE action with FAVORITE_REGIST false and an
 * UnfavoriteProgressTask thread wait until favoriteManager no longer holds the id.
 */
package app.news;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.ShopItem;
import app.storage.ServerClock;
import jp.gartador.briocaffe.R;

class UnfavoriteClickListener implements View.OnClickListener {

    final ShopFragment.ShopItemRow row;
    final ShopItem shopItem;
    final ImageView onStar;
    final ImageView offStar;

    UnfavoriteClickListener(ShopFragment.ShopItemRow row, ShopItem shopItem, ImageView onStar, ImageView offStar) {
        this.row = row;
        this.shopItem = shopItem;
        this.onStar = onStar;
        this.offStar = offStar;
    }

    @Override
    public void onClick(View view) {
        if (row.fragment.categoryToShop) {
            int tap_shop_id = shopItem.getId();
            ServerClock aServerClockObj = ServerClock.getInstance(row.fragment.activity.getApplicationContext());
            String favoriteList = aServerClockObj.getFavorites();

            // split drops the trailing empty string: "3,15,3," gives ["3","15","3"].
            List items = new ArrayList(Arrays.asList(favoriteList.split(",")));
            for (int i = 0; i < items.size(); i++) {
                if (String.valueOf(items.get(i)).equals(String.valueOf(tap_shop_id)) == true) {
                    items.remove(i);
                    // Stepping back makes the element shifted into slot i be checked too, so
                    // removing 3 from the example leaves ["15"].
                    i--;
                }
            }

            StringBuilder builder = new StringBuilder();
            // Each remaining id is followed by a comma, e.g. "15,"; an empty list stores an empty
            // string.
            for (int i = 0; i < items.size(); i++) {
                builder.append(items.get(i));
                builder.append(",");
            }

            ServerClock serverClockObj = ServerClock.getInstance(row.fragment.activity.getApplicationContext());
            serverClockObj.setFavorites(builder.toString());

            // In a list filtered by these favorites the row disappears; elsewhere only the stars
            // swap.
            if (row.fragment.categoryFiltered) {
                row.fragment.removeShopById(tap_shop_id);
            } else {
                onStar.setVisibility(View.GONE);
                offStar.setVisibility(View.VISIBLE);
            }
            return;
        }

        Handler handler = new Handler();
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
        aBundle.putBoolean("FAVORITE_REGIST", false);
        int tap_shop_id = shopItem.getId();
        aBundle.putInt("FAVORITE_ID", tap_shop_id);
        row.fragment.analytics.sendAction(
                row.fragment.screenName,
                "FAVORITE_CHANGE",
                aBundle
        );

        // Reset so a true value from an earlier tap cannot end the new polling loop at once.
        row.fragment.favoriteDone = false;
        Thread removeFav = new Thread(new UnfavoriteProgressTask(this, handler, tap_shop_id, progressDialog));
        removeFav.start();

        return;
    }
}
