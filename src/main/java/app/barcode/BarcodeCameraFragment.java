/*
 * Shows a full-screen camera scanner that reads one barcode, stores its text as the card number
 * and navigates on. onCreate caches the activity and resources and shows the progress indicator.
 * onCreateView inflates the layout once and calls setupViews, which wires the decode callback and
 * the cancel button, and then hides the progress indicator. The camera resumes only after onResume
 * has confirmed camera permission, or on versions below Android M, which the resumed and
 * scannerStarted flags track. onPause pauses the camera and clears both flags together with
 * barcodeHandled.
 */
package app.barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.BitmapUtils;

import java.util.List;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import jp.gartador.briocaffe.common.zxing.CustomDecoratedBarcodeView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import app.base.BaseFragment;

public class BarcodeCameraFragment extends BaseFragment {
	FrameLayout rootView;
	RootActivityImpl activity;
	Resources resources;
	private ImageView backgroundView;
	private ImageButton cancelButton;
	/**
	 * True from scannerView.resume() until the next onPause, so that setupViews and onResume
	 * cannot both resume the camera.
	 */
	private boolean scannerStarted = false;
	/**
	 * Set only after onResume passes the permission check and cleared in onPause; startScanner
	 * refuses to run while it is false.
	 */
	private boolean resumed = false;
	/** Set once a barcode is handled so later decodes of the same barcode are ignored. */
	private boolean barcodeHandled = false;
	private CustomDecoratedBarcodeView scannerView;

	/**
	 * Limits the permission prompt to one request per onStart, unless the system reports that a
	 * rationale should be shown.
	 */
	boolean permissionRequested = false;
	
	private void setupViews() {
		backgroundView = (ImageView)rootView.findViewById(R.id.barcode_background);
		backgroundView = new ImageView(getActivity());

		scannerView = (CustomDecoratedBarcodeView)rootView.findViewById(R.id.zxing_barcode_scanner);
		BarcodeCallback callback = new BarcodeCallback() {

			@Override
			public void barcodeResult(BarcodeResult result) {
				// decodeContinuous keeps reporting results while the camera runs, so without this
				// guard the card number would be stored and navigation fired again for each repeat
				// decode.
				if(barcodeHandled)
					return;
				barcodeHandled = true;
				String barcode = result.getText();
				
				// The scanned text goes into the activity's cardStore before either navigate call
				// is made.
				activity.cardStore.setCardNumber(barcode);
				navigate(pageName,"update_card_number",null);
				activity.navigate(pageName,"move_member_card_new","");
				activity.setProgressVisible(true);

			}

			@Override
			public void possibleResultPoints(List<ResultPoint> possiblePoints) {

			}
		};
		scannerView.decodeContinuous(callback);
		
		// The image is scaled by the real screen width divided by a reference width. A 480 width
		// uses 540, giving 480/540 ≈ 0.889, and a 1440 width uses 1240, giving ≈ 1.161. Width 768
		// and any other width serve as their own reference, so the ratio is 1.0 and the bitmap is
		// left as decoded.
		Bitmap btnCancelImg = BitmapFactory.decodeResource(resources, R.drawable.reader_cancel);
		float mScaleRatio;
		// 現在の画面サイズ取得
		int screenWidth = (int)activity.getScreenWidth();
		// 元画像サイズ設定
		if(activity.getScreenWidth()==480){
			screenWidth=540;
		}else if(activity.getScreenWidth()==768){
			screenWidth=768;
        }else if(activity.getScreenWidth()==1440){
            screenWidth=1240;
        }
    	// 比率算出
    	mScaleRatio = (float) activity.getScreenWidth() / (float)screenWidth;
    	// 倍率が1の場合は倍率調整の必要なし
    	if(mScaleRatio != 1.0f) {
			btnCancelImg = BitmapUtils.scaleBitmap(btnCancelImg
  				 ,(float) (btnCancelImg.getWidth() * mScaleRatio)
  				 ,(float) (btnCancelImg.getHeight() * mScaleRatio));
		}
		
		cancelButton = (ImageButton)rootView.findViewById(R.id.cancel);
		cancelButton.setImageBitmap(btnCancelImg);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves the scanner through the controller's "page_back" action without reading
				// any barcode.
				controller.navigate(null, "page_back", null);
			}
		});

		// startScanner does nothing until onResume has found the permission granted; the
		// scannerStarted flag keeps the scanner from resuming twice.
		startScanner();
	}
	
	private void startScanner() {
		// All three conditions must hold: setupViews has found the view, onResume has set resumed
		// after the permission check, and the camera is not already running.
		if(scannerView != null && resumed && !scannerStarted) {
			scannerStarted = true;
			scannerView.resume();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "BarCodeCameraFragment";
		resources = getActivity().getResources();
		activity=(RootActivityImpl)getActivity();
    	// プログレス表示
    	activity.setProgressVisible(true);
	}

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedState) {
		// On a second onCreateView the cached view is detached from its old parent first, because
		// a View can have only one parent and adding it again would throw.
		if(rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);
			
			return rootView;
		}
		
		if(rootView == null) {
			rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_barcode, null);
			setupViews();
			
	    	// プログレス非表示
			activity.setProgressVisible(false);
		}
		
		return rootView;
	}
    
    @Override
    public void onDestroy() {
		// Dropping rootView makes any later onCreateView inflate and wire a fresh layout rather
		// than reuse this one.
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		
		super.onDestroy();
    }
    
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// Clearing the guard lets a new barcode be accepted when the fragment comes back to the
		// foreground.
		barcodeHandled = false;
		
		if(scannerView != null) {
			scannerView.pause();
			scannerStarted = false;
		}
	}
    
	@Override
	public void onResume() {
		super.onResume();
		
		// activity is set in onCreate; without it none of the toolbar, footer or permission steps
		// below can run.
		if(activity == null)
			return;
		
		activity.updateToolbar();

		if(activity.navigationFragment != null) {
			activity.navigationFragment.updateLeftButton(0);
			activity.navigationFragment.bindLeftClick(0);
			activity.navigationFragment.updateRightButton(2);
			activity.navigationFragment.bindRightClick(2);
		}
		
		if(activity.footerFragment != null) {
			activity.currentPage = 11;
			activity.setBottomBarVisible(false);
		}
		
        // Below Android M the camera permission is granted at install time, so the check is
        // skipped and scanning starts at once.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		String[] permissions = {
                    Manifest.permission.CAMERA};
            
            int permissionStatus = ContextCompat.checkSelfPermission(getActivity() ,Manifest.permission.CAMERA);
            
            // Returning here leaves resumed false, so the camera stays off until a later onResume
            // finds the permission granted.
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
        
        resumed = true;
        startScanner();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Resetting here allows one more permission prompt each time the fragment is started
		// again.
		permissionRequested = false;
	}
    
}
