/*
 * A fragment that shows a title image, a caption image and a grid of eight shop buttons, switching
 * between an access screen and a web screen by the CHOICE_ID argument. onCreate reads that
 * argument and shows the progress indicator. onCreateView inflates the layout once, keeps it in
 * root and starts a thread whose run waits, then posts setupViews to the main looper to fill the
 * images and install ShopAdapter. The adapter tags each button "1" to "8" by grid position, and on
 * tap the click listeners play an animation and, when it ends, map that tag to a configured URL or
 * shop id for an analytics event.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.config.AppConfig;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class ChoiceFragment extends BaseFragment implements Runnable {

	/**
	 * Kept in each cell view's tag so a recycled cell reuses its frame and button instead of
	 * building new ones.
	 */
	class ViewHolder {
		FrameLayout fl;
		ImageButton btn;
	}
	
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout root;
	
	/**
	 * Filled in setupViews; its order fixes which drawable each grid position shows, and
	 * ShopAdapter.getCount reads its size.
	 */
	private List<Integer> imageIds = new ArrayList<Integer>();
	
	/**
	 * 1 selects the access title image, accessClickListener and footer tab 2; any other value
	 * selects the event title image and webClickListener.
	 */
	int choiceId = 0;
	
    /**
    *
    * ImageButton のイベントリスナ
    * URLを開く
    *
    */
   private View.OnClickListener webClickListener = new View.OnClickListener() {
       @Override
       public void onClick(final View v) {
           // The animation plays first and the event is sent only in onAnimationEnd; v is final so
           // that callback can read the tapped button's tag.
           Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
           anim.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(Animation animation) {

               }

               @Override
               public void onAnimationEnd(Animation animation) {
                   String url = null;
                   // Tags "1" to "8" come from grid positions 0 to 7, so position 2 (tag "3")
                   // gives the Ebina URL; any other tag leaves url null.
                   if (v.getTag().equals("1")) {
                       url = AppConfig.getInstance().getNagoyaKitaUrl();
                   } else if (v.getTag().equals("2")) {
                       url = AppConfig.getInstance().getMusashimurayamaUrl();
                   } else if (v.getTag().equals("3")) {
                       url = AppConfig.getInstance().getEbinaUrl();
                   } else if (v.getTag().equals("4")) {
                       url = AppConfig.getInstance().getInzaiUrl();
                   } else if (v.getTag().equals("5")) {
                       url = AppConfig.getInstance().getInageUrl();
                   } else if (v.getTag().equals("6")) {
                       url = AppConfig.getInstance().getFukuokaUrl();
                   } else if (v.getTag().equals("7")) {
                       url = AppConfig.getInstance().getChikushinoUrl();
                   } else if (v.getTag().equals("8")) {
                       url = AppConfig.getInstance().getSapporoUrl();
                   }

                   // A null or empty URL sends nothing.
                   if (url != null && url.length() != 0) {
                       Bundle params = new Bundle();
                       params.putString("ACCESS", "1");
                       params.putString("MOVE_URL", url);
                       analyticsTracker.sendEvent(screenName, "move_web", params);
                   }
               }

               @Override
               public void onAnimationRepeat(Animation animation) {
               }
           });
           v.startAnimation(anim);
       }
   };


   /**
    *
    * ImageButton のイベントリスナ
    * 各店舗へ
    */
   private View.OnClickListener accessClickListener = new View.OnClickListener() {
       @Override
       public void onClick(final View v) {

           Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
           anim.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(Animation animation) {

               }

               @Override
               public void onAnimationEnd(Animation animation) {

                   Bundle params = new Bundle();
                   //アクセス用画像固定値
                   int imageAccess = 0;

                   // pos stays -1 when the tag matches no branch, and the negative check below
                   // then drops the event; a configured shop id below zero is dropped the same
                   // way.
                   int pos = -1;
                   // Each imageAccess value is the number in the drawable shown at that position:
                   // position 0 shows choose_shop_08 and gets tag "1", so 8; position 2 shows
                   // choose_shop_02 and gets tag "3", so 2.
                   if (v.getTag().equals("1")) {
                       pos = AppConfig.getInstance().getNagoyaKitaShopId();
                       imageAccess = 8;
                   }
                   else if (v.getTag().equals("2")) {
                       pos = AppConfig.getInstance().getMusashimurayamaShopId();
                       imageAccess = 7;
                   }
                   else if (v.getTag().equals("3")) {
                       pos = AppConfig.getInstance().getEbinaShopId();
                       imageAccess = 2;
                   }
                   else if (v.getTag().equals("4")) {
                       pos = AppConfig.getInstance().getInzaiShopId();
                       imageAccess = 3;
                   }
                   else if (v.getTag().equals("5")) {
                       pos = AppConfig.getInstance().getInageShopId();
                       imageAccess = 4;
                   }
                   else if (v.getTag().equals("6")) {
                       pos = AppConfig.getInstance().getFukuokaShopId();
                       imageAccess = 5;
                   }
                   else if (v.getTag().equals("7")) {
                       pos = AppConfig.getInstance().getChikushinoShopId();
                       imageAccess = 6;
                   }
                   else if (v.getTag().equals("8")) {
                       pos = AppConfig.getInstance().getSapporoShopId();
                       imageAccess = 1;
                   }

                   if(pos < 0) return;

                   params.putInt("ACCESS_IMG", imageAccess);
                   params.putInt("INFO_ID", pos);
                   analyticsTracker.sendEvent(screenName, "move_access_branch", params);
               }

               @Override
               public void onAnimationRepeat(Animation animation) {
               }
           });
           v.startAnimation(anim);
       }
   };

	/**
	 * Runs on the main thread from the task posted in run, and needs root, activity and resources
	 * already set.
	 */
	private void setupViews() {
		ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollView1);
		
		// Density times scale factor; used below for grid height and in the adapter for button
		// margins.
		float bitmapRatio = activity.getDensityScale() * activity.getScaleFactor();
    	
        int imageId = 0;
	
    	if(choiceId == 1)
    		imageId = R.drawable.choose_access_title;
    	else
    		imageId = R.drawable.choose_event_title;

    	if(imageId == 0) return;
    	
		Bitmap orgBitmap = BitmapFactory.decodeResource(resources, imageId);
		Bitmap bitmap = orgBitmap;
        // Scales only when the factor is not 1; for example a 400x100 image with factor 1.5 is
        // passed to BitmapUtils as 600x150.
        if(activity.getScaleFactor() != 1.0f) {
            float scaleFactor = activity.getScaleFactor();
            bitmap = BitmapUtils.scaleBitmap(orgBitmap, orgBitmap.getWidth() * scaleFactor, orgBitmap.getHeight() * scaleFactor);
        }
        ImageView imageView = (ImageView) root.findViewById(R.id.imageView1);
		imageView.setImageBitmap(bitmap);
	    imageView.setVisibility(View.VISIBLE);
		
		orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.choose_store_txt);
		bitmap = orgBitmap;
        if(activity.getScaleFactor() != 1.0f) {
            float scaleFactor = activity.getScaleFactor();
            bitmap = BitmapUtils.scaleBitmap(orgBitmap, orgBitmap.getWidth() * scaleFactor, orgBitmap.getHeight() * scaleFactor);
        }
		imageView = (ImageView) root.findViewById(R.id.imageView2);
		imageView.setImageBitmap(bitmap);
		
	    
	    GridView gridView = (GridView) root.findViewById(R.id.gridView1);
	    // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
	    // setter.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    	gridView.setBackgroundDrawable(null);
	    else
	    	gridView.setBackground(null);
	    
	    // Position i shows this drawable and gets tag i+1, which the listeners map to a shop; keep
	    // this order matched with their imageAccess values.
	    imageIds.add(R.drawable.choose_shop_08);
	    imageIds.add(R.drawable.choose_shop_07);
	    imageIds.add(R.drawable.choose_shop_02);
	    imageIds.add(R.drawable.choose_shop_03);
	    imageIds.add(R.drawable.choose_shop_04);
	    imageIds.add(R.drawable.choose_shop_05);
	    imageIds.add(R.drawable.choose_shop_06);
	    imageIds.add(R.drawable.choose_shop_01);
	    
	    gridView.setAdapter(new ShopAdapter(getActivity(), R.layout.grid_layout, imageIds));
	    
	    // 50 dp converted to pixels for the grid's bottom margin.
	    int sizeText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
	    // Button height plus one 10-unit margin; with screen width 1080 and bitmapRatio 3 this is
	    // (int)(369.36 + 30) = 399.
	    int btnHeight = (int) (activity.getScreenWidth()  * 0.45 * 0.76  + bitmapRatio * 10);
	    // With scale factor 1 this is 4 * 399 + 150 = 1746 pixels, set as the grid's fixed height.
	    int sizeGrid = 4 * btnHeight + (int) (activity.getScaleFactor()  * 150);
	    
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeGrid, 1);
	    params.bottomMargin = sizeText;
	    gridView.setLayoutParams(params);
	    
		// Posted so the scroll runs after the new layout is applied, leaving the view at the top.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_UP);
			}
		});
		
	}
	
	class ShopAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * The resource id and list arguments are unused; the adapter reads the fragment's imageIds
		 * directly.
		 */
		public ShopAdapter(Context context, int textViewResourceId, List<Integer> objects) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return imageIds.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object or id is used, since taps are handled by each cell's own button
			// listener.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View grid, ViewGroup parent) {

			View view = grid;
			try {
				int imageId = (Integer)imageIds.get(position);
				
				ViewHolder holder = null;
				// A new cell inflates timeline_layout and adds an ImageButton to it, so that
				// layout's root must be a ViewGroup.
				if( grid == null ) {
					float bitmapRatio = activity.getDensityScale() * activity.getScaleFactor();

					view = inflater.inflate(R.layout.timeline_layout, null);
					holder = new ViewHolder();
					holder.fl = (FrameLayout) view.findViewById(R.id.timeline_detail_frame);
					holder.btn = new ImageButton(getActivity());
					// The listener is chosen once when the cell is created, by the choiceId in
					// effect at that moment.
					holder.btn.setOnClickListener(choiceId == 1? accessClickListener :  webClickListener);
				    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				    	holder.btn.setBackgroundDrawable(null);
				    else
				    	holder.btn.setBackground(null);
				    
					holder.btn.setBackgroundResource(imageId);
		    		holder.btn.setScaleType(ImageView.ScaleType.FIT_XY);
					
		    		// Width is 0.45 of the screen and height 0.76 of that; a 1080 screen gives
		    		// 486x369.
		    		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth()  * 0.45), (int) (activity.getScreenWidth()  * 0.45 * 0.76 ));
		    		btnParams.gravity = Gravity.CENTER;
		    		btnParams.topMargin = btnParams.bottomMargin = (int) (bitmapRatio * 10); 
		    		
		    		// Even positions get a left margin and odd ones a right margin; bitmapRatio 3
		    		// gives 15 pixels.
		    		if(position % 2 == 0)
		    			btnParams.leftMargin = (int) (bitmapRatio * 5); 
		    		else
		    			btnParams.rightMargin = (int) (bitmapRatio * 5); 
		    		
		    		holder.btn.setLayoutParams(btnParams);
		    		((ViewGroup)view).addView(holder.btn);
				    
					view.setTag(holder);
				} else {
					view = grid;
					holder = (ViewHolder) view.getTag();
					float bitmapRatio = activity.getDensityScale() * activity.getScaleFactor();
					// A recycled cell may come from the other parity, so both margins are reset
					// and the background swapped for this position's image.
					holder.btn.setBackgroundResource(imageId);
					FrameLayout.LayoutParams btnParams = (FrameLayout.LayoutParams) holder.btn.getLayoutParams();
					btnParams.leftMargin = (position % 2 == 0) ? (int) (bitmapRatio * 5) : 0;
					btnParams.rightMargin = (position % 2 == 0) ? 0 : (int) (bitmapRatio * 5);
					holder.btn.setLayoutParams(btnParams);
				}

				// The tag is position plus one and is what both click listeners read.
				switch (position) {
				case 0:
					holder.btn.setTag("1");
					break;
				case 1:
					holder.btn.setTag("2");
					break;
				case 2:
					holder.btn.setTag("3");
					break;
				case 3:
					holder.btn.setTag("4");
					break;
				case 4:
					holder.btn.setTag("5");
					break;
				case 5:
					holder.btn.setTag("6");
					break;
				case 6:
					holder.btn.setTag("7");
					break;
				case 7:
					holder.btn.setTag("8");
					break;
				}
				
			} catch (Exception e) {
				// Any exception is only printed, and the view is returned as it stands.
				e.printStackTrace();
			}

			return view;
		}

	}

	
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		// The click listeners send their analytics events under this screen name.
		screenName = "GridFragment";
		
		// activity, resources and choiceId are set on a fresh creation, and on a restore into an
		// instance that has none yet.
		if(savedInstanceState == null || activity == null) {
	    	activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
	    	// The loading flag and progress indicator are cleared by the task that run posts.
	    	activity.isLoading = true;
		    ((RootActivityImpl)getActivity()).showProgress(true);
		    
            // Arguments must be present; a missing CHOICE_ID reads as 0 and selects the web
            // screen.
            choiceId = getArguments().getInt("CHOICE_ID");
		}
	}
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		// A kept root is detached from its old parent, since a view can have only one parent, and
		// returned without rerunning setupViews.
		if(root != null){
			ViewGroup parentViewGroup = (ViewGroup) root.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(root);
			}
			return root;
		}
		
	    // The view is inflated and the setup thread started when no root is kept.
	    if(root == null) {
	    	// The layout is empty until the started thread's posted setupViews fills it.
	    	root = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_choice, null);
			root.setBackgroundColor(Color.rgb(231, 231, 231));
			(new Thread(this)).start();
	    }
	
	    return root;
	}

	
	@Override
	public void onDestroy() {
		// Clearing root makes the next onCreateView inflate a fresh layout and start the setup
		// thread again.
		if(root != null) {
			root.removeAllViews();
			root = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	    if(activity != null) {
			activity.refreshHeader();
			
	    	// Sets header mode 3 and the header button and icon modes each time the fragment
	    	// resumes.
	    	activity.headerMode = 3;
			if(activity.headerBar != null){
				activity.headerBar.setLeftButtonMode(0);
				activity.headerBar.setLeftIconMode(0);
				activity.headerBar.setRightButtonMode(2);
				activity.headerBar.setRightIconMode(2);
			}
	
			//フッター表示
			if(activity.footerBar != null){
				// The footer is reset, and tab 2 is selected only on the access screen.
				activity.footerBar.reset();
				if(choiceId == 1)
					activity.footerBar.selectTab(2);
				
		    	activity.showFooter(true);
			}
		}

	}

	@Override
	public void run() {
		try {
			// The wait happens on the background thread; the view work is then posted to the main
			// looper, where views may be touched.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// If onDestroy cleared root during the wait, setup is skipped but the loading
					// flag and progress are still cleared.
					if(root != null)
						setupViews();
					activity.isLoading = false;
					activity.showProgress(false);
				}
			});	
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

}
