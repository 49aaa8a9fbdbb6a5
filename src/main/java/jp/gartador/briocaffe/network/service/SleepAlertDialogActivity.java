/*
 * Shows a push message in a dialog over the lock screen, with buttons to open RootActivityImpl or
 * to close. The dialog cannot be dismissed by an outside touch or the back key. onCreate builds
 * the dialog from the launching intent. onNewIntent builds another one when an intent of type
 * "notification", as AlertJobService and SleepReciever send, reaches an existing instance.
 */
package jp.gartador.briocaffe.network.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class SleepAlertDialogActivity extends FragmentActivity {

    String tag = "SleepAlertDialogActivity";
    boolean actionTaken = false;

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SHOW_WHEN_LOCKED draws this window above the lock screen, and DISMISS_KEYGUARD removes a
        // non-secure keyguard so the dialog can be answered without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        String push_messages_id = intent.getStringExtra("push_messages_id");

        AlertDialog dialog = new AlertDialog.Builder(SleepAlertDialogActivity.this)
                .setTitle("お知らせ")
                .setMessage(message)
                .setIcon(R.drawable.info_icon)
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    // Opening the app starts RootActivityImpl in a new task but leaves this
                    // activity and its dialog in place.
                    public void onClick(DialogInterface dialog, int which) {

                        actionTaken = true;

                        Intent intent = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    // Closing finishes the activity, which also removes the dialog.
                    public void onClick(DialogInterface dialog, int which) {

                        actionTaken = true;

                        // 画面を終了
                        finish();
                    }
                })
                .show();

        // ダイアログ外タッチで閉じないようにする
        dialog.setCancelable(false);
    }

    // 付加したデータの受け取り
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String type = intent.getType();

        // Passing the same value as flags and mask changes only the SHOW_WHEN_LOCKED bit and
        // leaves DISMISS_KEYGUARD from onCreate as it is.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Intents without the "notification" type are ignored, and no dialog is shown for them.
        if (type != null && type.equals("notification")) {
            String message = intent.getStringExtra("message");
            // A new dialog is built each time, on top of any dialog still showing from onCreate or
            // from earlier intents.
            AlertDialog dialog = new AlertDialog.Builder(SleepAlertDialogActivity.this)
                    .setTitle("お知らせ")
                    .setMessage(message)
                    .setIcon(R.drawable.info_icon)
                    .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

            // ダイアログ外タッチで閉じないようにする
            dialog.setCancelable(false);
        }
    }

}
