/*
 * Builds and runs a screen for writing or editing one timeline entry: a text field plus four image
 * slots in a two-by-two grid on a scrolling frame. onCreate reads the entry id and date from the
 * arguments and looks up an existing entry. onCreateView builds the views and fills them from that
 * entry, and ImageLoader callbacks drop stored images into their slots on the main thread. Tapping
 * a slot records it in pendingSlot, runs the permission flow, and asks the listener to fetch an
 * image, which arrives through setPickedImage. getPickedUri and setPendingImageId let a caller
 * swap each picked image for a server id, and buildSaveParams then turns the state into a query
 * string.
 */
package app.news;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.config.TimelineResponse;
import app.pallet.image.ImageLoader;
import app.storage.ServerClock;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class TimelineEditFragment extends BaseFragment implements ImageLoader.ImageLoadListener {

	Resources resources;
	/**
	 * Host activity, set in onCreate and again in onCreateView; supplies the scales, screen size,
	 * header, footer, preview and dialogs used below.
	 */
	RootActivityImpl	activity;

	/**
	 * Loads stored images by id and reports back through onBitmapLoaded, since onCreate registers
	 * this fragment as its listener.
	 */
	ImageLoader tracker;

	/**
	 * Id of the entry being edited, or -1 for a new entry; -1 hides the remove button and leaves
	 * the id out of both query strings.
	 */
	int timelineId;
	/**
	 * Date from the arguments as year/month/day; shown under the comment box and split on '/' when
	 * building query strings.
	 */
	String timelineDate;

	EditText contentInput;

	/**
	 * Product of the layout and image scales; every margin in buildLayout is a design value times
	 * this, so 80 at a scale of 1.5 gives 120 pixels.
	 */
	float 	scale;

	RelativeLayout 	rootLayout;
	ImageView slot1View;
	ImageView slot2View;
	ImageView slot3View;
	ImageView slot4View;

	// Uris of the images picked for each slot
	Uri slot1Uri;
	Uri slot2Uri;
	Uri slot3Uri;
	Uri slot4Uri;


	/**
	 * Existing entry matched by id in onCreate, or null for a new entry or when the only match
	 * holds the placeholder text.
	 */
	TimelineResponse.TimelineEntry timelineEntry = null ;

	/**
	 * Set by tryStartBusy, cleared by buildSaveParams on empty text and by the remove button;
	 * while set, slot taps are ignored.
	 */
	boolean busy = false;

	// Slot (1 to 4) that the next picked image goes to
	int pendingSlot = 0;

	/**
	 * Per-slot image id: -1 means none, 0 means picked on this device but not yet given a server
	 * id, and above 0 is a stored id. Only values above 0 are loaded or sent.
	 */
	int 	imageId1 = -1;
	int 	imageId2 = -1;
	int 	imageId3 = -1;
	int 	imageId4 = -1;


	/**
	 * Set when a slot holds a picked image still waiting for its server id; cleared one at a time
	 * by setPendingImageId.
	 */
	boolean hasPicked1 = false;
	boolean hasPicked2 = false;
	boolean hasPicked3 = false;
	boolean hasPicked4 = false;

	/**
	 * Whether a permission request was made since the last onStart; lets the first request go out
	 * even when the system asks for no rationale.
	 */
	private boolean permissionRequested = false;



	/**
	 * Shows a non-cancelable dialog explaining the image permission. The button labelled with the
	 * agree text is attached as the negative button and calls pickImage; the one with the disagree
	 * text only dismisses.
	 */
	private void showPermissionExplainDialog() {

		String permitTitle = getResources().getString(R.string.dialog_exlain_permisstion_permit);
		String explainMessage = getResources().getString(R.string.dialog_explain_permission);
		String agreeText = getResources().getString(R.string.dialog_expalain_permission_agree);
		String disagreeText = getResources().getString(R.string.dialog_expalain_permission_disagree);

		// On Android 10 and later the theme follows night mode, and a uiMode other than yes or no
		// keeps the activity's current dialogTheme. Earlier versions get the light theme.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

			// Pick the dialog theme from the night mode setting
			int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

			switch(uiMode)
			{
				case Configuration.UI_MODE_NIGHT_NO:
					activity.dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
					break;
				case  Configuration.UI_MODE_NIGHT_YES:
					activity.dialogTheme = AlertDialog.THEME_HOLO_DARK;
					break;
			}
		} else {
			activity.dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
		}

		AlertDialog dialog = new AlertDialog.Builder(getContext(), activity.dialogTheme)
				.setTitle(permitTitle)
				.setMessage(explainMessage)
				.setNegativeButton(agreeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pickImage();
					}
				})
				.setPositiveButton(disagreeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();

		// Set after show, so back presses and outside taps cannot close the dialog without a
		// button choice.
		dialog.setCancelable(false);

	}


	/**
	 * Routes a slot tap: until pickImage has stored the accessed flag once, the explanation dialog
	 * comes first; after that the permission and picker flow starts directly.
	 */
	private void checkPermissionAndPick() {

		ServerClock instance = ServerClock.getInstance(getContext());
		boolean isFirstAccessImagePick = instance.isImagePickAccessed();

		if(!isFirstAccessImagePick){
			showPermissionExplainDialog();
		} else {
			pickImage();
		}


	}

	/**
	 * Adds every view to the frame inside the scroll view. Positions are absolute top and left
	 * margins scaled by scale, and slot sizes come from the add icon bitmap scaled by the image
	 * scale.
	 */
	private void buildLayout(){

		ScrollView sView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout)sView.findViewById(R.id.timeline_edit_frame);
		scale = activity.getLayoutScale() * activity.getImageScale() ;


		String title = resources.getString(R.string.timeline_edit_title);
		TextView tv = new TextView(this.getActivity());
		tv.setTextSize(16 * activity.getImageScale());
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextColor(Color.BLACK);
		tv.setText(title);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP;

		lp.topMargin = (int)(18 * scale);

		tv.setLayoutParams(lp);
		frameLayout.addView(tv);

		// 3dp of padding in pixels
		int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getActivity().getResources().getDisplayMetrics());


		// The decoded icon only sets the slot size; each view shows the icon as its background, so
		// getDrawable stays null until an image arrives.
		Bitmap addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
		if(activity.getImageScale() != 1.0f) {
			float iconWidth = addIcon.getWidth() * activity.getImageScale();
			float iconHeight = addIcon.getHeight() * activity.getImageScale();
			addIcon = BitmapUtils.resize(addIcon, iconWidth, iconHeight);
		}

		// Slots and their pendingSlot values: slot2View top left is 1, slot3View top right is 2,
		// slot1View bottom left is 3, slot4View bottom right is 4, so reading order matches slot
		// number.
		slot2View = new ImageView(this.getActivity());

		slot2View.setScaleType(ImageView.ScaleType.CENTER_CROP);

		slot2View.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);


		// The 3dp padding insets the image content while the background still fills the whole
		// view.
		slot2View.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

		slot2View.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignored while busy, so pendingSlot keeps its value during a running operation.
				if(busy)	return;
				pendingSlot = 1;
				checkPermissionAndPick();
			}
		} );

		// Long press previews the slot's picked or loaded bitmap; with only the background icon
		// the drawable is null and nothing opens. The cast relies on setImageBitmap having set a
		// BitmapDrawable.
		slot2View.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(slot2View.getDrawable() != null){
					activity.imagePreview.show(((BitmapDrawable)slot2View.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		// Size equals the scaled icon, e.g. a 300 by 300 icon at image scale 1.5 gives a 450 by
		// 450 slot.
		lp = new FrameLayout.LayoutParams((int)(addIcon.getWidth()), (int)(addIcon.getHeight()));

		int marginTop1 = (int)(80 * scale);
		lp.gravity = Gravity.TOP;
		lp.topMargin = marginTop1;

		int marginLeft1 = (int)(15 * scale);
		lp.leftMargin = marginLeft1;

		slot2View.setLayoutParams(lp);
		frameLayout.addView(slot2View);


		// Decoded again for each slot; only its size is used.
		addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
		if(activity.getImageScale() != 1.0f) {
			float iconWidth = addIcon.getWidth() * activity.getImageScale();
			float iconHeight = addIcon.getHeight() * activity.getImageScale();
			addIcon = BitmapUtils.resize(addIcon, iconWidth, iconHeight);
		}

		slot3View = new ImageView(this.getActivity());

		slot3View.setScaleType(ImageView.ScaleType.CENTER_CROP);

		slot3View.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);


		slot3View.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

		slot3View.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(busy)	return;
				pendingSlot = 2;
				checkPermissionAndPick();
			}
		} );
		slot3View.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(slot3View.getDrawable() != null){
					activity.imagePreview.show(((BitmapDrawable)slot3View.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		lp = new FrameLayout.LayoutParams((int)(addIcon.getWidth()), (int)(addIcon.getHeight()));

		int marginTop2 = (int)(80 * scale);
		lp.gravity = Gravity.TOP;
		lp.topMargin = marginTop2;

		int marginLeft2 = (int)(326 * scale);
		lp.leftMargin = marginLeft2;

		slot3View.setLayoutParams(lp);
		frameLayout.addView(slot3View);


		addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
		if(activity.getImageScale() != 1.0f) {
			float iconWidth = addIcon.getWidth() * activity.getImageScale();
			float iconHeight = addIcon.getHeight() * activity.getImageScale();
			addIcon = BitmapUtils.resize(addIcon, iconWidth, iconHeight);
		}
		slot1View = new ImageView(this.getActivity());

		slot1View.setScaleType(ImageView.ScaleType.CENTER_CROP);

		slot1View.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);


		slot1View.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

		slot1View.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(busy)	return;
				pendingSlot = 3;
				checkPermissionAndPick();
			}
		} );
		slot1View.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(slot1View.getDrawable() != null){
					activity.imagePreview.show(((BitmapDrawable)slot1View.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		lp = new FrameLayout.LayoutParams((int)(addIcon.getWidth()), (int)(addIcon.getHeight()));

		// Bottom row sits at 390 design units against 80 for the top row; the columns at 15 and
		// 326 are shared with the slots above.
		int marginTop3 = (int)(390 * scale );
		lp.gravity = Gravity.TOP;
		lp.topMargin = marginTop3;

		int marginLeft3 = (int)(15 * scale);
		lp.leftMargin = marginLeft3;

		slot1View.setLayoutParams(lp);
		frameLayout.addView(slot1View);


		addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
		if(activity.getImageScale() != 1.0f) {
			float iconWidth = addIcon.getWidth() * activity.getImageScale();
			float iconHeight = addIcon.getHeight() * activity.getImageScale();
			addIcon = BitmapUtils.resize(addIcon, iconWidth, iconHeight);
		}
		slot4View = new ImageView(this.getActivity());

		slot4View.setScaleType(ImageView.ScaleType.CENTER_CROP);

		slot4View.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);

		slot4View.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

		slot4View.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(busy)	return;
				pendingSlot = 4;
				checkPermissionAndPick();
			}
		} );

		slot4View.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(slot4View.getDrawable() != null){
					activity.imagePreview.show(((BitmapDrawable)slot4View.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		lp = new FrameLayout.LayoutParams((int)(addIcon.getWidth()), (int)(addIcon.getHeight()));

		int marginTop4 = (int)(390 * scale);
		lp.gravity = Gravity.TOP;
		lp.topMargin = marginTop4;

		int marginLeft4 = (int)(326 * scale);
		lp.leftMargin = marginLeft4;

		slot4View.setLayoutParams(lp);
		frameLayout.addView(slot4View);


		// Static frame for the comment area, scaled like the icons.
		Bitmap timelineEditCommentBg = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_comment);
		if(activity.getImageScale() != 1.0f) {
			float iconWidth = timelineEditCommentBg.getWidth() * activity.getImageScale();
			float iconHeight = timelineEditCommentBg.getHeight() * activity.getImageScale();
			timelineEditCommentBg = BitmapUtils.resize(timelineEditCommentBg, iconWidth, iconHeight);
		}
		ImageView editCommentView = new ImageView(this.getActivity());
		editCommentView.setImageBitmap(timelineEditCommentBg);

		lp = new FrameLayout.LayoutParams((int)(timelineEditCommentBg.getWidth()), (int)(timelineEditCommentBg.getHeight()));
		lp.gravity = Gravity.TOP;
		lp.topMargin = (int)(720 * scale);
		lp.leftMargin = (int)(15 * scale);
		editCommentView.setLayoutParams(lp);
		frameLayout.addView(editCommentView);


		TextView noticeTv = new TextView(this.getActivity());

		noticeTv.setTextSize(12 * activity.getImageScale());
		noticeTv.setGravity(Gravity.CENTER_HORIZONTAL);
		noticeTv.setTextColor(Color.LTGRAY);
		// Shows the date exactly as passed in the arguments.
		noticeTv.setText(timelineDate);

		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP;

		lp.topMargin = (int)(740 * scale);
		lp.leftMargin = (int)(465 * scale);

		noticeTv.setLayoutParams(lp);
		frameLayout.addView(noticeTv);


		String hint = resources.getString(R.string.timeline_edit_hint);


		contentInput = new EditText(this.getActivity());

		contentInput.setHint(hint);

		contentInput.setGravity(Gravity.TOP);
		contentInput.setPadding(0, 0, 0, 0);


		contentInput.setBackgroundColor(Color.TRANSPARENT);
		contentInput.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Returns false so the EditText still handles every touch itself.
		contentInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				return false;
			}
		});

		// Sized from screen width rather than scale: on a 1080-pixel screen this is 939 by 170
		// pixels.
		lp = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.87), (int)(activity.getScreenWidth() * 0.158));
		lp.gravity = Gravity.TOP;

		lp.topMargin = (int)(810 * scale );
		lp.leftMargin = (int)(39 * scale);

		contentInput.setLayoutParams(lp);
		frameLayout.addView(contentInput);


		// The remove button appears only for an existing entry; tapping it clears busy and sends
		// timeline_edit_remove to the listener.
		if(timelineId != -1) {

			Bitmap deleteBG = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_delete);
			if (activity.getImageScale() != 1.0f) {

				float iconWidth = deleteBG.getWidth() * activity.getImageScale();
				float iconHeight = deleteBG.getHeight() * activity.getImageScale();
				deleteBG = BitmapUtils.resize(deleteBG, iconWidth, iconHeight);
			}
			ImageButton removeBtn = new ImageButton(getActivity());
			removeBtn.setImageBitmap(deleteBG);

			removeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					busy = false;
					fragmentListener.onFragmentEvent(fragmentTag, "timeline_edit_remove", null);

				}
			});

			lp = new FrameLayout.LayoutParams((int) (deleteBG.getWidth()), (int) (deleteBG.getHeight()));
			lp.gravity = Gravity.TOP;
			lp.topMargin = (int) (970 * scale);
			lp.bottomMargin = (int) (10 * scale);

			removeBtn.setLayoutParams(lp);
			frameLayout.addView(removeBtn);

		}else{

			lp = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.87), (int)(activity.getScreenWidth() * 0.158));
			lp.gravity = Gravity.TOP;

			lp.topMargin = (int)(810 * scale );
			lp.leftMargin = (int)(39 * scale);

			contentInput.setLayoutParams(lp);

		}

	}


	/**
	 * Copies the looked-up entry into the views and slot ids; must run after buildLayout because
	 * it writes into contentInput and the slot views.
	 */
	private void populateFromEntry() {

		if (timelineEntry == null) {
			return;
		}

		// A single space stands for empty content in the query strings, so it is not shown as
		// text.
		if (!timelineEntry.getContent().equals(" "))
			contentInput.setText(timelineEntry.getContent());


		// Only ids above 0 are kept and loaded; each load ends in onBitmapLoaded, which finds the
		// slot by matching the id.
		if (timelineEntry.getImage1Id() > 0) {
			imageId1 = timelineEntry.getImage1Id();
			// The loader key is the id as a string; onBitmapLoaded parses it back to find the slot.
			tracker.load(this.getActivity(), "id=" + String.valueOf(imageId1), String.valueOf(imageId1));
		}


		if (timelineEntry.getImage2Id() > 0) {
			imageId2 = timelineEntry.getImage2Id();
			tracker.load(this.getActivity(), "id=" + String.valueOf(imageId2), String.valueOf(imageId2));
		}


		if (timelineEntry.getImage3Id() > 0) {
			imageId3 = timelineEntry.getImage3Id();
			tracker.load(this.getActivity(), "id=" + String.valueOf(imageId3), String.valueOf(imageId3));
		}


		if (timelineEntry.getImage4Id() > 0) {
			imageId4 = timelineEntry.getImage4Id();
			tracker.load(this.getActivity(), "id=" + String.valueOf(imageId4), String.valueOf(imageId4));
		}
	}

	/**
	 * Returns the URI of the lowest-numbered slot still waiting for an id, or null if none. It
	 * checks the flags in the same order as setPendingImageId, so a URI returned here and the next
	 * id passed there refer to the same slot when no flag changes in between.
	 */
	public Uri getPickedUri() {

		if(hasPicked1)	return slot1Uri;
		if(hasPicked2)	return slot2Uri;
		if(hasPicked3)	return slot3Uri;
		if(hasPicked4)	return slot4Uri;
		return null;

	}

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, final String id) {
		// The maintenance key is forwarded to the listener instead of filling a slot.
		if (id.equals("maintenance")) {
			fragmentListener.onFragmentEvent(fragmentTag, "maintenance", null);
			return;
		}

		// Views may only be updated on the UI thread
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {

				// Any other key must be numeric, or Integer.valueOf throws on the main thread.
				int ikey = Integer.valueOf(id);


				// Slots are compared in order 1 to 4 and the first match wins, so two slots
				// holding the same id fill only the first. imageId1 fills slot2View, the same view
				// tapped with pendingSlot 1, and setBackground(null) removes the add icon.
				if (imageId1 == ikey) {
					slot2View.setBackground(null);
					slot2View.setImageBitmap(bitmap);
					slot2View.invalidate();
				} else if (imageId2 == ikey) {
					slot3View.setBackground(null);
					slot3View.setImageBitmap(bitmap);
					slot3View.invalidate();
				} else if (imageId3 == ikey) {
					slot1View.setBackground(null);
					slot1View.setImageBitmap(bitmap);
					slot1View.invalidate();
				} else if (imageId4 == ikey) {
					slot4View.setBackground(null);
					slot4View.setImageBitmap(bitmap);
					slot4View.invalidate();
				}

			}
		});
	}


	/**
	 * Reads TIMELINE_DATE and TIMELINE_ID from the arguments, which must be present, and creates
	 * the image loader before any view exists.
	 */
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "TimelineEditFragment";
		busy=false;

		this.tracker = new ImageLoader(this.getActivity());
		tracker.setListener(this);


		Bundle args = getArguments();

		timelineDate = args.getString("TIMELINE_DATE");
		timelineId = args.getInt("TIMELINE_ID");
		Log.d(fragmentTag, String.valueOf(timelineId));

		this.activity = (RootActivityImpl) this.getActivity();
		resources = this.getActivity().getResources();

		// Entries showing the placeholder text are skipped
		String noCommentStr = resources.getString(R.string.timeline_install_txt);

		if (timelineId != -1) {
			// Scans the shared timeline response for the id; a match whose content is the
			// placeholder is skipped and the scan goes on, so timelineEntry stays null if no other
			// entry has that id.
			for (TimelineResponse.TimelineEntry e : RootActivityImpl.timelineResponse.getEntries()) {
				if (e.getId() == timelineId) {

					if(e.getContent().equals(noCommentStr)){
						continue;
					}

					timelineEntry = e;
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are built on a fresh creation or when this instance has none yet. Otherwise the
		// existing rootLayout is returned.
		if(savedInstanceState == null || rootLayout == null) {
			rootLayout  = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
			rootLayout.setBackgroundResource(R.drawable.base_wood_bg);

			activity = (RootActivityImpl) this.getActivity();
			resources = this.getActivity().getResources();

			buildLayout();
			populateFromEntry();

		}
		return rootLayout;
	}


	@Override
	public void onDestroy() {

		// Clearing rootLayout makes a later onCreateView build a fresh layout.
		if(rootLayout != null){
			rootLayout.removeAllViews();
			rootLayout=null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing to update before activity is set; otherwise the header buttons are set and the
		// footer hidden while editing.
		if(activity == null)	return;
		activity.updateHeader();


		if(activity.headerBar != null){
			activity.headerBar.setLeftButton(2);
			activity.headerBar.setLeftSubButton(2);
			activity.headerBar.setRightButton(3);
			activity.headerBar.setRightSubButton(3);
		}
		if(activity.footerBar != null) {
			activity.setFooterVisible(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resetting here allows one fresh permission request per start of the fragment.
		permissionRequested = false;
	}

	/**
	 * True while any picked image still lacks a server id; setPendingImageId clears the flags one
	 * per call.
	 */
	public boolean hasAnyPickedImage(){
		return hasPicked1|| hasPicked2 || hasPicked3 || hasPicked4;
	}

	/**
	 * Builds a query string from the date, the user id, a single-space content and fixed image ids
	 * (-1 for the first, 0 for the rest), without reading the text field or the slots. When
	 * timelineId is -1 the string starts with &users_id.
	 */
	public String buildTimelineParams(){
		// Date is given as year/month/day
		String[] splits = timelineDate.split("/");

		String params = "";
		if(timelineId != -1) {
			params += "id=" + String.valueOf(timelineId);
		}
		params += "&users_id=" + RootActivityImpl.userData.getUserId();
		// A date without two slashes leaves splits too short, and indexing throws
		// ArrayIndexOutOfBoundsException.
		params += "&year=" + splits[0];
		params += "&month=" + splits[1];
		params += "&date=" + splits[2];
		String str = " ";
		params += "&content=" + str;
		params += "&image1_id=-1";
		params += "&image2_id=0";
		params += "&image3_id=0";
		params += "&image4_id=0";

		return params;

	}

	/**
	 * Returns true if already busy; otherwise marks busy and returns false.
	 */
	public boolean tryStartBusy() {
		// Check and set happen without locking, so they act as one step only when every call comes
		// from the same thread.
		boolean alreadyRunning = busy;
		if(!alreadyRunning)	busy = true;
		return alreadyRunning;
	}

	/**
	 * Builds the save query from the date, the typed text and the slots that have stored ids.
	 * Returns an empty string, and clears busy, when the text is empty or only one half-width or
	 * full-width space.
	 */
	public String buildSaveParams() {
		// Date is given as year/month/day
		String[] splits = timelineDate.split("/");

		String params = "";
		if(timelineId != -1) {
			params += "id=" + String.valueOf(timelineId);
		}
		params += "&users_id=" + RootActivityImpl.userData.getUserId();
		params += "&year=" + splits[0];
		params += "&month=" + splits[1];
		params += "&date=" + splits[2];

		// The cast relies on the EditText holding its text as a SpannableStringBuilder.
		String content = ((SpannableStringBuilder)contentInput.getText()).toString();

		if(content.isEmpty()||content.length()==0){
			Log.d(fragmentTag, "content empty");
			busy = false;
			return "";
		}
		if(content.equals(" ")||content.equals("\u3000")){
			Log.d(fragmentTag, "content empty");
			busy = false;
			return "";
		}

		// Text is passed through BitmapUtils.encodeText; if that returns empty, a single space is
		// sent.
		content = BitmapUtils.encodeText(content);
		if (!content.isEmpty()) {

			params += "&content=" + content;
		} else {
			params += "&content=" + " ";
		}

		// Only ids above 0 are sent: -1 (never set) and 0 (picked, not yet uploaded) are left out,
		// so a picked image appears here only after setPendingImageId has given it an id.
		if (imageId1 > 0) {
			params += "&image1_id=" + String.valueOf(imageId1);
		}
		if (imageId2 > 0) {
			params += "&image2_id=" + String.valueOf(imageId2);
		}
		if (imageId3 > 0) {
			params += "&image3_id=" + String.valueOf(imageId3);
		}
		if (imageId4 > 0) {
			params += "&image4_id=" + String.valueOf(imageId4);
		}
		return params;
	}

	/**
	 * Marks the pick as accessed so checkPermissionAndPick skips the explanation next time, then
	 * checks the media permission for the running Android version.
	 */
	public void pickImage() {

		ServerClock instance = ServerClock.getInstance(getContext());
		instance.setImagePickAccessed(true);

		// Request storage / media permission before opening the picker
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){

			ServerClock instance2 = ServerClock.getInstance(getActivity());
			instance2.setImagePickAccessed(true);

			String read_images_permission[] = {
					Manifest.permission.READ_MEDIA_IMAGES
			};
			String permission = Manifest.permission.READ_MEDIA_IMAGES;

			// If not granted, a request with code 1004 goes out when the system wants a rationale
			// or none was made since onStart; otherwise the settings dialog opens. Either way this
			// call returns without asking for an image.
			if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permission)
					!= PackageManager.PERMISSION_GRANTED) {
				if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) || !permissionRequested) {

					permissionRequested=true;
					androidx.core.app.ActivityCompat.requestPermissions(getActivity(), read_images_permission, 1004);

				} else {

					activity.showPermissionSettingsDialog();
				}
				return;
			}
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// Android 6 to 12 request read and write storage together under code 0, but only the
			// read permission is checked.
			String permissions[] = {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

			if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permission)
					!= PackageManager.PERMISSION_GRANTED) {

				if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) || !permissionRequested) {

					permissionRequested=true;
					androidx.core.app.ActivityCompat.requestPermissions(getActivity(), permissions, 0);

				} else {

					activity.showPermissionSettingsDialog();
				}
				return;
			}

		}

		// Reached when permission is granted or the version needs no runtime permission; asks the
		// listener to fetch an image for pendingSlot.
		fragmentListener.onFragmentEvent( fragmentTag , "timeline_edit_get" ,  null );
	}

	/**
	 * Shows a picked bitmap in the slot chosen by pendingSlot, shrinking it to the screen first,
	 * and records its URI. The slot's id becomes 0 and its flag is set, so it stays out of the
	 * save query until setPendingImageId runs.
	 */
	public void setPickedImage(Bitmap bmp, Uri uri) {

		Bitmap resizedBmp = bmp;

		// Shrink to fit the screen width
		if(resizedBmp.getWidth() > activity.getScreenWidth()) {
			float scale = activity.getScreenWidth() / resizedBmp.getWidth() ;
			resizedBmp =  BitmapUtils.resize(resizedBmp, resizedBmp.getWidth() * scale , resizedBmp.getHeight() * scale ) ;
		}
		// Shrink to fit the screen height
		if(resizedBmp.getHeight() > activity.getScreenHeight()) {
			float scale = activity.getScreenHeight() / resizedBmp.getHeight() ;
			resizedBmp =  BitmapUtils.resize(resizedBmp, resizedBmp.getWidth() * scale , resizedBmp.getHeight() * scale ) ;
		}

		// Same slot-to-view mapping as onBitmapLoaded: 1 is slot2View, 2 slot3View, 3 slot1View, 4
		// slot4View. A pendingSlot of 0 matches no case and the bitmap is dropped.
		switch (pendingSlot) {
			case 1:

				imageId1 = 0;
				hasPicked1=true;
				slot2View.setBackground(null);
				slot2View.setImageBitmap(resizedBmp);
				slot1Uri = uri;


				break;

			case 2:

				imageId2 = 0;
				hasPicked2=true;
				slot3View.setBackground(null);
				slot3View.setImageBitmap(resizedBmp);
				slot2Uri=uri;

				break;

			case 3:

				imageId3 = 0;
				hasPicked3=true;
				slot1View.setBackground(null);
				slot1View.setImageBitmap(resizedBmp);
				slot3Uri=uri;

				break;

			case 4:

				imageId4 = 0;
				hasPicked4=true;
				slot4View.setBackground(null);
				slot4View.setImageBitmap(resizedBmp);
				slot4Uri=uri;

				break;
		}
		// Reset so a later result without a new tap fills nothing.
		pendingSlot = 0;
	}

	/**
	 * Gives newId to the lowest-numbered slot still waiting, e.g. with slots 2 and 4 picked the
	 * first call sets imageId2 and the second imageId4. Does nothing when no flag is set.
	 */
	public void setPendingImageId(int newId) {
		if(hasPicked1) {
			imageId1 = newId;
			hasPicked1=false;
		}else if(hasPicked2){
			imageId2 = newId;
			hasPicked2=false;
		}else if(hasPicked3){
			imageId3 = newId;
			hasPicked3=false;
		}else if(hasPicked4){
			imageId4 = newId;
			hasPicked4=false;
		}

	}
}
