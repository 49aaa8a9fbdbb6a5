/*
 * Shows a camera scanner for QR codes that hold a stamp key. It checks the key against the
 * configured app id and either opens the stamp page with the extracted id or shows an error
 * dialog. onCreateView inflates the layout once and starts a thread whose run method posts
 * setupViews back to the main looper. setupViews wires the decode callback and the torch button
 * and starts the camera. onResume starts the camera after the camera permission check, and onPause
 * pauses it. scanBusy makes the callback handle one code at a time.
 */
package app.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.config.AppConfig;

import java.util.List;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import jp.gartador.briocaffe.common.zxing.CustomDecoratedBarcodeView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import app.base.BaseFragment;

public class QrCodeCameraFragment extends BaseFragment implements Runnable {
	
	FrameLayout rootView;
	RootActivityImpl activity;
	private boolean scannerStarted = false;
	private CustomDecoratedBarcodeView scannerView;
	private ImageButton lightButton;
	/**
	 * Set by the first accepted result. In this class only the error dialog's button clears it, so
	 * after a successful navigation this instance ignores any further results.
	 */
	private boolean scanBusy = false;

	boolean permissionRequested = false;
	
	private void setupViews() {

		scannerView = (CustomDecoratedBarcodeView)rootView.findViewById(R.id.zxing_barcode_scanner);
		BarcodeCallback callback = new BarcodeCallback() {

			@Override
			public void barcodeResult(BarcodeResult result) {
				if(!scanBusy) {
					scanBusy = true;
					// QRコード取得
					String qrdata = result.getText();
					// Malformed text and a key for another app both come back as "-1", and both
					// lead to the same error dialog.
					qrdata = extractStampId(getActivity(), qrdata);

					if(qrdata.equals("-1")){
						// QRコード読み込み失敗のアラート
						String title = getActivity().getResources().getString(R.string.dialog_error_title);
						String message = getActivity().getResources().getString(R.string.dialog_qrcode_exist_error);
						String button = getActivity().getResources().getString(R.string.dialog_button_close);

				        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				            .setTitle(title).setMessage(message)
				            .setPositiveButton(button, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	scanBusy = false;
				                }
				            })
				            .show();
				        // Blocking cancel forces the user to close the dialog with its button,
				        // which is the only path that clears scanBusy; a dismissal by other means
				        // would leave scanning blocked.
				        alertDialog.setCancelable(false);
					} else {
						// The stamp page receives the id under the "QRCODE_ID" key.
						Bundle bundle = new Bundle();
						bundle.putString("QRCODE_ID", qrdata);
						controller.navigate(pageName, "qrcode_stamp",bundle);
					}
				}
			}

			@Override
			public void possibleResultPoints(List<ResultPoint> possiblePoints) {

			}
		};
		scannerView.decodeContinuous(callback);
		
		
		// ライトボタン
		lightButton = (ImageButton)rootView.findViewById(R.id.lightButton);
		lightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's activated state records whether the torch is on, so an activated
				// button turns the torch off, and the state is flipped after either call.
				if(lightButton.isActivated()) {
					scannerView.setTorchOff();
				}
				else {
					scannerView.setTorchOn();
				}
					
				lightButton.setActivated(!lightButton.isActivated());
			}
		});
		
		startScanner();
	}
	
	private void startScanner() {
		// There is no resumed check here. The first call that finds scannerView set starts the
		// camera, whether that call comes from the posted setupViews or from onResume.
		if(scannerView != null && !scannerStarted) {
			scannerStarted = true;
			scannerView.resume();
		}
	}
	
	/**
	 * Commas become dots first, so "X,42" and "X.42" both split into ["X","42"], and the result is
	 * "42" if "X" equals the configured pallet app id, otherwise "-1". Text without a separator
	 * gives one part and "-1", and parts after the second are ignored, so "X.42.7" also yields
	 * "42".
	 */
	public static String extractStampId(FragmentActivity activity,String qrStr){
		String stampKey = qrStr;
		stampKey = stampKey.contains(",") ? stampKey.replaceAll(",",".") : stampKey;

		String returnVal = "-1";
		// キーは「app_id.id」の形式なので、app_idが一致すればidを返す
		String[] tmp = stampKey.split("\\.");
		
		if(tmp.length < 2){ // 不正
			return returnVal;
		}
		
		if(AppConfig.getInstance().getPalletAppId().equals(tmp[0])){ // 一致
			returnVal = tmp[1];
		}
		
		
		return returnVal;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "QRCodeCameraFragment";
		activity = (RootActivityImpl) getActivity();
    	// プログレス表示
    	activity.setProgressVisible(true);
	}

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedState) {
		// A cached view is detached from its previous parent before reuse, because a View can have
		// only one parent.
		if(rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);
			
			return rootView;
		}
		
		if(rootView == null) {
			rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);

			// The thread does no view work itself; run only posts setup back to the main thread.
			Thread thread = new Thread(this); // スレッドのインスタンス化
			thread.start();            // スレッドの開始
			
		}
		
		return rootView;
	}
    
    @Override
    public void onDestroy() {
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		
		super.onDestroy();
    }
    
	@Override
	public void onPause() {
		super.onPause();
		
		if(scannerView != null) {
			scannerView.pause();
			// Clearing the flag lets the next onResume resume the camera.
			scannerStarted = false;
		}
	}
    
	@Override
	public void onResume() {
		super.onResume();
		
		if(activity == null)
			return;
		
		activity.updateToolbar();

		if(activity.navigationFragment != null) {
			activity.navigationFragment.updateLeftButton(1);
			activity.navigationFragment.bindLeftClick(1);
			activity.navigationFragment.updateRightButton(2);
			activity.navigationFragment.bindRightClick(2);
		}
		
		if(activity.footerFragment != null) {
			activity.footerFragment.selectTab(4);
			activity.setBottomBarVisible(false);
		}

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		String[] permissions = {
                    Manifest.permission.CAMERA};
            
            int permissionStatus = ContextCompat.checkSelfPermission(getActivity() ,Manifest.permission.CAMERA);
            
            // Without the permission the method returns before startScanner, and it requests
            // permission at most once per onStart, unless a rationale should be shown.
            if (permissionStatus != PackageManager.PERMISSION_GRANTED){
                // 権限がまだ付与されていない場合
            	
                // ユーザーがこれまでに権限リクエストを拒否したことがあるかどうか調べる
                // ユーザーが「今後は聞かない」をチェックして、権限リクエストが拒否された場合は false
        		if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
        				|| !permissionRequested) {

                	permissionRequested = true;
        			ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
        		}
        		
        		return;
            }
        }

        startScanner();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Allows one new permission prompt each time the fragment is started.
		permissionRequested = false;
	}


	/**
	 * Android views must be touched on the main thread, so setupViews and the hiding of the
	 * progress indicator are posted to the main looper. The catch covers only the post call;
	 * exceptions inside the posted Runnable occur later on the main thread and are not caught
	 * here.
	 */
	public void run() {

		try {
            Handler handler = new Handler(Looper.getMainLooper());
        	//スレッド上で画面の更新をしない
        	handler.post(new Runnable() {
        		public void run() {
        			setupViews();
        	    	// プログレス非表示
        			activity.setProgressVisible(false);
				}
        	});
        	
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

}
