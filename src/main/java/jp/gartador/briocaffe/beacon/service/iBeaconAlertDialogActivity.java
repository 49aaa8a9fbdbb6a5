/*
 * Shows a notice dialog above the lock screen for a beacon message that iBeaconReciever sends with
 * "message" and "uuid" extras and type "notification". onCreate turns off the keyguard and keeps
 * the lock so that onDestroy can turn it back on. onNewIntent shows a fresh dialog when the
 * activity is already running and gets another intent. In either dialog, "開く" opens
 * RootActivityImpl with the UUID under the key "UUID", and "閉じる" finishes the activity.
 */
package jp.gartador.briocaffe.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
    String tag = "iBeaconAlertDialogActivity";
    /**
     * Set to true when either button of the dialog built in onCreate is pressed.
     */
    boolean actionTaken = false;
    /**
     * Held from onCreate until onDestroy, where it re-enables the keyguard; it is null until
     * onCreate has stored it.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together these flags let the window show over the lock screen and dismiss a non-secure
        // keyguard when the activity comes to the front.
        int mFlags =
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        getWindow().addFlags(mFlags);

        KeyguardManager keyguardMgr = (KeyguardManager) getApplicationContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        final KeyguardManager.KeyguardLock lock = keyguardMgr.newKeyguardLock("PalletBiz");
        lock.disableKeyguard();
        keyguardLock = lock;

        Intent intent = getIntent();
        final String message = intent.getStringExtra("message");
        // The incoming key is lowercase "uuid", while the key passed on to RootActivityImpl below
        // is "UUID".
        final String uuid = intent.getStringExtra("uuid");

        /** ダイアログで表示 */
        new AlertDialog.Builder(this)
                .setTitle("お知らせ")
                .setMessage(message)
                .setIcon(R.drawable.info_icon) // アイコン設定
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        actionTaken = true;
                        Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                        intent.putExtra("UUID", uuid);
                        // This activity is not finished here; only the negative button finishes
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        iBeaconAlertDialogActivity.this.startActivity(intent);
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        actionTaken = true;
                        iBeaconAlertDialogActivity.this.finish();
                    }
                })
                .show()
                .setCancelable(false); // ダイアログの表示
    }

    @Override
    public void onAttachedToWindow() {
        // super を呼ばずに何もしない
    }

    @Override
    protected void onDestroy() {
        // Re-enables the keyguard that onCreate disabled, so the lock screen returns once this
        // activity is gone.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    /**
     * Runs when an intent reaches this already-running instance, as the CLEAR_TOP and NEW_TASK
     * flags from iBeaconReciever allow; any dialog from onCreate stays, and a new dialog is shown
     * over it.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getType();
        Integer level = Build.VERSION.SDK_INT;
        // Below API 13 the keyguard is disabled through a new KeyguardLock that is not kept in
        // keyguardLock; from API 13 on, only FLAG_SHOW_WHEN_LOCKED is set.
        if (level < 13) {
            KeyguardManager keyguardMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardManager.KeyguardLock lock = keyguardMgr.newKeyguardLock("PalletBiz");
            lock.disableKeyguard();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // Only intents typed "notification" get a dialog; any other intent only gets the window
        // handling above.
        if (type != null && type.equals("notification")) {
            final String message = intent.getStringExtra("message");
            // The lowercase key "uuid", as iBeaconReciever puts it.
            final String uuid = intent.getStringExtra("uuid");

            new AlertDialog.Builder(this)
                    .setTitle("お知らせ")
                    .setMessage(message)
                    .setIcon(R.drawable.info_icon) // アイコン設定
                    .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                            intent.putExtra("UUID", uuid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            iBeaconAlertDialogActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            iBeaconAlertDialogActivity.this.finish();
                        }
                    })
                    .show()
                    .setCancelable(false); // ダイアログの表示
        }
    }
}
